package com.selroza.toolbox;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The toolbox's log, called from the main thread and the toolbox's worker threads. Throttled lines
 * are logged at most once per key per interval; the key map keeps only the most recent keys.
 */
final class AiquSpeedDebug {
    private static final String TAG = "AiquSpeed";
    private static final int MAX_THROTTLE_KEYS = 256;

    private static final Map<String, Long> LAST_LOGGED = new LinkedHashMap<String, Long>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > MAX_THROTTLE_KEYS;
        }
    };

    private AiquSpeedDebug() {
    }

    static void e(String message) {
        Log.e(TAG, message);
    }

    static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    static void d(String message) {
        Log.d(TAG, message);
    }

    static void dThrottled(String key, String message, long intervalMs) {
        long now = SystemClock.elapsedRealtime();
        synchronized (LAST_LOGGED) {
            Long last = LAST_LOGGED.get(key);
            if (last != null && now - last < intervalMs) {
                return;
            }
            LAST_LOGGED.put(key, now);
        }
        Log.d(TAG, message);
    }
}
