/*
 * Bridges Java to the gttranslate native library, which the static initializer loads once. Callers
 * run attachCore, then init, then the install or setter calls. Every native-backed call returns
 * early unless the library loaded, and most also require a successful init. The core reference set
 * by attachCore feeds the callbacks that native code invokes (translateNative, recordNative) and
 * drainCapturedTerms. Unity work is not run on the caller's thread. It is wrapped in a Runnable
 * and handed to the UnityPlayer's GL-thread queue through reflection. A per-task pending flag
 * allows at most one queued copy of each task at a time.
 */
package com.gt.translate.hook;

import android.app.Activity;

import androidx.annotation.Keep;

import com.gt.translate.core.TranslationCore;
import com.gt.translate.util.GtLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thin JNI bridge to libgttranslate.so.
 *
 * Calls from native code:
 *   native -> java: translateNative(labelId, src), recordNative(src)
 */
public final class NativeBridge {

    private NativeBridge() {}

    /**
     * Assigned once in the static block. Every path that calls a native method checks it first, so
     * a failed load never reaches an unbound native method.
     */
    private static final boolean LOADED;
    /**
     * The task ids index queuedUnityTasks, unityMainTaskPending and TASK_NAMES, so they must stay
     * 0 to 2 and match the order of those arrays.
     */
    private static final int TASK_INSTALL = 0;
    private static final int TASK_SCAN = 1;
    private static final int TASK_FONT = 2;
    private static final String SQLITE_BULK_PREFIX = "";
    private static final String UNITY_BULK_PREFIX = "";
    private static final String[] TASK_NAMES = {"hook install", "visible-text scan", "font install"};

    /**
     * Written only inside the synchronized init. It is volatile so the unsynchronized checks in
     * other methods see the result.
     */
    private static volatile boolean initialized;
    /**
     * Each reader copies this into a local once, so a concurrent attachCore cannot swap it
     * mid-call. While it is null, the callbacks pass text through unchanged.
     */
    private static volatile TranslationCore core;
    /**
     * Counts queue submissions per task id. The count only throttles logging.
     */
    private static final AtomicInteger[] queuedUnityTasks = {
        new AtomicInteger(),
        new AtomicInteger(),
        new AtomicInteger()
    };
    /**
     * Set when a task is queued and cleared when its Runnable finishes or queuing throws. It keeps
     * a second copy of the same task out of Unity's queue.
     */
    private static final AtomicBoolean[] unityMainTaskPending = {
        new AtomicBoolean(),
        new AtomicBoolean(),
        new AtomicBoolean()
    };
    /**
     * Logged-once flags. This one is cleared after a successful field lookup, so a later miss logs
     * again.
     */
    private static final AtomicBoolean unityPlayerMissingLogged =
        new AtomicBoolean();
    private static final AtomicBoolean obfuscatedUnityQueueLogged =
        new AtomicBoolean();
    /**
     * Cached reflective handles. Each is rechecked against the runtime class before reuse and
     * looked up again when it does not apply.
     */
    private static volatile Field unityPlayerField;
    private static volatile Method queueGlThreadEventMethod;
    private static volatile Field obfuscatedUnityGlQueueField;

    static {
        boolean ok;
        // Catches Throwable because a failed load raises an Error such as UnsatisfiedLinkError,
        // not an Exception. Failure leaves LOADED false.
        try {
            System.loadLibrary("gttranslate");
            ok = true;
        } catch (Throwable t) {
            ok = false;
            GtLog.w("native hook lib not loaded: " + t.getMessage());
        }
        LOADED = ok;
    }

    public static boolean isLoaded() {
        return LOADED;
    }

    public static void attachCore(TranslationCore c) {
        core = c;
    }

    /**
     * Synchronized so nativeInit runs at most once after it succeeds. A false result or a throw
     * leaves initialized false, so a later call tries again.
     */
    public static synchronized boolean init(boolean debuggable) {
        if (!LOADED) return false;
        if (initialized) return true;
        try {
            initialized = nativeInit(debuggable);
        } catch (Throwable t) {
            GtLog.e("nativeInit failed", t);
            initialized = false;
        }
        return initialized;
    }

    /**
     * Returns false, without touching native code, unless init has already succeeded. Native
     * errors are logged and also reported as false.
     */
    public static boolean installCocos() {
        if (!LOADED || !initialized) return false;
        try {
            return nativeInstallCocos();
        } catch (Throwable t) {
            GtLog.w("installCocos error: " + t.getMessage());
            return false;
        }
    }

    /**
     * Install the Unity hooks from Unity's main thread, queued through
     * UnityPlayer.queueGLThreadEvent (or the validated GL queue).
     */
    public static boolean queueUnityMainInstall(Activity activity) {
        return queueUnityMainTask(activity, TASK_INSTALL);
    }

    /**
     * Each task id has its own pending flag, so a scan can be queued while an install is still
     * waiting.
     */
    public static boolean queueUnityMainScan(Activity activity) {
        return queueUnityMainTask(activity, TASK_SCAN);
    }

    public static boolean queueUnityMainFontInstall(Activity activity) {
        return queueUnityMainTask(activity, TASK_FONT);
    }

    /**
     * A null path reaches native as an empty string, and an empty path skips the Java typeface
     * registration. Errors are logged, not thrown.
     */
    public static void setCocosFont(String fontPath) {
        if (!LOADED || !initialized) return;
        try {
            String path = fontPath == null ? "" : fontPath;
            if (!path.isEmpty()) registerCocosCanvasTypeface(path);
            nativeSetCocosFont(path);
        } catch (Throwable t) {
            GtLog.w("setCocosFont error: " + t.getMessage());
        }
    }

    private static void registerCocosCanvasTypeface(String fontPath) {
        try {
            // Loads the Cocos canvas class by name through this class's loader. It calls the
            // static loadTypeface with the path as both arguments. If the class or method is
            // absent, it only logs.
            Class<?> canvasClass = Class.forName(
                    "org.cocos2dx.lib.CanvasRenderingContext2DImpl",
                    true,
                    NativeBridge.class.getClassLoader());
            Method loadTypeface = canvasClass.getDeclaredMethod(
                    "loadTypeface",
                    String.class,
                    String.class);
            loadTypeface.setAccessible(true);
            loadTypeface.invoke(null, fontPath, fontPath);
            GtLog.i("cocos canvas typeface registered: " + fontPath);
        } catch (Throwable t) {
            GtLog.w("cocos canvas typeface unavailable: " + t.getMessage());
        }
    }

    /**
     * Returns true whenever the native call returns without throwing. Null arguments become empty
     * strings.
     */
    public static boolean setFontBundle(String fontPath, String assetName, String assetType) {
        if (!LOADED || !initialized) return false;
        try {
            nativeSetFontBundle(
                fontPath == null ? "" : fontPath,
                assetName == null ? "" : assetName,
                assetType == null ? "" : assetType);
            return true;
        } catch (Throwable t) {
            GtLog.w("setFontBundle error: " + t.getMessage());
            return false;
        }
    }

    /**
     * Resolves the activity's mUnityPlayer field, then the player's queueGLThreadEvent method,
     * falling back to a validated GL queue field. It then queues a Runnable that runs the native
     * task on Unity's thread. A false result means nothing was queued and the caller may retry
     * later.
     */
    private static boolean queueUnityMainTask(Activity activity, int taskId) {
        if (!LOADED || !initialized || activity == null) return false;
        try {
            Field playerField = unityPlayerField;
            // Reuses the cached field only if its declaring class is a supertype of this
            // activity's class. Otherwise, for example after switching to an unrelated activity
            // class, it looks the field up again.
            if (playerField == null
                || !playerField.getDeclaringClass().isAssignableFrom(activity.getClass())) {
                playerField = findField(activity.getClass(), "mUnityPlayer");
                if (playerField == null) {
                    if (unityPlayerMissingLogged.compareAndSet(false, true)) {
                        GtLog.w("Unity main scan waiting: mUnityPlayer field not found on "
                            + activity.getClass().getName());
                    }
                    return false;
                }
                playerField.setAccessible(true);
                unityPlayerField = playerField;
            }
            unityPlayerMissingLogged.set(false);
            Object unityPlayer = playerField.get(activity);
            // The field exists but the player is not created yet, so it returns false without
            // logging.
            if (unityPlayer == null) return false;

            Method queueMethod = queueGlThreadEventMethod;
            if (queueMethod == null
                || !queueMethod.getDeclaringClass().isAssignableFrom(unityPlayer.getClass())) {
                queueMethod = findMethod(unityPlayer.getClass(), "queueGLThreadEvent", Runnable.class);
                if (queueMethod != null) {
                    queueMethod.setAccessible(true);
                    queueGlThreadEventMethod = queueMethod;
                }
            }
            // The queue field is used only when no queueGLThreadEvent method was found.
            ConcurrentLinkedQueue<Runnable> obfuscatedQueue = null;
            if (queueMethod == null) {
                obfuscatedQueue = findValidatedObfuscatedUnityQueue(unityPlayer);
                if (obfuscatedQueue == null) {
                    GtLog.w("Unity main scan unavailable: queueGLThreadEvent not found "
                        + "and no unique validated GL queue");
                    return false;
                }
            }
            final AtomicBoolean pending = unityMainTaskPending[taskId];
            // If this task is already waiting, it reports success without queuing again. Example:
            // two scan requests before Unity runs the first leave one scan queued, and both calls
            // return true.
            if (!pending.compareAndSet(false, true)) return true;
            // The Runnable runs on Unity's thread, and the finally clears pending even if the
            // native call throws. TASK_SCAN and any unknown id both run the visible-text scan.
            Runnable task = () -> {
                try {
                    switch (taskId) {
                        case TASK_INSTALL: nativeInstallUnity(); break;
                        case TASK_FONT: nativeInstallUnityFont(); break;
                        case TASK_SCAN:
                        default: nativeScanUnityVisible(); break;
                    }
                } finally {
                    pending.set(false);
                }
            };
            if (queueMethod != null) queueMethod.invoke(unityPlayer, task);
            else obfuscatedQueue.offer(task);
            // Logs the first 20 submissions, then only every 30th. Example: #20 logs, #21 to #29
            // are silent, #30 logs, and the next log is at #60.
            int queued = queuedUnityTasks[taskId].incrementAndGet();
            if (queued <= 20 || queued % 30 == 0) {
                GtLog.i("Queued UnityMain " + TASK_NAMES[taskId] + " #" + queued);
            }
            return true;
        } catch (Throwable t) {
            // Clears the flag so a failure after it was set (for example invoke throwing) does not
            // block this task for good.
            unityMainTaskPending[taskId].set(false);
            GtLog.w("queueUnityMainTask error: "
                + t.getClass().getSimpleName() + ": " + t.getMessage());
            return false;
        }
    }

    /**
     * Fallback when queueGLThreadEvent is not found: resolve the GL event
     * queue by declared type (it must be the only ConcurrentLinkedQueue field)
     * and only if the class also exposes executeGLThreadJobs.
     */
    private static ConcurrentLinkedQueue<Runnable> findValidatedObfuscatedUnityQueue(Object unityPlayer)
        throws IllegalAccessException {
        // Requires the class to declare or inherit executeGLThreadJobs before it trusts any queue
        // field.
        Class<?> cls = unityPlayer.getClass();
        if (findMethod(cls, "executeGLThreadJobs") == null) return null;
        Field queueField = obfuscatedUnityGlQueueField;
        if (queueField == null || !queueField.getDeclaringClass().isAssignableFrom(cls)) {
            // Accepts the queue field only if exactly one ConcurrentLinkedQueue field exists
            // across the class and its superclasses.
            queueField = findUniqueFieldByType(cls, ConcurrentLinkedQueue.class);
            if (queueField == null) return null;
            queueField.setAccessible(true);
            obfuscatedUnityGlQueueField = queueField;
        }
        Object queue = queueField.get(unityPlayer);
        // The instanceof check also rejects a null field value.
        if (!(queue instanceof ConcurrentLinkedQueue<?>)) return null;
        if (obfuscatedUnityQueueLogged.compareAndSet(false, true)) {
            GtLog.i("Unity main dispatch using validated obfuscated UnityPlayer GL queue");
        }
        // Generic element types cannot be checked at runtime, so treating the elements as Runnable
        // rests on the checks above.
        @SuppressWarnings("unchecked")
        ConcurrentLinkedQueue<Runnable> runnableQueue = (ConcurrentLinkedQueue<Runnable>) queue;
        return runnableQueue;
    }

    /**
     * Walks from cls up through its superclasses, matching any field whose type is assignable to
     * targetType. A second match returns null. Example: one queue field in the subclass and
     * another in a superclass gives null.
     */
    private static Field findUniqueFieldByType(Class<?> cls, Class<?> targetType) {
        Field match = null;
        for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
            for (Field candidate : current.getDeclaredFields()) {
                if (!targetType.isAssignableFrom(candidate.getType())) continue;
                if (match != null) return null;
                match = candidate;
            }
        }
        return match;
    }

    /**
     * Returns the nearest declaration, checking the subclass before its superclasses, or null if
     * no class in the chain declares the name.
     */
    private static Field findField(Class<?> cls, String name) {
        for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                // Check superclass next.
            }
        }
        return null;
    }

    /**
     * Searches like findField, but a method matches only when its name and parameter types are
     * exact.
     */
    private static Method findMethod(Class<?> cls, String name, Class<?>... params) {
        for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
            try {
                return current.getDeclaredMethod(name, params);
            } catch (NoSuchMethodException ignored) {
                // Check superclass next.
            }
        }
        return null;
    }

    public static void setEnabled(boolean on) {
        // Checks only LOADED, not init, and swallows native errors silently.
        if (!LOADED) return;
        try { nativeSetEnabled(on); } catch (Throwable ignored) {}
    }

    /** Toggle native bulk capture of terms. */
    public static void setBulkCaptureEnabled(boolean on) {
        if (!LOADED) return;
        try {
            nativeSetBulkCaptureEnabled(on);
        } catch (Throwable t) {
            GtLog.w("setBulkCaptureEnabled error: " + t.getMessage());
        }
    }

    /** Drop the native bulk-captured terms. */
    public static void discardBulkCapturedTerms() {
        if (!LOADED) return;
        try {
            nativeDiscardBulkCapturedTerms();
        } catch (Throwable t) {
            GtLog.w("discardBulkCapturedTerms error: " + t.getMessage());
        }
    }

    /** Clear the native caches. */
    public static void clearCache() {
        if (!LOADED || !initialized) return;
        try { nativeClearCache(); } catch (Throwable ignored) {}
    }

    /**
     * Drain terms captured on the native side and record them through
     * TranslationCore.recordMissing. Returns the number of drained entries.
     */
    public static int drainCapturedTerms() {
        // Needs both a successful init and an attached core. Otherwise it returns 0 without
        // draining.
        if (!LOADED || !initialized) return 0;
        TranslationCore c = core;
        if (c == null) return 0;
        try {
            String[] terms = nativeDrainCapturedTerms();
            if (terms == null) return 0;
            for (String term : terms) {
                // Null and empty entries are skipped. The prefix checks pick the source label and
                // strip the matched prefix. A term left empty after stripping is not recorded.
                if (term == null || term.isEmpty()) continue;
                String source = "native:unity-capture";
                if (term.startsWith(SQLITE_BULK_PREFIX)) {
                    source = "native:sqlite-bulk-capture";
                    term = term.substring(SQLITE_BULK_PREFIX.length());
                } else if (term.startsWith(UNITY_BULK_PREFIX)) {
                    source = "native:unity-bulk-capture";
                    term = term.substring(UNITY_BULK_PREFIX.length());
                }
                if (!term.isEmpty()) c.recordMissing(term, source);
            }
            // Returns the full array length, skipped entries included. Example: {"a", null, ""}
            // returns 3 but records only "a".
            return terms.length;
        } catch (Throwable t) {
            GtLog.w("drainCapturedTerms error: " + t.getMessage());
            return 0;
        }
    }

    /* ---- Java entrypoints called from native ---- */

    @Keep
    public static String translateNative(long labelId, String text) {
        // Falls back to the input text when there is no core, the text is null, or translation
        // throws. No exception propagates back into native code.
        TranslationCore c = core;
        if (c == null || text == null) return text;
        try {
            return c.translateForNative(labelId, text);
        } catch (Throwable t) {
            return text;
        }
    }

    @Keep
    public static void recordNative(String text) {
        // Recording errors are swallowed so the native caller never sees a Java exception.
        TranslationCore c = core;
        if (c == null || text == null) return;
        try { c.recordMissing(text, "native"); } catch (Throwable ignored) {}
    }

    /* ---- native methods ---- */

    private static native boolean nativeInit(boolean debug);
    /**
     * These three Unity entry points are called only from the queued Runnable, so they run on
     * Unity's thread.
     */
    private static native boolean nativeInstallUnity();
    private static native void nativeScanUnityVisible();
    private static native void nativeInstallUnityFont();
    private static native void nativeSetCocosFont(String fontPath);
    private static native void nativeSetFontBundle(String fontPath, String assetName, String assetType);
    /**
     * Reached only through installCocos, after init has succeeded.
     */
    private static native boolean nativeInstallCocos();
    private static native void nativeSetEnabled(boolean on);
    private static native void nativeSetBulkCaptureEnabled(boolean on);
    private static native void nativeDiscardBulkCapturedTerms();
    private static native void nativeClearCache();
    private static native String[] nativeDrainCapturedTerms();
}
