/*
 * Immutable view of one account row from a JSON list response, parsed once in the constructor and
 * exposed only through getters. Four keys are required and make construction fail when absent,
 * while the type, past-tense, exclusivity and balance keys fall back to defaults so partially
 * filled rows still load.
 */
package com.me.balanciopro.models;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountListItem {
    private final int id;
    private final String transaction_entity_name;
    private final String transaction_entity_description;
    private final String transaction_entity_category;
    private final String transaction_entity_type;
    private final String transaction_entity_past_tense;
    /**
     * Kept as the raw integer from the response; 0 when the key is absent, and no other value is
     * checked.
     */
    private final int is_exclusive;

    private final double transaction_entity_balance_amount;
    private final String transaction_entity_balance_type;
    private final double transaction_entity_balance_quantity;

    /**
     * Throws JSONException when id, name, description or category is missing or not convertible,
     * so one bad row aborts the caller's whole list parse; the remaining keys use opt methods with
     * defaults.
     */
    public AccountListItem(JSONObject json) throws JSONException {
        this.id = json.getInt("id");
        this.transaction_entity_name = json.getString("transaction_entity_name");
        this.transaction_entity_description = json.getString("transaction_entity_description");
        this.transaction_entity_category = json.getString("transaction_entity_category");
        // An absent key yields null rather than an empty string, so callers must null-check the
        // type and past tense.
        this.transaction_entity_type = json.optString("transaction_entity_type",null);
        this.transaction_entity_past_tense = json.optString("transaction_entity_past_tense",null);
        this.is_exclusive = json.optInt("is_exclusive",0);

        // A missing balance amount or quantity reads as 0, which cannot be told apart from a real
        // zero value.
        this.transaction_entity_balance_amount = json.optDouble("transaction_entity_balance_amount", 0);
        this.transaction_entity_balance_type = json.optString("transaction_entity_balance_type",null);
        this.transaction_entity_balance_quantity = json.optDouble("transaction_entity_balance_quantity", 0);
    }

    public int getId() {
        return id;
    }

    public String getTransactionEntityName() {
        return transaction_entity_name;
    }

    public String getTransactionEntityDescription() {
        return transaction_entity_description;
    }

    public String getTransactionEntityCategory() {
        return transaction_entity_category;
    }

    public String getTransactionEntityType() {
        return transaction_entity_type;
    }

    public String getTransactionEntityPastTense() {
        return transaction_entity_past_tense;
    }

    public int getIsExclusive() {
        return is_exclusive;
    }

    public double getTransactionEntityBalanceAmount() {
        return transaction_entity_balance_amount;
    }

    public String getTransactionEntityBalanceType() {
        return transaction_entity_balance_type;
    }

    public double getTransactionEntityBalanceQuantity() {
        return transaction_entity_balance_quantity;
    }
}
