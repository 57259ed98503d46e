/*
 * Describes one user's access to a record: the user's id, name and image URL, the record id, and
 * read and write flags. The flags and the record id are kept as strings rather than as booleans or
 * ints. A RecordUser can be filled from explicit values or from a JSON object.
 */
package com.me.balanciopro.models;

import org.json.JSONObject;

public class RecordUser{

    private int user_id;
    private String imageUrl;
    private String can_read;
    private String can_write;
    private String username;
    private String record_id;

    /**
     * The argument order differs from the field order: username comes before imageUrl, and
     * record_id comes before the two flags.
     */
    public RecordUser(int user_id, String username, String imageUrl, String record_id, String can_read, String can_write) {
        this.user_id = user_id;
        this.username = username;
        this.imageUrl = imageUrl;
        this.record_id = record_id;
        this.can_read = can_read;
        this.can_write = can_write;
    }

    /**
     * Absent keys become 0 for user_id and an empty string for the other fields. optString turns
     * other JSON types into text, so a boolean true under can_read is stored as "true" and a
     * numeric record_id of 5 as "5".
     */
    public RecordUser(JSONObject recordUser) {
        this.user_id = recordUser.optInt("user_id");
        this.username = recordUser.optString("username");
        this.imageUrl = recordUser.optString("image_url");
        this.record_id = recordUser.optString("record_id");
        this.can_read = recordUser.optString("can_read");
        this.can_write = recordUser.optString("can_write");
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCan_read() {
        return can_read;
    }

    public void setCan_read(String can_read) {
        this.can_read = can_read;
    }

    public String getRecord_id() {
        return record_id;
    }

    public void setRecord_id(String record_id) {
        this.record_id = record_id;
    }

    public String getCan_write() {
        return can_write;
    }

    public void setCan_write(String can_write) {
        this.can_write = can_write;
    }

    public void setImageUrl(String image_url) {
        this.imageUrl = image_url;
    }

}
