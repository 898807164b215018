/*
 * Static helpers over one private SharedPreferences file named by PREF_NAME, storing string, int,
 * float and boolean values plus key removal and a full clear. Each call fetches the file from the
 * Context anew, so no state is kept here. Every write goes through an Editor with apply, so later
 * reads in the same process see the change at once while the disk write happens in the background.
 * Readers return the caller's default when the key is absent.
 */
package com.calretix.micspeaker;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {
    /**
     * Every helper reads and writes this one file; keys from other files are not visible here.
     */
    private static final String PREF_NAME = "MyAppPrefs";

    // Save a string value
    public static void saveString(Context context, String key, String value) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        // apply reports no failure; commit would return a boolean result instead.
        editor.apply(); // Asynchronous save
    }

    // Retrieve a string value
    public static String getString(Context context, String key, String defaultValue) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns defaultValue when the key is missing; a stored value of another type under this
        // key makes the call throw ClassCastException.
        return sharedPrefs.getString(key, defaultValue);
    }

    // Save an int value
    public static void saveInt(Context context, String key, int value) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Select stores the chosen output mode through this under the key "mode".
        editor.putInt(key, value);
        editor.apply();
    }

    // Save an Float value
    public static void saveFloat(Context context, String key, float value) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    // Retrieve an int value
    public static int getInt(Context context, String key, int defaultValue) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Same default and type rules as getString: an int is only returned if one was saved under
        // this key.
        return sharedPrefs.getInt(key, defaultValue);
    }

    // Retrieve an Float value
    public static float getFloat(Context context, String key, float defaultValue) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPrefs.getFloat(key, defaultValue);
    }

    // Save a boolean value
    public static void saveBoolean(Context context, String key, boolean value) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    // Retrieve a boolean value
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Select reads "agreePermissions" through this with false as default, so a missing key
        // counts as not agreed.
        return sharedPrefs.getBoolean(key, defaultValue);
    }

    // Remove a key
    public static void remove(Context context, String key) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Removing an absent key is a no-op.
        editor.remove(key);
        editor.apply();
    }

    // Clear all preferences
    public static void clear(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Wipes every key in this file, including "mode" and "agreePermissions", so the agreement
        // screen would show again.
        editor.clear();
        editor.apply();
    }
}
