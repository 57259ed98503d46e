package com.me.balanciopro.models;

/**
 * Filter for the account endpoints. The record id is fixed; paging and dates stay null until set,
 * and a null field is left out of the request.
 */
public class AccountFetchFilter {
    /**
     * Set once in the constructor and never changed, so a filter for another record needs a new
     * instance.
     */
    private final int recordId;
    private Integer perPage;
    private Integer page;
    // "yyyy-MM-dd HH:mm:ss"
    private String startDate;
    /**
     * It uses the same pattern as startDate. Both strings are stored as given, and nothing here
     * checks their format or order.
     */
    private String endDate;

    public AccountFetchFilter(int recordId) {
        this.recordId = recordId;
    }

    public int getRecordId() {
        return recordId;
    }

    public Integer getPerPage() {
        return perPage;
    }

    public void setPerPage(Integer perPage) {
        this.perPage = perPage;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
