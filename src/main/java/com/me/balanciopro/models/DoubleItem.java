/*
 * One row of a two-column debit and credit listing, holding the entry's label, date, related names
 * and an amount normally in only one of dr or cr. The JSON constructor reads a ledger transaction
 * and picks the column from its flag, while the plain constructor lets callers set both amounts
 * directly, with null meaning an empty column.
 */
package com.me.balanciopro.models;

import org.json.JSONException;
import org.json.JSONObject;

public class DoubleItem {
    private String action;
    private String datetime;
    private String object;
    private String indirect_object;
    private Double dr;
    private Double cr;
    /**
     * Only the JSON constructor sets media; items from the plain constructor keep it null until
     * setMedia is called.
     */
    private String media;

    public DoubleItem(String action, String datetime, String object, String indirect_object, Double dr, Double cr) {
        this.action = action;
        this.datetime = datetime;
        this.object = object;
        this.indirect_object = indirect_object;
        this.dr = dr;
        this.cr = cr;
    }

    public DoubleItem(JSONObject json, boolean isDr) throws JSONException{
        this.datetime = json.getString("transaction_date");
        this.action = json.getJSONObject("action").getString("transaction_entity_name");
        this.object = json.getJSONObject("object").getString("transaction_entity_name");
        this.media = json.getJSONObject("media").getString("transaction_entity_name");
        // isNull is true for both an absent key and JSON null, and either case stores an empty
        // string rather than null.
        if (!json.isNull("indirect_object")) {
            this.indirect_object = json.getJSONObject("indirect_object").getString("transaction_entity_name");
        } else {
            this.indirect_object = "";
        }
        // isDr true puts transaction_total_amount in dr and leaves cr null; false does the
        // reverse, so exactly one column is filled.
        if (isDr) {
            this.dr = json.getDouble("transaction_total_amount");
            this.cr = null;
        } else {
            this.dr = null;
            this.cr = json.getDouble("transaction_total_amount");
        }
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public String getIndirect_object() {
        return indirect_object;
    }

    public void setIndirect_object(String indirect_object) {
        this.indirect_object = indirect_object;
    }

    public Double getDr() {
        return dr;
    }

    public void setDr(Double dr) {
        this.dr = dr;
    }

    public Double getCr() {
        return cr;
    }

    public void setCr(Double cr) {
        this.cr = cr;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }
}
