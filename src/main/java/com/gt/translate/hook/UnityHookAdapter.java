/*
 * Gates the Unity install on a foreground Activity that has been current for at least 3500 ms. The
 * timer restarts whenever a different Activity instance arrives. Until the window passes, install
 * returns false so the caller can call again. After that, it attaches the core, initializes the
 * bridge and queues the native install on Unity's main thread. Success therefore means queued, not
 * finished.
 */
package com.gt.translate.hook;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.gt.translate.core.TranslationCore;
import com.gt.translate.engine.EngineInfo;
import com.gt.translate.engine.EngineType;
import com.gt.translate.util.GtLog;

import java.lang.ref.WeakReference;

/**
 * Unity adapter.
 *
 * Waits for a settle window after the foreground Unity Activity changes, then
 * queues the native install on Unity's main thread.
 */
public final class UnityHookAdapter implements EngineHookAdapter {

    /**
     * Measured with SystemClock.elapsedRealtime, which is monotonic and keeps counting during deep
     * sleep.
     */
    private static final long IL2CPP_SETTLE_MS = 3500L;

    private long settleStartedAt;
    /**
     * Held weakly so the adapter does not keep a destroyed Activity alive.
     */
    private WeakReference<Activity> settleActivity = new WeakReference<>(null);
    private boolean settleLogged;

    @Override
    public String name() {
        return "unity-setter-capture-v1";
    }

    @Override
    public boolean matches(Context context, EngineInfo engineInfo) {
        return engineInfo.engineType == EngineType.UNITY && NativeBridge.isLoaded();
    }

    @Override
    public boolean install(Context context, EngineInfo engineInfo, TranslationCore core) {
        if (!(context instanceof Activity)) {
            GtLog.w("Unity hook install waiting for foreground Unity Activity");
            return false;
        }
        Activity activity = (Activity) context;
        long now = SystemClock.elapsedRealtime();
        // Compares by identity. A new instance of the same class, or a collected referent that now
        // reads null, restarts the window.
        if (settleActivity.get() != activity) {
            settleActivity = new WeakReference<>(activity);
            settleStartedAt = now;
            settleLogged = false;
            GtLog.i("Unity activity changed; safe IL2CPP window reset "
                    + IL2CPP_SETTLE_MS + "ms: " + activity.getClass().getName());
        }
        // Example: the window starts at 10000. A call at 12000 waits because 2000 is less than
        // 3500. A call at 13500 proceeds because 3500 is not less than 3500.
        if (now - settleStartedAt < IL2CPP_SETTLE_MS) {
            // Logs the wait once per window, not on every retry.
            if (!settleLogged) {
                settleLogged = true;
                GtLog.i("Unity capture waiting for safe IL2CPP window "
                        + IL2CPP_SETTLE_MS + "ms");
            }
            return false;
        }
        NativeBridge.attachCore(core);
        if (!NativeBridge.init(isDebuggable(context))) return false;
        // Also true when an install is already pending. The native install's own boolean result is
        // never checked here.
        return NativeBridge.queueUnityMainInstall(activity);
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
