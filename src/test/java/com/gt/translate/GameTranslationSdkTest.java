/*
 * Runs the translation SDK under Robolectric against a local StandInServer, started once for the
 * whole class. Each test calls start, which reinitialises the SDK against the server's translation
 * path. It then builds an activity holding a title, a label missing from the patch and an input
 * with a hint, and attaches that activity. Assertions poll with await until the background fetches
 * and patches land. Patch checks and term reports recorded by the server are read under their own
 * locks. stopAuto resets auto-translate and the server's capture flag after every test.
 */
package com.gt.translate;

import static com.gt.translate.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gt.translate.core.TranslationStatus;
import com.gt.translate.engine.EngineType;
import com.gt.translate.inject.CocosJsBridge;
import com.gt.translate.inject.EgretBridge;
import com.gt.translate.model.Lang;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import standin.StandInServer;

/** The SDK's jobs against the local backend stand-in, as a host starts them (init, attach). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTranslationSdkTest {
    private static StandInServer server;
    private TextView title;
    private TextView missing;
    private EditText input;

    @BeforeClass public static void startServer() throws Exception { server = StandInServer.start(0); }
    @AfterClass public static void stopServer() { server.stop(); }

    @After
    public void stopAuto() {
        GameTranslationSdk.stopAutoTranslate();
        // The capture test sets this flag to false, so it is restored here; otherwise later tests
        // would start with auto-translate off.
        server.translation.autoTranslateEnabled = true;
    }

    private Activity start(boolean patches) {
        // The patches flag switches the font and image texture patches on or off together.
        SdkTestSupport.reinit(RuntimeEnvironment.getApplication(), GtConfig.builder().gameName("g")
                .enableFontPatch(patches).enableImageTexturePatch(patches)
                .backendBaseUrl(server.baseUrl() + "/api/translation").build());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        title = new TextView(activity);
        title.setText("欢迎来到游戏");
        missing = new TextView(activity);
        missing.setText("未收录文本");
        input = new EditText(activity);
        input.setHint("登录");
        root.addView(title);
        root.addView(missing);
        root.addView(input);
        activity.setContentView(root);
        // Attaching comes after setContentView, so the activity's views already exist when the SDK
        // receives it.
        GameTranslationSdk.attachActivity(activity);
        return activity;
    }

    private boolean checked(String language) {
        // Other threads fill the list, so it is read under its own monitor. The method answers
        // whether any patch check asked for the given target.
        synchronized (server.translation.patchChecks) {
            return server.translation.patchChecks.stream().anyMatch(c -> language.equals(c.optString("targetLanguage")));
        }
    }

    @Test
    public void initAttachFetchesLanguagesDownloadsPatchAndTranslatesViews() throws Exception {
        Activity activity = start(false);
        // The core is captured before the second init, so assertSame can show that init after
        // attach keeps the running instance.
        Object core = SdkTestSupport.sdkField("core");
        GameTranslationSdk.init(activity, GtConfig.builder().build());
        assertSame(core, SdkTestSupport.sdkField("core"));
        // Both a text and a hint are translated: the title and the input's hint "登录", which
        // becomes "Log in".
        await(() -> "Welcome to the game".equals(title.getText().toString()) && "Log in".equals(input.getHint().toString()));
        // What the user types into an input stays as typed.
        input.setText("开始游戏");
        // Changing the title afterwards shows that later text changes are picked up. The typed
        // input text, set just before, must stay untouched.
        title.setText("开始游戏");
        await(() -> "Start game".equals(title.getText().toString()));
        assertEquals("开始游戏", input.getText().toString());
        assertTrue(Lang.isSupportedTarget("ja"));
        // Japanese must sit at index 4 of the language options, which fixes the list's order.
        assertEquals("ja", GameTranslationSdk.getLanguageOptions().get(4).code);
        TranslationStatus status = GameTranslationSdk.getTranslationStatus();
        assertEquals("en", status.targetLanguage);
        // The status reflects the downloaded patch: an English target, patch version 1, and the
        // Android view engine.
        assertEquals(1, status.patchVersion);
        assertEquals(EngineType.ANDROID_VIEW, status.engine.engineType);
        assertTrue(status.autoTranslateRunning);
        // The label the patch lacks stays in Chinese; it is the term expected in a report later.
        assertEquals("未收录文本", missing.getText().toString());

        // The periodic flush reports the label the patch lacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await(() -> reported("未收录文本") != null);
        assertEquals("auto", reported("未收录文本").getString("captureMode"));

        // A dialog created after attach is translated too. flushTerms forces a flush without the
        // timer, so the dialog's title missing from the patch is reported at once.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("未收录标题").setMessage("领取").show();
        TextView message = dialog.findViewById(android.R.id.message);
        await(() -> "Claim".equals(message.getText().toString()));
        GameTranslationSdk.flushTerms();
        await(() -> reported("未收录标题") != null);

        // After stopping, a new title change stays in Chinese even after 200 ms of looper time,
        // while the hint translated earlier keeps its English.
        GameTranslationSdk.stopAutoTranslate();
        title.setText("开始游戏");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("开始游戏", title.getText().toString());
        assertEquals("Log in", input.getHint().toString());
    }

    /**
     * Searches every recorded report's items array for the first item whose source matches,
     * skipping reports without items. A null result means no match yet, which the awaits keep
     * polling on.
     */
    private JSONObject reported(String source) {
        synchronized (server.translation.termReports) {
            for (JSONObject report : server.translation.termReports) {
                JSONArray items = report.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    if (source.equals(items.optJSONObject(i).optString("source"))) return items.optJSONObject(i);
                }
            }
        }
        return null;
    }

    @Test
    public void languagesPerChannelArePersistedAndANewTargetDownloadsItsPatch() throws Exception {
        start(false);
        await(() -> "Welcome to the game".equals(title.getText().toString()));
        // Switching the auto target to vi makes the SDK request the vi patch and retranslate the
        // title in place.
        GameTranslationSdk.setTargetLanguage("vi");
        await(() -> "Chào mừng đến với trò chơi".equals(title.getText().toString()));
        assertTrue(checked("vi"));
        // The screen-translate target is kept apart from the auto target and persisted under
        // screen_target_language in the gt_translate prefs.
        GameTranslationSdk.setScreenTranslateTargetLanguage("ja");
        assertEquals("vi", GameTranslationSdk.getAutoTranslateTargetLanguage());
        assertEquals("ja", GameTranslationSdk.getScreenTranslateTargetLanguage());
        assertEquals("ja", RuntimeEnvironment.getApplication().getSharedPreferences("gt_translate", Context.MODE_PRIVATE)
                .getString("screen_target_language", ""));
        // An unsupported code such as xx is ignored, and the previous target is kept.
        GameTranslationSdk.setAutoTranslateTargetLanguage("xx");
        assertEquals("vi", GameTranslationSdk.getAutoTranslateTargetLanguage());
        // Following the system language resets both targets to the device language, which is en
        // under Robolectric's default locale.
        GameTranslationSdk.followSystemLanguage(true);
        assertEquals("en", GameTranslationSdk.getAutoTranslateTargetLanguage());
        assertEquals("en", GameTranslationSdk.getScreenTranslateTargetLanguage());
        await(() -> "Welcome to the game".equals(title.getText().toString()));

        // With nothing persisted, an explicit configured target outlasts init's background restore.
        synchronized (server.translation.patchChecks) {
            // Clearing the list means the await below sees only the checks made by the new init.
            server.translation.patchChecks.clear();
        }
        SdkTestSupport.reinit(RuntimeEnvironment.getApplication(), GtConfig.builder().targetLanguage("vi")
                .followSystemLanguage(false).backendBaseUrl(server.baseUrl() + "/api/translation").build());
        await(() -> checked("vi"));
        assertEquals("vi", GameTranslationSdk.getAutoTranslateTargetLanguage());
    }

    @Test
    public void runtimeTextAndDiagnosticsAsTheEngineBridgesCallThem() throws Exception {
        start(false);
        // The first call waits for the patches to load. After that EgretBridge answers at once,
        // even for text with a number inside: 第12关 becomes Stage 12.
        await(() -> "Start game".equals(CocosJsBridge.translateText("开始游戏")));
        assertEquals("Stage 12", EgretBridge.translateText("第12关"));
        // Null text gives an empty string, not null.
        assertEquals("", GameTranslationSdk.translateRuntimeText(null, null));
        CocosJsBridge.reportDiagnostic("cocos js hook installed v1");
        // A hook diagnostic from Cocos sets the SDK's cocosJsHookInstalled flag, which is read
        // here by reflection.
        assertTrue(SdkTestSupport.<Boolean>sdkField("cocosJsHookInstalled"));
    }

    @Test
    public void backendCaptureConfigSwitchesAutoTranslateOff() throws Exception {
        // The server's capture config turns auto-translate off. start then leaves it stopped,
        // runtime text passes through unchanged, and startAutoTranslate cannot switch it back on.
        server.translation.autoTranslateEnabled = false;
        start(false);
        await(() -> !GameTranslationSdk.getTranslationStatus().autoTranslateRunning);
        assertEquals("开始游戏", GameTranslationSdk.translateRuntimeText("开始游戏", null));
        GameTranslationSdk.startAutoTranslate();
        assertFalse(GameTranslationSdk.getTranslationStatus().autoTranslateRunning);
    }

    @Test
    public void fontAndImagePatchesReachTheBridges() throws Exception {
        start(true);
        await(() -> !CocosJsBridge.fontPatchPath().isEmpty());
        // The font file must be over 1000 bytes, so an empty file would fail the test.
        assertTrue(new File(CocosJsBridge.fontPatchPath()).length() > 1000);
        assertEquals("GtPatchSans", CocosJsBridge.fontPatchFamily());
        // Egret's font lookup returns the patch font's path in place of Arial.
        assertEquals(CocosJsBridge.fontPatchPath(), EgretBridge.fontName("Arial"));
        Object webViews = SdkTestSupport.sdkField("webViewTranslator");
        assertNotNull(ReflectionHelpers.getField(webViews, "fontPatchManager"));
        await(() -> !CocosJsBridge.resolveImagePatch("/android_asset/res/raw-assets/ui/btn_start.png").isEmpty());
        assertTrue(new File(CocosJsBridge.resolveImagePatch("file:///android_asset/res/raw-assets/ui/btn_start.png")).isFile());
        assertTrue(CocosJsBridge.isImageCaptureEnabled());
        assertEquals("", CocosJsBridge.resolveImagePatch("res/other.png"));
    }
}
