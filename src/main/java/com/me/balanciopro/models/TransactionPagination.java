/*
 * Holds the four pagination numbers read from a transaction-entity search reply. They are set once
 * in the constructor and only read afterwards. The repository passes all zeros when a fetch failed
 * or returned nothing.
 */
package com.me.balanciopro.models;

public class TransactionPagination {
    private int perPage;
    private int total;
    private int currentPage;
    private int lastPage;

    public TransactionPagination(int perPage, int total, int currentPage, int lastPage) {
        this.perPage = perPage;
        this.total = total;
        this.currentPage = currentPage;
        this.lastPage = lastPage;
    }

    public int getPerPage() {
        return perPage;
    }

    public int getTotal() {
        return total;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getLastPage() {
        return lastPage;
    }
}
