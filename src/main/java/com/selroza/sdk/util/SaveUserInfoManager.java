/*
 * Shares one instance across the process. Each getInstance call with a non-null context swaps the
 * stored context for that context's application context. save and get go through SharedPrefs with
 * String values.
 */
package com.selroza.sdk.util;

import android.content.Context;

/** The signed-in user's stored strings ("" when absent), read through the last context given. */
public class SaveUserInfoManager {
    private static SaveUserInfoManager instance;
    private Context context;

    public static synchronized SaveUserInfoManager getInstance(Context context) {
        if (instance == null) {
            instance = new SaveUserInfoManager();
        }
        if (context != null) {
            // Keeping the application context, not an activity, means the instance does not hold
            // on to a finished activity.
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public void save(String key, String value) {
        SharedPrefs.putValue(context, key, value);
    }

    public String get(String key) {
        return SharedPrefs.getValue(context, key, "");
    }
}
