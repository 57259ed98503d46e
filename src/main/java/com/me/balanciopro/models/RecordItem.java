/*
 * Models one record: its id, name, description, currency code, creation time, creator id, invite
 * code, and the users with access, each parsed into a RecordUser. An item can be built from
 * explicit values, from a JSON object with lenient defaults, or empty. Identity for equals and
 * hashCode is the id alone, so a copy with an edited name still matches the original entry in
 * lists and sets.
 */
package com.me.balanciopro.models;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordItem {
    private int id;
    private int recordInviteCode;

    private int recordCreatorId;

    private String recordName;
    private String recordDescription;
    private String recordCurrencyCode;

    private String createdAt;
    private ArrayList<RecordUser> permissions;

    /**
     * Callers pass values they have already read strictly. A null permissions array leaves an
     * empty list. An entry that is not a JSON object throws inside the loop, is printed and
     * skipped, so the list can be shorter than the array.
     */
    public RecordItem(int id, String recordName, String recordDescription, String createdAt, int recordCreatorId, String recordCurrencyCode, int recordInviteCode,  JSONArray permissions ) {
        this.id = id;
        this.recordName = recordName;
        this.recordDescription = recordDescription;
        this.createdAt = createdAt;
        this.recordCreatorId = recordCreatorId;
        this.recordCurrencyCode = recordCurrencyCode;
        this.recordInviteCode = recordInviteCode;
        this.permissions = new ArrayList<>();

        if(permissions != null){
            for(int i=0;i<permissions.length();i++){
                try {
                    this.permissions.add(new RecordUser(permissions.getJSONObject(i)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Missing keys fall back to 0 from optInt and an empty string from optString instead of
     * throwing. A missing or non-array permissions value leaves the list empty.
     */
    public RecordItem(JSONObject recordData) {
        this.id = recordData.optInt("id");
        this.recordName = recordData.optString("record_name");
        this.recordDescription = recordData.optString("record_description");
        this.createdAt = recordData.optString("created_at");
        this.recordCreatorId = recordData.optInt("record_creator_id");
        this.recordCurrencyCode = recordData.optString("record_currency_code");
        this.recordInviteCode = recordData.optInt("record_invite_code");
        this.permissions = new ArrayList<>();

        JSONArray permissionsArray = recordData.optJSONArray("permissions");
        if (permissionsArray != null) {
            for (int i = 0; i < permissionsArray.length(); i++) {
                try {
                    this.permissions.add(new RecordUser(permissionsArray.getJSONObject(i)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Leaves every string and the permissions list null and every int 0.
     */
    public RecordItem() {
    }

    public int getId() {
        return this.id;
    }

    public String getRecordName() {
        return this.recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public String getRecordDescription() {
        return this.recordDescription;
    }

    public void setRecordDescription(String recordDescription) {
        this.recordDescription = recordDescription;
    }

    public String getCreatedAt() {
        return this.createdAt;
    }

    public int getRecordCreatorId() {
        return this.recordCreatorId;
    }

    public void setRecordCurrencyCode( String recordCurrencyCode){
        this.recordCurrencyCode=recordCurrencyCode;
    }

    public String getRecordCurrencyCode() {
        return this.recordCurrencyCode;
    }

    public int getRecordInviteCode() {
        return this.recordInviteCode;
    }

    /**
     * Returns the internal list, so any change a caller makes to it changes this record.
     */
    public ArrayList<RecordUser> getPermissions() {
        return permissions;
    }

    /**
     * The item's text form is its name, which is null for an item built with the no-arg
     * constructor.
     */
    @Override
    public String toString() {
        return this.recordName;
    }

    /**
     * Only ids are compared, so two items with id 7 are equal even when their names differ.
     * hashCode uses the same field, which keeps the two methods consistent in hash collections.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        RecordItem that = (RecordItem) obj;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * The cast drops the fraction toward zero, so both 12.0 and 12.9 become 12.
     */
    public void setId(double id) {
        this.id = (int)id;
    }
}
