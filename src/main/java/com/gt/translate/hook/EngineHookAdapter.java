/*
 * Defines one engine-specific hook implementation: a registry name, an applicability test, an
 * install attempt, and an uninstall.
 */
package com.gt.translate.hook;

import android.content.Context;

import com.gt.translate.core.TranslationCore;
import com.gt.translate.engine.EngineInfo;

public interface EngineHookAdapter {
    String name();

    boolean matches(Context context, EngineInfo engineInfo);

    boolean install(Context context, EngineInfo engineInfo, TranslationCore core);

    void uninstall();
}
