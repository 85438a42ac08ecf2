/*
 * Checks the JavaScript the SDK hands to game WebViews and to the Cocos engine, and the calls that
 * come back, using Robolectric and the local server from SdkServerTest. Each test first calls
 * start to reinitialize the singleton SDK with a fresh config, then attaches an activity.
 * RecordingWebView keeps every evaluated string so assertions can search for exact scripts.
 * callBridge invokes the registered GtTranslateBridge object by reflection, as page script would.
 * Background work is reached through await, which polls while idling the main looper; settle and
 * idleFor move time forward for the throttled re-injection and the timed Cocos evaluations.
 */
package com.gt.translate;

import static com.gt.translate.SdkTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.gt.translate.engine.EngineType;
import com.gt.translate.inject.CocosJsBridge;
import com.gt.translate.util.IoUtils;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The injected scripts as the SDK hands them to WebViews and to the Cocos engine, and the calls back. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H5AndCocosInjectTest extends SdkServerTest {

    /** WebView runs no JavaScript here: this one records what it is given. */
    static final class RecordingWebView extends WebView {
        /**
         * Every evaluated script, in the order given. Tests match whole strings against this list,
         * so a script counts only if it was passed exactly as expected.
         */
        final List<String> scripts = new ArrayList<>();

        RecordingWebView(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The callback is never invoked, so any code here waiting on an evaluation result gets
            // no value.
            scripts.add(script);
        }
    }

    /**
     * Only its class matters: attaching it makes the status report the COCOS engine, while the
     * plain Activity hosting a WebView gives H5_DOM.
     */
    public static final class Cocos2dxGameActivity extends Activity {
    }

    /**
     * Reinitializes the shared SDK with its backend on this class's server. fontPatch decides
     * whether a patch font is pushed to pages, which only the font test turns on.
     */
    private static void start(boolean fontPatch) {
        SdkTestSupport.reinit(RuntimeEnvironment.getApplication(), GtConfig.builder().gameName("g")
                .enableFontPatch(fontPatch).backendBaseUrl(server.baseUrl() + "/api/translation").build());
    }

    /**
     * The WebView has loaded the page URL and is the activity's content before attachActivity, so
     * the attach step finds it in the view tree.
     */
    private static RecordingWebView gamePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingWebView web = new RecordingWebView(activity);
        web.loadUrl("file:///android_asset/game/index.html");
        activity.setContentView(web);
        GameTranslationSdk.attachActivity(activity);
        return web;
    }

    /**
     * Reads the packaged script as the SDK ships it, so recorded scripts can be compared with it
     * character for character.
     */
    private static String asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("gt_translation/" + name)) {
            return IoUtils.readText(in);
        }
    }

    /** Calls the page bridge as the script would. */
    private static void callBridge(WebView web, String method, String... args) throws Exception {
        // No page runs here, so the object the SDK registered under GtTranslateBridge is fetched
        // through the Robolectric shadow.
        Object bridge = shadowOf(web).getJavascriptInterface("GtTranslateBridge");
        // No args selects the no-argument overload (reportCanvas); otherwise a one-String method
        // (requestBatch). Bridge methods with any other signature cannot be reached this way.
        Method m = bridge.getClass().getMethod(method, args.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class});
        // The bridge class need not be public, so access is forced before invoking.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    @Test
    public void gamePageIsHookedItsBatchesAnsweredAndACanvasSwitchesToOcr() throws Exception {
        start(false);
        RecordingWebView web = gamePage();
        String script = asset("gt_inject.js");
        // Polls until the full inject script appears among the evaluations, which shows the page
        // was hooked.
        await(() -> web.scripts.contains(script));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // start sets no target language, so en comes from the config default. It must close the
        // first evaluation.
        assertTrue(web.scripts.get(0).endsWith("window.__GT.lang='en';"));
        assertEquals(EngineType.H5_DOM, GameTranslationSdk.getTranslationStatus().engine.engineType);

        // A batch is sent only once a patch version above 0 is loaded, so the known term can be
        // answered.
        await(() -> GameTranslationSdk.getTranslationStatus().patchVersion > 0);
        // Only the first of the two texts has a translation. The apply call carries just that
        // pair, and the second text is kept as a missing term until flushTerms sends it.
        callBridge(web, "requestBatch", "[\"开始游戏\",\"未收录网页文本\"]");
        await(() -> web.scripts.contains("window.__GT.apply('{\"开始游戏\":\"Start game\"}');"));
        GameTranslationSdk.flushTerms();
        await(() -> server.translation.termReports.toString().contains("未收录网页文本"));

        // A WebView hooked by hand gets the same script and its own answers.
        RecordingWebView byHand = new RecordingWebView(web.getContext());
        GameTranslationSdk.translateWebView(byHand);
        await(() -> byHand.scripts.contains(script));
        callBridge(byHand, "requestBatch", "[\"领取\"]");
        await(() -> byHand.scripts.contains("window.__GT.apply('{\"领取\":\"Claim\"}');"));
        // Answers go only to the WebView that asked: the original page never receives the
        // hand-hooked page's translation.
        assertTrue(web.scripts.stream().noneMatch(s -> s.contains("Claim")));

        // reportCanvas moves the engine from H5_DOM to H5_CANVAS. The main looper has to run
        // before the status shows the switch.
        callBridge(web, "reportCanvas");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EngineType.H5_CANVAS, GameTranslationSdk.getTranslationStatus().engine.engineType);
    }

    /** Lets background font encodings finish and their evaluations run. */
    private static void settle() throws InterruptedException {
        // A fixed sleep rather than await, because the caller must also show that nothing more
        // arrives. 500 ms is the time allowed for the encode threads.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void patchFontIsPushedInChunksOncePerVersion() throws Exception {
        start(true);
        RecordingWebView web = gamePage();
        // installFont names the family. The data then follows as fontChunk(index,total,'base64')
        // calls.
        await(() -> web.scripts.contains("window.__GT&&window.__GT.installFont&&window.__GT.installFont('GtPatchSans');"));
        String prefix = "window.__GT&&window.__GT.fontChunk&&window.__GT.fontChunk(";
        List<String> chunks = web.scripts.stream().filter(s -> s.startsWith(prefix)).collect(Collectors.toList());
        // total is read from the first chunk, which skips the prefix plus "0," (two characters)
        // and stops at ",'". For example, fontChunk(0,3,'AAAA') gives 3.
        int total = Integer.parseInt(chunks.get(0).substring(prefix.length() + 2, chunks.get(0).indexOf(",'")));
        StringBuilder b64 = new StringBuilder();
        for (int i = 0; i < total; i++) {
            String chunk = chunks.get(i);
            // Chunks must arrive in index order with a constant total. The base64 between the
            // quotes is concatenated, and decoding it must give exactly the bytes of the font
            // file.
            assertTrue(chunk.startsWith(prefix + i + "," + total + ",'"));
            b64.append(chunk, chunk.indexOf('\'') + 1, chunk.lastIndexOf('\''));
        }
        assertArrayEquals(Files.readAllBytes(Paths.get(CocosJsBridge.fontPatchPath())), Base64.decode(b64.toString(), 0));

        // Re-injected after the one-second throttle: the script again, the font not. (Two pushes
        // started before the first has recorded its version may both reach the page.)
        settle();
        long pushed = web.scripts.stream().filter(s -> s.startsWith(prefix)).count();
        int injected = web.scripts.size();
        // Advancing the looper 1100 ms passes the one-second throttle. Waiting for the list to
        // grow confirms the re-injection happened before the chunk count is compared again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        await(() -> web.scripts.size() > injected);
        settle();
        assertEquals(pushed, web.scripts.stream().filter(s -> s.startsWith(prefix)).count());
    }

    @Test
    public void cocosScriptIsHandedToTheEngineUntilTheHookReportsIn() throws Exception {
        start(false);
        // The SDK is one instance kept across tests, so the hook-installed flag is cleared here.
        // The Cocos script is handed to the engine only while it is false.
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(GameTranslationSdk.class, "INSTANCE"), "cocosJsHookInstalled", false);
        // The engine bridge class records evaluated strings in a static list, which is emptied so
        // the counts start at zero.
        Cocos2dxJavascriptJavaBridge.evaluated.clear();
        GameTranslationSdk.attachActivity(Robolectric.buildActivity(Cocos2dxGameActivity.class).setup().get());
        assertEquals(EngineType.COCOS, GameTranslationSdk.getTranslationStatus().engine.engineType);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Within one second the script is evaluated twice. The first evaluation is the asset
        // wrapped in a function with try/catch.
        assertEquals(2, Cocos2dxJavascriptJavaBridge.evaluated.size());
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated.get(0).startsWith("(function(){try{" + asset("gt_cocos_inject.js") + "\n}catch(e){"));

        // This diagnostic text marks the hook as installed. After it, three more seconds add no
        // evaluations, so the hand-over stops.
        CocosJsBridge.reportDiagnostic("cocos js hook installed");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(2, Cocos2dxJavascriptJavaBridge.evaluated.size());
    }
}
