/*
 * One dashboard KPI entry, built either from explicit values or from a JSON object whose record
 * and transaction_entity sub-objects are flattened into public fields, with the two text flags
 * mapped onto small enums.
 */
package com.me.balanciopro.models;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardKpiItem {
    /**
     * Fields are public and mutable; nothing here keeps them consistent with each other after
     * construction.
     */
    public int position;
    public double record_id;
    public String record_name;
    public String record_description;
    public String record_currency_code;
    public String transaction_entity_name;
    public String transaction_entity_category;
    public String transaction_entity_type;
    public double balance_amount;
    public BalanceType balance_type;
    public int difference_percentage;
    public DifferenceType difference_type;
    public double difference;

    public DashboardKpiItem(int position, double record_id, String record_name, String record_description, String record_currency_code,
                            String transaction_entity_name, String transaction_entity_category, String transaction_entity_type,
                            double balance_amount, BalanceType balance_type, int difference_percentage, DifferenceType difference_type, double difference) {
        this.position = position;
        this.record_id = record_id;
        this.record_name = record_name;
        this.record_description = record_description;
        this.record_currency_code = record_currency_code;
        this.transaction_entity_name = transaction_entity_name;
        this.transaction_entity_category = transaction_entity_category;
        this.transaction_entity_type = transaction_entity_type;
        this.balance_amount = balance_amount;
        this.balance_type = balance_type;
        this.difference_percentage = difference_percentage;
        this.difference_type = difference_type;
        this.difference = difference;
    }

    /**
     * Every key is required and a missing one throws JSONException; the record and
     * transaction_entity objects are looked up again for each field read from them.
     */
    public DashboardKpiItem(JSONObject json) throws JSONException {
        this.position = json.getInt("position");
        this.record_id = json.getJSONObject("record").getDouble("id");
        this.record_name = json.getJSONObject("record").getString("record_name");
        this.record_description = json.getJSONObject("record").getString("record_description");
        this.record_currency_code = json.getJSONObject("record").getString("record_currency_code");
        this.transaction_entity_name = json.getJSONObject("transaction_entity").getString("transaction_entity_name");
        this.transaction_entity_category = json.getJSONObject("transaction_entity").getString("transaction_entity_category");
        this.transaction_entity_type = json.getJSONObject("transaction_entity").getString("transaction_entity_type");
        this.balance_amount = json.getDouble("balance_amount");
        // Only the exact lowercase string credit maps to CREDIT; debit, an empty string or any
        // other value, including Credit, becomes DEBIT.
        this.balance_type = (json.getString("balance_type").equals("credit")) ? BalanceType.CREDIT : BalanceType.DEBIT;
        this.difference_percentage = json.getInt("difference_percentage");
        // Likewise only the exact string positive yields POSITIVE and every other value yields
        // NEGATIVE, since the enum has no neutral case.
        this.difference_type = (json.getString("difference_type").equals("positive")) ? DifferenceType.POSITIVE : DifferenceType.NEGATIVE;
        this.difference = json.getDouble("difference");
    }

    public enum BalanceType {
        CREDIT, DEBIT
    }

    public enum DifferenceType {
        POSITIVE, NEGATIVE
    }
}
