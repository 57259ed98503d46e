/*
 * Holds one transaction entity as sent to and received from the backend: its name, description,
 * category, type and past-tense form, a KPI link flag and a position. It is built from explicit
 * values, from a JSON object in a server reply, or empty and filled through setters. Every field
 * is a primitive or a String, so Java serialization covers the whole object.
 */
package com.me.balanciopro.models;

import java.io.Serializable;

import org.json.JSONObject;

public class TransactionEntity implements Serializable {
    /**
     * Kept as a double because the JSON constructor reads it with getDouble; callers that need an
     * integer id must convert it.
     */
    private double id;
    private String transaction_entity_name;
    private String transaction_entity_description;
    private String transaction_entity_category;
    private String transaction_entity_type;
    private String transaction_entity_past_tense;
    private boolean linked_to_kpi;
    private int position;


    /**
     * The KPI flag and position are not set here, so an entity built this way starts unlinked at
     * position 0.
     */
    public TransactionEntity(double id, String transactionEntityName, String transactionEntityDescription, String transactionEntityCategory, String transactionEntityType, String transactionEntityPastTense) {
        this.id = id;
        this.transaction_entity_name = transactionEntityName;
        this.transaction_entity_description = transactionEntityDescription;
        this.transaction_entity_category = transactionEntityCategory;
        this.transaction_entity_type = transactionEntityType;
        this.transaction_entity_past_tense = transactionEntityPastTense;
    }

    /**
     * The fields are read in order inside one catch-all block, so a missing or mistyped required
     * key stops parsing at that point, and no exception reaches the caller. Fields read before it
     * keep their values; the rest stay null, false or 0. For example, an object without
     * transaction_entity_category yields a name and description but a null category, type and past
     * tense.
     */
    public TransactionEntity(JSONObject entity) {
        try {
            this.id = entity.getDouble("id");
            this.transaction_entity_name = entity.getString("transaction_entity_name");
            this.transaction_entity_description = entity.getString("transaction_entity_description");
            this.transaction_entity_category = entity.getString("transaction_entity_category");
            this.transaction_entity_type = entity.getString("transaction_entity_type");
            this.transaction_entity_past_tense = entity.getString("transaction_entity_past_tense");
            // optBoolean and optInt fall back to false and 0 when the key is absent or unreadable,
            // so these two lines never stop parsing.
            this.linked_to_kpi = entity.optBoolean("is_linked_to_kpi");
            this.position = entity.optInt("position");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Leaves every field at its default, to be filled through the setters.
     */
    public TransactionEntity() {

    }

    public double getId() {
        return id;
    }

    public void setId(double id) {
        this.id = id;
    }

    public String getTransaction_entity_name() {
        return transaction_entity_name;
    }

    public void setTransaction_entity_name(String transaction_entity_name) {
        this.transaction_entity_name = transaction_entity_name;
    }

    public String getTransaction_entity_description() {
        return transaction_entity_description;
    }

    public void setTransaction_entity_description(String transaction_entity_description) {
        this.transaction_entity_description = transaction_entity_description;
    }

    public String getTransaction_entity_category() {
        return transaction_entity_category;
    }

    public void setTransaction_entity_category(String transaction_entity_category) {
        this.transaction_entity_category = transaction_entity_category;
    }

    public String getTransaction_entity_type() {
        return transaction_entity_type;
    }

    public void setTransaction_entity_type(String transaction_entity_type) {
        this.transaction_entity_type = transaction_entity_type;
    }

    public String getTransaction_entity_past_tense() {
        return transaction_entity_past_tense;
    }

    public void setTransaction_entity_past_tense(String transaction_entity_past_tense) {
        this.transaction_entity_past_tense = transaction_entity_past_tense;
    }

    public boolean isLinked_to_kpi() {
        return linked_to_kpi;
    }

    public void setLinked_to_kpi(boolean linked_to_kpi) {
        this.linked_to_kpi = linked_to_kpi;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
