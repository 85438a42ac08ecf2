/*
 * Static thread helpers: a Handler bound to the main Looper for posting or delaying work on the UI
 * thread, and a shared pool for background tasks.
 */
package com.gt.translate.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainThread {
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Holds two threads: at most two background tasks run at once, and any further tasks wait in
     * the pool's queue.
     */
    private static final ExecutorService WORKER = Executors.newFixedThreadPool(2);

    private MainThread() {
    }

    public static boolean isMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void post(Runnable runnable) {
        HANDLER.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        HANDLER.postDelayed(runnable, delayMillis);
    }

    /**
     * Removes only pending posts of this exact Runnable instance, so the caller must keep the same
     * object it posted.
     */
    public static void removeCallbacks(Runnable runnable) {
        HANDLER.removeCallbacks(runnable);
    }

    public static void background(Runnable runnable) {
        WORKER.execute(runnable);
    }
}
