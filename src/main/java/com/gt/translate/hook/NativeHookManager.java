/*
 * Chooses a native hook for the current engine. tryInstall walks a snapshot of the registered
 * adapters in registration order. It keeps the first adapter whose matches and install both
 * succeed, stores it as active and updates engineInfo. If none succeeds, it records NO_ADAPTER and
 * a fallback reason, and a later call tries every adapter again. Once ACTIVE, repeat calls return
 * true immediately until uninstall.
 */
package com.gt.translate.hook;

import android.content.Context;

import com.gt.translate.core.TranslationCore;
import com.gt.translate.engine.EngineInfo;
import com.gt.translate.engine.EngineType;
import com.gt.translate.util.GtLog;

/**
 * Selects and installs the first matching registered engine hook adapter.
 */
public final class NativeHookManager {

    public enum Status {
        DISABLED,
        NOT_APPLICABLE,
        NO_ADAPTER,
        ACTIVE,
        FAILED
    }

    private final boolean enabled;
    private volatile Status status = Status.DISABLED;
    private EngineHookAdapter active;

    public NativeHookManager(boolean enabled) {
        this.enabled = enabled;
    }

    public Status status() {
        return status;
    }

    public String activeAdapterName() {
        return active == null ? "" : active.name();
    }

    public boolean tryInstall(Context context, EngineInfo engineInfo, TranslationCore core) {
        // Checked before enabled, so an active hook keeps reporting success without re-running
        // adapters.
        if (status == Status.ACTIVE) return true;
        if (!enabled) {
            status = Status.DISABLED;
            return false;
        }
        // Only Unity and Cocos have native adapters. Every other engine type stops here.
        if (engineInfo.engineType != EngineType.UNITY && engineInfo.engineType != EngineType.COCOS) {
            status = Status.NOT_APPLICABLE;
            return false;
        }
        for (EngineHookAdapter adapter : NativeHookExtension.adapters()) {
            try {
                if (!adapter.matches(context, engineInfo)) continue;
                GtLog.i("Trying native hook adapter: " + adapter.name());
                boolean installed = adapter.install(context, engineInfo, core);
                if (installed) {
                    active = adapter;
                    status = Status.ACTIVE;
                    engineInfo.supportLevel = EngineInfo.SupportLevel.FULL;
                    engineInfo.selectedStrategy = "NATIVE_HOOK:" + adapter.name();
                    return true;
                }
            } catch (Throwable t) {
                // A throwing adapter is logged and skipped, and the loop moves on to the next one.
                GtLog.e("native hook adapter failed: " + adapter.name(), t);
            }
        }
        status = Status.NO_ADAPTER;
        engineInfo.fallbackReason = "no matching native adapter; OCR fallback";
        return false;
    }

    public void uninstall() {
        if (active != null) {
            try {
                active.uninstall();
            } catch (Throwable ignored) {}
            active = null;
        }
        // Status is no longer ACTIVE, so the next tryInstall repeats the selection.
        status = enabled ? Status.NO_ADAPTER : Status.DISABLED;
    }
}
