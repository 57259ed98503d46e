/*
 * Collects the optional criteria for a transaction list request in one mutable object that callers
 * fill through setters before the request is built. Every criterion except record_id is a boxed
 * Double or a String, so null tells an unset criterion apart from a value. record_id is a
 * primitive double, so it reads as 0 until it is set. Ids, bounds and paging are all held as
 * Double.
 */
package com.me.balanciopro.models;

/**
 * Filter for the transaction list. Starts empty; a null field is left out of the request. The id
 * is the decoded numeric id, hashedID the hashed form the user typed.
 */
public class TransactionFetchFilter {
    /**
     * This is the decoded counterpart of hashedID. Setting one leaves the other unchanged, so a
     * caller that wants both must set both.
     */
    private Double id;
    /**
     * Being primitive, this field is never null and holds 0.0 until setRecord_id is called.
     */
    private double record_id;
    private String hashedID;
    // "yyyy-MM-dd HH:mm:ss", local time
    private String start_date;
    /**
     * Uses the same format and local time as start_date; nothing here checks that the end comes
     * after the start.
     */
    private String end_date;
    /**
     * Each of the four ids below narrows the list by one linked entity; null means any.
     */
    private Double transaction_action_id;
    private Double transaction_object_id;
    private Double transaction_indirect_object_id;
    private Double transaction_media_id;
    /**
     * Quantity and amount bounds form min and max pairs; nothing here checks that min is at or
     * below max, and either end may stay null to leave the range open on that side.
     */
    private Double quantity_min;
    private Double quantity_max;
    private Double amount_min;
    private Double amount_max;
    /**
     * Paging: limit is the page size and page is the page number, and each is left out while null.
     */
    private Double limit;
    private Double page;

    public Double getId() {
        return id;
    }

    public void setId(Double id) {
        this.id = id;
    }

    public double getRecord_id() {
        return record_id;
    }

    public void setRecord_id(double record_id) {
        this.record_id = record_id;
    }

    public String getHashedID() {
        return hashedID;
    }

    public void setHashedID(String hashedID) {
        this.hashedID = hashedID;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public Double getTransaction_action_id() {
        return transaction_action_id;
    }

    public void setTransaction_action_id(Double transaction_action_id) {
        this.transaction_action_id = transaction_action_id;
    }

    public Double getTransaction_object_id() {
        return transaction_object_id;
    }

    public void setTransaction_object_id(Double transaction_object_id) {
        this.transaction_object_id = transaction_object_id;
    }

    public Double getTransaction_indirect_object_id() {
        return transaction_indirect_object_id;
    }

    public void setTransaction_indirect_object_id(Double transaction_indirect_object_id) {
        this.transaction_indirect_object_id = transaction_indirect_object_id;
    }

    public Double getTransaction_media_id() {
        return transaction_media_id;
    }

    public void setTransaction_media_id(Double transaction_media_id) {
        this.transaction_media_id = transaction_media_id;
    }

    public Double getQuantity_min() {
        return quantity_min;
    }

    public Double getQuantity_max() {
        return quantity_max;
    }

    public void setQuantity_max(Double quantity_max) {
        this.quantity_max = quantity_max;
    }

    public Double getAmount_min() {
        return amount_min;
    }

    public void setAmount_min(Double amount_min) {
        this.amount_min = amount_min;
    }

    public Double getAmount_max() {
        return amount_max;
    }

    public void setAmount_max(Double amount_max) {
        this.amount_max = amount_max;
    }

    public Double getLimit() {
        return limit;
    }

    public void setLimit(Double limit) {
        this.limit = limit;
    }

    public Double getPage() {
        return page;
    }

    public void setPage(Double page) {
        this.page = page;
    }
}
