/*
 * Changes how fast a game's clock runs by choosing, per SpeedMode, one of three engines: a logging
 * no-op engine, a native engine that drives NativeSpeed time hooks in selected .so libraries, or a
 * WebView engine that injects JavaScript time patches. SpeedEngineManager holds the config, speed
 * and enabled flag under its own lock and forwards each change to the current engine; configure
 * destroys the old engine before initializing the new one. The native engine starts lazily on
 * daemon threads and retries hooking until libraries load. The WebView engine re-injects from the
 * main thread on a timer and, in iframe modes, rewrites fetched HTML so nested frames follow
 * posted speed messages.
 */
package com.selroza.toolbox;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.longss.nativehook.NativeSpeed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every non-private method synchronizes on the manager instance. A configure that swaps engines
 * therefore cannot interleave with a setSpeed, setEnabled or getMode aimed at the engine being
 * replaced. The two private helpers are called only from inside configure.
 */
final class SpeedEngineManager {
    /**
     * Comma-separated library list handed to NativeSpeed as the default hook scope for the
     * Cocos-like modes and, with a log line, for NATIVE_LIBC_TIME_GROUP. A non-blank configured
     * scope always overrides it.
     */
    private static final String COCOS_NATIVE_HOOK_SCOPE = "libxf.so,libcocos.so,libcocos2dlua.so,libcocos2djs.so,libcocos2dcpp.so,libgame.so";

    /**
     * Replaced on each configure. It starts as the default config so that getMode answers before
     * configure is ever called.
     */
    private SpeedConfig config = SpeedConfig.defaultConfig();
    /**
     * Starts as a no-op engine, so setSpeed and setEnabled calls made before the first configure
     * only write log lines.
     */
    private SpeedEngine engine = new NoopSpeedEngine();
    /**
     * Reset to the config's default speed on every configure, so a speed set earlier does not
     * carry over to the new engine.
     */
    private float speed = 1.0f;
    /**
     * Unlike speed, configure leaves this flag alone and pushes it to each new engine, so an
     * enabled state survives a mode change.
     */
    private boolean enabled;

    /**
     * A null config falls back to the default config. Order matters here: the old engine is
     * destroyed before the new one is created. The new engine then receives initialize, then
     * speed, then enabled, so it never gets a speed or enable call before it has its config.
     */
    synchronized void configure(Application application, SpeedConfig newConfig) {
        config = newConfig == null ? SpeedConfig.defaultConfig() : newConfig;
        speed = config.getDefaultSpeed();
        AiquSpeedDebug.e("SpeedEngineManager.configure begin " + AndroidToolbox.configSummary(config));
        // The preinit helper is told whether QK worker mode is active before the new engine starts
        // running.
        H5PreinitManager.setQkMode(config.getSpeedMode() == SpeedMode.H5_QK_WORKER_PREINJECT);
        // Destroying first lets the old engine disable its native hooks or stop its main-thread
        // loop before the replacement starts hooking or injecting.
        engine.destroy();
        engine = createEngine(config.getSpeedMode());
        AiquSpeedDebug.e("SpeedEngineManager.configure engine=" + engine.getClass().getSimpleName()
                + " mode=" + config.getSpeedMode());
        engine.initialize(application, config);
        engine.setSpeed(speed);
        engine.setEnabled(enabled);
    }

    /**
     * Forwards straight to the current engine. That engine decides whether the value applies now
     * or is held until it is ready.
     */
    synchronized void setSpeed(float newSpeed) {
        speed = newSpeed;
        AiquSpeedDebug.e("SpeedEngineManager.setSpeed speed=" + newSpeed
                + " engine=" + engine.getClass().getSimpleName());
        engine.setSpeed(newSpeed);
    }

    /**
     * Stored here so that a later configure can hand the same state to the next engine.
     */
    synchronized void setEnabled(boolean newEnabled) {
        enabled = newEnabled;
        AiquSpeedDebug.e("SpeedEngineManager.setEnabled enabled=" + newEnabled
                + " engine=" + engine.getClass().getSimpleName());
        engine.setEnabled(newEnabled);
    }

    /**
     * Reads the mode from the config rather than from the engine, so it reports the configured
     * mode even when that mode maps to the no-op engine.
     */
    synchronized SpeedMode getMode() {
        return config.getSpeedMode();
    }

    /**
     * Chooses by mode alone. Null, DISABLED and SDK_AUTO give the no-op engine, and any mode
     * listed in requiresNativeRuntime gives the native engine. Every other mode goes to the
     * WebView engine, which stays idle unless the mode is one of its web modes.
     */
    private SpeedEngine createEngine(SpeedMode mode) {
        if (mode == null || mode == SpeedMode.DISABLED || mode == SpeedMode.SDK_AUTO) {
            AiquSpeedDebug.e("SpeedEngineManager.createEngine use Noop mode=" + mode);
            return new NoopSpeedEngine();
        }
        if (requiresNativeRuntime(mode)) {
            AiquSpeedDebug.e("SpeedEngineManager.createEngine use Native mode=" + mode);
            return new NativeSpeedEngine();
        }
        AiquSpeedDebug.e("SpeedEngineManager.createEngine use H5Web mode=" + mode);
        return new H5WebSpeedEngine(mode);
    }

    /**
     * Membership test over the modes that are served by NativeSpeed hooks. H5_NATIVE_TIME_HYBRID
     * is in this set, so that mode is handled by the native engine, not the WebView engine.
     */
    private boolean requiresNativeRuntime(SpeedMode mode) {
        return mode == SpeedMode.NATIVE_TIME_HOOK
                || mode == SpeedMode.NATIVE_TIME_REHOOK
                || mode == SpeedMode.H5_NATIVE_TIME_HYBRID
                || mode == SpeedMode.UNITY_TIMESCALE_STICKY_REAPPLY
                || mode == SpeedMode.UNITY_TIMESCALE_RUNTIME_CLOCK
                || mode == SpeedMode.UNITY_TIMESCALE_REAPPLY
                || mode == SpeedMode.UNITY_TIMESCALE_ONLY
                || mode == SpeedMode.UNITY_TIMESCALE_PURE
                || mode == SpeedMode.UNITY_BRIDGE
                || mode == SpeedMode.COCOS_ENGINE
                || mode == SpeedMode.COCOS_AUTO_PROBE
                || mode == SpeedMode.COCOS_DT_SAFE
                || mode == SpeedMode.COCOS_CHRONO_ONLY
                || mode == SpeedMode.COCOS_CLOCK_ONLY
                || mode == SpeedMode.LAYA_TM_GETCURMS
                || mode == SpeedMode.LAYA_NATIVE_TIME_GROUP
                || mode == SpeedMode.NATIVE_LIBC_TIME_GROUP
                || mode == SpeedMode.SINGLE_NATIVE_CLOCK_ONLY
                || mode == SpeedMode.MYBATTLE_CLOCK_ONLY;
    }

    /**
     * Used for the disabled and SDK-driven modes and before the first configure. Each call only
     * writes a log line, so nothing is hooked or injected.
     */
    private static final class NoopSpeedEngine implements SpeedEngine {
        @Override
        public void initialize(Application application, SpeedConfig config) {
            AiquSpeedDebug.e("NoopSpeedEngine.initialize mode=" + (config == null ? null : config.getSpeedMode()));
        }

        @Override
        public void setSpeed(float speed) {
            AiquSpeedDebug.e("NoopSpeedEngine.setSpeed ignored speed=" + speed);
        }

        @Override
        public void setEnabled(boolean enabled) {
            AiquSpeedDebug.e("NoopSpeedEngine.setEnabled ignored enabled=" + enabled);
        }

        @Override
        public void destroy() {
            AiquSpeedDebug.e("NoopSpeedEngine.destroy");
        }
    }

    /**
     * Drives NativeSpeed. initialize only records settings and configures hook names; the native
     * library itself is initialized on a background warmup thread, and setSpeed and setEnabled
     * only store their values until that finishes. Once initialized, the modes that allow late
     * rehooking retry hooking on a second thread when nothing was hooked. Two Unity modes also run
     * a third thread that re-sends the speed every second.
     */
    private static final class NativeSpeedEngine implements SpeedEngine {
        /**
         * Serializes initNativeIfNeeded, so only one thread at a time runs the native init
         * sequence.
         */
        private final Object nativeInitLock = new Object();
        private SpeedMode mode = SpeedMode.DEFAULT;
        /**
         * Configured hook function names. Null or empty means the mode's default list from
         * resolveHookFunctions is used.
         */
        private java.util.List<String> hooks;
        /**
         * Configured library scope. A blank value means the mode's default from resolveHookScope
         * is used.
         */
        private String scope = "";
        /**
         * Base URL for the probe report. A null or blank value turns reporting off.
         */
        private String backendBaseUrl = "";
        private String packageName = "";
        private String gameName = "";
        private String engineName = "";
        /**
         * speed and enabled are volatile because the warmup, rehook and sticky-reapply threads
         * read them while the setters run on the caller's thread.
         */
        private volatile float speed = 1.0f;
        private volatile boolean enabled;
        /**
         * Becomes true only after native init succeeded and the stored speed and enabled state
         * were pushed. Until then the setters only store values.
         */
        private volatile boolean initialized;
        /**
         * Prevents a second warmup thread from starting. It is cleared when the thread ends,
         * whether init succeeded or not, so a failed init can be retried by a later setEnabled.
         */
        private volatile boolean warmupStarted;
        /**
         * True while a rehook retry thread is running, so that at most one such thread runs at a
         * time.
         */
        private volatile boolean rehookRetryStarted;
        private volatile boolean unityStickyReapplyStarted;
        /**
         * Each start or stop of the sticky loop bumps this counter. A sticky-reapply thread keeps
         * running only while the counter still equals the value it was started with.
         */
        private volatile int unityStickyReapplyGeneration;
        /**
         * Set only after a report that followed a successful rehook. A report sent after exhausted
         * retries does not set it, so it can be sent again later.
         */
        private volatile boolean probeReported;
        /**
         * Count returned by the latest NativeSpeed.rehook call. Zero or less is treated as
         * "nothing hooked yet".
         */
        private volatile int lastRehookCount;
        /** Set by destroy; a warmup or rehook thread still running then leaves native alone. */
        private volatile boolean destroyed;

        /**
         * Retry budget when a round starts while disabled: 8 attempts, 500 ms apart, about 4 s in
         * total.
         */
        private static final int REHOOK_RETRY_MAX = 8;
        /**
         * Retry budget when a round starts while enabled: 30 attempts, 500 ms apart, about 15 s in
         * total.
         */
        private static final int REHOOK_RETRY_MAX_WHEN_ENABLED = 30;
        private static final long REHOOK_RETRY_DELAY_MS = 500L;
        /**
         * Period of the Unity sticky-reapply loop.
         */
        private static final long UNITY_STICKY_REAPPLY_INTERVAL_MS = 1000L;

        /**
         * Called once per engine instance, because the manager builds a new instance on every
         * configure. Every field is taken from config, or from a neutral default when config is
         * null. Probe, retry and sticky-reapply state is reset, and hooks are configured with the
         * resolved names and scope. Native init is then started in the background rather than on
         * the caller's thread.
         */
        @Override
        public void initialize(Application application, SpeedConfig config) {
            mode = config == null ? SpeedMode.DEFAULT : config.getSpeedMode();
            hooks = config == null ? null : config.getNativeHookFunctions();
            scope = config == null ? "" : config.getNativeHookScope();
            backendBaseUrl = config == null ? "" : config.getBackendBaseUrl();
            packageName = config == null ? "" : config.getPackageName();
            gameName = config == null ? "" : config.getGameName();
            engineName = config == null ? "" : config.getEngine();
            probeReported = false;
            rehookRetryStarted = false;
            stopUnityStickyReapply("initialize");
            lastRehookCount = 0;
            String[] resolvedHooks = resolveHookFunctions(mode, hooks);
            String resolvedScope = resolveHookScope(mode, scope);
            AiquSpeedDebug.e("NativeSpeedEngine.initialize lazy mode=" + mode
                    + " hooks=" + java.util.Arrays.toString(resolvedHooks)
                    + " scope=" + resolvedScope);
            // Hooks are configured here already, and configured again inside initNativeIfNeeded
            // right before NativeSpeed.init.
            NativeSpeed.configureHooks(resolvedHooks, resolvedScope);
            warmUpNativeAsync("initialize");
        }

        /**
         * Before init, the value is only stored. initNativeIfNeeded reads it and pushes it once
         * native is ready, so an early speed is not lost.
         */
        @Override
        public void setSpeed(float speed) {
            this.speed = speed;
            if (initialized) {
                AiquSpeedDebug.e("NativeSpeedEngine.setSpeed speed=" + speed);
                NativeSpeed.setSpeed(speed);
                // A speed change can cross the 1.0 threshold, so the sticky-reapply thread is
                // started or stopped to match.
                updateUnityStickyReapply("setSpeed");
            } else {
                AiquSpeedDebug.e("NativeSpeedEngine.setSpeed skipped: native not initialized speed=" + speed);
            }
        }

        /**
         * Before init, this stores the flag and starts a warmup if none is running; the stored
         * flag is applied at the end of initNativeIfNeeded. After init, the flag is pushed at
         * once.
         */
        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            if (initialized) {
                AiquSpeedDebug.e("NativeSpeedEngine.setEnabled enabled=" + enabled);
                NativeSpeed.setEnabled(enabled);
                // Enabling after init while nothing is hooked yet starts a rehook retry round.
                // scheduleRehookRetries may still refuse for modes without late rehook, or when a
                // round is already running.
                if (enabled && lastRehookCount <= 0) {
                    scheduleRehookRetries("setEnabled");
                }
                updateUnityStickyReapply("setEnabled");
            } else {
                AiquSpeedDebug.e("NativeSpeedEngine.setEnabled defer until warmup enabled=" + enabled);
                warmUpNativeAsync("setEnabled");
            }
        }

        /**
         * Sets destroyed first so that background threads waking later skip their native calls,
         * then disables native if it was ever initialized. The sticky loop is cancelled through
         * its generation counter and rehookRetryStarted is cleared. A retry thread that is still
         * sleeping sees destroyed after its next 500 ms wait and exits.
         */
        @Override
        public void destroy() {
            destroyed = true;
            if (initialized) {
                AiquSpeedDebug.e("NativeSpeedEngine.destroy disable native speed");
                NativeSpeed.setEnabled(false);
            } else {
                AiquSpeedDebug.e("NativeSpeedEngine.destroy skipped: native not initialized");
            }
            stopUnityStickyReapply("destroy");
            rehookRetryStarted = false;
        }

        /**
         * Starts at most one daemon warmup thread; the reason string only labels the log lines.
         * Throwables from init are caught and logged, so the thread never ends with an uncaught
         * error.
         */
        private void warmUpNativeAsync(final String reason) {
            // Skips when native is already up or a warmup is already in flight. setEnabled relies
            // on this check to call the method repeatedly.
            if (initialized || warmupStarted) {
                AiquSpeedDebug.e("NativeSpeedEngine.warmUpNativeAsync skip reason=" + reason
                        + " initialized=" + initialized + " warmupStarted=" + warmupStarted);
                return;
            }
            warmupStarted = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    long startMs = android.os.SystemClock.elapsedRealtime();
                    boolean ok = false;
                    AiquSpeedDebug.e("NativeSpeedEngine.warmup start reason=" + reason
                            + " thread=" + Thread.currentThread().getName());
                    try {
                        ok = initNativeIfNeeded();
                    } catch (Throwable throwable) {
                        AiquSpeedDebug.e("NativeSpeedEngine.warmup failed reason=" + reason, throwable);
                    } finally {
                        long elapsedMs = android.os.SystemClock.elapsedRealtime() - startMs;
                        AiquSpeedDebug.e("NativeSpeedEngine.warmup finish reason=" + reason
                                + " ok=" + ok
                                + " elapsedMs=" + elapsedMs
                                + " pendingEnabled=" + enabled
                                + " speed=" + speed);
                        // Cleared in finally, so even an init that threw lets a later warmup
                        // attempt start.
                        warmupStarted = false;
                    }
                }
            }, "aiqu-native-warmup");
            // A daemon thread, so this thread alone does not keep the runtime from exiting.
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Double-checked under nativeInitLock: returns true at once if already initialized.
         * Otherwise hooks are configured and NativeSpeed.init runs. On success, unless destroy
         * already ran, the stored speed is pushed, a rehook counts the hooked functions and the
         * stored enabled flag is pushed; only then is initialized set. The init result is returned
         * even when destroyed caused those steps to be skipped.
         */
        private boolean initNativeIfNeeded() {
            synchronized (nativeInitLock) {
                if (initialized) {
                    AiquSpeedDebug.e("NativeSpeedEngine.initNativeIfNeeded already initialized");
                    return true;
                }
                String[] resolvedHooks = resolveHookFunctions(mode, hooks);
                String resolvedScope = resolveHookScope(mode, scope);
                long startMs = android.os.SystemClock.elapsedRealtime();
                AiquSpeedDebug.e("NativeSpeedEngine.initNativeIfNeeded mode=" + mode
                        + " hooks=" + java.util.Arrays.toString(resolvedHooks)
                        + " scope=" + resolvedScope
                        + " speed=" + speed
                        + " enabled=" + enabled
                        + " thread=" + Thread.currentThread().getName());
                NativeSpeed.configureHooks(resolvedHooks, resolvedScope);
                // The boolean returned by native init decides whether any of the state below is
                // pushed.
                boolean ok = NativeSpeed.init();
                long initElapsedMs = android.os.SystemClock.elapsedRealtime() - startMs;
                AiquSpeedDebug.e("NativeSpeedEngine.initNativeIfNeeded nativeInit initialized=" + ok
                        + " elapsedMs=" + initElapsedMs + " destroyed=" + destroyed);
                // A destroy during a slow init leaves native untouched and initialized false.
                // Later setters on this instance then only store their values.
                if (ok && !destroyed) {
                    // The speed is pushed before rehook and before the enabled flag, the same
                    // order the retry thread uses after a successful rehook.
                    NativeSpeed.setSpeed(speed);
                    int rehookCount = NativeSpeed.rehook();
                    // Recorded so that setEnabled can tell whether a retry round is still needed.
                    lastRehookCount = rehookCount;
                    AiquSpeedDebug.e("NativeSpeedEngine.initNativeIfNeeded rehookCount=" + rehookCount
                            + " thread=" + Thread.currentThread().getName());
                    NativeSpeed.setEnabled(enabled);
                    // Until this assignment, concurrent setters only store values, and the speed
                    // and enabled flag pushed above are the values read at that moment.
                    initialized = true;
                    updateUnityStickyReapply("initNativeIfNeeded");
                    // A positive count sends the probe report, which only acts in
                    // COCOS_AUTO_PROBE. If nothing was hooked, retries start in case the target
                    // library loads later.
                    if (rehookCount > 0) {
                        reportCocosProbeOnce(rehookCount, resolvedHooks, resolvedScope, false);
                    } else {
                        scheduleRehookRetries("initNativeIfNeeded");
                    }
                }
                return ok;
            }
        }

        /**
         * Runs one background round of up to maxAttempts rehooks, each after a 500 ms sleep. The
         * round stops at the first positive count, on destroy or on interrupt. Example: if a round
         * starts while enabled and a library becomes hookable at 2.2 s, attempt 5 at about 2.5 s
         * finds it. If nothing ever hooks, the round ends after about 15 s and reports exhaustion.
         */
        private void scheduleRehookRetries(final String reason) {
            // UNITY_TIMESCALE_RUNTIME_CLOCK retries only while enabled. A later setEnabled(true)
            // after init, while nothing is hooked, starts the round.
            if (mode == SpeedMode.UNITY_TIMESCALE_RUNTIME_CLOCK && !enabled) {
                AiquSpeedDebug.e("NativeSpeedEngine.scheduleRehookRetries skip unity runtime clock while disabled reason="
                        + reason + " lastRehookCount=" + lastRehookCount);
                return;
            }
            // Only the Cocos, Laya, libc-group, single-clock, MYBATTLE and Unity runtime-clock
            // modes retry. Other modes keep whatever the first rehook found.
            if (!supportsLateRehook(mode) || rehookRetryStarted) {
                AiquSpeedDebug.e("NativeSpeedEngine.scheduleRehookRetries skip reason=" + reason
                        + " mode=" + mode
                        + " retryStarted=" + rehookRetryStarted
                        + " lastRehookCount=" + lastRehookCount);
                return;
            }
            rehookRetryStarted = true;
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    int count = 0;
                    // Names, scope and budget are fixed when the thread starts. An enable that
                    // arrives later does not extend a round that began with the 8-attempt budget,
                    // and a second round cannot start while this one runs.
                    String[] resolvedHooks = resolveHookFunctions(mode, hooks);
                    String resolvedScope = resolveHookScope(mode, scope);
                    int maxAttempts = enabled ? REHOOK_RETRY_MAX_WHEN_ENABLED : REHOOK_RETRY_MAX;
                    for (int attempt = 1; attempt <= maxAttempts; attempt++) {
                        try {
                            // Sleeping before each attempt spaces the attempts out, including the
                            // gap after the first rehook done in initNativeIfNeeded.
                            Thread.sleep(REHOOK_RETRY_DELAY_MS);
                            if (destroyed) {
                                AiquSpeedDebug.e("NativeSpeedEngine.rehookRetry destroyed reason=" + reason);
                                return;
                            }
                            // Hooks are configured again before every rehook, using the same
                            // resolved lists.
                            NativeSpeed.configureHooks(resolvedHooks, resolvedScope);
                            count = NativeSpeed.rehook();
                            lastRehookCount = count;
                            AiquSpeedDebug.e("NativeSpeedEngine.rehookRetry attempt=" + attempt
                                    + " reason=" + reason
                                    + " count=" + count
                                    + " maxAttempts=" + maxAttempts
                                    + " enabled=" + enabled
                                    + " speed=" + speed);
                            // On success, the latest volatile speed and enabled values are pushed
                            // again after the new hooks are in place, the probe is reported and
                            // the round ends.
                            if (count > 0) {
                                NativeSpeed.setSpeed(speed);
                                NativeSpeed.setEnabled(enabled);
                                reportCocosProbeOnce(count, resolvedHooks, resolvedScope, false);
                                rehookRetryStarted = false;
                                return;
                            }
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag and ends the round, clearing the flag so
                            // a later call can start another round.
                            Thread.currentThread().interrupt();
                            AiquSpeedDebug.e("NativeSpeedEngine.rehookRetry interrupted reason=" + reason);
                            rehookRetryStarted = false;
                            return;
                        } catch (Throwable throwable) {
                            AiquSpeedDebug.e("NativeSpeedEngine.rehookRetry failed attempt=" + attempt
                                    + " reason=" + reason, throwable);
                        }
                    }
                    // Reached when every attempt found nothing. The report is sent with exhausted
                    // set to true, which does not set probeReported. The flag is cleared so that
                    // setEnabled can start another round.
                    reportCocosProbeOnce(count, resolvedHooks, resolvedScope, true);
                    rehookRetryStarted = false;
                }
            }, "aiqu-native-rehook");
            worker.setDaemon(true);
            worker.start();
        }

        /**
         * Central switch for the sticky loop. It is called after init and after every speed or
         * enabled change; it starts the loop when the conditions hold and cancels it otherwise.
         */
        private void updateUnityStickyReapply(String reason) {
            if (shouldUnityStickyReapply()) {
                startUnityStickyReapply(reason);
            } else {
                stopUnityStickyReapply(reason);
            }
        }

        private boolean shouldUnityStickyReapply() {
            boolean modeMatches = mode == SpeedMode.UNITY_TIMESCALE_STICKY_REAPPLY
                    || mode == SpeedMode.UNITY_TIMESCALE_RUNTIME_CLOCK;
            // The loop is wanted only for the two Unity timescale modes, after init, while enabled
            // and while the speed is above 1.0. A speed of 1.0 or lower stops it.
            return modeMatches && initialized && enabled && speed > 1.0f;
        }

        /**
         * Does nothing when a loop is already marked as running. Otherwise it claims a new
         * generation, and the thread sleeps 1 s, rechecks generation and conditions, then re-sends
         * the current speed. A changed speed is therefore picked up on the next tick.
         */
        private void startUnityStickyReapply(final String reason) {
            if (unityStickyReapplyStarted) {
                return;
            }
            unityStickyReapplyStarted = true;
            // Example: the first start gives generation 1. A stop then bumps it to 2 and a new
            // start to 3, so the first thread sees 3, not 1, at its next check and exits.
            final int generation = ++unityStickyReapplyGeneration;
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    AiquSpeedDebug.d("NativeSpeedEngine.unityStickyReapply start reason=" + reason
                            + " speed=" + speed);
                    // Runs until a newer generation is started or the reapply conditions no longer hold.
                    while (generation == unityStickyReapplyGeneration && shouldUnityStickyReapply()) {
                        try {
                            Thread.sleep(UNITY_STICKY_REAPPLY_INTERVAL_MS);
                            if (generation != unityStickyReapplyGeneration || !shouldUnityStickyReapply()) {
                                break;
                            }
                            // Reads the volatile speed on every tick, so the value sent is always
                            // the latest one set.
                            NativeSpeed.setSpeed(speed);
                            AiquSpeedDebug.dThrottled("unity_sticky_reapply_tick",
                                    "NativeSpeedEngine.unityStickyReapply tick speed=" + speed
                                            + " enabled=" + enabled,
                                    10000L);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        } catch (Throwable throwable) {
                            AiquSpeedDebug.e("NativeSpeedEngine.unityStickyReapply failed", throwable);
                        }
                    }
                    // Only the thread that still owns the current generation clears the flag. An
                    // old thread exiting late therefore cannot mark a newer running loop as
                    // stopped.
                    if (generation == unityStickyReapplyGeneration) {
                        unityStickyReapplyStarted = false;
                    }
                    AiquSpeedDebug.d("NativeSpeedEngine.unityStickyReapply stop reason=" + reason
                            + " generation=" + generation);
                }
            }, "aiqu-unity-sticky-reapply");
            worker.setDaemon(true);
            worker.start();
        }

        /**
         * Cancels without waiting for the thread. Bumping the generation makes any running loop
         * exit within one interval, and clearing the flag lets a new loop start at once.
         */
        private void stopUnityStickyReapply(String reason) {
            // Nothing has ever been started on this instance, so there is nothing to cancel and no
            // log line is written.
            if (!unityStickyReapplyStarted && unityStickyReapplyGeneration == 0) {
                return;
            }
            unityStickyReapplyGeneration++;
            unityStickyReapplyStarted = false;
            AiquSpeedDebug.d("NativeSpeedEngine.unityStickyReapply cancel reason=" + reason);
        }

        /**
         * Besides the Cocos modes, this set also holds the Laya, libc-group, single-clock and
         * MYBATTLE modes.
         */
        private boolean isCocosNativeMode(SpeedMode mode) {
            return mode == SpeedMode.COCOS_AUTO_PROBE
                    || mode == SpeedMode.COCOS_DT_SAFE
                    || mode == SpeedMode.COCOS_CHRONO_ONLY
                    || mode == SpeedMode.COCOS_CLOCK_ONLY
                    || mode == SpeedMode.LAYA_TM_GETCURMS
                    || mode == SpeedMode.LAYA_NATIVE_TIME_GROUP
                    || mode == SpeedMode.COCOS_ENGINE
                    || mode == SpeedMode.NATIVE_LIBC_TIME_GROUP
                    || mode == SpeedMode.SINGLE_NATIVE_CLOCK_ONLY
                    || mode == SpeedMode.MYBATTLE_CLOCK_ONLY;
        }

        /**
         * Decides which modes may retry hooking in the background: the set above plus
         * UNITY_TIMESCALE_RUNTIME_CLOCK.
         */
        private boolean supportsLateRehook(SpeedMode mode) {
            return isCocosNativeMode(mode) || mode == SpeedMode.UNITY_TIMESCALE_RUNTIME_CLOCK;
        }

        /**
         * A non-empty configured list is used as it is, for any mode. Otherwise each native mode
         * maps to a fixed default list, and any other mode yields an empty array. Example:
         * COCOS_CHRONO_ONLY with no configured list gives the two chrono entries.
         */
        private String[] resolveHookFunctions(SpeedMode mode, java.util.List<String> configured) {
            if (configured != null && !configured.isEmpty()) {
                return configured.toArray(new String[configured.size()]);
            }
            if (mode == SpeedMode.COCOS_CLOCK_ONLY
                    || mode == SpeedMode.SINGLE_NATIVE_CLOCK_ONLY
                    || mode == SpeedMode.MYBATTLE_CLOCK_ONLY) {
                return new String[]{"clock_gettime"};
            }
            if (mode == SpeedMode.COCOS_DT_SAFE) {
                return new String[]{"cocos_scheduler_update"};
            }
            if (mode == SpeedMode.COCOS_CHRONO_ONLY) {
                return new String[]{"chrono_steady_clock_now", "chrono_system_clock_now"};
            }
            if (mode == SpeedMode.LAYA_TM_GETCURMS) {
                return new String[]{"laya_tm_get_curms"};
            }
            if (mode == SpeedMode.LAYA_NATIVE_TIME_GROUP) {
                return new String[]{"clock_gettime", "gettimeofday", "time"};
            }
            if (mode == SpeedMode.COCOS_AUTO_PROBE) {
                return new String[]{"cocos_scheduler_update", "clock_gettime", "chrono_steady_clock_now", "chrono_system_clock_now", "gettimeofday", "time"};
            }
            if (mode == SpeedMode.UNITY_TIMESCALE_RUNTIME_CLOCK) {
                return new String[]{"UnityEngine.Time::set_timeScale", "clock_gettime", "gettimeofday", "time", "chrono_steady_clock_now", "chrono_system_clock_now"};
            }
            if (mode == SpeedMode.UNITY_TIMESCALE_STICKY_REAPPLY
                    || mode == SpeedMode.UNITY_TIMESCALE_REAPPLY
                    || mode == SpeedMode.UNITY_TIMESCALE_ONLY
                    || mode == SpeedMode.UNITY_TIMESCALE_PURE
                    || mode == SpeedMode.UNITY_BRIDGE) {
                return new String[]{"UnityEngine.Time::set_timeScale"};
            }
            if (mode == SpeedMode.NATIVE_TIME_HOOK
                    || mode == SpeedMode.NATIVE_TIME_REHOOK
                    || mode == SpeedMode.H5_NATIVE_TIME_HYBRID
                    || mode == SpeedMode.COCOS_ENGINE
                    || mode == SpeedMode.NATIVE_LIBC_TIME_GROUP) {
                return new String[]{"clock_gettime", "gettimeofday", "time", "nanosleep", "usleep"};
            }
            return new String[0];
        }

        /**
         * The configured scope wins once trimmed, so " libgame.so " becomes "libgame.so".
         * Otherwise the Unity modes use their IL2CPP library list, the Cocos-like modes use the
         * shared Cocos scope and the Laya modes use the Laya library. Any other mode gets an empty
         * string.
         */
        private String resolveHookScope(SpeedMode mode, String configured) {
            if (configured != null && !configured.trim().isEmpty()) {
                return configured.trim();
            }
            if (mode == SpeedMode.UNITY_TIMESCALE_RUNTIME_CLOCK) {
                return "libil2cpp.so,libpuerts.so";
            }
            if (mode == SpeedMode.UNITY_TIMESCALE_STICKY_REAPPLY
                    || mode == SpeedMode.UNITY_TIMESCALE_REAPPLY
                    || mode == SpeedMode.UNITY_TIMESCALE_ONLY
                    || mode == SpeedMode.UNITY_TIMESCALE_PURE
                    || mode == SpeedMode.UNITY_BRIDGE) {
                return "libil2cpp.so";
            }
            if (mode == SpeedMode.COCOS_CLOCK_ONLY
                    || mode == SpeedMode.COCOS_AUTO_PROBE
                    || mode == SpeedMode.COCOS_DT_SAFE
                    || mode == SpeedMode.COCOS_CHRONO_ONLY
                    || mode == SpeedMode.COCOS_ENGINE
                    || mode == SpeedMode.NATIVE_LIBC_TIME_GROUP
                    || mode == SpeedMode.SINGLE_NATIVE_CLOCK_ONLY
                    || mode == SpeedMode.MYBATTLE_CLOCK_ONLY) {
                // NATIVE_LIBC_TIME_GROUP takes the Cocos scope, and the log line makes that choice
                // visible.
                if (mode == SpeedMode.NATIVE_LIBC_TIME_GROUP) {
                    AiquSpeedDebug.e("SpeedEngineManager.resolveHookScope applied Cocos scope fallback for NATIVE_LIBC_TIME_GROUP");
                }
                return COCOS_NATIVE_HOOK_SCOPE;
            }
            if (mode == SpeedMode.LAYA_TM_GETCURMS
                    || mode == SpeedMode.LAYA_NATIVE_TIME_GROUP) {
                return "liblayaair.so";
            }
            return "";
        }

        /**
         * Posts a recommendation for COCOS_AUTO_PROBE when a backend URL is set. With added > 0 it
         * recommends COCOS_DT_SAFE and attaches a candidate that uses the scheduler hook;
         * otherwise it recommends staying on COCOS_AUTO_PROBE. It is called from the warmup or
         * rehook thread, so the blocking HTTP call stays off the caller's thread. All failures are
         * caught and logged.
         */
        private void reportCocosProbeOnce(int added, String[] resolvedHooks, String resolvedScope, boolean exhausted) {
            if (probeReported || mode != SpeedMode.COCOS_AUTO_PROBE) {
                return;
            }
            if (backendBaseUrl == null || backendBaseUrl.trim().isEmpty()) {
                return;
            }
            try {
                JSONObject probe = new JSONObject();
                probe.put("source", "sdk_cocos_auto_probe");
                probe.put("mode", mode.name());
                probe.put("scope", resolvedScope);
                probe.put("functions", new JSONArray(resolvedHooks));
                probe.put("lastRehookAdded", added);
                probe.put("rehookExhausted", exhausted);
                // Native diagnostics are attached, so the report carries the hook state at the
                // time it is sent.
                probe.put("diagnostics", NativeSpeed.diagnostics());
                probe.put("observedAt", System.currentTimeMillis());

                JSONObject body = new JSONObject();
                body.put("packageName", packageName);
                body.put("gameName", gameName);
                // The engine name is trimmed and upper-cased, or sent as "UNKNOWN" when it is null
                // or blank.
                body.put("engine", engineName == null || engineName.trim().isEmpty() ? "UNKNOWN" : engineName.trim().toUpperCase());
                if (added > 0) {
                    JSONObject candidate = new JSONObject();
                    candidate.put("speedMode", SpeedMode.COCOS_DT_SAFE.name());
                    candidate.put("nativeHookScope", resolvedScope);
                    candidate.put("nativeHookFunctions", new JSONArray().put("cocos_scheduler_update"));
                    // The reason strings are fixed explanatory text carried in the report; they do
                    // not change behavior.
                    candidate.put("reason", "AUTO_PROBE 已成功 patch Cocos Scheduler dt-safe；需测试人员确认体感后标记 SUCCESS。");
                    probe.put("bestCandidate", candidate);
                    body.put("recommendedSpeedMode", SpeedMode.COCOS_DT_SAFE.name());
                    body.put("recommendedReason", "SDK AUTO_PROBE 已成功 patch Cocos Scheduler dt-safe，建议优先测试 COCOS_DT_SAFE。");
                } else {
                    body.put("recommendedSpeedMode", SpeedMode.COCOS_AUTO_PROBE.name());
                    body.put("recommendedReason", "SDK AUTO_PROBE 未 patch 到安全候选，需等待目标 so 加载或缩小 scope/function 后复测。");
                }
                body.put("probeFeatures", probe);
                // postJson parses the response body, but the result is not used here.
                postJson(toolboxApiUrl(backendBaseUrl, "/report-recommendation"), body);
                // Marked as reported only after a successful patch, so an exhausted report does
                // not block a later successful one.
                if (added > 0) {
                    probeReported = true;
                }
                AiquSpeedDebug.e("NativeSpeedEngine.reportCocosProbeOnce ok probe=" + probe);
            } catch (Throwable throwable) {
                AiquSpeedDebug.e("NativeSpeedEngine.reportCocosProbeOnce failed", throwable);
            }
        }

        /**
         * Blocking JSON POST with 3 s connect and read timeouts; the body is UTF-8 JSON. The reply
         * is read from the input stream for 2xx codes and from the error stream otherwise. Its
         * lines are joined without separators and parsed as a JSONObject, so an empty or non-JSON
         * reply throws to the caller.
         */
        private static JSONObject postJson(String url, JSONObject payload) throws Exception {
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // The body is written before getResponseCode sends the request. The stream is closed
            // in both paths, and a write failure is rethrown after closing.
            OutputStream output = connection.getOutputStream();
            try {
                output.write(body);
            } catch (Throwable throwable) {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Throwable ignored) {
                    }
                }
                throw throwable;
            }
            if (output != null) {
                output.close();
            }
            int code = connection.getResponseCode();
            BufferedReader reader = new BufferedReader(new InputStreamReader(code >= 200 && code < 300
                    ? connection.getInputStream() : connection.getErrorStream(), StandardCharsets.UTF_8));
            StringBuilder response = new StringBuilder();
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } finally {
                // The reader and the connection are released even when reading fails.
                reader.close();
                connection.disconnect();
            }
            return new JSONObject(response.toString());
        }

        /**
         * Normalizes a base URL to the toolbox API root and then appends path. Trailing slashes
         * are stripped; a URL ending in /api/toolbox/config loses /config, one already ending in
         * /api/toolbox is kept, and anything else gets /api/toolbox appended. Example:
         * "host/api/toolbox/config/" with "/report-recommendation" gives
         * "host/api/toolbox/report-recommendation", and so does "host".
         */
        private static String toolboxApiUrl(String baseUrl, String path) {
            String base = baseUrl == null ? "" : baseUrl.trim();
            while (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            if (base.endsWith("/api/toolbox/config")) {
                base = base.substring(0, base.length() - "/config".length());
            } else if (!base.endsWith("/api/toolbox")) {
                base = base + "/api/toolbox";
            }
            return base + path;
        }
    }

    /**
     * Injects JavaScript into the WebViews of the resumed activity from a main-thread loop: every
     * 500 ms while disabled and every 1 s while enabled, so reloaded pages are patched again. The
     * injected script rebases a virtual clock at the new speed, patches timers, animation frames
     * and engine time scales by mode, and returns a diagnostics JSON string. Iframe modes also
     * wrap each WebViewClient to serve HTML documents with a bootstrap script that listens for
     * speed messages from the parent.
     */
    private static final class H5WebSpeedEngine implements SpeedEngine {
        /**
         * Delay of the first apply after initialize, and the loop period while disabled.
         */
        private static final long PREINJECT_INTERVAL_MS = 500L;
        /**
         * Loop period while enabled.
         */
        private static final long ENABLED_REAPPLY_INTERVAL_MS = 1000L;
        /**
         * Throttle interval passed with each throttled log key used by this engine.
         */
        private static final long LOG_THROTTLE_INTERVAL_MS = 30000L;
        private final SpeedMode mode;
        /**
         * All WebView access and the apply loop run through this handler on the main looper.
         */
        private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        private Application application;
        /**
         * Last resumed activity. It is refreshed on resume, cleared when that activity is
         * destroyed, and looked up again by reflection when it is null or finishing.
         */
        private Activity currentActivity;
        private float speed = 1.0f;
        private boolean enabled;
        /**
         * False for non-web modes and after destroy. The apply task checks it before every run, so
         * a destroyed engine stops rescheduling itself.
         */
        private boolean running;
        /**
         * Used only by H5_FULLTIME_ON_ENABLE. It becomes true once a script has actually been
         * injected; after that, disabled ticks keep injecting speed 1.0 instead of staying idle.
         */
        private boolean appliedOnce;
        /**
         * Default User-Agent for document fetches. It is replaced by the WebView's own agent when
         * a client is wrapped.
         */
        private String iframeUserAgent = "Mozilla/5.0 AppleWebKit/537.36 Chrome Mobile Safari/537.36";
        /**
         * Weakly keyed set of WebViews that have already been wrapped, so wrapping is not repeated
         * and destroyed WebViews can still be garbage-collected.
         */
        private final Set<WebView> iframeClientWebViews = Collections.newSetFromMap(new WeakHashMap<WebView, Boolean>());

        /**
         * Only resume and destroy matter. A resume switches the target activity and triggers an
         * immediate apply.
         */
        private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
                scheduleApply(0L);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Forgets the activity only when it is the one currently tracked.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        };

        H5WebSpeedEngine(SpeedMode mode) {
            this.mode = mode;
        }

        /**
         * Calls destroy first, so a second initialize drops the pending task and unregisters the
         * callbacks from any earlier application. Non-web modes or a null application leave the
         * engine idle. Otherwise callbacks are registered and the current activity is looked up,
         * since one may already be resumed before registration; the first apply runs after 500 ms.
         */
        @Override
        public void initialize(Application application, SpeedConfig config) {
            destroy();
            this.application = application;
            this.appliedOnce = false;
            this.running = isWebMode(mode);
            AiquSpeedDebug.e("H5WebSpeedEngine.initialize mode=" + mode
                    + " running=" + running
                    + " application=" + (application == null ? "null" : application.getPackageName()));
            if (!running || application == null) {
                AiquSpeedDebug.e("H5WebSpeedEngine.initialize skip running=" + running
                        + " applicationNull=" + (application == null));
                return;
            }
            application.registerActivityLifecycleCallbacks(callbacks);
            currentActivity = findCurrentActivity();
            AiquSpeedDebug.e("H5WebSpeedEngine.initialize currentActivity="
                    + (currentActivity == null ? "null" : currentActivity.getClass().getName()));
            scheduleApply(PREINJECT_INTERVAL_MS);
        }

        /**
         * Reschedules an immediate apply, so the new speed reaches the page without waiting for
         * the next periodic tick.
         */
        @Override
        public void setSpeed(float speed) {
            this.speed = speed;
            AiquSpeedDebug.e("H5WebSpeedEngine.setSpeed speed=" + speed + " running=" + running);
            if (running) {
                scheduleApply(0L);
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            AiquSpeedDebug.e("H5WebSpeedEngine.setEnabled enabled=" + enabled + " running=" + running);
            if (running) {
                scheduleApply(0L);
            }
        }

        /**
         * Stops the loop in two ways: running=false makes a task that is already running return,
         * and removeCallbacks drops the pending one.
         */
        @Override
        public void destroy() {
            running = false;
            mainHandler.removeCallbacks(applyTask);
            AiquSpeedDebug.e("H5WebSpeedEngine.destroy application=" + (application != null));
            if (application != null) {
                try {
                    application.unregisterActivityLifecycleCallbacks(callbacks);
                } catch (Throwable throwable) {
                    AiquSpeedDebug.e("H5WebSpeedEngine.destroy unregister callbacks failed", throwable);
                }
            }
            application = null;
            currentActivity = null;
        }

        /**
         * Web modes handled by this engine. For any other mode, initialize leaves running false
         * and nothing is injected.
         */
        private boolean isWebMode(SpeedMode mode) {
            return mode == SpeedMode.H5_JS_TIME
                    || mode == SpeedMode.H5_RAF_ENGINE_SAFE
                    || mode == SpeedMode.H5_TIMER_PREINJECT_SAFE
                    || mode == SpeedMode.H5_FULLTIME_PREINJECT
                    || mode == SpeedMode.H5_FULLTIME_ON_ENABLE
                    || mode == SpeedMode.H5_IFRAME_PREINJECT
                    || mode == SpeedMode.H5_IFRAME_WORKER_PREINJECT
                    || mode == SpeedMode.H5_QK_WORKER_PREINJECT;
        }

        /**
         * Removing the task before posting keeps at most one applyTask queued, so repeated calls
         * restart the timer instead of stacking loops.
         */
        private void scheduleApply(long delayMs) {
            AiquSpeedDebug.dThrottled("h5_schedule_apply",
                    "H5WebSpeedEngine.scheduleApply delayMs=" + delayMs
                            + " enabled=" + enabled
                            + " speed=" + speed
                            + " running=" + running,
                    LOG_THROTTLE_INTERVAL_MS);
            mainHandler.removeCallbacks(applyTask);
            mainHandler.postDelayed(applyTask, delayMs);
        }

        /**
         * One tick of the loop: it injects speed when enabled, or 1.0 when disabled, then reposts
         * itself after 1 s when enabled and after 500 ms when disabled. Example: enabled at 3.0,
         * it injects 3.0 every second; after setEnabled(false) it injects 1.0 every half second.
         */
        private final Runnable applyTask = new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                // H5_FULLTIME_ON_ENABLE leaves pages untouched until it is first enabled. This
                // return also skips the repost, so the loop stays idle until setEnabled, setSpeed
                // or a resume schedules it again.
                if (mode == SpeedMode.H5_FULLTIME_ON_ENABLE && !enabled && !appliedOnce) {
                    AiquSpeedDebug.dThrottled("h5_fulltime_on_enable_skip",
                            "H5WebSpeedEngine.skipFulltimeOnEnable disabled mode=" + mode
                                    + " speed=" + speed
                                    + " appliedOnce=" + appliedOnce,
                            LOG_THROTTLE_INTERVAL_MS);
                    return;
                }
                applyWebSpeed(enabled ? speed : 1.0f);
                long nextDelay = enabled ? ENABLED_REAPPLY_INTERVAL_MS : PREINJECT_INTERVAL_MS;
                mainHandler.postDelayed(this, nextDelay);
            }
        };

        /**
         * Always runs on the main thread, hopping there when called from another thread. It finds
         * the activity, collects every WebView under its decor view, prefers the visible ones,
         * builds the script once, wraps clients in iframe modes and injects into each view. It
         * returns early, with a throttled log line, when there is no activity, no decor view or no
         * WebView.
         */
        private void applyWebSpeed(final float targetSpeed) {
            if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        applyWebSpeed(targetSpeed);
                    }
                });
                return;
            }
            Activity activity = currentActivity;
            // A finishing activity counts as absent, so the reflection lookup is tried before
            // giving up.
            if (activity == null || activity.isFinishing()) {
                activity = findCurrentActivity();
                currentActivity = activity;
                AiquSpeedDebug.dThrottled("h5_find_activity",
                        "H5WebSpeedEngine.applyWebSpeed findCurrentActivity result="
                                + (activity == null ? "null" : activity.getClass().getName()),
                        LOG_THROTTLE_INTERVAL_MS);
            }
            if (activity == null || activity.isFinishing()) {
                AiquSpeedDebug.dThrottled("h5_no_active_activity",
                        "H5WebSpeedEngine.applyWebSpeed skip: no active activity speed=" + targetSpeed,
                        LOG_THROTTLE_INTERVAL_MS);
                return;
            }
            // A window that has no decor view yet is skipped until a later tick.
            View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
            if (decor == null) {
                AiquSpeedDebug.dThrottled("h5_decor_null",
                        "H5WebSpeedEngine.applyWebSpeed skip: decor null activity=" + activity.getClass().getName(),
                        LOG_THROTTLE_INTERVAL_MS);
                return;
            }
            long collectStart = android.os.SystemClock.uptimeMillis();
            List<View> allWebViews = new ArrayList<View>();
            // The collected list includes WebViews nested at any depth under the decor view.
            collectWebViews(decor, allWebViews);
            if (allWebViews.isEmpty()) {
                AiquSpeedDebug.dThrottled("h5_no_webview",
                        "H5WebSpeedEngine.applyWebSpeed no WebView found activity=" + activity.getClass().getName()
                                + " root=" + decor.getClass().getName()
                                + " targetSpeed=" + targetSpeed
                                + " enabled=" + enabled,
                        LOG_THROTTLE_INTERVAL_MS);
                return;
            }

            // Injects only into visible, attached, laid-out WebViews. If none qualify, all the
            // WebViews found are used, so some injection still happens whenever WebViews exist.
            List<View> webViews = visibleWebViews(allWebViews);
            if (webViews.isEmpty()) {
                webViews = allWebViews;
            }
            long buildStart = android.os.SystemClock.uptimeMillis();
            // The raw script is used by evaluateJavascript. The javascript: URL form is used by
            // loadUrl on old API levels and by the reflective path.
            final String rawJs = buildSpeedJs(targetSpeed);
            final String jsUrl = "javascript:" + rawJs;
            AiquSpeedDebug.dThrottled("h5_inject",
                    "H5WebSpeedEngine.applyWebSpeed inject count=" + webViews.size()
                            + " total=" + allWebViews.size()
                            + " activity=" + activity.getClass().getName()
                            + " mode=" + mode
                            + " targetSpeed=" + targetSpeed
                            + " enabled=" + enabled,
                    LOG_THROTTLE_INTERVAL_MS);
            // Set only after at least one WebView was found, so an injection really follows.
            if (mode == SpeedMode.H5_FULLTIME_ON_ENABLE) {
                appliedOnce = true;
            }
            long dispatchStart = android.os.SystemClock.uptimeMillis();
            for (final View webView : webViews) {
                // Client wrapping is attempted on every tick; installIframeClient itself skips
                // views it has already handled.
                if ((mode == SpeedMode.H5_IFRAME_PREINJECT
                        || mode == SpeedMode.H5_IFRAME_WORKER_PREINJECT
                        || mode == SpeedMode.H5_QK_WORKER_PREINJECT)
                        && webView instanceof WebView) {
                    installIframeClient((WebView) webView);
                }
                applyJavascript(webView, rawJs, jsUrl);
            }
            AiquSpeedDebug.dThrottled("h5_inject_timing",
                    "H5WebSpeedEngine.applyWebSpeed timing collectMs=" + (buildStart - collectStart)
                            + " buildMs=" + (dispatchStart - buildStart)
                            + " dispatchMs=" + (android.os.SystemClock.uptimeMillis() - dispatchStart)
                            + " mode=" + mode
                            + " targetSpeed=" + targetSpeed,
                    LOG_THROTTLE_INTERVAL_MS);
        }

        /**
         * Wraps the WebView's current client, and on every tick in QK mode checks again so that a
         * replaced client gets wrapped again. It needs API 26 because getWebViewClient exists only
         * from Android O. The page's User-Agent is copied first, so document fetches carry the
         * WebView's own agent.
         */
        private void installIframeClient(final WebView webView) {
            if (webView == null || (mode != SpeedMode.H5_QK_WORKER_PREINJECT && iframeClientWebViews.contains(webView))) {
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                AiquSpeedDebug.dThrottled("h5_iframe_client_api",
                        "H5WebSpeedEngine.installIframeClient skip api=" + Build.VERSION.SDK_INT,
                        LOG_THROTTLE_INTERVAL_MS);
                return;
            }
            try {
                WebViewClient original = webView.getWebViewClient();
                // Already one of the wrapping clients, for example on a QK-mode recheck: it is
                // only recorded.
                if (original instanceof IframeInjectingWebViewClient) {
                    iframeClientWebViews.add(webView);
                    return;
                }
                // A failure while reading the User-Agent is ignored, and the previous agent stays.
                try {
                    if (webView.getSettings() != null
                            && webView.getSettings().getUserAgentString() != null
                            && !webView.getSettings().getUserAgentString().isEmpty()) {
                        iframeUserAgent = webView.getSettings().getUserAgentString();
                    }
                } catch (Throwable ignored) {
                }
                // The page's client is replaced; every callback is then forwarded to the wrapped
                // one.
                webView.setWebViewClient(new IframeInjectingWebViewClient(original));
                iframeClientWebViews.add(webView);
                AiquSpeedDebug.dThrottled("h5_iframe_client",
                        "H5WebSpeedEngine.installIframeClient wrapped original=" + (original == null ? "null" : original.getClass().getName())
                                + " class=" + webView.getClass().getName(),
                        LOG_THROTTLE_INTERVAL_MS);
            } catch (Throwable throwable) {
                AiquSpeedDebug.e("H5WebSpeedEngine.installIframeClient failed class=" + webView.getClass().getName(), throwable);
            }
        }

        // Delegates every callback to the original client while injecting the speed bootstrap into HTML documents.
        private final class IframeInjectingWebViewClient extends WebViewClient {
            /**
             * The client that was set before wrapping. It may be null, in which case each callback
             * falls back to the framework's default answer.
             */
            private final WebViewClient original;

            IframeInjectingWebViewClient(WebViewClient original) {
                this.original = original;
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based overload is delegated only on API 24 and later, where
                // WebViewClient has it. Before that it answers false.
                return original != null
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        && original.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return original != null && original.shouldOverrideUrlLoading(view, url);
            }

            /**
             * In QK mode, GET document requests with an HTML Accept header are fetched and
             * injected before the wrapped client is asked. Otherwise the wrapped client gets the
             * first say; if it declines, non-QK modes fetch and inject GET requests for subframes
             * and leave main-frame loads to the WebView. Returning null lets the WebView load the
             * resource itself.
             */
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                boolean triedInject = false;
                if (mode == SpeedMode.H5_QK_WORKER_PREINJECT && request != null && request.getUrl() != null) {
                    String method = request.getMethod();
                    if ((method == null || "GET".equalsIgnoreCase(method))
                            && isDocumentRequest(request.getRequestHeaders())) {
                        triedInject = true;
                        WebResourceResponse injected = interceptHtml(request.getUrl().toString(), request.getRequestHeaders());
                        if (injected != null) {
                            return injected;
                        }
                    }
                }
                WebResourceResponse delegated = null;
                // The wrapped client's request overload is asked only on API 21 and later.
                if (original != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    delegated = original.shouldInterceptRequest(view, request);
                }
                // A response from the wrapped client always wins, and a QK request that was
                // already tried is not fetched a second time.
                if (delegated != null || request == null || request.getUrl() == null || triedInject) {
                    return delegated;
                }
                // For QK requests that reach here, the method or Accept check fails, so they
                // return null. For other modes only subframes go on, and HTML is confirmed later
                // from the reply's Content-Type.
                if (!request.isForMainFrame() || mode == SpeedMode.H5_QK_WORKER_PREINJECT) {
                    String method = request.getMethod();
                    if (method != null && !"GET".equalsIgnoreCase(method)) {
                        return null;
                    }
                    if (mode == SpeedMode.H5_QK_WORKER_PREINJECT
                            && !isDocumentRequest(request.getRequestHeaders())) {
                        return null;
                    }
                    return interceptHtml(request.getUrl().toString(), request.getRequestHeaders());
                }
                return null;
            }

            @Override
            @SuppressWarnings("deprecation")
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return original == null ? null : original.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (original != null) {
                    original.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (original != null) {
                    original.onPageFinished(view, url);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if (original != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    original.onPageCommitVisible(view, url);
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                if (original != null) {
                    original.onLoadResource(view, url);
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                if (original != null) {
                    original.doUpdateVisitedHistory(view, url, isReload);
                }
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                if (original != null) {
                    original.onFormResubmission(view, dontResend, resend);
                } else {
                    // Without a wrapped client the form is not resubmitted, which is the
                    // framework's default answer.
                    dontResend.sendToTarget();
                }
            }

            @Override
            public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
                if (original != null) {
                    original.onTooManyRedirects(view, cancelMsg, continueMsg);
                } else {
                    // Without a wrapped client the redirect chain is cancelled, as the framework's
                    // default does.
                    cancelMsg.sendToTarget();
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (original != null) {
                    original.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (original != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    original.onReceivedError(view, request, error);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (original != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    original.onReceivedHttpError(view, request, errorResponse);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (original != null) {
                    original.onReceivedSslError(view, handler, error);
                } else {
                    // Without a wrapped client the SSL error cancels the load, as the framework's
                    // default does.
                    handler.cancel();
                }
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
                if (original != null) {
                    original.onReceivedClientCertRequest(view, request);
                } else {
                    // Without a wrapped client the certificate request is cancelled.
                    request.cancel();
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                if (original != null) {
                    original.onReceivedHttpAuthRequest(view, handler, host, realm);
                } else {
                    // Without a wrapped client the authentication request is cancelled.
                    handler.cancel();
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return original != null && original.shouldOverrideKeyEvent(view, event);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                if (original != null) {
                    original.onUnhandledKeyEvent(view, event);
                }
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                if (original != null) {
                    original.onScaleChanged(view, oldScale, newScale);
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Without a wrapped client, or below API 26, this answers false.
                return original != null
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && original.onRenderProcessGone(view, detail);
            }
        }

        // Fetches the document itself and returns it with the iframe bootstrap script inserted.
        private WebResourceResponse interceptHtml(String url, java.util.Map<String, String> requestHeaders) {
            // Only http(s) URLs that pass shouldInjectIframeUrl are fetched. Everything else
            // returns null, so the WebView loads it itself.
            String targetUrl = trim(url);
            if (!shouldInjectIframeUrl(targetUrl)) {
                return null;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(targetUrl).openConnection();
                // Redirects are not followed by the connection, so a 3xx reply reaches
                // redirectResponse instead of being resolved here.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestProperty("Accept", "text/html,application/xhtml+xml");
                // The request carries the WebView's captured User-Agent and the cookie jar's entry
                // for the URL.
                connection.setRequestProperty("User-Agent", iframeUserAgent);
                try {
                    // A failed cookie lookup is ignored, and the request then goes out without a
                    // Cookie header.
                    String cookie = CookieManager.getInstance().getCookie(targetUrl);
                    if (cookie != null && !cookie.isEmpty()) {
                        connection.setRequestProperty("Cookie", cookie);
                    }
                } catch (Throwable ignored) {
                }
                // The WebView's own request headers are copied after the defaults, so one with the
                // same name may replace them. Accept-Encoding is not copied, which leaves encoding
                // to the connection, so the body read below can be edited as text.
                if (requestHeaders != null) {
                    java.util.Iterator<java.util.Map.Entry<String, String>> iterator = requestHeaders.entrySet().iterator();
                    while (iterator.hasNext()) {
                        java.util.Map.Entry<String, String> entry = iterator.next();
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (key != null && value != null && !"accept-encoding".equalsIgnoreCase(key)) {
                            connection.setRequestProperty(key, value);
                        }
                    }
                }
                int code = connection.getResponseCode();
                // A 3xx goes back as a redirect. Non-2xx replies and non-HTML content return null,
                // so the WebView fetches that resource on its own.
                if (code >= 300 && code < 400) {
                    return redirectResponse(targetUrl, code, connection);
                }
                String contentType = trim(connection.getContentType()).toLowerCase();
                if (code < 200 || code >= 300 || !isHtmlContent(targetUrl, contentType)) {
                    return null;
                }
                // Reads at most 2 MiB (2,097,152 bytes). A larger body throws, the throw is caught
                // below, and the page loads unmodified.
                byte[] raw = readLimited(connection.getInputStream(), 2 * 1024 * 1024);
                if (raw.length == 0) {
                    return null;
                }
                // Decodes with the Content-Type charset, or with UTF-8 when there is none or it is
                // unsupported. The result is encoded with the same charset, which is also declared
                // to the WebView.
                String charset = charsetFromContentType(contentType);
                java.nio.charset.Charset javaCharset = java.nio.charset.Charset.forName(charset);
                String html = new String(raw, javaCharset);
                // The content must also look like HTML by its text, not just by its header.
                if (!isHtmlDocument(html)) {
                    return null;
                }
                String injected = injectIframeBootstrap(html);
                if (html.equals(injected)) {
                    return null;
                }
                AiquSpeedDebug.dThrottled("h5_iframe_inject_" + Integer.toHexString(targetUrl.hashCode()),
                        "H5WebSpeedEngine.iframePreinject injected url=" + targetUrl
                                + " bytes=" + raw.length
                                + " contentType=" + contentType,
                        LOG_THROTTLE_INTERVAL_MS);
                byte[] output = injected.getBytes(javaCharset);
                // The reply's status and headers are handed on, less the length and encoding of
                // the body rewritten here; each Set-Cookie also goes into the WebView's cookies.
                java.util.Map<String, String> headers = new HashMap<String, String>();
                for (java.util.Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    String name = header.getKey();
                    if (name == null || "content-length".equalsIgnoreCase(name)
                            || "content-encoding".equalsIgnoreCase(name)) {
                        continue;
                    }
                    if ("set-cookie".equalsIgnoreCase(name)) {
                        for (String cookie : header.getValue()) {
                            // Cookies from the reply are written into the WebView's cookie jar, so
                            // its later requests send them.
                            CookieManager.getInstance().setCookie(targetUrl, cookie);
                        }
                    }
                    // Repeated header values are joined with ", " because WebResourceResponse
                    // takes one value per name.
                    headers.put(name, android.text.TextUtils.join(", ", header.getValue()));
                }
                // WebResourceResponse rejects an empty reason phrase, so "OK" is used when the
                // server sent none.
                String reason = trim(connection.getResponseMessage());
                return new WebResourceResponse("text/html", charset, code, reason.isEmpty() ? "OK" : reason,
                        headers, new ByteArrayInputStream(output));
            } catch (Throwable throwable) {
                // Any throwable, including the size limit being exceeded, returns null and lets
                // the WebView load the URL normally.
                AiquSpeedDebug.dThrottled("h5_iframe_inject_failed",
                        "H5WebSpeedEngine.iframePreinject failed url=" + targetUrl
                                + " error=" + throwable.getClass().getSimpleName()
                                + ":" + throwable.getMessage(),
                        LOG_THROTTLE_INTERVAL_MS);
                return null;
            } finally {
                // The body has already been copied into memory, so disconnecting does not affect
                // the returned stream.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Builds an empty-body reply that carries the received status, the Location header and the
         * Set-Cookie value. Without a Location header it returns null.
         */
        private WebResourceResponse redirectResponse(String url, int code, HttpURLConnection connection) {
            String location = trim(connection.getHeaderField("Location"));
            if (location.isEmpty()) {
                return null;
            }
            java.util.Map<String, String> headers = new HashMap<String, String>();
            headers.put("Location", location);
            // getHeaderField returns a single Set-Cookie value even when the server sent several.
            String setCookie = connection.getHeaderField("Set-Cookie");
            if (setCookie != null && !setCookie.isEmpty()) {
                headers.put("Set-Cookie", setCookie);
            }
            AiquSpeedDebug.dThrottled("h5_preinit_redirect_" + Integer.toHexString(url.hashCode()),
                    "H5PreinitManager.iframePreinject pass redirect url=" + url + " code=" + code + " location=" + location,
                    LOG_THROTTLE_INTERVAL_MS);
            return new WebResourceResponse("text/html", "utf-8", code, "Redirect", headers,
                    new ByteArrayInputStream(new byte[0]));
        }

        /**
         * Decides whether a URL's document may be fetched and rewritten. Only http(s) is accepted,
         * static asset extensions are rejected by the path before any query, and payment, sign-in
         * and several third-party host fragments are refused. QK mode checks the path only and
         * permits login, oauth, /api/ and /callback/. H5_IFRAME_WORKER_PREINJECT also requires a
         * game-like path.
         */
        private boolean shouldInjectIframeUrl(String url) {
            String value = trim(url).toLowerCase();
            if (!value.startsWith("http://") && !value.startsWith("https://")) {
                return false;
            }
            // The path still includes scheme and host, and only the query is cut off, so host
            // names are matched by these checks too.
            String path = value;
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            // Matched against the path without its query, so "app.js?v=2" counts as a script and
            // is skipped.
            if (path.matches(".*\\.(js|css|png|jpg|jpeg|webp|gif|svg|ico|json|wasm|mp3|mp4|m4a|ogg|wav|ttf|otf|woff|woff2|bin|dat)$")) {
                return false;
            }
            // Example: for a URL ending "/game/index.html?from=login", QK mode checks only the
            // part before "?" and passes. Other modes see "login" in the query and refuse.
            boolean qkMode = mode == SpeedMode.H5_QK_WORKER_PREINJECT;
            String scope = qkMode ? path : value;
            boolean allowed = !scope.contains("pay")
                    && (qkMode || !scope.contains("login"))
                    && (qkMode || !scope.contains("oauth"))
                    && !scope.contains("/api/focus/")
                    && (qkMode || !scope.contains("/api/"))
                    && (qkMode || !scope.contains("/callback/"))
                    && !scope.contains("alipay")
                    && !scope.contains("wechat")
                    && !scope.contains("wx.tenpay")
                    && !scope.contains("google")
                    && !scope.contains("facebook");
            if (!allowed) {
                return false;
            }
            if (qkMode) {
                // In QK mode, any path containing gethdparam is excluded as well.
                return !path.contains("gethdparam");
            }
            // H5_IFRAME_WORKER_PREINJECT accepts only URLs that contain one of four game-path
            // markers. Other modes accept whatever passed the checks above.
            if (mode == SpeedMode.H5_IFRAME_WORKER_PREINJECT) {
                return value.contains("/enter/play/")
                        || value.contains("/game/")
                        || value.contains("/play/")
                        || value.contains("jixianquickhfive");
            }
            return true;
        }

        private boolean isHtmlContent(String url, String contentType) {
            // The decision uses the lowercased Content-Type: text/html or application/xhtml counts
            // as HTML.
            if (contentType.contains("text/html") || contentType.contains("application/xhtml")) {
                return true;
            }
            return false;
        }

        /**
         * Text sniff: a doctype, html or head tag anywhere in the text counts, not only at the
         * start.
         */
        private boolean isHtmlDocument(String html) {
            String lower = trim(html).toLowerCase();
            return lower.contains("<!doctype") || lower.contains("<html") || lower.contains("<head");
        }

        /**
         * True only when the first Accept header found, matched case-insensitively, mentions
         * text/html. Having no Accept header means false.
         */
        private boolean isDocumentRequest(java.util.Map<String, String> requestHeaders) {
            if (requestHeaders == null) {
                return false;
            }
            for (java.util.Map.Entry<String, String> entry : requestHeaders.entrySet()) {
                if (entry.getKey() == null || !"accept".equalsIgnoreCase(entry.getKey())) {
                    continue;
                }
                return trim(entry.getValue()).toLowerCase().contains("text/html");
            }
            return false;
        }

        /**
         * Throws once the running total exceeds limit, before that chunk is written. A body of
         * exactly limit bytes is accepted.
         */
        private byte[] readLimited(InputStream input, int limit) throws java.io.IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > limit) {
                    throw new java.io.IOException("html too large");
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }

        /**
         * Extracts the charset parameter. Example: "text/html; charset=\"ISO-8859-1\"; x=y" is
         * lowercased, cut at ";" and unquoted to "iso-8859-1", which is returned if it is
         * supported. An absent, empty, illegal or unsupported name gives utf-8.
         */
        private String charsetFromContentType(String contentType) {
            String value = trim(contentType).toLowerCase();
            int index = value.indexOf("charset=");
            if (index >= 0) {
                String charset = value.substring(index + "charset=".length()).trim();
                int semi = charset.indexOf(';');
                if (semi >= 0) {
                    charset = charset.substring(0, semi).trim();
                }
                charset = charset.replace("\"", "").replace("'", "");
                try {
                    // isSupported throws on a syntactically illegal name; that throw is swallowed
                    // and leads to utf-8.
                    if (!charset.isEmpty() && java.nio.charset.Charset.isSupported(charset)) {
                        return charset;
                    }
                } catch (Throwable ignored) {
                }
            }
            return "utf-8";
        }

        /**
         * Inserts the bootstrap right after the first head opening tag, else after the html tag,
         * else at the very start, so it runs before the page scripts that follow it. Indexes come
         * from a lowercased copy and are applied to the unchanged text.
         */
        private String injectIframeBootstrap(String html) {
            String script = "<script>" + buildIframeBootstrapJs() + "</script>";
            String lower = html.toLowerCase();
            int head = lower.indexOf("<head");
            if (head >= 0) {
                int close = lower.indexOf('>', head);
                if (close >= 0) {
                    return html.substring(0, close + 1) + script + html.substring(close + 1);
                }
            }
            int htmlTag = lower.indexOf("<html");
            if (htmlTag >= 0) {
                int close = lower.indexOf('>', htmlTag);
                if (close >= 0) {
                    return html.substring(0, close + 1) + script + html.substring(close + 1);
                }
            }
            return script + html;
        }

        /**
         * Depth-first walk that collects platform WebViews and the WebView class that
         * isTencentX5WebView matches. It keeps descending into a WebView it has found, since
         * WebView is itself a ViewGroup.
         */
        private void collectWebViews(View view, List<View> out) {
            if (view instanceof WebView || isTencentX5WebView(view)) {
                out.add(view);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    collectWebViews(group.getChildAt(i), out);
                }
            }
        }

        /**
         * Matched by exact class name, so no compile-time dependency on that SDK is needed.
         * Subclasses of that class do not match.
         */
        private boolean isTencentX5WebView(View view) {
            return view != null && "com.tencent.smtt.sdk.WebView".equals(view.getClass().getName());
        }

        /**
         * Keeps views whose own visibility is VISIBLE, that are attached to a window, and that
         * have been laid out with a non-zero size. Ancestor visibility is not checked.
         */
        private List<View> visibleWebViews(List<View> webViews) {
            List<View> visible = new ArrayList<View>();
            for (View webView : webViews) {
                if (webView == null) {
                    continue;
                }
                if (webView.getVisibility() != View.VISIBLE) {
                    continue;
                }
                if (webView.getWindowToken() == null) {
                    continue;
                }
                if (webView.getWidth() <= 0 || webView.getHeight() <= 0) {
                    continue;
                }
                visible.add(webView);
            }
            return visible;
        }

        /**
         * Platform WebViews use evaluateJavascript from API 19, and its callback logs the
         * diagnostics JSON that the script returns. Older platform WebViews get the javascript:
         * URL through loadUrl. Failures are logged per view, so the remaining views are still
         * injected.
         */
        private void applyJavascript(final View webView, String rawJs, String jsUrl) {
            try {
                if (webView instanceof WebView) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        ((WebView) webView).evaluateJavascript(rawJs, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                AiquSpeedDebug.dThrottled("h5_eval_result",
                                        "H5WebSpeedEngine.applyJavascript result=" + trimJsResult(value)
                                                + " class=" + webView.getClass().getName(),
                                        LOG_THROTTLE_INTERVAL_MS);
                            }
                        });
                        AiquSpeedDebug.dThrottled("h5_apply_android_webview_ok",
                                "H5WebSpeedEngine.applyJavascript evaluateJavascript ok class=" + webView.getClass().getName(),
                                LOG_THROTTLE_INTERVAL_MS);
                    } else {
                        ((WebView) webView).loadUrl(jsUrl);
                        AiquSpeedDebug.dThrottled("h5_apply_android_webview_ok",
                                "H5WebSpeedEngine.applyJavascript loadUrl ok class=" + webView.getClass().getName(),
                                LOG_THROTTLE_INTERVAL_MS);
                    }
                } else {
                    // Other WebView classes are reached through a public loadUrl(String) found by
                    // reflection.
                    Method loadUrl = webView.getClass().getMethod("loadUrl", String.class);
                    loadUrl.invoke(webView, jsUrl);
                    AiquSpeedDebug.dThrottled("h5_apply_x5_webview_ok",
                            "H5WebSpeedEngine.applyJavascript X5 WebView ok class=" + webView.getClass().getName(),
                            LOG_THROTTLE_INTERVAL_MS);
                }
            } catch (Throwable throwable) {
                AiquSpeedDebug.e("H5WebSpeedEngine.applyJavascript failed class="
                        + (webView == null ? "null" : webView.getClass().getName()), throwable);
            }
        }

        /**
         * Caps a logged script result at 1200 characters followed by "...".
         */
        private String trimJsResult(String value) {
            if (value == null) {
                return "null";
            }
            String trimmed = value.trim();
            if (trimmed.length() > 1200) {
                return trimmed.substring(0, 1200) + "...";
            }
            return trimmed;
        }

        /**
         * Null-to-empty trim, so the string checks in this class never need null tests.
         */
        private String trim(String value) {
            return value == null ? "" : value.trim();
        }

        // Looks up the first resumed activity through the hidden ActivityThread record map.
        private Activity findCurrentActivity() {
            // Reads the ActivityThread's mActivities map and returns the first record whose paused
            // field is false, in the map's iteration order. Any reflection failure is logged and
            // yields null.
            try {
                Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
                Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
                if (activityThread == null) {
                    return null;
                }
                Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
                activitiesField.setAccessible(true);
                Object activities = activitiesField.get(activityThread);
                if (!(activities instanceof Map)) {
                    return null;
                }
                for (Object record : ((Map<?, ?>) activities).values()) {
                    Class<?> recordClass = record.getClass();
                    Field pausedField = recordClass.getDeclaredField("paused");
                    pausedField.setAccessible(true);
                    if (pausedField.getBoolean(record)) {
                        continue;
                    }
                    Field activityField = recordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Object activity = activityField.get(record);
                    if (activity instanceof Activity) {
                        return (Activity) activity;
                    }
                }
            } catch (Throwable throwable) {
                AiquSpeedDebug.e("H5WebSpeedEngine.findCurrentActivity failed", throwable);
            }
            return null;
        }

        /**
         * Builds the self-contained script injected on each tick; for non-worker modes the speed
         * passed in is already 1.0 when disabled. Worker modes get a reset script while disabled.
         * Otherwise a one-time install block guarded by __tbSpeedInstalled patches the APIs chosen
         * by mode. Every run then rebases the virtual clock at s, reapplies engine scales, updates
         * workers and frames, and returns diagnostics as JSON.
         */
        private String buildSpeedJs(float speed) {
            boolean workerMode = this.mode == SpeedMode.H5_IFRAME_WORKER_PREINJECT
                    || this.mode == SpeedMode.H5_QK_WORKER_PREINJECT;
            // Worker modes while disabled: reset every clock, engine and worker back to normal speed.
            if (workerMode && !enabled) {
                // The virtual clock is rebased before the speed returns to 1, so page time
                // continues from its current virtual value. Child frames get a disable message
                // only if they were enabled earlier. This script installs no patches of its own.
                return "(function(){"
                        + "var s=1,enabled=false;"
                        + "function engine(v){try{if(window.Laya&&Laya.timer){Laya.timer.scale=v;}if(window.cc&&cc.director){if(cc.director.getScheduler){cc.director.getScheduler().setTimeScale(v);}else if(cc.director._scheduler){cc.director._scheduler.setTimeScale(v);}}if(window.egret){try{egret.ticker&&egret.ticker.$setTimeScale&&egret.ticker.$setTimeScale(v);}catch(e){}try{egret.sys&&egret.sys.$ticker&&(egret.sys.$ticker.$timeScale=v);}catch(e){}}if(window.PIXI&&PIXI.Ticker&&PIXI.Ticker.shared){PIXI.Ticker.shared.speed=v;}if(window.Phaser&&window.game&&game.time){game.time.slowMotion=1;}if(window.createjs&&createjs.Ticker&&createjs.Ticker.__tbBaseFramerate){createjs.Ticker.framerate=createjs.Ticker.__tbBaseFramerate;}if(typeof window.__sg_setSpeed==='function'){window.__sg_setSpeed(v);}if(typeof window.__sg_setEnable==='function'){window.__sg_setEnable(false);}}catch(e){}}"
                        + "try{if(window.__tbRealDateNow&&window.__tbVirtualNow){window.__tbBaseVirtual=window.__tbVirtualNow();window.__tbBaseReal=window.__tbRealDateNow();}}catch(e){}"
                        + "try{window.__tbSpeed=1;window.__tbWorkerSpeed=1;window.__tbWorkerEnabled=false;}catch(e){}"
                        + "try{if(window.__tbWorkers){for(var wi=0;wi<window.__tbWorkers.length;wi++){try{window.__tbWorkers[wi].postMessage({__aiquToolboxSpeed:true,speed:1,enabled:false});}catch(e){}}}}catch(e){}"
                        + "engine(1);"
                        + "var diag={speed:s,enabled:false,href:String(location.href||''),ready:document&&document.readyState||'',iframes:0,sameOriginIframes:0,blockedIframes:0,postedFrames:0,hasWorker:!!window.Worker,hasWebAssembly:!!window.WebAssembly,workerPatched:!!window.__tbWorkerPatched,workerCount:window.__tbWorkers?window.__tbWorkers.length:0,resetApplied:true};"
                        + "try{diag.iframes=window.frames?window.frames.length:0;for(var i=0;i<diag.iframes;i++){try{if(window.frames[i]&&window.frames[i].location){String(window.frames[i].location.href);diag.sameOriginIframes++;}}catch(e){diag.blockedIframes++;}}}catch(e){}"
                        + "try{if(window.__tbFramesEnabled){for(var j=0;j<(window.frames?window.frames.length:0);j++){try{window.frames[j].postMessage({__aiquToolboxSpeed:true,speed:1,enabled:false},'*');diag.postedFrames++;}catch(e){}}window.__tbFramesEnabled=false;}}catch(e){}"
                        + "return JSON.stringify(diag);"
                        + "})()";
            }
            boolean patchActive = !workerMode || enabled;
            // fullTime replaces Date and performance.now. Worker modes reaching this point are
            // always enabled, so they are fullTime here.
            boolean fullTime = (this.mode == SpeedMode.H5_FULLTIME_PREINJECT
                    || this.mode == SpeedMode.H5_FULLTIME_ON_ENABLE
                    || this.mode == SpeedMode.H5_IFRAME_PREINJECT
                    || workerMode)
                    && patchActive;
            // H5_TIMER_PREINJECT_SAFE gets timers and animation frames, H5_RAF_ENGINE_SAFE gets
            // animation frames only, and H5_JS_TIME gets engine scales only. None of these three
            // is fullTime.
            boolean timerInject = fullTime || this.mode == SpeedMode.H5_TIMER_PREINJECT_SAFE;
            boolean rafInject = fullTime || this.mode == SpeedMode.H5_RAF_ENGINE_SAFE || this.mode == SpeedMode.H5_TIMER_PREINJECT_SAFE;
            boolean iframeBootstrap = this.mode == SpeedMode.H5_IFRAME_PREINJECT || (workerMode && enabled);
            boolean workerBootstrap = workerMode && enabled;
            StringBuilder js = new StringBuilder();
            js.append("(function(){");
            // Java's text for a float, such as 2.0, is a valid JavaScript number literal.
            js.append("var s=").append(speed).append(";");
            js.append("var enabled=").append(enabled ? "true" : "false").append(";");
            // applyEngineSpeed is declared again on every run, but the 1 s interval set at install
            // keeps calling the copy from the first run. That copy reads window.__tbSpeed.
            js.append(buildEngineSpeedJs());
            // Runs once per page. A reload clears the window state, and the next tick installs
            // again.
            js.append("if(!window.__tbSpeedInstalled){");
            js.append("window.__tbRealDateNow=Date.now.bind(Date);");
            js.append("window.__tbPerf=window.performance&&performance.now?performance.now.bind(performance):null;");
            js.append("window.__tbBaseReal=window.__tbRealDateNow();");
            js.append("window.__tbBaseVirtual=window.__tbBaseReal;");
            js.append("window.__tbSpeed=1;");
            // Virtual time = baseVirtual + (realNow − baseReal) × speed, anchored on the real
            // Date.now captured before any patch.
            js.append("window.__tbVirtualNow=function(){return window.__tbBaseVirtual+(window.__tbRealDateNow()-window.__tbBaseReal)*window.__tbSpeed};");
            if (fullTime) {
                js.append("var NativeDate=Date;");
                js.append("function SpeedDate(){");
                js.append("if(this instanceof SpeedDate){");
                // Only an argument-less new Date() moves to virtual time. Constructing with
                // arguments, or calling Date as a function, behaves natively.
                js.append("if(arguments.length===0){return new NativeDate(window.__tbVirtualNow());}");
                js.append("return new (Function.prototype.bind.apply(NativeDate,[null].concat(Array.prototype.slice.call(arguments))))();");
                js.append("}");
                js.append("return NativeDate.apply(this,arguments);");
                js.append("}");
                js.append("SpeedDate.prototype=NativeDate.prototype;");
                js.append("Object.getOwnPropertyNames(NativeDate).forEach(function(k){try{SpeedDate[k]=NativeDate[k];}catch(e){}});");
                // Static members are copied over, and then now is replaced so it returns virtual
                // time.
                js.append("SpeedDate.now=function(){return window.__tbVirtualNow();};");
                js.append("window.Date=SpeedDate;");
            }
            if (fullTime) {
                // The origin is chosen so that the patched performance.now starts equal to the
                // real one and then advances at virtual speed.
                js.append("if(window.performance&&window.__tbPerf){try{window.__tbPerfOrigin=window.__tbRealDateNow()-window.__tbPerf();performance.now=function(){return window.__tbVirtualNow()-window.__tbPerfOrigin;};}catch(e){}}");
            }
            if (rafInject) {
                js.append("var raf=window.requestAnimationFrame,caf=window.cancelAnimationFrame;");
                // Callbacks receive virtual milliseconds on the Date scale instead of the frame's
                // own timestamp t.
                js.append("if(raf){window.requestAnimationFrame=function(cb){return raf(function(t){cb(window.__tbVirtualNow());});};window.cancelAnimationFrame=caf;}");
            }
            if (timerInject) {
                js.append("var st=window.setTimeout,si=window.setInterval,ct=window.clearTimeout,ci=window.clearInterval;");
                // Delays shrink by the speed but never grow: the delay becomes d ÷ max(1, speed),
                // with a minimum of 1 ms. Example: 1000 ms at speed 4 becomes 250 ms, while at
                // speed 0.5 it stays 1000 ms. The speed is read when a timer is created, so an
                // interval keeps its first period after later speed changes.
                js.append("if(st){window.setTimeout=function(fn,d){var a=Array.prototype.slice.call(arguments,2);d=Math.max(1,(Number(d)||0)/Math.max(1,window.__tbSpeed||1));return st.apply(window,[fn,d].concat(a));};window.clearTimeout=ct;}");
                js.append("if(si){window.setInterval=function(fn,d){var a=Array.prototype.slice.call(arguments,2);d=Math.max(1,(Number(d)||0)/Math.max(1,window.__tbSpeed||1));return si.apply(window,[fn,d].concat(a));};window.clearInterval=ci;}");
            }
            if (workerBootstrap) {
                js.append(workerPatchJs());
            }
            // This goes through the patched setInterval when timers are injected, but __tbSpeed is
            // still 1 at this point, so the period is a real 1000 ms.
            js.append("window.__tbEngineLoop=setInterval(applyEngineSpeed,1000);");
            js.append("window.__tbSpeedInstalled=true;");
            js.append("}");
            // The clock is rebased before the speed switches, so time stays continuous. Example:
            // with bases 0/0 at speed 1, real time 10,000 gives virtual 10,000. Switching to 2
            // sets both bases to 10,000, and at real 11,000 the virtual time reads 12,000.
            js.append("window.__tbBaseVirtual=window.__tbVirtualNow();");
            js.append("window.__tbBaseReal=window.__tbRealDateNow();");
            js.append("window.__tbSpeed=s;");
            js.append("applyEngineSpeed();");
            // Worker modes also forward the new speed to every Worker created through the patched
            // constructor.
            if (workerMode) {
                js.append("try{window.__tbWorkerSpeed=s;window.__tbWorkerEnabled=enabled;")
                        .append("if(window.__tbWorkers){for(var wi=0;wi<window.__tbWorkers.length;wi++){try{window.__tbWorkers[wi].postMessage({__aiquToolboxSpeed:true,speed:s,enabled:enabled});}catch(e){}}}")
                        .append("}catch(e){}");
            }
            // The diagnostics describe the page: detected engines, worker state, frame counts and
            // any calls to the __sg hooks. The result is logged on the Java side.
            js.append("var diag={speed:s,enabled:enabled,href:String(location.href||''),ready:document&&document.readyState||'',iframes:0,sameOriginIframes:0,blockedIframes:0,postedFrames:0,hasWorker:!!window.Worker,hasWebAssembly:!!window.WebAssembly,hasLaya:!!window.Laya,layaScale:null,hasCc:!!window.cc,hasEgret:!!window.egret,hasPixi:!!window.PIXI,hasSgSetSpeed:typeof window.__sg_setSpeed==='function',hasSgSetEnable:typeof window.__sg_setEnable==='function',sgSetSpeedCalled:false,sgSetEnableCalled:false,sgError:''};");
            js.append("try{diag.workerPatched=!!window.__tbWorkerPatched;diag.workerCount=window.__tbWorkers?window.__tbWorkers.length:0;}catch(e){}");
            // Reading a frame's location.href throws across origins, which is how same-origin and
            // blocked frames are counted.
            js.append("try{diag.iframes=window.frames?window.frames.length:0;for(var i=0;i<diag.iframes;i++){try{if(window.frames[i]&&window.frames[i].location){String(window.frames[i].location.href);diag.sameOriginIframes++;}}catch(e){diag.blockedIframes++;}}}catch(e){}");
            js.append("try{diag.frameSrcs=[];var ifs=document.getElementsByTagName('iframe');for(var k=0;k<ifs.length;k++){try{diag.frameSrcs.push(String(ifs[k].src||ifs[k].getAttribute('src')||''));}catch(e){}}}catch(e){}");
            if (iframeBootstrap) {
                // Cross-origin frames cannot be patched directly, so they get a speed message, and
                // frames whose HTML carries the bootstrap apply it. __tbFramesEnabled lets a later
                // disable in worker mode know that it must post the reset.
                js.append("try{for(var j=0;j<(window.frames?window.frames.length:0);j++){try{window.frames[j].postMessage({__aiquToolboxSpeed:true,speed:s,enabled:enabled},'*');diag.postedFrames++;}catch(e){}}if(enabled){window.__tbFramesEnabled=true;}}catch(e){}");
            }
            js.append("try{if(window.Laya&&Laya.timer&&typeof Laya.timer.scale!=='undefined'){diag.layaScale=Laya.timer.scale;}}catch(e){}");
            // Page-provided __sg hooks receive the speed, and the enable hook is turned on only
            // when enabled and when the speed is above 1.0.
            js.append("try{if(typeof window.__sg_setSpeed==='function'){window.__sg_setSpeed(s);diag.sgSetSpeedCalled=true;}if(typeof window.__sg_setEnable==='function'){window.__sg_setEnable(!!enabled&&s>1);diag.sgSetEnableCalled=true;}}catch(e){diag.sgError=String(e&&e.message||e);}");
            js.append("console.log('[AiquToolboxSpeed] '+s);");
            js.append("return JSON.stringify(diag);})()");
            return js.toString();
        }

        /**
         * Script fragment that sets engine time scales from window.__tbSpeed, clamped to at least
         * 1, for whichever of the known game engines exist on window. Errors are swallowed.
         */
        private String buildEngineSpeedJs() {
            StringBuilder js = new StringBuilder();
            js.append("function applyEngineSpeed(){try{");
            // When Number(window.__tbSpeed) is NaN or 0 the value falls back to s and then to 1.
            // Math.max floors the result at 1, so speeds below 1 are never pushed to engines.
            js.append("var es=Math.max(1,Number(window.__tbSpeed)||s||1);");
            js.append("if(window.Laya&&Laya.timer){Laya.timer.scale=es;}");
            js.append("if(window.cc&&cc.director){if(cc.director.getScheduler){cc.director.getScheduler().setTimeScale(es);}else if(cc.director._scheduler){cc.director._scheduler.setTimeScale(es);}}");
            js.append("if(window.egret){try{egret.ticker&&egret.ticker.$setTimeScale&&egret.ticker.$setTimeScale(es);}catch(e){} try{egret.sys&&egret.sys.$ticker&&(egret.sys.$ticker.$timeScale=es);}catch(e){}}");
            js.append("if(window.PIXI&&PIXI.Ticker&&PIXI.Ticker.shared){PIXI.Ticker.shared.speed=es;}");
            // Phaser's slowMotion works as a divisor, so 1/es speeds it up. createjs remembers its
            // first framerate (60 if unset) and multiplies it, for example 60 × 2 = 120.
            js.append("if(window.Phaser&&window.game&&game.time){game.time.slowMotion=1/es;}");
            js.append("if(window.createjs&&createjs.Ticker){if(!createjs.Ticker.__tbBaseFramerate){createjs.Ticker.__tbBaseFramerate=createjs.Ticker.framerate||60;}createjs.Ticker.framerate=createjs.Ticker.__tbBaseFramerate*es;}");
            js.append("}catch(e){}}");
            return js.toString();
        }

        /**
         * Script fragment that replaces window.Worker, so each new worker runs a time-patching
         * bootstrap before its real script.
         */
        private String workerPatchJs() {
            // Installs once per window, and only when Worker, Blob and URL exist. The wrapper
            // resolves the script URL against the page, builds a Blob that runs the stringified
            // bootstrap and then importScripts the real script, tracks the worker in __tbWorkers
            // and posts it the current speed. If anything throws, it builds a plain Worker
            // instead. Inside the worker, __apply rebases the worker's own virtual clock and uses
            // the speed only while enabled; the worker runs at speed 1 until a message arrives.
            return "try{"
                    + "if(!window.__tbWorkerPatched&&window.Worker&&window.Blob&&window.URL){"
                    + "window.__tbWorkers=[];"
                    + "window.__tbWorkerSpeed=window.__tbSpeed||1;"
                    + "window.__tbWorkerEnabled=(typeof enabled==='undefined'?false:!!enabled);"
                    + "var NativeWorker=window.Worker;"
                    + "var workerBootstrap=(function(){"
                    + "var __s=1,__en=false;"
                    + "function __install(){"
                    + "try{if(self.__tbWorkerSpeedInstalled)return;self.__tbWorkerSpeedInstalled=true;"
                    + "self.__tbRealDateNow=Date.now.bind(Date);"
                    + "self.__tbPerf=self.performance&&performance.now?performance.now.bind(performance):null;"
                    + "self.__tbBaseReal=self.__tbRealDateNow();"
                    + "self.__tbBaseVirtual=self.__tbBaseReal;"
                    + "self.__tbSpeed=1;"
                    + "self.__tbVirtualNow=function(){return self.__tbBaseVirtual+(self.__tbRealDateNow()-self.__tbBaseReal)*self.__tbSpeed};"
                    + "var NativeDate=Date;"
                    + "function SpeedDate(){"
                    + "if(this instanceof SpeedDate){if(arguments.length===0){return new NativeDate(self.__tbVirtualNow());}return new (Function.prototype.bind.apply(NativeDate,[null].concat(Array.prototype.slice.call(arguments))))();}"
                    + "return NativeDate.apply(this,arguments);"
                    + "}"
                    + "SpeedDate.prototype=NativeDate.prototype;"
                    + "Object.getOwnPropertyNames(NativeDate).forEach(function(k){try{SpeedDate[k]=NativeDate[k];}catch(e){}});"
                    + "SpeedDate.now=function(){return self.__tbVirtualNow();};"
                    + "self.Date=SpeedDate;"
                    + "if(self.performance&&self.__tbPerf){try{self.__tbPerfOrigin=self.__tbRealDateNow()-self.__tbPerf();performance.now=function(){return self.__tbVirtualNow()-self.__tbPerfOrigin;};}catch(e){}}"
                    + "var raf=self.requestAnimationFrame,caf=self.cancelAnimationFrame;"
                    + "if(raf){self.requestAnimationFrame=function(cb){return raf(function(t){cb(self.__tbVirtualNow());});};self.cancelAnimationFrame=caf;}"
                    + "var st=self.setTimeout,si=self.setInterval,ct=self.clearTimeout,ci=self.clearInterval;"
                    + "if(st){self.setTimeout=function(fn,d){var a=Array.prototype.slice.call(arguments,2);d=Math.max(1,(Number(d)||0)/Math.max(1,self.__tbSpeed||1));return st.apply(self,[fn,d].concat(a));};self.clearTimeout=ct;}"
                    + "if(si){self.setInterval=function(fn,d){var a=Array.prototype.slice.call(arguments,2);d=Math.max(1,(Number(d)||0)/Math.max(1,self.__tbSpeed||1));return si.apply(self,[fn,d].concat(a));};self.clearInterval=ci;}"
                    + "}catch(e){}}"
                    + "function __apply(s,en){try{__install();self.__tbBaseVirtual=self.__tbVirtualNow();self.__tbBaseReal=self.__tbRealDateNow();self.__tbSpeed=(en?s:1);__s=s;__en=!!en;}catch(e){}}"
                    + "self.addEventListener('message',function(ev){var d=ev&&ev.data;if(d&&d.__aiquToolboxSpeed)__apply(Number(d.speed)||1,!!d.enabled);},false);"
                    + "__install();"
                    + "}).toString();"
                    + "window.Worker=function(u,o){"
                    + "try{"
                    + "var abs=new URL(String(u),location.href).href;"
                    + "var code='('+workerBootstrap+')();importScripts('+JSON.stringify(abs)+');';"
                    + "var blob=new Blob([code],{type:'application/javascript'});"
                    + "var bu=URL.createObjectURL(blob);"
                    + "var w=new NativeWorker(bu,o);"
                    + "window.__tbWorkers.push(w);"
                    + "try{w.postMessage({__aiquToolboxSpeed:true,speed:window.__tbWorkerSpeed||window.__tbSpeed||1,enabled:!!window.__tbWorkerEnabled});}catch(e){}"
                    + "return w;"
                    + "}catch(e){return new NativeWorker(u,o);}"
                    + "};"
                    + "window.Worker.prototype=NativeWorker.prototype;"
                    + "window.__tbWorkerPatched=true;"
                    + "}"
                    + "}catch(e){}";
        }

        /**
         * Script inserted at the top of fetched HTML documents. It installs the time patches and
         * the Worker wrapper at speed 1 before the page's scripts run, then waits for messages
         * that carry __aiquToolboxSpeed. Each message rebases the clock, updates workers, forwards
         * the message to the frame's own child frames so nested frames receive it, and sets engine
         * scales.
         */
        private String buildIframeBootstrapJs() {
            StringBuilder js = new StringBuilder();
            js.append("(function(){");
            // A second copy in the same window returns at once, so only one message listener is
            // ever added.
            js.append("if(window.__aiquIframeSpeedInstalled)return;window.__aiquIframeSpeedInstalled=true;");
            js.append("function install(){try{");
            // Patches only when no earlier script has set __tbRealDateNow in this window; the
            // Worker wrapper and the installed marker are skipped in that case too.
            js.append("if(!window.__tbRealDateNow){");
            js.append("window.__tbRealDateNow=Date.now.bind(Date);");
            js.append("window.__tbPerf=window.performance&&performance.now?performance.now.bind(performance):null;");
            js.append("window.__tbBaseReal=window.__tbRealDateNow();");
            js.append("window.__tbBaseVirtual=window.__tbBaseReal;");
            js.append("window.__tbSpeed=1;");
            js.append("window.__tbVirtualNow=function(){return window.__tbBaseVirtual+(window.__tbRealDateNow()-window.__tbBaseReal)*window.__tbSpeed};");
            js.append("var NativeDate=Date;");
            js.append("function SpeedDate(){");
            js.append("if(this instanceof SpeedDate){");
            js.append("if(arguments.length===0){return new NativeDate(window.__tbVirtualNow());}");
            js.append("return new (Function.prototype.bind.apply(NativeDate,[null].concat(Array.prototype.slice.call(arguments))))();");
            js.append("}");
            js.append("return NativeDate.apply(this,arguments);");
            js.append("}");
            js.append("SpeedDate.prototype=NativeDate.prototype;");
            js.append("Object.getOwnPropertyNames(NativeDate).forEach(function(k){try{SpeedDate[k]=NativeDate[k];}catch(e){}});");
            js.append("SpeedDate.now=function(){return window.__tbVirtualNow();};");
            js.append("window.Date=SpeedDate;");
            js.append("if(window.performance&&window.__tbPerf){try{window.__tbPerfOrigin=window.__tbRealDateNow()-window.__tbPerf();performance.now=function(){return window.__tbVirtualNow()-window.__tbPerfOrigin;};}catch(e){}}");
            js.append("var raf=window.requestAnimationFrame,caf=window.cancelAnimationFrame;");
            js.append("if(raf){window.requestAnimationFrame=function(cb){return raf(function(t){cb(window.__tbVirtualNow());});};window.cancelAnimationFrame=caf;}");
            js.append("var st=window.setTimeout,si=window.setInterval,ct=window.clearTimeout,ci=window.clearInterval;");
            js.append("if(st){window.setTimeout=function(fn,d){var a=Array.prototype.slice.call(arguments,2);d=Math.max(1,(Number(d)||0)/Math.max(1,window.__tbSpeed||1));return st.apply(window,[fn,d].concat(a));};window.clearTimeout=ct;}");
            js.append("if(si){window.setInterval=function(fn,d){var a=Array.prototype.slice.call(arguments,2);d=Math.max(1,(Number(d)||0)/Math.max(1,window.__tbSpeed||1));return si.apply(window,[fn,d].concat(a));};window.clearInterval=ci;}");
            js.append(workerPatchJs());
            // Marks the page as installed, so the periodic top-level script, if it runs in this
            // window, skips its own install block and only rebases and applies.
            js.append("window.__tbSpeedInstalled=true;");
            js.append("}}catch(e){}}");
            // Unlike applyEngineSpeed, this sets scales without a floor of 1 and without Phaser or
            // createjs. __sg_setEnable is turned on only above speed 1.
            js.append("function engine(s){try{");
            js.append("if(window.Laya&&Laya.timer){Laya.timer.scale=s;}");
            js.append("if(window.cc&&cc.director){if(cc.director.getScheduler){cc.director.getScheduler().setTimeScale(s);}else if(cc.director._scheduler){cc.director._scheduler.setTimeScale(s);}}");
            js.append("if(window.egret){try{egret.ticker&&egret.ticker.$setTimeScale&&egret.ticker.$setTimeScale(s);}catch(e){}try{egret.sys&&egret.sys.$ticker&&(egret.sys.$ticker.$timeScale=s);}catch(e){}}");
            js.append("if(window.PIXI&&PIXI.Ticker&&PIXI.Ticker.shared){PIXI.Ticker.shared.speed=s;}");
            js.append("if(typeof window.__sg_setSpeed==='function'){window.__sg_setSpeed(s);}");
            js.append("if(typeof window.__sg_setEnable==='function'){window.__sg_setEnable(s>1);}");
            js.append("}catch(e){}}");
            // Posts to every direct child frame with target "*", ignoring failures for individual
            // frames.
            js.append("function forwardToChildFrames(s,en){try{var msg={__aiquToolboxSpeed:true,speed:s,enabled:en};for(var fi=0;fi<(window.frames?window.frames.length:0);fi++){try{window.frames[fi].postMessage(msg,'*');}catch(e){}}}catch(e){}}");
            // While disabled this window's clock runs at 1, but workers and child frames still
            // receive the requested speed with the enabled flag and apply the same rule
            // themselves.
            js.append("function apply(s,en){install();window.__tbBaseVirtual=window.__tbVirtualNow();window.__tbBaseReal=window.__tbRealDateNow();window.__tbSpeed=(en?s:1);");
            js.append("window.__tbWorkerSpeed=s;window.__tbWorkerEnabled=!!en;");
            js.append("try{if(window.__tbWorkers){for(var wi=0;wi<window.__tbWorkers.length;wi++){try{window.__tbWorkers[wi].postMessage({__aiquToolboxSpeed:true,speed:s,enabled:en});}catch(e){}}}}catch(e){}");
            js.append("forwardToChildFrames(s,en);");
            js.append("engine(en?s:1);");
            js.append("try{console.log('[AiquToolboxIframeSpeed] '+s+' enabled='+en);}catch(e){}}");
            // Accepts any message that carries the marker field. A missing or zero speed becomes
            // 1.
            js.append("window.addEventListener('message',function(ev){var d=ev&&ev.data;if(!d||!d.__aiquToolboxSpeed)return;apply(Number(d.speed)||1,!!d.enabled);},false);");
            // Installs at once at normal speed, so the patches are in place before the document's
            // later scripts run.
            js.append("apply(1,false);");
            js.append("})()");
            return js.toString();
        }
    }
}
