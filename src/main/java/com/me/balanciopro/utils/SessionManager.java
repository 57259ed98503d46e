/*
 * Persists the signed-in user's access token and profile in one private preferences file so they
 * survive app restarts, and reads them back with defaults for keys that were never written. Writes
 * use apply, so a read right after a save already sees the new value while the disk write finishes
 * in the background. clearSession removes every key in the file.
 */
package com.me.balanciopro.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the signed-in user's access token and profile in SharedPreferences. Absent values read as
 * null, and the user id as -1.
 */
public class SessionManager {
    /**
     * The tests clear this same file by name so that each one starts signed out.
     */
    private static final String PREF_NAME = "balancio_session";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_IMAGE_URL = "image_url";

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void saveAccessToken(String accessToken) {
        prefs.edit().putString(KEY_ACCESS_TOKEN, accessToken).apply();
    }

    /**
     * All four values go in one edit, so they are applied together; putting a null string removes
     * that key, which then reads back as null.
     */
    public void saveUser(int id, String username, String email, String imageUrl) {
        prefs.edit()
                .putInt(KEY_USER_ID, id)
                .putString(KEY_USERNAME, username)
                .putString(KEY_EMAIL, email)
                .putString(KEY_IMAGE_URL, imageUrl)
                .apply();
    }

    public String getAccessToken() {
        return prefs.getString(KEY_ACCESS_TOKEN, null);
    }

    public int getUserId() {
        return prefs.getInt(KEY_USER_ID, -1);
    }

    public String getUsername() {
        return prefs.getString(KEY_USERNAME, null);
    }

    public String getEmail() {
        return prefs.getString(KEY_EMAIL, null);
    }

    public String getImageUrl() {
        return prefs.getString(KEY_IMAGE_URL, null);
    }

    public void clearSession() {
        prefs.edit().clear().apply();
    }
}
