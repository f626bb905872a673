/*
 * Reads and writes per-book and app settings in SharedPreferences. Favorites, the last chapter
 * read and the last ad time go to the private file named by the prefs_name resource. Per-book keys
 * there are a prefix plus the book id. Config settings read the default preferences instead. Each
 * method returns a fixed fallback or does nothing when the context is null, and writes use apply,
 * which saves asynchronously.
 */
package com.taltalin.abfrclasfr.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taltalin.abfrclasfr.R;

/**
 * Helper for the Preferences
 */
public class PreferencesHelper {
    // TODO: ugly that one of the 2 param types goes with the prefs_name and the other doesn't

    public final static String KEY_PREF_AUTOPLAY = "pref_autoplay";
    public final static String KEY_PREF_LOOPPLAY = "pref_loopplay";
    public final static String KEY_PREF_NOTIFICATION = "pref_notification";
    public final static String KEY_PREF_SORTING = "prefs_sorting";

    public final static String KEY_LAST_AD_TIME = "lastAdTime";

    public static Boolean isFavorite(Context context, int bookId) {
        if (context == null) return false;

        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        // Favorites are stored as 1 or 0 rather than as booleans, and a missing key reads as 0,
        // meaning not a favorite; book 12 uses the key "favorite_12".
        return prefs.getInt("favorite_" + String.valueOf(bookId), 0) == 1;
    }

    public static void setFavorite(Context context, int bookId, Boolean favorite) {
        if (context == null) return;

        int intFav = favorite?1:0;
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        prefs.edit().putInt("favorite_" + String.valueOf(bookId), intFav).apply();
    }

    public static int getLastChapterRead(Context context, int bookId) {
        if (context == null) return 0;

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        // Returns 0 when no chapter has been saved for this book.
        return prefs.getInt("lastchapread_" + String.valueOf(bookId), 0);
    }

    public static void setLastChapterRead(Context context, int bookId, int chapterId) {
        if (context == null) return;

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        prefs.edit().putInt("lastchapread_" + String.valueOf(bookId), chapterId).apply();
    }

    public static boolean getConfigSetting(Context context, String prefName) {
        // Defaults to true both for a null context and for a key that was never set.
        if (context == null) return true;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(prefName, true);
    }

    public static int getConfigSetting(Context context, String prefName, String defValue) {
        if (context == null) return 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The value is stored as a string and parsed here: stored "2" returns 2, a missing key
        // parses defValue, and a non-numeric string makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(prefs.getString(prefName, defValue));
    }

    public static long getLastAdTime(Context context) {
        if (context == null) return 0;

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        // Returns 0 until setLastAdTime has stored a value.
        return prefs.getLong(KEY_LAST_AD_TIME, 0);
    }

    public static void setLastAdTime(Context context, long time) {
        if (context == null) return;

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
        prefs.edit().putLong(KEY_LAST_AD_TIME, time).apply();
    }
}
