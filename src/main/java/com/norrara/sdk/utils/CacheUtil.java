/*
 * Stores values in app-private SharedPreferences as Gson JSON strings keyed by name. Reads return
 * the parsed value, or null or a given default when the key is absent. On construction, any
 * entries left in the older preferences file are moved into the current one and the older file is
 * emptied, so later reads see them.
 */
package com.norrara.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Map;
import java.util.Set;

public class CacheUtil {

    private static final String TAG = AppTag.getAppTag();

    // Misspelled cache name; its entries are migrated to PREFS_CACHE
    private static final String TYPO_PREFS_CACHE = "com.famob.sdk.cache";

    private static final String PREFS_CACHE = "com.norrara.sdk.cache";

    private Gson gson;
    private SharedPreferences prefs;

    public CacheUtil(Context context) {
        SharedPreferences typoPrefs = context.getSharedPreferences(TYPO_PREFS_CACHE, Context.MODE_PRIVATE);

        prefs = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE);

        // Move any entries from the misspelled cache into the current one and clear the old cache
        if (typoPrefs.getAll().size() > 0) {
            // clearFrom true empties the old file afterwards. clearTo false keeps existing entries
            // in the current file, though copied keys overwrite entries with the same name.
            CacheUtil.copySharedPreferences(typoPrefs, prefs, true, false);
        }

        gson = new Gson();
    }

    public static void main(String[] args) {
        String text = "test";

        String json = new Gson().toJson(text);

        System.out.println(json);
    }

    /**
     * Example: put("n", 3) stores the string "3". A String argument resolves to the String
     * overload and is stored as given.
     */
    public <T> void put(String key, T value) {
        String json = gson.toJson(value);

        put(key, json);
    }

    /**
     * Uses contains rather than a null check, so a stored JSON "null" returns null instead of
     * defaultValue.
     */
    public <T> T get(String key, Class<T> clazz, T defaultValue) {
        if (contains(key)) {
            return get(key, clazz);
        }

        return defaultValue;
    }

    public <T> T get(String key, Class<T> clazz) {
        String json = get(key);

        return json == null ? null : gson.fromJson(json, clazz);
    }

    public void put(String key, String value) {
        // apply updates memory at once and writes to disk asynchronously, so a following get
        // already sees the value.
        prefs.edit().putString(key, value).apply();
    }

    private String get(String key) {
        return prefs.getString(key, null);
    }

    private boolean contains(String key) {
        return prefs.contains(key);
    }

    public void clear(String key) {
        prefs.edit().remove(key).apply();
    }

    private static void copySharedPreferences(SharedPreferences from, SharedPreferences to) {
        copySharedPreferences(from, to, false, false);
    }

    private static void copySharedPreferences(SharedPreferences from, SharedPreferences to,
                                              boolean clearFrom, boolean clearTo) {
        // All changes to the target go through this one editor, so any clear and all copied
        // entries are committed together by the apply below.
        SharedPreferences.Editor toEditor = to.edit();

        if (clearTo) {
            toEditor.clear();
        }

        copySharedPreferences(from, toEditor);

        if (clearFrom) {
            from.edit().clear().apply();
        }

        toEditor.apply();
    }

    /**
     * Values are copied by their runtime type, and values of any other type are skipped. This
     * method never applies the editor; the caller applies it.
     */
    private static void copySharedPreferences(SharedPreferences from, SharedPreferences.Editor toEditor) {
        Map<String, ?> entries = from.getAll();

        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();

            if (value instanceof String) {
                toEditor.putString(key, (String) value);
            } else if (value instanceof Set) {
                toEditor.putStringSet(key, (Set<String>) value);
            } else if (value instanceof Integer) {
                toEditor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                toEditor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                toEditor.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                toEditor.putBoolean(key, (Boolean) value);
            }
        }
    }
}
