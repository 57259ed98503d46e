/*
 * Wraps one profit-and-loss JSON object for a record and a date range. The debit and credit
 * breakdowns are kept as raw JSON objects next to their totals.
 */
package com.me.balanciopro.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfitAndLoss {
    private final int recordId;
    private final String startDate;
    private final String endDate;

    private final JSONObject debit;
    private final JSONObject credit;

    private final double totalDebit;
    private final double totalCredit;

    /**
     * Every key is read with a strict getter, so a missing key or a value of the wrong type throws
     * JSONException and no object is built. The totals are taken from the data as given and are
     * not summed from debit or credit here.
     */
    public ProfitAndLoss(JSONObject data) throws JSONException {
        this.recordId = data.getInt("record_id");
        this.startDate = data.getString("start_date");
        this.endDate = data.getString("end_date");

        this.debit = data.getJSONObject("debit");
        this.credit = data.getJSONObject("credit");

        this.totalDebit = data.getDouble("total_debit");
        this.totalCredit = data.getDouble("total_credit");
    }

    public int getRecordId() {
        return recordId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    /**
     * Returns the stored JSONObject itself, so changes made through it change this instance.
     */
    public JSONObject getDebit() {
        return debit;
    }

    public JSONObject getCredit() {
        return credit;
    }

    public double getTotalDebit() {
        return totalDebit;
    }

    public double getTotalCredit() {
        return totalCredit;
    }
}
