package com.selroza.toolbox;

/** Keeps whether the QK worker pre-inject mode is the configured one. */
final class H5PreinitManager {
    private static volatile boolean qkMode;

    private H5PreinitManager() {
    }

    static void setQkMode(boolean qk) {
        qkMode = qk;
    }
}
