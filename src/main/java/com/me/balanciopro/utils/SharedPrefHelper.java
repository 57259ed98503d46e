/*
 * Keeps short lists of recent strings in private preferences, each stored under its key as one
 * JSON array string, with the newest last.
 */
package com.me.balanciopro.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;

public class SharedPrefHelper {
    private static final String PREF_NAME = "balancio_prefs";

    public static ArrayList<String> getSavedEntityList(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing key gives an empty list. Unparsable text is logged and yields only the entries
        // read before the failure.
        String json = prefs.getString(key, null);
        ArrayList<String> list = new ArrayList<>();
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static void addToSavedEntityList(Context context, String value, String key) {
        if (value == null || value.trim().isEmpty()) return;

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        ArrayList<String> list = getSavedEntityList(context, key);
        // remove(Object) drops the first equal entry, so a repeated value moves to the end.
        list.remove(value); // remove to re-add at end
        // Example: with a..g saved, adding h makes eight, and the loop below drops a.
        list.add(value);

        // Limit to last 7
        while (list.size() > 7) list.remove(0);

        JSONArray array = new JSONArray(list);
        prefs.edit().putString(key, array.toString()).apply();
    }
}
