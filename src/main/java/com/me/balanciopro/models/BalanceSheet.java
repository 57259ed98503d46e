/*
 * Holds a balance sheet response: the record id and date range as values, and the assets,
 * liabilities and capital sections as unparsed JSON objects.
 */
package com.me.balanciopro.models;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceSheet {

    private final int recordId;
    private final String startDate;
    private final String endDate;
    private final JSONObject assets;
    private final JSONObject liabilities;
    private final JSONObject capital;

    /**
     * All six keys are required; a missing one throws JSONException, which AccountsRepository
     * reports as a parse failure.
     */
    public BalanceSheet(JSONObject json) throws JSONException {
        this.recordId = json.getInt("record_id");
        this.startDate = json.getString("start_date");
        this.endDate = json.getString("end_date");
        this.assets = json.getJSONObject("assets");
        this.liabilities = json.getJSONObject("liabilities");
        this.capital = json.getJSONObject("capital");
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
     * Returns the stored reference, so changes made by a caller are seen by every other holder of
     * this sheet.
     */
    public JSONObject getAssets() {
        return assets;
    }

    public JSONObject getLiabilities() {
        return liabilities;
    }

    public JSONObject getCapital() {
        return capital;
    }

}
