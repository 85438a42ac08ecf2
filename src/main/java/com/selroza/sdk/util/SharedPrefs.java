package com.selroza.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The account SDK's stored flags and values (a Boolean or a String each). */
public class SharedPrefs {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("wancms_sdk", Context.MODE_PRIVATE);
    }

    /** The stored value of the default's type (Boolean or String), the default when absent. */
    @SuppressWarnings("unchecked")
    public static <T> T getValue(Context context, String key, T def) {
        if (def instanceof Boolean) {
            return (T) (Boolean) prefs(context).getBoolean(key, (Boolean) def);
        }
        return (T) prefs(context).getString(key, (String) def);
    }

    public static void putValue(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}
