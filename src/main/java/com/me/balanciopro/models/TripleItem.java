/*
 * Holds one row: a date and time, an incoming quantity, rate and value with a receipt flag, and a
 * balance quantity, rate and value. It is built either from given values or from a JSON entry with
 * a nested transaction and balance fields at the root, deriving both rates as value divided by
 * quantity.
 */
package com.me.balanciopro.models;

import org.json.JSONException;
import org.json.JSONObject;

public class TripleItem {
    private String date;
    private String time;
    private Double inQty;
    private Double inRate;
    private Double inValue;
    private boolean isReceipt;

    private Double balQty;
    private Double balRate;
    private Double balValue;

    public TripleItem(String date, String time, Double inQty, Double inRate, Double inValue, boolean isReceipt, Double balQty, Double balRate, Double balValue) {
        this.date = date;
        this.time = time;
        this.inQty = inQty;
        this.inRate = inRate;
        this.inValue = inValue;
        this.isReceipt = isReceipt;

        this.balQty = balQty;
        this.balRate = balRate;
        this.balValue = balValue;
    }

    public TripleItem(JSONObject json) throws JSONException {
        JSONObject transaction = json.getJSONObject("transaction");

        // Parse date and time from transaction_date
        String transactionDate = transaction.getString("transaction_date");
        // The date must contain a T with at least eight characters after it; otherwise an index
        // exception, not a JSONException, escapes the constructor.
        String[] dateTimeParts = transactionDate.split("T");
        this.date = dateTimeParts[0];
        this.time = dateTimeParts[1].substring(0, 8); // Get HH:mm:ss

        // Determine if it's a receipt or issue based on action type
        JSONObject action = transaction.getJSONObject("action");
        // Only an action whose entity type is exactly debit counts as a receipt; any other value,
        // including a different case, does not.
        this.isReceipt = action.getString("transaction_entity_type").equals("debit");

        // Parse quantities and amounts
        this.inQty = transaction.getDouble("transaction_quantity");
        // The rate below is value divided by quantity, with a zero quantity giving 0.0 instead of
        // a division by zero; quantity 4 and amount 10 give a rate of 2.5.
        this.inValue = transaction.getDouble("transaction_total_amount");

        // Calculate the rate
        this.inRate = (inQty != 0)
                ? inValue / inQty
                : 0.0;

        // Parse balance data from root level
        this.balQty = json.getDouble("balance_quantity");
        this.balValue = json.getDouble("balance_amount");
        // The balance rate follows the same rule: quantity 0 gives 0.0, and quantity 5 with amount
        // 20 gives 4.0.
        this.balRate = (balQty != 0)
                ? balValue / balQty
                : 0.0;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public Double getInQty() {
        return inQty;
    }

    public Double getInRate() {
        return inRate;
    }

    public Double getInValue() {
        return inValue;
    }

    public boolean isReceipt() {
        return isReceipt;
    }

    public Double getBalQty() {
        return balQty;
    }

    public Double getBalRate() {
        return balRate;
    }

    public Double getBalValue() {
        return balValue;
    }
}
