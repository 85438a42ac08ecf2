/*
 * Wraps the game translation SDK behind static calls that start it once, forward language queries
 * and settings, and show or hide its floating tool. Two flags are shared: initialized, set only
 * after the SDK init returns without throwing, and hostFloatShown, set by the host's float
 * callbacks. The tool is shown only when the host float is visible and the user preference stored
 * in SharedPreferences allows it, and refreshFloatingTool re-checks both after each change. Calls
 * that reach the SDK before init do nothing or return empty values, and each SDK call is wrapped
 * so its errors are logged and not thrown.
 */
package com.selroza.sdk.translate;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.gt.translate.GameTranslationSdk;
import com.gt.translate.GtConfig;
import com.gt.translate.model.LanguageOption;

import java.util.Collections;
import java.util.List;

public final class AiquTranslateBridge {
    private static final String TAG = "AiquTranslateBridge";
    /**
     * Used only when the app defines no translate_backend_url string resource.
     */
    private static final String BACKEND_BASE_URL = "https://api.example/api/translation";
    private static final String USER_SETTING = "user_setting";
    private static final String KEY_FLOAT_ENABLED = "translate_float_enabled";

    /**
     * Becomes true once, after GameTranslationSdk.init succeeds; every method that forwards to the
     * SDK checks it first.
     */
    private static boolean initialized;
    /**
     * Tracks the host's float state, so a preference change made while the host float is hidden
     * does not bring up the tool.
     */
    private static boolean hostFloatShown;

    private AiquTranslateBridge() {
    }

    /**
     * synchronized keeps two threads from both passing the initialized check and starting the SDK
     * twice.
     */
    public static synchronized void init(Context context, String gameName) {
        // A repeat call or a null context is a no-op; a call that failed earlier leaves
        // initialized false, so init can be tried again.
        if (initialized || context == null) {
            return;
        }
        try {
            // The app's setting translate_backend_url, when present, overrides the fixed URL.
            int urlId = context.getResources().getIdentifier("translate_backend_url", "string", context.getPackageName());
            // getIdentifier yields 0 when the resource is absent, which selects BACKEND_BASE_URL
            // below. The floating tool is disabled in the config because the bridge shows and
            // hides it itself.
            GtConfig config = GtConfig.builder()
                    .gameName(gameName)
                    .sourceLanguage("zh-CN")
                    .followSystemLanguage(true)
                    .enableAutoTranslate(true)
                    .enableScreenshotTranslate(true)
                    .enableFloatingTool(false)
                    .enableH5Hook(true)
                    .enableImageTexturePatch(true)
                    .enableNativeEngineHook(true)
                    .enableFontPatch(true)
                    .enableOcrAutoScan(false)
                    .backendBaseUrl(urlId == 0 ? BACKEND_BASE_URL : context.getString(urlId))
                    .verboseLog(true)
                    .build();
            // The application context keeps the SDK from being tied to an Activity's lifetime when
            // an Activity is passed in.
            GameTranslationSdk.init(context.getApplicationContext(), config);
            // Set before refreshFloatingTool, whose initialized guard would otherwise skip showing
            // the tool.
            initialized = true;
            refreshFloatingTool(context);
            Log.i(TAG, "init success, gameName=" + gameName
                    + ", package=" + context.getPackageName());
        } catch (Throwable e) {
            Log.e(TAG, "init error: " + e.getMessage(), e);
        }
    }

    /**
     * Takes a context so the stored preference can be read; the tool appears only if the user has
     * not turned it off.
     */
    public static void onHostFloatShown(Context context) {
        hostFloatShown = true;
        refreshFloatingTool(context);
    }

    /**
     * Hides without reading the preference, so no context is needed.
     */
    public static void onHostFloatHidden() {
        hostFloatShown = false;
        hideFloatingTool();
    }

    public static boolean isFloatingToolEnabled(Context context) {
        // With no context this reports true, the same default getBoolean uses for a missing key.
        if (context == null) {
            return true;
        }
        return preferences(context).getBoolean(KEY_FLOAT_ENABLED, true);
    }

    public static void setFloatingToolEnabled(Context context, boolean enabled) {
        if (context == null) {
            return;
        }
        // apply writes to disk later but updates the in-memory preferences at once, so the refresh
        // on the next line already sees the new value.
        preferences(context).edit().putBoolean(KEY_FLOAT_ENABLED, enabled).apply();
        refreshFloatingTool(context);
    }

    public static List<LanguageOption> getLanguageOptions() {
        // Before init an empty list is returned without calling the SDK; a null list from the SDK
        // is mapped to empty as well.
        if (!initialized) {
            return Collections.emptyList();
        }
        try {
            List<LanguageOption> options = GameTranslationSdk.getLanguageOptions();
            return options == null ? Collections.<LanguageOption>emptyList() : options;
        } catch (Throwable e) {
            Log.e(TAG, "get language options error: " + e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    public static String getAutoTranslateTargetLanguage() {
        if (!initialized) {
            // An empty string stands both for not initialized and for a failed SDK call.
            return "";
        }
        try {
            return GameTranslationSdk.getAutoTranslateTargetLanguage();
        } catch (Throwable e) {
            Log.e(TAG, "get auto language error: " + e.getMessage(), e);
            return "";
        }
    }

    public static String getScreenTranslateTargetLanguage() {
        if (!initialized) {
            return "";
        }
        try {
            return GameTranslationSdk.getScreenTranslateTargetLanguage();
        } catch (Throwable e) {
            Log.e(TAG, "get screen language error: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Ignored before init; languageCode is passed on as given, with no check here.
     */
    public static void setAutoTranslateTargetLanguage(String languageCode) {
        if (!initialized) {
            return;
        }
        try {
            GameTranslationSdk.setAutoTranslateTargetLanguage(languageCode);
        } catch (Throwable e) {
            Log.e(TAG, "set auto language error: " + e.getMessage(), e);
        }
    }

    public static void setScreenTranslateTargetLanguage(String languageCode) {
        if (!initialized) {
            return;
        }
        try {
            GameTranslationSdk.setScreenTranslateTargetLanguage(languageCode);
        } catch (Throwable e) {
            Log.e(TAG, "set screen language error: " + e.getMessage(), e);
        }
    }

    /**
     * Does not depend on init. After 350 ms on the main thread it starts the app's launcher
     * activity as a fresh task and then kills the current process, so the game comes back in a new
     * process.
     */
    public static void restartGame(Context context) {
        if (context == null) {
            return;
        }
        // The application context supplies the package manager and package name for the launch
        // lookup.
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent launchIntent = appContext.getPackageManager()
                            .getLaunchIntentForPackage(appContext.getPackageName());
                    if (launchIntent == null) {
                        Log.e(TAG, "restart game failed: launch intent unavailable");
                        return;
                    }
                    ComponentName component = launchIntent.getComponent();
                    if (component == null) {
                        Log.e(TAG, "restart game failed: launch component unavailable");
                        return;
                    }
                    // makeRestartActivityTask sets flags that clear the existing task and start
                    // the component as its new root.
                    Intent restartIntent = Intent.makeRestartActivityTask(component);
                    context.startActivity(restartIntent);
                    Log.i(TAG, "restart task submitted, package=" + appContext.getPackageName());
                    // The process is killed right after startActivity so the relaunched game
                    // starts in a new process.
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (Throwable e) {
                    Log.e(TAG, "restart game error: " + e.getMessage(), e);
                }
            }
        }, 350L);
    }

    /**
     * Ignored before init or with a null activity.
     */
    public static void attachActivity(Activity activity) {
        if (!initialized || activity == null) {
            return;
        }
        try {
            GameTranslationSdk.attachActivity(activity);
        } catch (Throwable e) {
            Log.e(TAG, "attach activity error: " + e.getMessage(), e);
        }
    }

    private static void refreshFloatingTool(Context context) {
        if (!initialized) {
            return;
        }
        // Both conditions must hold: with the host float shown but the preference false the tool
        // is hidden, and with the preference true but the host float hidden it is hidden too.
        if (hostFloatShown && isFloatingToolEnabled(context)) {
            try {
                GameTranslationSdk.showFloatingTool();
            } catch (Throwable e) {
                Log.e(TAG, "show floating tool error: " + e.getMessage(), e);
            }
        } else {
            hideFloatingTool();
        }
    }

    private static void hideFloatingTool() {
        // Before init the SDK is not touched, so hiding then is a no-op.
        if (!initialized) {
            return;
        }
        try {
            GameTranslationSdk.hideFloatingTool();
        } catch (Throwable e) {
            Log.e(TAG, "hide floating tool error: " + e.getMessage(), e);
        }
    }

    /**
     * MODE_PRIVATE keeps the user_setting file readable only by this app.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(USER_SETTING, Context.MODE_PRIVATE);
    }
}
