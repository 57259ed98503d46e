package com.me.balanciopro.models;

/**
 * Filter for the transaction entity list. Starts empty: nullable fields are sent only when set,
 * a record id of 0 means the current record, and linked_to_kpi is always sent.
 */
public class TransactionEntityFetchFilter {
    /**
     * Boxed, so null means unset. A whole-number id is exact in a double up to 2^53.
     */
    private Double id;
    /**
     * A primitive, so it always has a value: false until changed, and it is sent every time.
     */
    private boolean linked_to_kpi;
    /**
     * A primitive int that defaults to 0, which for this filter means the current record.
     */
    private int record_id;
    private String name;
    // action, object, indirect_object or media
    private String category;
    private String type;
    /**
     * Boxed like id; a null limit or page is simply not sent.
     */
    private Double limit;
    private Double page;

    public Double getId() {
        return id;
    }

    public void setId(Double id) {
        this.id = id;
    }

    public boolean isLinked_to_kpi() {
        return linked_to_kpi;
    }

    public int getRecord_id() {
        return record_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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
