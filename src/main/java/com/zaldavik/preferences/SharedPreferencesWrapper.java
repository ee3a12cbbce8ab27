/*
 * Static helpers that save and load single string, int and long values in one private
 * SharedPreferences file. Each call opens that file by the same constant name, so all values share
 * one store. Saves go through commit, which writes before returning, and loads return a fixed
 * default when the key is absent.
 */
package com.zaldavik.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesWrapper {

    /**
     * Every method opens this file name, so a value saved under one key is visible to all loads of
     * that key.
     */
    private static final String PP_SHARED_PREFS = "ibws_shared_prefs";

    private SharedPreferencesWrapper() {
        // this is only class with static methods and should not be instantiated...
    }

    public static void saveString(Context context, String prefName, String value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PP_SHARED_PREFS, Context.MODE_PRIVATE).edit();
        prefs.putString(prefName, value);
        prefs.commit();
    }

    public static String loadString(Context context, String prefName) {
        SharedPreferences prefs = context.getSharedPreferences(PP_SHARED_PREFS, Context.MODE_PRIVATE);
        // An unsaved key yields an empty string, not null.
        return prefs.getString(prefName, "");
    }

    public static void saveInt(Context context, String prefName, int value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PP_SHARED_PREFS, Context.MODE_PRIVATE).edit();
        prefs.putInt(prefName, value);
        prefs.commit();
    }

    public static void saveLong(Context context, String prefName, long value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PP_SHARED_PREFS, Context.MODE_PRIVATE).edit();
        prefs.putLong(prefName, value);
        prefs.commit();
    }

    public static int loadInt(Context context, String prefName) {
        SharedPreferences prefs = context.getSharedPreferences(PP_SHARED_PREFS, Context.MODE_PRIVATE);
        // A missing key yields -1, so a stored -1 cannot be told apart from an unsaved value.
        return prefs.getInt(prefName, -1);
    }

    public static long loadLong(Context context, String prefName) {
        SharedPreferences prefs = context.getSharedPreferences(PP_SHARED_PREFS, Context.MODE_PRIVATE);
        // Same rule as loadInt: -1 means either absent or a saved -1.
        return prefs.getLong(prefName, -1);
    }
}
