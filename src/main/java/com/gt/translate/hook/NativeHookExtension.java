/*
 * Holds a process-wide list of hook adapters. register ignores null and any adapter equal to one
 * already present. adapters returns an unmodifiable copy, so callers can iterate while others
 * register.
 */
package com.gt.translate.hook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extension point: registry of engine-specific native hook adapters.
 */
public final class NativeHookExtension {

    private static final List<EngineHookAdapter> ADAPTERS = new ArrayList<>();

    private NativeHookExtension() {}

    public static synchronized void register(EngineHookAdapter adapter) {
        if (adapter == null || ADAPTERS.contains(adapter)) return;
        ADAPTERS.add(adapter);
    }

    public static synchronized List<EngineHookAdapter> adapters() {
        return Collections.unmodifiableList(new ArrayList<>(ADAPTERS));
    }
}
