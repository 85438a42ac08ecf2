/*
 * Acts as the SDK's single static entry point. It builds every translation component once in the
 * main process, then reacts to the foreground activity by detecting the game engine, installing
 * native or script hooks, and scanning views and WebViews for text. Two TranslationCore instances
 * keep separate target languages: one for automatic in-game translation and one for screenshot
 * translation. Each choice is stored under its own SharedPreferences key. Retry loops, drain
 * timers and scan bursts run as delayed main-thread posts that check integer tokens and flags, so
 * stale loops stop on their own. init must run before attachActivity, and most static calls do
 * nothing until it has.
 */
package com.gt.translate;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.gt.translate.backend.BackendClient;
import com.gt.translate.capture.AutoCaptureCoordinator;
import com.gt.translate.capture.AutoCaptureRegistry;
import com.gt.translate.capture.RuntimeCapturePolicyCoordinator;
import com.gt.translate.core.LanguageResolver;
import com.gt.translate.core.ScreenTranslationSummary;
import com.gt.translate.core.TranslateCallback;
import com.gt.translate.core.TranslationCore;
import com.gt.translate.core.TranslationStatus;
import com.gt.translate.engine.EngineDetector;
import com.gt.translate.engine.EngineInfo;
import com.gt.translate.engine.EngineType;
import com.gt.translate.floating.FloatingToolManager;
import com.gt.translate.font.FontPatchCoordinator;
import com.gt.translate.font.UnityFontBridge;
import com.gt.translate.hook.CocosHookAdapter;
import com.gt.translate.hook.NativeBridge;
import com.gt.translate.hook.NativeHookExtension;
import com.gt.translate.hook.NativeHookManager;
import com.gt.translate.hook.UnityHookAdapter;
import com.gt.translate.image.ImagePatchCoordinator;
import com.gt.translate.inject.CocosJsInjector;
import com.gt.translate.inject.EgretBridge;
import com.gt.translate.inject.ViewTranslator;
import com.gt.translate.inject.WebViewTranslator;
import com.gt.translate.missing.MissingReporter;
import com.gt.translate.model.Lang;
import com.gt.translate.model.LanguageOption;
import com.gt.translate.patch.PatchManager;
import com.gt.translate.screenshot.ScreenshotTranslator;
import com.gt.translate.util.GtLog;
import com.gt.translate.util.MainThread;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GameTranslationSdk {
    /**
     * One burst runs 6 delayed scan passes 200 ms apart, so it covers about 1.2 s after the
     * immediate scan that requestNativeVisibleScanBurst performs.
     */
    private static final int NATIVE_VISIBLE_SCAN_BURST_PASSES = 6;
    private static final long NATIVE_VISIBLE_SCAN_PASS_INTERVAL_MS = 200L;
    private static final String PREFS_NAME = "gt_translate";
    /**
     * Legacy key that once held one target for both channels. migrateLegacyTargetLanguage copies
     * it into the two per-channel keys below and then removes it.
     */
    private static final String KEY_TARGET_LANGUAGE = "target_language";
    private static final String KEY_AUTO_TARGET_LANGUAGE = "auto_target_language";
    private static final String KEY_SCREEN_TARGET_LANGUAGE = "screen_target_language";
    /**
     * Eagerly created singleton. Every public static method delegates to this instance, so all
     * state below is shared process-wide.
     */
    private static final GameTranslationSdk INSTANCE = new GameTranslationSdk();

    /**
     * Receives the prepended zh-CN option plus the registered targets.
     * refreshLanguageOptionsInternal always delivers it through MainThread.post.
     */
    public interface LanguageListCallback {
        void onLanguages(List<LanguageOption> languages);
    }

    /**
     * Stays null until initInternal succeeds. The preference helpers and the follow-system calls
     * check it before touching SharedPreferences.
     */
    private Context appContext;
    private GtConfig config;
    private BackendClient backend;
    private PatchManager patchManager;
    private MissingReporter missingReporter;
    private RuntimeCapturePolicyCoordinator runtimeCapturePolicyCoordinator;
    private EngineDetector engineDetector;
    private NativeHookManager hookManager;
    private AutoCaptureCoordinator autoCaptureCoordinator;
    private ImagePatchCoordinator imagePatchCoordinator;
    private FontPatchCoordinator fontPatchCoordinator;
    private CocosJsInjector cocosJsInjector;
    private boolean cocosJsHookInstalled;
    /**
     * Generation counters for retry loops. Each scheduler increments its counter and captures the
     * new value, and a pending retry whose captured value no longer matches exits.
     * onActivityPaused bumps the H5, foreground-detect and native-install counters, and stopAuto
     * bumps the H5 counter.
     */
    private int cocosJsInjectToken;
    private int h5AttachToken;
    private int foregroundDetectToken;
    private int nativeHookInstallToken;
    /**
     * Only counts native hook refreshes so the log line can number them.
     */
    private int nativeHookRefreshAttempts;
    /**
     * The flag allows at most one pending drain post. The tick count is never reset, so the 8-tick
     * initial refresh window applies once per process.
     */
    private boolean nativeCaptureDrainScheduled;
    private int nativeCaptureDrainTicks;
    private boolean nativeCaptureFlushScheduled;
    /**
     * True while a visible-scan burst is in flight. A new burst request made during that time is
     * dropped instead of restarting the count.
     */
    private boolean nativeVisibleScanScheduled;
    private int nativeVisibleScanBurstRemaining;
    private final UnityFontBridge unityFontBridge = new UnityFontBridge();
    private TranslationCore core;
    /**
     * Separate core for screenshot translation, so the screen target can differ from the auto
     * target held by core.
     */
    private TranslationCore screenCore;
    private ViewTranslator viewTranslator;
    private WebViewTranslator webViewTranslator;
    private final EngineInfo engineInfo = new EngineInfo();
    private ScreenshotTranslator screenshotTranslator;
    private FloatingToolManager floatingTool;
    private FloatingBridge floatingBridge;
    private boolean initialized;
    private boolean autoRunning;
    /**
     * Read by static entry points and written by the backend policy listener. volatile makes a
     * write by one thread visible to readers on other threads.
     */
    private volatile boolean backendAutoTranslateEnabled = true;
    /**
     * One-shot latch set the first time a UNITY or COCOS engine is seen.
     */
    private boolean assetScanStarted;
    /**
     * Weak so the SDK does not keep a finished activity alive. Every use must handle get()
     * returning null.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private GameTranslationSdk() {}

    /** 初始化。前台 Activity 出现后自动探测引擎并启用对应钩子/兜底。 */
    public static void init(Context context, GtConfig config) {
        INSTANCE.initInternal(context, config);
    }

    public static void attachActivity(Activity activity) {
        INSTANCE.attachActivityInternal(activity);
    }

    public static void startAutoTranslate() {
        // A call made while the backend switch is off is not remembered. Turning the switch on
        // later restarts auto translation only when config.enableAutoTranslate is set.
        if (!INSTANCE.backendAutoTranslateEnabled) {
            GtLog.i("auto translate: start ignored, backend switch is off");
            return;
        }
        INSTANCE.startAuto();
    }
    public static void stopAutoTranslate() { INSTANCE.stopAuto(); }
    public static void setTargetLanguage(String code) {
        INSTANCE.applyLanguage(code, false, true);
    }
    /**
     * Reads the auto-channel core, the same value returned by getAutoTranslateTargetLanguage.
     * Returns "" before init.
     */
    public static String getTargetLanguage() { return INSTANCE.core == null ? "" : INSTANCE.core.getTargetLanguage(); }
    public static void setAutoTranslateTargetLanguage(String code) {
        INSTANCE.applyAutoLanguage(code, false, true);
    }
    public static String getAutoTranslateTargetLanguage() {
        return INSTANCE.core == null ? "" : INSTANCE.core.getTargetLanguage();
    }
    public static void setScreenTranslateTargetLanguage(String code) {
        INSTANCE.applyScreenLanguage(code, false, true);
    }
    public static String getScreenTranslateTargetLanguage() {
        return INSTANCE.screenCore == null ? "" : INSTANCE.screenCore.getTargetLanguage();
    }

    public static void followSystemLanguage(boolean follow) {
        // Passing false changes nothing: persisted targets are not restored and the cores keep
        // their current target.
        if (INSTANCE.appContext == null) return;
        if (follow) {
            // Clears the legacy key and both channel keys, then applies the system target to both
            // channels without persisting it. The next init therefore resolves the language again
            // through initialTargetLanguage instead of reusing a stored code.
            INSTANCE.clearAllPersistedTargetLanguages();
            String code = LanguageResolver.resolveSystemTarget(INSTANCE.appContext);
            INSTANCE.applyLanguage(code, true, false);
        }
    }

    public static void followSystemLanguageForAutoTranslate(boolean follow) {
        // Clears only the auto key, so the screen channel keeps its own stored choice. The system
        // target is applied without being saved.
        if (follow && INSTANCE.appContext != null) {
            INSTANCE.clearPersistedTargetLanguage(KEY_AUTO_TARGET_LANGUAGE);
            String code = LanguageResolver.resolveSystemTarget(INSTANCE.appContext);
            INSTANCE.applyAutoLanguage(code, true, false);
        }
    }

    public static void followSystemLanguageForScreenTranslate(boolean follow) {
        // Mirror of the auto variant, but it only touches the screen key and the screen core.
        if (follow && INSTANCE.appContext != null) {
            INSTANCE.clearPersistedTargetLanguage(KEY_SCREEN_TARGET_LANGUAGE);
            String code = LanguageResolver.resolveSystemTarget(INSTANCE.appContext);
            INSTANCE.applyScreenLanguage(code, true, false);
        }
    }

    public static void showFloatingTool() { if (INSTANCE.floatingTool != null) INSTANCE.floatingTool.show(); }
    public static void hideFloatingTool() { if (INSTANCE.floatingTool != null) INSTANCE.floatingTool.hide(); }

    public static void translateCurrentScreen(@Nullable TranslateCallback callback) {
        // A null rect tells translateScreen to capture the whole screen instead of a region.
        INSTANCE.translateScreen(null, callback);
    }

    public static void translateRegion(Rect screenRect, @Nullable TranslateCallback callback) {
        INSTANCE.translateScreen(screenRect, callback);
    }

    /**
     * Wraps the caller's callback so the floating tool's close mode matches the result. A success
     * with at least one recognized block switches the tool to close mode, and an error switches it
     * back. The tool is handed the capture runnable via hideForCapture rather than having it run
     * directly, and restoreAfterCapture is passed to the translator so it can bring the tool back.
     * Without a floating tool, capture runs immediately with no restore step.
     */
    private void translateScreen(@Nullable Rect screenRect, @Nullable TranslateCallback callback) {
        if (screenshotTranslator == null) {
            if (callback != null) callback.onError("SDK not initialized");
            return;
        }
        TranslateCallback stateCallback = new TranslateCallback() {
            @Override public void onSuccess(ScreenTranslationSummary summary) {
                if (floatingTool != null) {
                    floatingTool.setCloseMode(summary.blocksRecognized > 0);
                }
                if (callback != null) callback.onSuccess(summary);
            }

            @Override public void onError(String message) {
                if (floatingTool != null) {
                    floatingTool.setCloseMode(false);
                }
                if (callback != null) callback.onError(message);
            }
        };
        // The restore step is null when there is no floating tool, and the translator receives
        // that null.
        Runnable restore = floatingTool == null ? null : floatingTool::restoreAfterCapture;
        Runnable capture = () -> {
            if (screenRect == null) {
                screenshotTranslator.translateCurrentScreen(stateCallback, restore);
            } else {
                screenshotTranslator.translateRegion(screenRect, stateCallback, restore);
            }
        };
        if (floatingTool != null) {
            floatingTool.hideForCapture(capture);
        } else {
            capture.run();
        }
    }

    /** H5 游戏：把 WebView 挂到翻译器。自定义 H5 启动器可手动调用。 */
    public static void translateWebView(WebView webView) {
        // No-op before init or for a null WebView. Unlike the automatic path, this does not check
        // config.enableH5Hook.
        if (INSTANCE.webViewTranslator == null || webView == null) return;
        INSTANCE.webViewTranslator.attach(webView);
    }

    /** 取词上报 flush。 */
    public static void flushTerms() {
        // Pushes any buffered missing-term reports to the backend. Before init it only logs a
        // warning.
        if (INSTANCE.missingReporter != null) {
            GtLog.i("flushTerms() invoked");
            INSTANCE.missingReporter.flush();
        } else {
            GtLog.w("flushTerms(): SDK not initialized (missingReporter null)");
        }
    }

    /**
     * 游戏主动调用的翻译入口；未初始化或自动翻译关闭时原样返回。
     */
    public static String translateRuntimeText(String text, @Nullable String category) {
        // Gives the caller a string in every shown case. Null input becomes "", and the input is
        // returned unchanged when the SDK is not initialized or the backend switch is off. A null
        // category is sent as "runtime".
        if (INSTANCE.core == null || text == null || !INSTANCE.backendAutoTranslateEnabled) {
            return text == null ? "" : text;
        }
        try {
            return INSTANCE.core.translate(text, category == null ? "runtime" : category).target;
        } catch (Throwable t) {
            return text;
        }
    }

    public static void reportRuntimeDiagnostic(String diagnostic) {
        if (diagnostic == null || diagnostic.isEmpty()) return;
        // The script side reports success through a diagnostic containing this marker. Setting the
        // flag ends every Cocos JS injection retry loop, and nothing here resets it to false.
        if (diagnostic.contains("cocos js hook installed")) {
            INSTANCE.cocosJsHookInstalled = true;
        }
        GtLog.i("runtime js diag " + diagnostic);
    }

    /**
     * Removes the screenshot overlay and takes the floating tool out of close mode. It does not
     * cancel a capture that is still running.
     */
    public static void clearScreenTranslation() {
        if (INSTANCE.screenshotTranslator != null) {
            INSTANCE.screenshotTranslator.clear();
        }
        if (INSTANCE.floatingTool != null) {
            INSTANCE.floatingTool.setCloseMode(false);
        }
    }

    public static TranslationStatus getTranslationStatus() { return INSTANCE.buildStatus(); }

    /**
     * Same contents as getLanguageOptions (zh-CN first, then the registered targets), wrapped in
     * the floating tool's option type.
     */
    public static List<FloatingToolManager.LanguageOption> supportedLanguages() {
        return INSTANCE.buildLanguageOptions();
    }

    public static List<LanguageOption> getLanguageOptions() {
        return INSTANCE.buildPublicLanguageOptions();
    }

    public static void refreshLanguageOptions(@Nullable LanguageListCallback callback) {
        INSTANCE.refreshLanguageOptionsInternal(callback);
    }

    /**
     * Initialization order matters here. appContext and config are set before migration and
     * initialTargetLanguage, because prefs() and the fallback rules read them. The backend switch
     * is read from the policy coordinator before the startAuto decision at the end. Components
     * that depend on others (cores, translators, coordinators) are created after their
     * dependencies.
     */
    private void initInternal(Context context, GtConfig config) {
        if (initialized) {
            GtLog.w("SDK already initialized");
            return;
        }
        if (context == null || config == null) {
            GtLog.w("SDK init requires a non-null Context and GtConfig");
            return;
        }
        // In secondary processes initialized stays false, so a later attachActivity only logs and
        // returns.
        if (!isMainProcess(context)) {
            GtLog.i("Not the main process; SDK init skipped");
            return;
        }
        Context ctx = context.getApplicationContext();
        // Falls back to the given context if it has no application context. registerLifecycle
        // needs an Application to install its callbacks.
        this.appContext = ctx == null ? context : ctx;
        this.config = config;
        GtLog.setEnabled(config.verboseLog);
        // Must run before the two initialTargetLanguage calls, so a legacy single value is already
        // split into the per-channel keys they read.
        migrateLegacyTargetLanguage();
        String initialAutoTarget = initialTargetLanguage(KEY_AUTO_TARGET_LANGUAGE);
        String initialScreenTarget = initialTargetLanguage(KEY_SCREEN_TARGET_LANGUAGE);

        String pkg = appContext.getPackageName();
        this.backend = new BackendClient(config.backendBaseUrl);
        this.patchManager = new PatchManager(appContext, pkg, config.sourceLanguage);
        this.missingReporter = new MissingReporter(appContext, backend);
        this.missingReporter.setGameName(config.gameName);
        this.runtimeCapturePolicyCoordinator = new RuntimeCapturePolicyCoordinator(
                appContext, backend, missingReporter, pkg, config.gameName, config.enableRuntimeCapture);
        // Seeds the switch from the coordinator's current state before auto start is decided
        // below. Later changes arrive through the listener.
        this.backendAutoTranslateEnabled = runtimeCapturePolicyCoordinator.isAutoTranslateEnabled();
        runtimeCapturePolicyCoordinator.setAutoTranslateListener(enabled -> applyBackendAutoTranslate(enabled));
        this.engineDetector = new EngineDetector(appContext);
        this.hookManager = new NativeHookManager(config.enableNativeEngineHook);
        this.cocosJsInjector = new CocosJsInjector();
        // Both cores share the patch manager and missing reporter but hold independent targets, so
        // patch files are loaded per language rather than per channel.
        this.core = new TranslationCore(patchManager, missingReporter, initialAutoTarget);
        this.screenCore = new TranslationCore(patchManager, missingReporter, initialScreenTarget);
        // No activity has been seen yet, so the capture policy is first fetched with the UNKNOWN
        // engine name. onForegroundActivity refreshes it with the detected engine.
        runtimeCapturePolicyCoordinator.refresh(EngineType.UNKNOWN.name());
        if (config.enableNativeEngineHook) {
            // The native bridge is bound to the auto-channel core, so text caught by native hooks
            // follows the auto target, not the screen target.
            NativeBridge.attachCore(core);
            NativeHookExtension.register(new CocosHookAdapter());
            NativeHookExtension.register(new UnityHookAdapter());
            this.autoCaptureCoordinator = new AutoCaptureCoordinator(backend,
                    new AutoCaptureRegistry(appContext, missingReporter, core), pkg, config.gameName);
        }
        // The image and font coordinators exist only when their feature flag is on and the backend
        // is enabled. Every later use checks them for null.
        if (config.enableImageTexturePatch && backend.isEnabled()) {
            this.imagePatchCoordinator = new ImagePatchCoordinator(
                    appContext, backend, pkg, config.gameName, initialAutoTarget);
        }
        if (config.enableFontPatch && backend.isEnabled()) {
            this.fontPatchCoordinator = new FontPatchCoordinator(
                    appContext, backend, pkg, config.gameName, initialAutoTarget);
        }

        this.viewTranslator = new ViewTranslator(core);
        this.webViewTranslator = new WebViewTranslator(appContext, core);
        // When the WebView translator finds a canvas-only page, onCanvasDetected switches the
        // shared engine info to OCR.
        this.webViewTranslator.setCanvasListener(() -> onCanvasDetected());
        if (fontPatchCoordinator != null) {
            webViewTranslator.setFontPatchManager(fontPatchCoordinator.manager());
            EgretBridge.attachFontPatchManager(fontPatchCoordinator.manager());
            // When a font patch becomes ready, it is pushed to WebViews, to the Cocos native side
            // and to the Unity font bridge. The activity passed to the Unity bridge may be null if
            // none is attached.
            fontPatchCoordinator.setListener(manager -> {
                webViewTranslator.refreshFont();
                NativeBridge.setCocosFont(manager.ttfPath());
                unityFontBridge.apply(manager, currentActivity.get());
            });
        }
        // Each new window root reported by the view translator is offered to the WebView
        // translator, but only when H5 hooking is enabled.
        this.viewTranslator.setWindowRootListener(root -> {
            if (config.enableH5Hook && webViewTranslator != null) {
                webViewTranslator.tryAttach(root);
            }
        });
        // The activity supplier reads the weak reference on every call, so screenshots always
        // target the current activity.
        this.screenshotTranslator = new ScreenshotTranslator(appContext, screenCore, backend,
                config.gameName, engineInfo, () -> currentActivity.get());
        this.floatingBridge = new FloatingBridge();
        this.floatingTool = new FloatingToolManager(appContext, floatingBridge);
        // Dismissing the overlay takes the floating tool out of close mode, matching
        // clearScreenTranslation.
        screenshotTranslator.setDismissListener(() -> floatingTool.setCloseMode(false));

        registerLifecycle();
        // Background order matters. Backend languages are registered first so Lang.isKnown accepts
        // backend-only codes before stored targets are restored. The restore step can change both
        // cores, so the bound targets are read afterwards. The second patch check is skipped when
        // both channels share a language: auto "ja" and screen "ja" give one request, auto "ja"
        // and screen "en" give two.
        MainThread.background(() -> {
            fetchBackendLanguages();
            restoreDynamicPersistedLanguagesOrSystemDefaults();
            warmCurrentPatchCaches("init");
            registerBackendGame();
            String boundAutoTarget = core == null ? initialAutoTarget : core.getTargetLanguage();
            String boundScreenTarget = screenCore == null ? initialScreenTarget : screenCore.getTargetLanguage();
            checkBackendPatch(boundAutoTarget);
            if (!boundScreenTarget.equals(boundAutoTarget)) {
                checkBackendPatch(boundScreenTarget);
            }
        });

        // Set before startAuto, although startAuto itself only requires core to exist.
        this.initialized = true;
        GtLog.i("SDK initialized: package=" + pkg
                + " autoTarget=" + initialAutoTarget
                + " screenTarget=" + initialScreenTarget);

        // Auto translation starts only when the app config enables it and the backend switch is
        // on. Otherwise it waits for applyBackendAutoTranslate.
        if (config.enableAutoTranslate && backendAutoTranslateEnabled) startAuto();
        else if (config.enableAutoTranslate) GtLog.i("auto translate: disabled by backend switch");
        if (config.enableFloatingTool) floatingTool.show();
    }

    /**
     * Must run on the main thread, since it changes state the retry posts read. Calls from other
     * threads re-post themselves and return.
     */
    private void attachActivityInternal(Activity activity) {
        if (activity == null) {
            GtLog.w("attachActivity requires a non-null Activity");
            return;
        }
        if (!initialized) {
            GtLog.w("attachActivity ignored: call init(Context, GtConfig) first");
            return;
        }
        if (!MainThread.isMain()) {
            MainThread.post(() -> attachActivityInternal(activity));
            return;
        }
        Activity previous = currentActivity.get();
        // Switching to a different activity while an overlay is shown clears it, because the
        // overlay was built from the previous activity's screen.
        if (previous != null && previous != activity
                && screenshotTranslator != null && screenshotTranslator.isOverlayShowing()) {
            clearScreenTranslation();
        }
        currentActivity = new WeakReference<>(activity);
        if (floatingTool != null) {
            floatingTool.onActivityResumed(activity);
        }
        // Runs engine detection and hook work right away. The lifecycle resume callback repeats
        // this only for the activity recorded here.
        onForegroundActivity(activity);
        GtLog.i("Activity attached: " + activity.getClass().getName());
    }

    /**
     * Without an Application context no lifecycle callbacks exist. Pause, resume and destroy
     * handling then depend entirely on explicit attachActivity calls.
     */
    private void registerLifecycle() {
        if (!(appContext instanceof Application)) {
            GtLog.w("appContext is not Application; per-activity translation disabled");
            return;
        }
        ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {
                Activity attached = currentActivity.get();
                // Resumes of activities the app never attached are ignored, so the app must call
                // attachActivity for each activity to be translated.
                if (attached != a) return;
                if (floatingTool != null) floatingTool.onActivityResumed(a);
                onForegroundActivity(a);
            }

            @Override public void onActivityPaused(Activity a) {
                Activity attached = currentActivity.get();
                if (attached == a) {
                    // Pausing the attached activity bumps three tokens, which invalidates pending
                    // H5 attach, engine-detect and native-install retries. The next resume
                    // schedules fresh ones through onForegroundActivity.
                    h5AttachToken++;
                    foregroundDetectToken++;
                    nativeHookInstallToken++;
                }
                if (floatingTool != null) floatingTool.onActivityPaused(a);
            }
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}
            @Override public void onActivityDestroyed(Activity a) {
                if (floatingTool != null) floatingTool.onActivityDestroyed(a);
                // Clears the overlay when any activity is destroyed, not only the attached one.
                // Only the attached activity's reference is dropped.
                if (screenshotTranslator != null) screenshotTranslator.clear();
                Activity attached = currentActivity.get();
                if (attached == a) currentActivity = new WeakReference<>(null);
            }
        });
    }

    /**
     * Detection results are copied into the shared engineInfo, then every coordinator is refreshed
     * with forceScan true. Native hooks are tried only for UNITY or COCOS with native hooking
     * enabled. A successful UNITY install starts a visible-text burst and the drain loop, and a
     * failed UNITY install starts install retries. A failed COCOS install gets no retry. The view,
     * H5 and Cocos JS steps after the autoRunning check run only while auto translation is on.
     */
    private void onForegroundActivity(Activity activity) {
        EngineInfo detected = engineDetector.detect(activity);
        copyEngine(detected);
        missingReporter.setEngineType(engineInfo.engineType);
        refreshRuntimeCapturePolicy();
        refreshAutoCapture(true);
        refreshImagePatch(true);
        refreshFontPatch(true);
        maybeStartAssetTermScan();
        if (config.enableNativeEngineHook && (engineInfo.engineType == EngineType.UNITY
                || engineInfo.engineType == EngineType.COCOS)) {
            if (hookManager.tryInstall(activity, engineInfo, core)) {
                if (engineInfo.engineType == EngineType.UNITY) {
                    requestNativeVisibleScanBurst("activity-resumed");
                    scheduleNativeCaptureDrain();
                }
            } else if (engineInfo.engineType == EngineType.UNITY) {
                scheduleNativeHookInstallRetries(activity);
            }
        }
        if (!autoRunning) return;
        viewTranslator.start(activity);
        // H5_DOM starts WebView attach retries. UNKNOWN or ANDROID_VIEW keep probing, because a
        // game engine can appear after the first frame. Both branches need config.enableH5Hook.
        if (config.enableH5Hook && engineInfo.engineType == EngineType.H5_DOM) {
            scheduleH5AttachRetries(activity);
        } else if (config.enableH5Hook && shouldRetryForegroundEngineDetection()) {
            scheduleForegroundDetectRetries(activity);
        }
        if (engineInfo.engineType == EngineType.COCOS) {
            scheduleCocosJsInjectRetries(activity);
        }
    }

    /**
     * Overrides engineInfo in place without running the detector, so the version and runtime
     * features from the last detection remain. The next copyEngine overwrites these fields again.
     */
    private void onCanvasDetected() {
        engineInfo.engineType = EngineType.H5_CANVAS;
        engineInfo.supportLevel = EngineInfo.SupportLevel.OCR_ONLY;
        engineInfo.selectedStrategy = "OCR_OVERLAY";
        engineInfo.fallbackReason = "canvas/webgl H5 has no DOM text; use OCR";
        refreshAutoCapture(true);
        refreshImagePatch(true);
        refreshFontPatch(true);
        GtLog.i("Switched to OCR fallback for canvas H5");
    }

    private void startAuto() {
        if (core == null) return;
        // Set before any scheduling, because the retry loops check autoRunning and would otherwise
        // exit at once.
        autoRunning = true;
        Activity a = currentActivity.get();
        // With no attached activity yet, only the flag is set. onForegroundActivity performs the
        // activity work once an activity arrives.
        if (a != null) {
            viewTranslator.start(a);
            if (config.enableH5Hook && engineInfo.engineType == EngineType.H5_DOM) {
                scheduleH5AttachRetries(a);
            } else if (config.enableH5Hook && shouldRetryForegroundEngineDetection()) {
                scheduleForegroundDetectRetries(a);
            }
            if (engineInfo.engineType == EngineType.COCOS) {
                scheduleCocosJsInjectRetries(a);
            }
        }
        GtLog.i("auto translate started");
    }

    private void scheduleForegroundDetectRetries(Activity activity) {
        int token = ++foregroundDetectToken;
        runForegroundDetectRetry(activity, token, 1);
    }

    /**
     * Re-detects once per second for the same activity while the captured token is current.
     * changed is passed as forceScan, so coordinators rescan only when the engine type moved.
     */
    private void runForegroundDetectRetry(Activity activity, int token, int attempt) {
        MainThread.postDelayed(() -> {
            if (!autoRunning || activity == null || token != foregroundDetectToken) return;
            Activity current = currentActivity.get();
            if (current != activity || activity.isFinishing()) return;

            EngineInfo detected = engineDetector.detect(activity);
            boolean changed = detected.engineType != engineInfo.engineType;
            copyEngine(detected);
            missingReporter.setEngineType(engineInfo.engineType);
            refreshRuntimeCapturePolicy();
            refreshAutoCapture(changed);
            refreshImagePatch(changed);
            refreshFontPatch(changed);
            maybeStartAssetTermScan();
            if (config.enableNativeEngineHook && (engineInfo.engineType == EngineType.UNITY
                    || engineInfo.engineType == EngineType.COCOS)) {
                if (hookManager.tryInstall(activity, engineInfo, core)) {
                    if (engineInfo.engineType == EngineType.UNITY) {
                        requestNativeVisibleScanBurst("engine-detected");
                        scheduleNativeCaptureDrain();
                    }
                } else if (engineInfo.engineType == EngineType.UNITY) {
                    scheduleNativeHookInstallRetries(activity);
                }
            }

            // Reaching H5_DOM hands control to the attach retries and ends this loop.
            if (config.enableH5Hook && engineInfo.engineType == EngineType.H5_DOM) {
                GtLog.i("H5 detected on retry #" + attempt + (changed ? " (engine changed)" : ""));
                scheduleH5AttachRetries(activity);
                return;
            }

            if (engineInfo.engineType == EngineType.COCOS) {
                scheduleCocosJsInjectRetries(activity);
            }
            // Continues only while the engine is UNKNOWN or ANDROID_VIEW. Attempts 1 to 90 at 1000
            // ms give about 90 s of probing.
            if (!shouldRetryForegroundEngineDetection()) return;
            if (attempt < 90) runForegroundDetectRetry(activity, token, attempt + 1);
        }, 1000L);
    }

    private boolean shouldRetryForegroundEngineDetection() {
        return engineInfo.engineType == EngineType.UNKNOWN
                || engineInfo.engineType == EngineType.ANDROID_VIEW;
    }

    /**
     * updateEngine runs before refresh, so the coordinator's scan uses the engine just detected.
     */
    private void refreshAutoCapture(boolean forceScan) {
        if (autoCaptureCoordinator == null) return;
        autoCaptureCoordinator.updateEngine(engineInfo);
        autoCaptureCoordinator.refresh(forceScan);
    }

    /**
     * The capture policy is keyed by engine name, so it is fetched again whenever detection may
     * have changed the engine.
     */
    private void refreshRuntimeCapturePolicy() {
        if (runtimeCapturePolicyCoordinator == null) return;
        runtimeCapturePolicyCoordinator.refresh(engineInfo.engineType.name());
    }

    private void refreshImagePatch(boolean forceScan) {
        if (imagePatchCoordinator == null) return;
        imagePatchCoordinator.updateEngine(engineInfo);
        imagePatchCoordinator.refresh(forceScan);
    }

    private void refreshFontPatch(boolean forceScan) {
        if (fontPatchCoordinator == null) return;
        fontPatchCoordinator.updateEngine(engineInfo);
        fontPatchCoordinator.refresh(forceScan);
    }

    private void scheduleNativeHookInstallRetries(Activity activity) {
        int token = ++nativeHookInstallToken;
        runNativeHookInstallRetry(activity, token, 1);
    }

    /**
     * Retries hook installation for the same activity while the engine stays UNITY. The delay is
     * picked from the attempt being posted: attempts 1 to 40 wait 250 ms and attempts 41 to 60
     * wait 1000 ms, about 10 s plus 20 s, roughly 30 s in total.
     */
    private void runNativeHookInstallRetry(Activity activity, int token, int attempt) {
        MainThread.postDelayed(() -> {
            if (activity == null || token != nativeHookInstallToken) return;
            Activity current = currentActivity.get();
            if (current != activity || activity.isFinishing()) return;
            if (engineInfo.engineType != EngineType.UNITY) return;

            if (hookManager.tryInstall(activity, engineInfo, core)) {
                GtLog.i("Unity native capture active on install retry #" + attempt);
                if (engineInfo.engineType == EngineType.UNITY) {
                    requestNativeVisibleScanBurst("hook-installed");
                    scheduleNativeCaptureDrain();
                }
                return;
            }
            if (attempt < 60) {
                runNativeHookInstallRetry(activity, token, attempt + 1);
            } else {
                GtLog.w("Unity native capture install timed out after " + attempt + " retries");
            }
        }, attempt <= 40 ? 250L : 1000L);
    }

    private void scheduleCocosJsInjectRetries(Activity activity) {
        // Nothing is scheduled once the script side has confirmed the hook through
        // reportRuntimeDiagnostic.
        if (cocosJsInjector == null || cocosJsHookInstalled) return;
        int token = ++cocosJsInjectToken;
        runCocosJsInjectRetry(activity, token, 1);
    }

    /**
     * A dispatched injection does not end the loop. Only cocosJsHookInstalled does, so injection
     * is attempted again until confirmation arrives or the attempts run out. Attempts 1 to 20 wait
     * 500 ms and attempts 21 to 60 wait 1000 ms, about 10 s plus 40 s, roughly 50 s.
     */
    private void runCocosJsInjectRetry(Activity activity, int token, int attempt) {
        MainThread.postDelayed(() -> {
            if (!autoRunning || activity == null || token != cocosJsInjectToken || cocosJsHookInstalled) {
                return;
            }
            Activity current = currentActivity.get();
            if (current != activity || activity.isFinishing() || engineInfo.engineType != EngineType.COCOS) {
                return;
            }
            boolean injectionDispatched = cocosJsInjector != null && cocosJsInjector.tryInject(appContext);
            if (injectionDispatched) {
                GtLog.i("Cocos JS hook AAR injection dispatched on retry #" + attempt);
            }
            if (!cocosJsHookInstalled && attempt < 60) {
                runCocosJsInjectRetry(activity, token, attempt + 1);
            } else if (!cocosJsHookInstalled) {
                GtLog.w("Cocos JS hook AAR injection timed out after " + attempt + " retries");
            }
        }, attempt <= 20 ? 500L : 1000L);
    }

    /**
     * Latches once, on the first UNITY or COCOS detection, and only logs. No scan is started from
     * here.
     */
    private void maybeStartAssetTermScan() {
        if (assetScanStarted || core == null) return;
        if (engineInfo.engineType != EngineType.UNITY
                && engineInfo.engineType != EngineType.COCOS) return;
        assetScanStarted = true;
        GtLog.i("runtime asset term scan disabled for " + engineInfo.engineType);
    }

    private void warmCurrentPatchCaches(String reason) {
        warmPatchCache(core, "auto", reason);
        warmPatchCache(screenCore, "screen", reason);
    }

    /**
     * Each channel is warmed separately and its failures are caught, so a failing auto cache still
     * lets the screen cache warm. Only a non-zero entry count is logged.
     */
    private void warmPatchCache(TranslationCore targetCore, String channel, String reason) {
        if (targetCore == null) return;
        try {
            int count = targetCore.warmCurrentPatchCache();
            if (count > 0) {
                GtLog.i("Warmed " + channel + " translation patch cache (" + reason
                        + ") entries=" + count);
            }
        } catch (Throwable t) {
            GtLog.w(channel + " patch cache warm failed (" + reason + "): " + t.getMessage());
        }
    }

    /**
     * Self-rescheduling 1000 ms loop that runs while the native hook is ACTIVE. The flag is
     * cleared at the start of each tick so the reschedule at the end is accepted. Captured events
     * trigger a delayed flush. Hooks are re-queued on ticks 1 to 8 and then on every 30th tick:
     * ticks 9 to 29 skip it and tick 30 re-queues. The loop ends as soon as the hook status is no
     * longer ACTIVE.
     */
    private void scheduleNativeCaptureDrain() {
        if (nativeCaptureDrainScheduled || hookManager == null
                || hookManager.status() != NativeHookManager.Status.ACTIVE) {
            return;
        }
        nativeCaptureDrainScheduled = true;
        MainThread.postDelayed(() -> {
            nativeCaptureDrainScheduled = false;
            if (hookManager == null || hookManager.status() != NativeHookManager.Status.ACTIVE) return;
            int drained = NativeBridge.drainCapturedTerms();
            if (drained > 0) {
                GtLog.i("Drained " + drained + " Unity setter capture events");
                scheduleNativeCaptureFlush();
            }
            nativeCaptureDrainTicks++;
            Activity activity = currentActivity.get();
            boolean initialRefreshWindow = nativeCaptureDrainTicks <= 8;
            boolean periodicSafetyRefresh = nativeCaptureDrainTicks % 30 == 0;
            if (activity != null && !activity.isFinishing()
                    && (initialRefreshWindow || periodicSafetyRefresh)) {
                nativeHookRefreshAttempts++;
                GtLog.i("Refreshing Unity hooks for late-loaded/restored methods #"
                        + nativeHookRefreshAttempts);
                NativeBridge.queueUnityMainInstall(activity);
                unityFontBridge.install(activity);
            }
            scheduleNativeCaptureDrain();
        }, 1000L);
    }

    /**
     * A burst already in flight is not restarted. A request during one only gets the immediate
     * scan done by requestNativeVisibleScanBurst.
     */
    private void runNativeVisibleScanBurst() {
        if (nativeVisibleScanScheduled || hookManager == null
                || hookManager.status() != NativeHookManager.Status.ACTIVE) return;
        nativeVisibleScanScheduled = true;
        nativeVisibleScanBurstRemaining = NATIVE_VISIBLE_SCAN_BURST_PASSES;
        postNativeVisibleScanPass();
    }

    /**
     * Each pass decrements the remaining count and re-posts until it reaches zero: 6, 5, ... 1,
     * then the flag is cleared. If the hook stops being ACTIVE mid-burst, the flag is cleared so a
     * later burst can start.
     */
    private void postNativeVisibleScanPass() {
        MainThread.postDelayed(() -> {
            if (hookManager == null || hookManager.status() != NativeHookManager.Status.ACTIVE) {
                nativeVisibleScanScheduled = false;
                return;
            }
            Activity activity = currentActivity.get();
            if (activity != null && !activity.isFinishing()) {
                NativeBridge.queueUnityMainScan(activity);
            }
            nativeVisibleScanBurstRemaining--;
            if (nativeVisibleScanBurstRemaining > 0) {
                postNativeVisibleScanPass();
            } else {
                nativeVisibleScanScheduled = false;
            }
        }, NATIVE_VISIBLE_SCAN_PASS_INTERVAL_MS);
    }

    /**
     * Performs one immediate scan and then the burst, up to 7 scans in all. The reason is logged
     * even when nothing was queued.
     */
    private void requestNativeVisibleScanBurst(String reason) {
        Activity activity = currentActivity.get();
        if (hookManager != null && hookManager.status() == NativeHookManager.Status.ACTIVE
                && activity != null && !activity.isFinishing()) {
            NativeBridge.queueUnityMainScan(activity);
            runNativeVisibleScanBurst();
        }
        GtLog.i("Unity visible-text scan burst requested: " + reason);
    }

    /**
     * Combines flushes. The first drain that captures events starts a 3 s timer, and drains during
     * that window add to the same flush.
     */
    private void scheduleNativeCaptureFlush() {
        if (nativeCaptureFlushScheduled || missingReporter == null) return;
        nativeCaptureFlushScheduled = true;
        MainThread.postDelayed(() -> {
            nativeCaptureFlushScheduled = false;
            if (missingReporter != null) {
                GtLog.i("Flushing Unity setter captures");
                missingReporter.flush();
            }
        }, 3000L);
    }

    private void scheduleH5AttachRetries(Activity activity) {
        int token = ++h5AttachToken;
        runH5AttachRetry(activity, token, 0);
    }

    /**
     * Attempt 0 runs synchronously and later attempts every 1000 ms up to attempt 30, so 31 tries
     * over about 30 s. A successful attach does not stop the loop, which lets later WebViews in
     * the same activity be picked up. Bumping h5AttachToken is the only way to end it early.
     */
    private void runH5AttachRetry(Activity activity, int token, int attempt) {
        if (activity == null || token != h5AttachToken) return;
        Activity current = currentActivity.get();
        if (current != activity || activity.isFinishing()) return;

        boolean attached = webViewTranslator != null && webViewTranslator.tryAttach(activity);
        if (attached) {
            GtLog.i("H5 attach retry #" + attempt + " attached");
        }
        if (attempt < 30) {
            MainThread.postDelayed(() -> runH5AttachRetry(activity, token, attempt + 1), 1000L);
        }
    }

    /**
     * Repeated reports of the same value are ignored. Turning the switch on restarts auto
     * translation only when the app config enables it.
     */
    private void applyBackendAutoTranslate(boolean enabled) {
        if (backendAutoTranslateEnabled == enabled) return;
        backendAutoTranslateEnabled = enabled;
        GtLog.i("auto translate policy: " + (enabled ? "on" : "off"));
        if (!enabled) {
            stopAuto();
        } else if (config != null && config.enableAutoTranslate) {
            startAuto();
        }
    }

    /**
     * Only the H5 attach loop is cancelled through its token. The foreground-detect and Cocos
     * retries stop because they check autoRunning. Native hooks and their drain loop keep running.
     */
    private void stopAuto() {
        autoRunning = false;
        h5AttachToken++;
        if (viewTranslator != null) viewTranslator.stop();
        GtLog.i("auto translate stopped");
    }

    /**
     * Applies one code to both channels. Both cores must exist, and the code must be non-empty and
     * known, which includes targets registered from the backend. The screen overlay is cancelled
     * and cleared before the screen target changes, so text in the old language does not stay on
     * screen. The patch check runs off the main thread, and the automatic surfaces are refreshed
     * to re-translate with the new target.
     */
    private void applyLanguage(String code, boolean fromSystem, boolean persist) {
        if (core == null || screenCore == null) return;
        if (code == null || code.isEmpty() || !Lang.isKnown(code)) return;
        if (persist) {
            persistTargetLanguage(KEY_AUTO_TARGET_LANGUAGE, code);
            persistTargetLanguage(KEY_SCREEN_TARGET_LANGUAGE, code);
        }
        core.setTargetLanguage(code);
        if (imagePatchCoordinator != null) {
            imagePatchCoordinator.setTargetLanguage(code);
        }
        if (fontPatchCoordinator != null) {
            fontPatchCoordinator.setTargetLanguage(code);
        }
        cancelAndClearScreenTranslation();
        screenCore.setTargetLanguage(code);
        GtLog.i("auto + screen target language -> " + code + (fromSystem ? " (system)" : ""));
        MainThread.background(() -> checkBackendPatch(code));
        refreshAutomaticTranslationSurfaces();
    }

    /**
     * Changes only the auto channel plus the image and font patch targets that follow it. The
     * screen core and any overlay are left alone.
     */
    private void applyAutoLanguage(String code, boolean fromSystem, boolean persist) {
        if (core == null) return;
        if (code == null || code.isEmpty() || !Lang.isKnown(code)) return;
        if (persist) {
            persistTargetLanguage(KEY_AUTO_TARGET_LANGUAGE, code);
        }
        core.setTargetLanguage(code);
        if (imagePatchCoordinator != null) {
            imagePatchCoordinator.setTargetLanguage(code);
        }
        if (fontPatchCoordinator != null) {
            fontPatchCoordinator.setTargetLanguage(code);
        }
        GtLog.i("auto target language -> " + code + (fromSystem ? " (system)" : ""));
        MainThread.background(() -> checkBackendPatch(code));
        refreshAutomaticTranslationSurfaces();
    }

    /**
     * Changes only the screen channel. Automatic surfaces are not refreshed because they use the
     * auto core.
     */
    private void applyScreenLanguage(String code, boolean fromSystem, boolean persist) {
        if (screenCore == null) return;
        if (code == null || code.isEmpty() || !Lang.isKnown(code)) return;
        if (persist) {
            persistTargetLanguage(KEY_SCREEN_TARGET_LANGUAGE, code);
        }
        cancelAndClearScreenTranslation();
        screenCore.setTargetLanguage(code);
        GtLog.i("screen target language -> " + code + (fromSystem ? " (system)" : ""));
        MainThread.background(() -> checkBackendPatch(code));
    }

    private void refreshAutomaticTranslationSurfaces() {
        if (viewTranslator != null) {
            viewTranslator.refresh();
        }
        if (webViewTranslator != null) {
            webViewTranslator.refresh();
        }
        // Cached native translations are dropped before the new scan burst, so hooked text is
        // looked up again in the new language.
        if (config != null && config.enableNativeEngineHook) {
            NativeBridge.clearCache();
            requestNativeVisibleScanBurst("language-changed");
        }
    }

    /**
     * Resets the floating tool through the bridge when one exists, which also clears its running
     * flag so the next tap is accepted.
     */
    private void cancelAndClearScreenTranslation() {
        if (screenshotTranslator != null) {
            screenshotTranslator.cancelActiveTranslation();
            screenshotTranslator.clear();
        }
        if (floatingTool != null) {
            floatingTool.setCloseMode(false);
            if (floatingBridge != null) {
                floatingBridge.finishScreenTranslation();
            } else {
                floatingTool.setTranslating(false);
            }
        }
    }

    /**
     * Reads the channel key first. If it is missing or unknown, and the key is not the legacy key
     * itself, it falls back to the legacy key. Example: no auto key and a known legacy "ko"
     * returns "ko". It returns "" when neither value is known.
     */
    private String readPersistedTargetLanguage(String key) {
        if (appContext == null) return "";
        String code = prefs().getString(key, "");
        if ((code == null || !Lang.isKnown(code)) && !KEY_TARGET_LANGUAGE.equals(key)) {
            code = prefs().getString(KEY_TARGET_LANGUAGE, "");
        }
        return code != null && Lang.isKnown(code) ? code : "";
    }

    /**
     * True when the channel key or the legacy key is present, even if the stored value is not a
     * known language.
     */
    private boolean hasPersistedTargetLanguage(String key) {
        return appContext != null && (prefs().contains(key) || prefs().contains(KEY_TARGET_LANGUAGE));
    }

    /**
     * Priority order: persisted value, then an explicit configured target (only when not following
     * the system), then the system target, then "en".
     */
    private String initialTargetLanguage(String key) {
        String persisted = readPersistedTargetLanguage(key);
        if (!persisted.isEmpty()) {
            return persisted;
        }
        if (config != null
                && !config.followSystemLanguage
                && config.targetLanguageExplicit
                && Lang.isKnown(config.targetLanguage)) {
            return Lang.normalize(config.targetLanguage);
        }
        String system = appContext == null ? "" : LanguageResolver.resolveSystemTarget(appContext);
        return Lang.isKnown(system) ? system : "en";
    }

    /**
     * No legacy fallback and no known-language check, only normalization. The caller decides what
     * to do with an unknown result.
     */
    private String readRawPersistedTargetLanguage(String key) {
        if (appContext == null) return "";
        String code = prefs().getString(key, "");
        return Lang.normalize(code);
    }

    /**
     * A known legacy value fills each channel key only where that key is absent, so an existing
     * per-channel choice wins. An unknown legacy value is left in place untouched.
     */
    private void migrateLegacyTargetLanguage() {
        if (appContext == null) return;
        SharedPreferences prefs = prefs();
        String legacy = prefs.getString(KEY_TARGET_LANGUAGE, "");
        if (legacy == null || !Lang.isKnown(legacy)) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_AUTO_TARGET_LANGUAGE)) {
            editor.putString(KEY_AUTO_TARGET_LANGUAGE, legacy);
        }
        if (!prefs.contains(KEY_SCREEN_TARGET_LANGUAGE)) {
            editor.putString(KEY_SCREEN_TARGET_LANGUAGE, legacy);
        }
        editor.remove(KEY_TARGET_LANGUAGE).apply();
    }

    /**
     * Unknown codes are never written, so the keys only ever receive codes Lang accepted at that
     * moment.
     */
    private void persistTargetLanguage(String key, String code) {
        if (appContext == null || !Lang.isKnown(code)) return;
        prefs().edit().putString(key, code).apply();
    }

    /**
     * Sets each core only when its target actually differs, so an unchanged target does not reset
     * that core. With nothing persisted, a channel falls back as at init: an explicit configured
     * target, then the system language. A changed auto target also moves the image and font patch
     * targets and refreshes the automatic surfaces.
     */
    private void restoreDynamicPersistedLanguagesOrSystemDefaults() {
        // Runs on the background thread after backend languages are registered. A stored code that
        // is no longer known becomes "en" rather than the system language. Example: an auto key
        // holding a code the backend stopped listing resolves to "en". The surface refresh is
        // posted to the main thread.
        if (core == null || screenCore == null || appContext == null) return;

        boolean hasAuto = hasPersistedTargetLanguage(KEY_AUTO_TARGET_LANGUAGE);
        boolean hasScreen = hasPersistedTargetLanguage(KEY_SCREEN_TARGET_LANGUAGE);
        String auto = hasAuto
                ? readRawPersistedTargetLanguage(KEY_AUTO_TARGET_LANGUAGE)
                : initialTargetLanguage(KEY_AUTO_TARGET_LANGUAGE);
        String screen = hasScreen
                ? readRawPersistedTargetLanguage(KEY_SCREEN_TARGET_LANGUAGE)
                : initialTargetLanguage(KEY_SCREEN_TARGET_LANGUAGE);

        if (!Lang.isKnown(auto)) auto = "en";
        if (!Lang.isKnown(screen)) screen = "en";

        if (!auto.equals(core.getTargetLanguage())) {
            core.setTargetLanguage(auto);
            if (imagePatchCoordinator != null) {
                imagePatchCoordinator.setTargetLanguage(auto);
            }
            if (fontPatchCoordinator != null) {
                fontPatchCoordinator.setTargetLanguage(auto);
            }
            MainThread.post(() -> refreshAutomaticTranslationSurfaces());
        }
        if (!screen.equals(screenCore.getTargetLanguage())) {
            screenCore.setTargetLanguage(screen);
        }
    }

    private void clearPersistedTargetLanguage(String key) {
        if (appContext == null) return;
        prefs().edit().remove(key).apply();
    }

    /**
     * Removes all three keys in one edit, so no legacy value can refill the channel keys at the
     * next init.
     */
    private void clearAllPersistedTargetLanguages() {
        if (appContext == null) return;
        prefs().edit()
                .remove(KEY_TARGET_LANGUAGE)
                .remove(KEY_AUTO_TARGET_LANGUAGE)
                .remove(KEY_SCREEN_TARGET_LANGUAGE)
                .apply();
    }

    /**
     * Assumes appContext is set. Every caller checks for null first.
     */
    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ----- internals -----
    private void checkBackendPatch(String targetLang) {
        if (backend == null || !backend.isEnabled()) return;
        try {
            boolean hasPatchRules = Lang.isSupportedTarget(targetLang);
            int current = patchManager.getPatchVersion(targetLang);

            String pkg = appContext.getPackageName();
            String appVersion = "";
            int appBuild = 0;
            try {
                PackageInfo pi = appContext.getPackageManager().getPackageInfo(pkg, 0);
                appVersion = pi.versionName == null ? "" : pi.versionName;
                appBuild = pi.versionCode;
            } catch (Exception ignored) {}
            // The region sent is the country code of the current configuration locale, which may
            // be empty.
            String region = appContext.getResources().getConfiguration().locale.getCountry();
            JSONObject resp = backend.checkPatch(pkg, "1.0.0", config.sourceLanguage, targetLang, current,
                    engineInfo.engineType.name(), appBuild, appVersion, region, config.gameName);
            if (!hasPatchRules) {
                GtLog.i("backend game registration checked for source language " + targetLang);
                return;
            }
            if (resp == null) { GtLog.w("patch check returned null for " + targetLang); return; }
            if (!resp.optBoolean("hasUpdate", false)) {
                GtLog.i("patch check no update for " + targetLang + " current=" + current);
                return;
            }
            String url = resp.optString("downloadUrl", "");
            String md5 = resp.optString("md5", "");
            File dest = patchManager.cacheFile(targetLang);
            GtLog.i("patch update available for " + targetLang
                    + " current=" + current
                    + " downloadUrl=" + (url.isEmpty() ? "empty" : "present")
                    + " md5=" + (md5.isEmpty() ? "empty" : "present"));
            if (!url.isEmpty() && backend.downloadPatch(url, md5, dest)) {
                patchManager.invalidate(targetLang);
                if (core != null) core.clearCache();
                if (screenCore != null) screenCore.clearCache();
                warmCurrentPatchCaches("patch-update");
                boolean autoLanguageUpdated = core != null && targetLang.equals(core.getTargetLanguage());
                if (autoLanguageUpdated && config.enableNativeEngineHook) {
                    NativeBridge.clearCache();
                }
                // Refresh runs on the main thread because views and WebViews are touched. A
                // screen-only language update needs no refresh, since an overlay is rebuilt on the
                // next capture.
                if (autoLanguageUpdated) {
                    MainThread.post(() -> {
                        if (viewTranslator != null) viewTranslator.refresh();
                        if (webViewTranslator != null) webViewTranslator.refresh();
                        if (engineInfo.engineType == EngineType.UNITY) {
                            requestNativeVisibleScanBurst("patch-updated");
                        }
                    });
                }
                GtLog.i("patch updated for " + targetLang);
            } else {
                GtLog.w("patch download skipped/failed for " + targetLang + " urlEmpty=" + url.isEmpty());
            }
        } catch (Exception e) {
            GtLog.w("backend patch check failed: " + e.getMessage());
        }
    }

    /**
     * Sends an empty items list along with package, game name and the engine type known at that
     * moment. It is UNKNOWN when the type is null, and may be UNKNOWN when no activity has been
     * detected yet.
     */
    private void registerBackendGame() {
        if (backend == null || !backend.isEnabled() || appContext == null || config == null) return;
        try {
            JSONObject body = new JSONObject();
            body.put("packageName", appContext.getPackageName());
            body.put("gameName", config.gameName == null ? "" : config.gameName);
            body.put("engineType", engineInfo.engineType == null ? "UNKNOWN" : engineInfo.engineType.name());
            body.put("items", new JSONArray());
            backend.reportRuntimeTerms(body);
            GtLog.i("backend game registration sent");
        } catch (Exception e) {
            GtLog.w("backend game registration failed: " + e.getMessage());
        }
    }

    /**
     * engine is the live shared EngineInfo, so later detections change the returned status.
     * hasScreenPermission only reflects whether an activity is attached.
     */
    private TranslationStatus buildStatus() {
        TranslationStatus status = new TranslationStatus();
        if (core != null) {
            status.targetLanguage = core.getTargetLanguage();
            status.patchVersion = core.currentPatchVersion();
        }
        if (screenCore != null) {
            status.screenTargetLanguage = screenCore.getTargetLanguage();
        }
        status.autoTranslateRunning = autoRunning;
        status.engine = engineInfo;
        status.hasScreenPermission = currentActivity.get() != null;
        status.canDrawOverlay = floatingTool != null && floatingTool.canDrawOverlay();
        if (hookManager != null) {
            status.nativeHookStatus = hookManager.status().name();
            status.nativeHookAdapter = hookManager.activeAdapterName();
        }
        return status;
    }

    /**
     * zh-CN is always listed first, ahead of the registered targets.
     */
    private List<FloatingToolManager.LanguageOption> buildLanguageOptions() {
        List<FloatingToolManager.LanguageOption> list = new ArrayList<>();
        list.add(new FloatingToolManager.LanguageOption("zh-CN", Lang.labelOf("zh-CN")));
        for (LanguageOption option : Lang.supportedTargets()) {
            list.add(new FloatingToolManager.LanguageOption(option.code, option.label));
        }
        return list;
    }

    private List<LanguageOption> buildPublicLanguageOptions() {
        List<LanguageOption> list = new ArrayList<>();
        list.add(new LanguageOption("zh-CN", Lang.labelOf("zh-CN")));
        list.addAll(Lang.supportedTargets());
        return list;
    }

    /**
     * A null callback still performs the backend refresh. With the backend disabled, the local
     * list is delivered on the main thread without any fetch or restore.
     */
    private void refreshLanguageOptionsInternal(@Nullable LanguageListCallback callback) {
        if (backend == null || !backend.isEnabled()) {
            if (callback != null) {
                MainThread.post(() -> {
                    List<LanguageOption> options = buildPublicLanguageOptions();
                    callback.onLanguages(options);
                });
            }
            return;
        }
        MainThread.background(() -> {
            // Fetching before restoring lets a stored code that only the backend lists become
            // known again before it is validated.
            fetchBackendLanguages();
            restoreDynamicPersistedLanguagesOrSystemDefaults();
            List<LanguageOption> options = buildPublicLanguageOptions();
            if (callback != null) {
                MainThread.post(() -> callback.onLanguages(options));
            }
        });
    }

    private void fetchBackendLanguages() {
        if (backend == null || !backend.isEnabled()) return;
        List<LanguageOption> langs = backend.fetchLanguages();
        // A null or empty response keeps the targets that are already registered.
        if (langs == null || langs.isEmpty()) return;
        Lang.registerTargets(langs);
    }

    /**
     * Fields are copied into the existing object instead of replacing it, because the screenshot
     * translator and status snapshots hold this same instance. The feature list is replaced in
     * full.
     */
    private void copyEngine(EngineInfo detected) {
        engineInfo.engineType = detected.engineType;
        engineInfo.engineVersion = detected.engineVersion;
        engineInfo.supportLevel = detected.supportLevel;
        engineInfo.selectedStrategy = detected.selectedStrategy;
        engineInfo.fallbackReason = detected.fallbackReason;
        engineInfo.runtimeFeatures.clear();
        engineInfo.runtimeFeatures.addAll(detected.runtimeFeatures);
    }

    /**
     * An unresolved name or any exception counts as the main process, so initialization still
     * proceeds.
     */
    private static boolean isMainProcess(Context context) {
        try {
            String name = currentProcessName(context);
            return name == null || name.equals(context.getPackageName());
        } catch (Exception e) {
            return true;
        }
    }

    @Nullable
    private static String currentProcessName(Context context) {
        // API 28 and later report the process name directly. Older versions match this pid against
        // the running-process list and return null if there is no match.
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) return null;
        for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
            if (p.pid == pid) return p.processName;
        }
        return null;
    }

    /**
     * Connects floating-tool taps to screen translation. screenTranslationRunning blocks
     * overlapping translations from repeated taps. It is cleared when translation succeeds or
     * fails, on cancel, and by cancelAndClearScreenTranslation.
     */
    private final class FloatingBridge implements FloatingToolManager.Listener {
        private boolean screenTranslationRunning;

        @Override public void onTranslateScreen() {
            if (screenTranslationRunning) {
                GtLog.i("screen translate already running; floating tap ignored");
                return;
            }
            screenTranslationRunning = true;
            if (floatingTool != null) {
                floatingTool.setCloseMode(false);
                floatingTool.setTranslating(true);
            }
            // Goes through the public entry point, so the close-mode handling in translateScreen
            // also applies to floating-tool runs.
            GameTranslationSdk.translateCurrentScreen(new TranslateCallback() {
                @Override public void onSuccess(ScreenTranslationSummary s) {
                    finishScreenTranslation();
                    GtLog.i("screen: recognized=" + s.blocksRecognized
                            + " translated=" + s.blocksTranslated
                            + " missing=" + s.blocksMissing);
                }
                @Override public void onError(String msg) {
                    finishScreenTranslation();
                    GtLog.w("screen translate error: " + msg);
                }
            });
        }

        /**
         * Clears the overlay and resets the running state whether or not an active translation was
         * actually cancelled.
         */
        @Override public void onCancelTranslation() {
            boolean cancelled = screenshotTranslator != null
                    && screenshotTranslator.cancelActiveTranslation();
            GtLog.i("screen translate cancel requested active=" + cancelled);
            clearScreenTranslation();
            finishScreenTranslation();
        }

        /**
         * Only removes the overlay and leaves the running flag alone, since close is offered after
         * a translation has finished.
         */
        @Override public void onCloseTranslation() {
            clearScreenTranslation();
        }

        private void finishScreenTranslation() {
            screenTranslationRunning = false;
            if (floatingTool != null) {
                floatingTool.setTranslating(false);
            }
        }
    }
}
