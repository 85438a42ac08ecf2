/*
 * Holds a mutable snapshot of translation service state in public fields, and toString joins most
 * of them into one comma-separated line; a null engine prints "?" in place of its type.
 */
package com.gt.translate.core;

import com.gt.translate.engine.EngineInfo;

/** Snapshot of the translation service status. */
public final class TranslationStatus {
    public String targetLanguage = "";
    public String screenTargetLanguage = "";
    public boolean autoTranslateRunning;
    public EngineInfo engine;
    public int patchVersion;
    public boolean hasScreenPermission;
    public boolean canDrawOverlay;
    public String nativeHookStatus = "";
    public String nativeHookAdapter = "";

    @Override
    public String toString() {
        return "target=" + targetLanguage + ", screenTarget=" + screenTargetLanguage
                + ", auto=" + autoTranslateRunning + ", engine=" + (engine == null ? "?" : engine.engineType)
                + ", patchV=" + patchVersion + ", screenPerm=" + hasScreenPermission
                + ", appOverlay=" + canDrawOverlay + ", hook=" + nativeHookStatus;
    }
}
