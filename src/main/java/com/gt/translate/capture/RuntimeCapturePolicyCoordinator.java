/*
 * Caches the backend's runtime-capture and auto-translate flags in SharedPreferences and pushes
 * them to the reporter and an optional listener. The constructor applies the cached runtime flag
 * at once, combined with the local switch. refresh fetches fresh config on a background thread at
 * most once per ten minutes, tracked by a persisted timestamp and an in-flight flag. The backend
 * can only enable runtime capture while the local switch is on.
 */
package com.gt.translate.capture;

import android.content.Context;
import android.content.SharedPreferences;

import com.gt.translate.backend.BackendClient;
import com.gt.translate.missing.MissingReporter;
import com.gt.translate.util.GtLog;
import com.gt.translate.util.MainThread;

import org.json.JSONObject;

/**
 * Backend owns global runtime-capture enablement; client settings only disable it locally.
 */
public final class RuntimeCapturePolicyCoordinator {
    private static final String PREFS = "gt_translate_runtime_capture";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_AUTO_TRANSLATE = "auto_translate_enabled";
    /**
     * Persisted, so the throttle also holds across process restarts.
     */
    private static final String KEY_FETCHED_AT = "fetched_at";
    private final SharedPreferences prefs;
    private final BackendClient backend;
    private final MissingReporter reporter;
    private final String packageName;
    private final String gameName;
    private final boolean localEnabled;
    /**
     * Guarded by this object's monitor; stops a second fetch from starting while one is running.
     */
    private boolean inFlight;
    private static final long REFRESH_INTERVAL_MS = 10 * 60_000L;
    private AutoTranslateListener autoTranslateListener;

    public RuntimeCapturePolicyCoordinator(Context context, BackendClient backend, MissingReporter reporter,
                                           String packageName, String gameName, boolean localEnabled) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.backend = backend;
        this.reporter = reporter;
        this.packageName = packageName;
        this.gameName = gameName == null ? "" : gameName;
        this.localEnabled = localEnabled;
        // Before any fetch, a never-written flag counts as enabled, so only the local switch can
        // turn capture off.
        reporter.setRuntimeCaptureEnabled(localEnabled && prefs.getBoolean(KEY_ENABLED, true));
    }

    public void setAutoTranslateListener(AutoTranslateListener listener) {
        this.autoTranslateListener = listener;
    }

    public boolean isAutoTranslateEnabled() {
        // Reads true until a successful response stores another value.
        return prefs.getBoolean(KEY_AUTO_TRANSLATE, true);
    }

    public void refresh(String engineType) {
        // With capture disabled locally or no usable backend, capture is forced off and the cached
        // preferences are left as they are.
        if (!localEnabled || backend == null || !backend.isEnabled()) {
            reporter.setRuntimeCaptureEnabled(false);
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (this) {
            // The timestamp is written before the request, so a failed fetch also waits the full
            // interval; fetched at 0 and called at 300000 ms gives 300000 < 600000, so it skips.
            if (inFlight || now - prefs.getLong(KEY_FETCHED_AT, 0L) < REFRESH_INTERVAL_MS) return;
            inFlight = true;
            prefs.edit().putLong(KEY_FETCHED_AT, now).apply();
        }
        MainThread.background(() -> {
            try {
                JSONObject cfg = backend.captureConfig(packageName, engineType, gameName);
                // The runtime flag changes only on a code-0 response that includes the field;
                // otherwise the cached value stays.
                if (cfg != null && cfg.optInt("code", -1) == 0 && cfg.has("runtimeCaptureEnabled")) {
                    boolean enabled = cfg.optBoolean("runtimeCaptureEnabled", true);
                    prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
                    reporter.setRuntimeCaptureEnabled(enabled);
                    GtLog.i("runtime capture policy enabled=" + enabled);
                }
                if (cfg != null && cfg.optInt("code", -1) == 0) {
                    // Unlike the runtime flag, a missing auto-translate field is stored as true.
                    boolean autoTranslate = cfg.optBoolean("autoTranslateEnabled", true);
                    prefs.edit().putBoolean(KEY_AUTO_TRANSLATE, autoTranslate).apply();
                    AutoTranslateListener listener = autoTranslateListener;
                    // The listener is read once into a local and notified on the main thread.
                    if (listener != null) MainThread.post(() -> listener.onAutoTranslateChanged(autoTranslate));
                }
            } catch (Exception e) {
                GtLog.w("runtime capture policy refresh failed: " + e.getMessage());
            } finally {
                // Cleared in finally, so an exception from the backend call does not block later
                // refreshes.
                synchronized (this) { inFlight = false; }
            }
        });
    }

    /**
     * Receives the auto-translate flag after each successful policy fetch.
     */
    public interface AutoTranslateListener {
        void onAutoTranslateChanged(boolean enabled);
    }
}
