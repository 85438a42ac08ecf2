/*
 * Gives static entry points that each forward to a single SpeedEngineManager, so every caller in
 * the process drives the same manager and its state. configSummary turns a config into one text
 * line.
 */
package com.selroza.toolbox;

import android.app.Application;

/** The toolbox's public start: one SpeedEngineManager that the host configures and drives. */
public final class AndroidToolbox {
    /**
     * The manager is created when the class loads, so it already exists when configure is first
     * called.
     */
    private static final SpeedEngineManager MANAGER = new SpeedEngineManager();

    private AndroidToolbox() {
    }

    public static void configure(Application application, SpeedConfig config) {
        MANAGER.configure(application, config);
    }

    public static void setSpeed(float speed) {
        MANAGER.setSpeed(speed);
    }

    public static void setEnabled(boolean enabled) {
        MANAGER.setEnabled(enabled);
    }

    public static SpeedMode getMode() {
        return MANAGER.getMode();
    }

    /**
     * Names every config field in a fixed key=value order. The hook list is printed with List's
     * toString, and blank strings are left empty.
     */
    static String configSummary(SpeedConfig config) {
        return "mode=" + config.getSpeedMode()
                + " defaultSpeed=" + config.getDefaultSpeed()
                + " hooks=" + config.getNativeHookFunctions()
                + " scope=" + config.getNativeHookScope()
                + " backendBaseUrl=" + config.getBackendBaseUrl()
                + " package=" + config.getPackageName()
                + " game=" + config.getGameName()
                + " engine=" + config.getEngine();
    }
}
