/*
 * Maps each engine type to at most one auto-capture collector and answers lookups and a bulk
 * disable for the coordinator. Both constructors register a Unity collector; the single-argument
 * one passes null for the context and translation core.
 */
package com.gt.translate.capture;

import android.content.Context;

import com.gt.translate.core.TranslationCore;
import com.gt.translate.engine.EngineType;
import com.gt.translate.missing.MissingReporter;

import java.util.EnumMap;
import java.util.Map;

public final class AutoCaptureRegistry {
    private final Map<EngineType, AutoCaptureCollector> collectors =
            new EnumMap<>(EngineType.class);

    public AutoCaptureRegistry(Context context, MissingReporter reporter, TranslationCore core) {
        register(new UnityAutoCaptureCollector(context, reporter, core));
    }

    public AutoCaptureRegistry(MissingReporter reporter) {
        this(null, reporter, null);
    }

    public synchronized void register(AutoCaptureCollector collector) {
        // Null is ignored; registering a second collector for the same engine type replaces the
        // first.
        if (collector != null) collectors.put(collector.engineType(), collector);
    }

    public synchronized AutoCaptureCollector find(EngineType type) {
        // A null or unregistered type yields null, which the coordinator treats as unsupported.
        return type == null ? null : collectors.get(type);
    }

    public synchronized void disableAll() {
        // Turns collectors off without discarding their pending work.
        for (AutoCaptureCollector collector : collectors.values()) collector.setEnabled(false);
    }
}
