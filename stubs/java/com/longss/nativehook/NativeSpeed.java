package com.longss.nativehook;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the native time-hook library (outside code; a .so that cannot load on the JVM). It
 * keeps the hooks, scope, speed and enabled flag it is given and "patches" each configured name once.
 */
public final class NativeSpeed {
    private static String[] hooks = new String[0];
    private static String scope = "";
    private static final Set<String> patched = new LinkedHashSet<>();
    private static float speed = 1.0f;
    private static boolean enabled;

    private NativeSpeed() {
    }

    public static synchronized void configureHooks(String[] functions, String hookScope) {
        hooks = functions == null ? new String[0] : functions.clone();
        scope = hookScope == null ? "" : hookScope;
    }

    public static synchronized boolean init() {
        return true;
    }

    public static synchronized void setSpeed(float value) {
        speed = value;
    }

    public static synchronized void setEnabled(boolean value) {
        enabled = value;
    }

    /** Patches the configured names not patched yet; returns how many were patched now. */
    public static synchronized int rehook() {
        int added = 0;
        for (String hook : hooks) {
            if (patched.add(hook)) {
                added++;
            }
        }
        return added;
    }

    public static synchronized String diagnostics() {
        try {
            return new JSONObject()
                    .put("hooks", new JSONArray(Arrays.asList(hooks)))
                    .put("scope", scope)
                    .put("patched", new JSONArray(patched))
                    .put("speed", (double) speed)
                    .put("enabled", enabled)
                    .toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
