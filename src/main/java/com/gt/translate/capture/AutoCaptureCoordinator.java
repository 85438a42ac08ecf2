/*
 * Decides, for the detected engine, whether its registered collector may capture, by asking the
 * backend on a background thread and applying the answer only if nothing changed in the meantime.
 * updateEngine records the engine and, when the type changes, turns off the active collector and
 * advances a generation counter. refresh looks up the collector, turns it off, advances the
 * generation and fetches config. applyConfig then enables the collector only when the response
 * still matches the current generation and collector. Collectors start disabled, and a rejected or
 * superseded request leaves capture off.
 */
package com.gt.translate.capture;

import com.gt.translate.backend.BackendClient;
import com.gt.translate.engine.EngineInfo;
import com.gt.translate.engine.EngineType;
import com.gt.translate.util.GtLog;
import com.gt.translate.util.MainThread;

import org.json.JSONObject;

public final class AutoCaptureCoordinator {
    private static final long REFRESH_INTERVAL_MS = 30_000L;

    private final BackendClient backend;
    private final AutoCaptureRegistry registry;
    private final String packageName;
    private final String gameName;
    /**
     * Never null: a null engine from updateEngine is replaced by an empty EngineInfo.
     */
    private EngineInfo engineInfo = new EngineInfo();
    private EngineType currentEngineType = EngineType.UNKNOWN;
    private AutoCaptureCollector activeCollector;
    private long lastRefreshAt;
    /**
     * Advanced on each engine-type change, each rejected refresh and each issued request; a
     * background response is applied only if the value it captured still equals this.
     */
    private int generation;

    public AutoCaptureCoordinator(BackendClient backend, AutoCaptureRegistry registry,
                                  String packageName, String gameName) {
        this.backend = backend;
        this.registry = registry;
        this.packageName = packageName;
        this.gameName = gameName == null ? "" : gameName;
        // Every registered collector starts off, so nothing captures before a backend grant
        // arrives.
        registry.disableAll();
    }

    public synchronized void updateEngine(EngineInfo newEngineInfo) {
        EngineType type = newEngineInfo == null ? EngineType.UNKNOWN : newEngineInfo.engineType;
        engineInfo = newEngineInfo == null ? new EngineInfo() : newEngineInfo;
        // A new EngineInfo of the same type only replaces the stored info; the throttle and any
        // pending request stay valid.
        if (currentEngineType != type) {
            disableActiveLocked();
            // Resetting to zero lets the next non-forced refresh pass the 30-second throttle at
            // once.
            lastRefreshAt = 0;
            generation++;
            currentEngineType = type;
        }
    }

    public void refresh(boolean force) {
        final EngineInfo info;
        final EngineType type;
        final AutoCaptureCollector collector;
        final int requestGeneration;
        synchronized (this) {
            info = engineInfo;
            type = info == null ? EngineType.UNKNOWN : info.engineType;
            collector = registry.find(type);
            if (collector == null || !collector.supports(info)) {
                // Fail closed for UNKNOWN or no-collector/unsupported version. The generation moves
                // on, so a grant still pending for the same engine type is dropped.
                disableActiveLocked();
                generation++;
                return;
            }
            long now = System.currentTimeMillis();
            // Example: last refresh at 100000 ms and a call at 120000 ms gives 20000 < 30000, so
            // it returns; force skips this check.
            if (!force && now - lastRefreshAt < REFRESH_INTERVAL_MS) return;
            lastRefreshAt = now;
            requestGeneration = ++generation;
            // Fail closed immediately; only a matching backend grant may turn it back on.
            collector.setEnabled(false);
        }

        // The network call runs outside the lock, carrying the collector and generation captured
        // under it.
        MainThread.background(() -> {
            final JSONObject cfg = backend.captureConfig(packageName, type.name(), gameName);
            applyConfig(cfg, collector, requestGeneration);
        });
    }

    private void applyConfig(JSONObject cfg, AutoCaptureCollector collector, int requestGeneration) {
        // All checks must pass; a null config (backend unavailable), a non-zero code, a missing
        // flag or a collector name that differs ignoring case all yield disabled.
        boolean enabled = cfg != null
                && cfg.optInt("code", -1) == 0
                && cfg.optBoolean("autoCaptureEnabled", false)
                && cfg.optBoolean("supported", false)
                && collector.name().equalsIgnoreCase(cfg.optString("collector", ""));
        synchronized (this) {
            // The registry check also rejects a response whose collector is no longer the one
            // registered for the current engine type.
            if (requestGeneration != generation || registry.find(currentEngineType) != collector) {
                return; // stale response from an older generation
            }
            // When switching collectors, the old one is disabled and flushed before the new one
            // becomes active.
            if (activeCollector != null && activeCollector != collector) {
                disableActiveLocked();
            }
            activeCollector = collector;
            collector.setEnabled(enabled);
            // A denial also drops anything the collector buffered while it was briefly enabled
            // earlier.
            if (!enabled) collector.discardPending();
        }
        GtLog.i("auto capture config collector=" + collector.name()
                + " enabled=" + enabled + (cfg == null ? " (backend unavailable)" : ""));
    }

    /**
     * Must be called while holding this object's monitor; it turns off and flushes the active
     * collector, then clears it.
     */
    private void disableActiveLocked() {
        if (activeCollector != null) {
            activeCollector.setEnabled(false);
            activeCollector.discardPending();
            activeCollector = null;
        }
    }
}
