/*
 * Stores and reads single int, boolean and string values in one private SharedPreferences file.
 * The name is repeated in every method, so all of them share the same store.
 */
package net.brilazo.yottaguard.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    /**
     * commit writes to disk on the calling thread before returning. Its boolean success result is
     * ignored, so a failed write is not reported.
     */
    public static void saveInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("YOTTA_TENNENT_PREFERENCES", Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void saveBool(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("YOTTA_TENNENT_PREFERENCES", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void saveString(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("YOTTA_TENNENT_PREFERENCES", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns defValue when the key is absent. The getters follow the SharedPreferences rule that
     * reading a key stored under another type throws ClassCastException.
     */
    public static String getString(Context context, String key, String defValue) {
        SharedPreferences pref = context.getSharedPreferences("YOTTA_TENNENT_PREFERENCES", Context.MODE_PRIVATE);
        return pref.getString(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        SharedPreferences pref = context.getSharedPreferences("YOTTA_TENNENT_PREFERENCES", Context.MODE_PRIVATE);
        return pref.getInt(key, defValue);
    }

    public static boolean getBool(Context context, String key, boolean defValue) {
        SharedPreferences pref = context.getSharedPreferences("YOTTA_TENNENT_PREFERENCES", Context.MODE_PRIVATE);
        return pref.getBoolean(key, defValue);
    }
}
