package com.gt.translate.hook;

import android.content.Context;

import com.gt.translate.core.TranslationCore;
import com.gt.translate.engine.EngineInfo;
import com.gt.translate.engine.EngineType;

/**
 * Cocos hook adapter.
 *
 * Attaches the Java TranslationCore so recordNative/translateNative callbacks
 * have a sink, initialises the native bridge and installs the Cocos hooks.
 * Matches only when the native library is loaded.
 */
public final class CocosHookAdapter implements EngineHookAdapter {

    @Override
    public String name() {
        return "cocos-native";
    }

    @Override
    public boolean matches(Context context, EngineInfo engineInfo) {
        return engineInfo.engineType == EngineType.COCOS && NativeBridge.isLoaded();
    }

    @Override
    public boolean install(Context context, EngineInfo engineInfo, TranslationCore core) {
        NativeBridge.attachCore(core);
        if (!NativeBridge.init(isDebuggable(context))) {
            return false;
        }
        return NativeBridge.installCocos();
    }

    @Override
    public void uninstall() {
        // Installed native hooks are left in place.
    }

    private boolean isDebuggable(Context context) {
        try {
            return (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }
}
