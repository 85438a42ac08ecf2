package com.selroza.toolbox;

import java.util.Collections;
import java.util.List;

/**
 * One toolbox configuration: the speed mode and default speed, the native hook names and library
 * scope (empty: the mode's defaults), the backend base URL for probe reports (blank: none), and the
 * game's package, name and engine for those reports.
 */
public final class SpeedConfig {
    private final SpeedMode speedMode;
    private final float defaultSpeed;
    private final List<String> nativeHookFunctions;
    private final String nativeHookScope;
    private final String backendBaseUrl;
    private final String packageName;
    private final String gameName;
    private final String engine;

    public SpeedConfig(SpeedMode speedMode, float defaultSpeed, List<String> nativeHookFunctions,
                       String nativeHookScope, String backendBaseUrl, String packageName,
                       String gameName, String engine) {
        this.speedMode = speedMode;
        this.defaultSpeed = defaultSpeed;
        this.nativeHookFunctions = nativeHookFunctions;
        this.nativeHookScope = nativeHookScope;
        this.backendBaseUrl = backendBaseUrl;
        this.packageName = packageName;
        this.gameName = gameName;
        this.engine = engine;
    }

    /** Disabled at speed 1, with no hooks, scope, backend or game details. */
    public static SpeedConfig defaultConfig() {
        return new SpeedConfig(SpeedMode.DISABLED, 1.0f, Collections.<String>emptyList(), "", "", "", "", "");
    }

    public SpeedMode getSpeedMode() {
        return speedMode;
    }

    public float getDefaultSpeed() {
        return defaultSpeed;
    }

    public List<String> getNativeHookFunctions() {
        return nativeHookFunctions;
    }

    public String getNativeHookScope() {
        return nativeHookScope;
    }

    public String getBackendBaseUrl() {
        return backendBaseUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getGameName() {
        return gameName;
    }

    public String getEngine() {
        return engine;
    }
}
