package com.me.balanciopro.models;

/**
 * Filter for the credit point history. Starts empty; a null field means no filter on it.
 */
public class CreditTransactionFetchFilter {
    /**
     * Boxed, so an unset id (null) stays distinct from an id of 0.
     */
    private Integer transactionId;
    // null for all, otherwise "credit" or "debit"
    private String type;
    // "yyyy-MM-dd HH:mm:ss"
    private String startDate;
    /**
     * It uses the same pattern as startDate. It is stored as given, and nothing here checks that
     * it falls after startDate.
     */
    private String endDate;

    public Integer getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(Integer transactionId) {
        this.transactionId = transactionId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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
