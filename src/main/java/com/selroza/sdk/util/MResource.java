package com.selroza.sdk.util;

import android.content.Context;

/** Finds the app's resources by name. */
public class MResource {
    /** The id of resource {@code name} of {@code type} ("layout", "id", "drawable"...), 0 when missing. */
    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
