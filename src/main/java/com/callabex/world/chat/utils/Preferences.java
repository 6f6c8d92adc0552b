package com.callabex.world.chat.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences, backed by one Android SharedPreferences file. String values are never
 * returned as null: an unset key reads as "".
 */
public class Preferences {

    /**
     * Name of the SharedPreferences file.
     */
    public static final String PREFS_NAME = "world_preferences";

    /**
     * Chosen font size of the lists, in sp, as an int; 0 (unset) means no size was chosen.
     */
    public static final String FONT_SIZE = "font_size";

    /**
     * The font size that the layouts are drawn for; getFontSizeInDouble is the chosen size divided
     * by it.
     */
    public static final int DEFAULT_FONT_SIZE = 16;

    /**
     * Registration state written by setRegister.
     */
    public static final String REGISTER = "register";

    /**
     * Set when the address book may have changed and the contacts should be refreshed.
     */
    public static final String TO_REFRESH_CONTACTS = "to_refresh_contacts";

    private SharedPreferences sharedPreferences;

    public Preferences(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The chosen font size in sp, or 0 when none was chosen.
     */
    public int getFontSizeInInt() {
        return sharedPreferences.getInt(FONT_SIZE, 0);
    }

    /**
     * The chosen font size as a multiplier of DEFAULT_FONT_SIZE (18 sp gives 1.125), or 0 when
     * none was chosen, so the callers keep the layout sizes.
     */
    public double getFontSizeInDouble() {
        int size = getFontSizeInInt();
        if (size <= 0) {
            return 0d;
        }
        return (double) size / DEFAULT_FONT_SIZE;
    }

    public String getCustomString(String key) {
        String value = sharedPreferences.getString(key, "");
        return value == null ? "" : value;
    }

    /**
     * A null value removes the key, so it reads as "" again.
     */
    public void setCustomString(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }

    public boolean getCustomBoolean(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public void setCustomBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public int getCustomInt(String key) {
        return sharedPreferences.getInt(key, 0);
    }

    public void setCustomInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public void setRegister(int register) {
        sharedPreferences.edit().putInt(REGISTER, register).apply();
    }

    public void setToRefreshContacts(boolean toRefresh) {
        sharedPreferences.edit().putBoolean(TO_REFRESH_CONTACTS, toRefresh).apply();
    }
}
