/*
 * Runs screen and region translation end to end over OCR. A Game activity draws large labels;
 * attaching it and showing the floating tool prepares the SDK. translate, or taps on the floating
 * ball, then start a capture whose recognized blocks are looked up on the local backend. Results
 * are read back from the overlay the SDK adds to the activity's content, found by simple class
 * name and reflection, and from the term reports the server collects after flushTerms. init
 * reinitializes the SDK before every test and waits for a glossary patch, while one server is
 * shared through a static field.
 */
package com.gt.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.gt.translate.SdkTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gt.translate.core.ScreenTranslationSummary;
import com.gt.translate.core.TranslateCallback;
import com.gt.translate.floating.FloatingToolManager;
import com.gt.translate.screenshot.OverlayBlock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import standin.StandInServer;

/**
 * Screen translation by OCR through the libgtocr stand-in (Tesseract) and the stand-in backend. All
 * OCR tests live here: the JNI library binds to one sandbox's class loader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenOcrTest {
    /**
     * Started by the first init and reused for every later test. This class does not extend
     * SdkServerTest, so nothing here stops it.
     */
    private static StandInServer server;
    /**
     * The current Game controller, kept so a test can drive the activity through pause, stop and
     * destroy.
     */
    private ActivityController<Game> game;

    /** A game screen: large black labels on white, so Tesseract reads them. */
    public static class Game extends Activity {
        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            // The texts extra is required: without it the array is null and the loop throws
            // NullPointerException.
            for (String text : getIntent().getStringArrayExtra("texts")) {
                TextView label = new TextView(this);
                label.setText(text);
                // Each label is 40 sp black text on white with a 100 px left inset, giving the
                // recognizer large, well-separated lines.
                label.setTextSize(40);
                label.setTextColor(Color.BLACK);
                label.setPadding(100, 20, 20, 20);
                root.addView(label);
            }
            setContentView(root);
        }
    }

    @Before
    public void init() throws Exception {
        if (server == null) server = StandInServer.start(0);
        // Auto-translate and the H5 hook are off, so the only translation work is what a test
        // starts. The target language is en.
        SdkTestSupport.reinit(RuntimeEnvironment.getApplication(), GtConfig.builder().gameName("g").targetLanguage("en")
                .enableAutoTranslate(false).enableH5Hook(false).backendBaseUrl(server.baseUrl() + "/api/translation").build());
        // Lookups of known terms can hit only once a patch version above 0 is loaded.
        await(() -> GameTranslationSdk.getTranslationStatus().patchVersion > 0);
    }

    private Activity game(String... texts) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Game.class).putExtra("texts", texts);
        game = Robolectric.buildActivity(Game.class, intent).setup();
        GameTranslationSdk.attachActivity(game.get());
        // Showing the tool after attach adds the ball's window to WindowManagerGlobal, where
        // ball() looks for it.
        GameTranslationSdk.showFloatingTool();
        idle();
        return game.get();
    }

    private static void idle() {
        // A short 50 ms step runs due main-thread work without jumping far ahead through delayed
        // tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static ScreenTranslationSummary translate(Rect region) throws InterruptedException {
        // A one-element array lets the anonymous callback store the summary; await then polls it.
        ScreenTranslationSummary[] got = new ScreenTranslationSummary[1];
        TranslateCallback callback = new TranslateCallback() {
            @Override public void onSuccess(ScreenTranslationSummary summary) { got[0] = summary; }
            @Override public void onError(String message) { throw new AssertionError(message); }
        };
        // A null region translates the full screen.
        if (region == null) GameTranslationSdk.translateCurrentScreen(callback);
        else GameTranslationSdk.translateRegion(region, callback);
        await(() -> got[0] != null);
        return got[0];
    }

    /** The floating ball: the root of the SDK's panel window. */
    private static View ball() {
        // The global list holds every attached window root. The SDK's panel is told apart by its
        // window title.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : roots) {
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams
                    && "GTTranslationFloatingTool".contentEquals(((WindowManager.LayoutParams) root.getLayoutParams()).getTitle())) {
                return root;
            }
        }
        throw new AssertionError("no floating ball");
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0. The event goes straight to the root view
        // rather than through window input.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Down and up at the same point make a tap, not a drag. The idle afterwards lets the work
     * posted by the click run.
     */
    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
        idle();
    }

    /** The child of the activity's content named simpleName (the overlay's ResultLayer, the ScanView), or null. */
    private static View content(Activity activity, String simpleName) {
        // Only direct children of android.R.id.content are searched, matched by simple class name.
        // The first match wins.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getClass().getSimpleName().equals(simpleName)) return content.getChildAt(i);
        }
        return null;
    }

    private static List<OverlayBlock> overlayBlocks(Activity activity) {
        View layer = content(activity, "ResultLayer");
        // The ResultLayer's second child holds the blocks list. A null return means no overlay is
        // shown.
        return layer == null ? null : ReflectionHelpers.getField(((ViewGroup) layer).getChildAt(1), "blocks");
    }

    @Test
    public void screenTranslationDrawsHitsAndMissesAndReportsMisses() throws Exception {
        Activity activity = game("开始游戏", "神秘宝箱", "勇士");
        ScreenTranslationSummary summary = translate(null);
        // 勇士 is ignored by the backend: recognized, neither drawn nor reported.
        assertEquals(3, summary.blocksRecognized);
        assertEquals(1, summary.blocksTranslated);
        assertEquals(2, summary.blocksMissing);
        List<String> drawn = new ArrayList<>();
        for (OverlayBlock block : overlayBlocks(activity)) drawn.add(block.source + "=" + block.translated + "/" + block.hit);
        // Only hits and reported misses are drawn. A miss keeps its source as translated, with hit
        // false.
        assertEquals("[开始游戏=Start game/true, 神秘宝箱=神秘宝箱/false]", drawn.toString());

        GameTranslationSdk.flushTerms();
        await(() -> server.translation.termReports.toString().contains("神秘宝箱"));
        String reports = server.translation.termReports.toString();
        // The report must name OCR as the capture mode and fullscreen_ocr as the screen.
        assertTrue(reports, reports.contains("\"captureMode\":\"ocr\"") && reports.contains("\"screen\":\"fullscreen_ocr\""));
        assertFalse(reports.contains("勇士"));

        // Clearing must remove the ResultLayer from the activity content.
        GameTranslationSdk.clearScreenTranslation();
        idle();
        assertNull(content(activity, "ResultLayer"));
    }

    @Test
    public void regionTranslationOffsetsItsBlocks() throws Exception {
        Activity activity = game("开始游戏", "神秘宝箱");
        // The second label: content's first child is the Game's vertical LinearLayout, and index 1
        // is its second TextView.
        View second = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        int[] at = new int[2];
        // getLocationInWindow gives the label's top in window coordinates, the space in which both
        // regions are built.
        second.getLocationInWindow(at);
        // The whole label, then a tight crop 3 px around its glyphs (rows 33 to 70 of the label).
        for (Rect region : new Rect[] {new Rect(0, at[1], 320, at[1] + second.getHeight()), new Rect(0, at[1] + 30, 320, at[1] + 73)}) {
            ScreenTranslationSummary summary = translate(region);
            assertEquals(region.toShortString(), 1, summary.blocksRecognized);
            OverlayBlock block = overlayBlocks(activity).get(0);
            assertEquals("神秘宝箱", block.source);
            // The block must lie inside the region, so its bounds must be offset by the region's
            // origin and not start near zero.
            assertTrue(block.bounds.toShortString(), block.bounds.top >= region.top && block.bounds.bottom <= region.bottom);
            // Cleared after each round so get(0) reads the next region's block.
            GameTranslationSdk.clearScreenTranslation();
            idle();
        }
    }

    @Test
    public void ballTranslatesThenClosesAndLeavesCloseModeWhenTheActivityGoes() throws Exception {
        Activity activity = game("开始游戏");
        View ball = ball();
        // Press and release are sent without idling, so the loop below can watch each main-thread
        // task.
        touch(ball, MotionEvent.ACTION_DOWN, 10, 10);
        touch(ball, MotionEvent.ACTION_UP, 10, 10);
        boolean hidden = false;
        // Runs main tasks one at a time and checks visibility after each. The ball is invisible
        // only briefly during the capture, and a bulk idle would miss it.
        for (ShadowLooper main = shadowOf(Looper.getMainLooper()); !main.isIdle(); ) {
            main.runOneTask();
            hidden |= ball.getVisibility() == View.INVISIBLE;
        }
        assertTrue("the ball hides for the capture", hidden);
        // While the capture runs, the description shows the cancel label. Once results are drawn
        // it becomes the close label.
        assertEquals("取消截屏翻译", ball.getContentDescription());
        await(() -> overlayBlocks(activity) != null);
        idle();
        assertEquals(View.VISIBLE, ball().getVisibility());
        assertEquals("Start game", overlayBlocks(activity).get(0).translated);
        assertEquals("关闭屏幕翻译", ball().getContentDescription());

        // A tap in close mode clears the overlay and restores the idle label.
        tap(ball());
        assertNull(content(activity, "ResultLayer"));
        assertEquals("小7翻译", ball().getContentDescription());

        tap(ball());
        // A second tap translates again. Waiting for the close label means an overlay is up before
        // the activity is torn down.
        await(() -> "关闭屏幕翻译".contentEquals(ball().getContentDescription()));
        // The activity goes: the SDK clears the overlay, and the dismiss listener ends close mode.
        game.pause().stop().destroy();
        idle();
        assertNull(content(activity, "ResultLayer"));
        game("开始游戏");
        // The new activity shows the ball again with its close mask GONE, showing that close mode
        // ended with the old activity.
        assertEquals(View.GONE, ball().findViewWithTag("gt-close-mask").getVisibility());
    }

    @Test
    public void tapWhileTranslatingCutsTheBackendRequest() throws Exception {
        Activity activity = game("神秘宝箱");
        // Every server thread waits: the batch request is sent but never answered.
        CountDownLatch release = new CountDownLatch(1);
        // The cast assumes the server uses a ThreadPoolExecutor. One blocking task per possible
        // thread leaves none free to answer.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) server.http.getExecutor();
        for (int i = 0; i < pool.getMaximumPoolSize(); i++) {
            pool.execute(() -> { try { release.await(); } catch (InterruptedException ignored) { } });
        }
        try {
            tap(ball());
            // Seeing translateTermsBatch on the job's stack proves the request is in flight before
            // the cancelling tap.
            await(() -> jobStack().contains("translateTermsBatch"));
            tap(ball());
            // An empty result means no thread is inside process any more: the blocked request was
            // cut rather than waited out.
            await(() -> jobStack().isEmpty());
            idle();
            assertNull(content(activity, "ResultLayer"));
            assertNull(content(activity, "ScanView"));
            assertEquals("小7翻译", ball().getContentDescription());
        } finally {
            // Released even if an assertion fails, so the pool threads are free for later tests
            // that share the server.
            release.countDown();
        }
    }

    /** The stack of the thread running a screen translation job, or "". */
    private static String jobStack() {
        // Scans the stack of every live thread for the translator's process frame and returns the
        // first match.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            String text = Arrays.toString(stack);
            if (text.contains("ScreenshotTranslator.process(")) return text;
        }
        return "";
    }

    @Test
    public void screenWithoutChineseEndsWithNoBlocks() throws Exception {
        Activity activity = game("Hello");
        ScreenTranslationSummary summary = translate(null);
        // Latin-only text gives no blocks at all, so every count is zero, no overlay is added, and
        // the ball returns to its idle label.
        assertEquals(0, summary.blocksRecognized + summary.blocksTranslated + summary.blocksMissing);
        assertNull(content(activity, "ResultLayer"));
        assertEquals("小7翻译", ball().getContentDescription());
    }

    @Test
    public void draggedBallKeepsItsPositionAcrossARestart() throws Exception {
        game("开始游戏");
        View ball = ball();
        WindowManager.LayoutParams before = (WindowManager.LayoutParams) ball.getLayoutParams();
        int x = before.x, y = before.y;
        // A move of 30,50 between down and up drags the window by that offset instead of tapping
        // it.
        touch(ball, MotionEvent.ACTION_DOWN, 0, 0);
        touch(ball, MotionEvent.ACTION_MOVE, 30, 50);
        touch(ball, MotionEvent.ACTION_UP, 30, 50);
        idle();
        WindowManager.LayoutParams moved = (WindowManager.LayoutParams) ball().getLayoutParams();
        assertEquals(x + 30, moved.x);
        assertEquals(y + 50, moved.y);
        assertNull("a drag is no tap", content((Activity) ball.getContext(), "ScanView"));

        GameTranslationSdk.hideFloatingTool();
        // A new manager over the application models a relaunch. It shares no fields with the old
        // one, so the kept position can only come from state the old one stored elsewhere.
        FloatingToolManager restarted = new FloatingToolManager(RuntimeEnvironment.getApplication(), null);
        Activity activity = game("开始游戏");
        // Hides the ball that game() showed, so ball() finds only the new manager's window.
        GameTranslationSdk.hideFloatingTool();
        restarted.onActivityResumed(activity);
        restarted.show();
        idle();
        WindowManager.LayoutParams kept = (WindowManager.LayoutParams) ball().getLayoutParams();
        assertEquals(x + 30, kept.x);
        assertEquals(y + 50, kept.y);
        // Hidden so its window does not stay in the global list for later tests.
        restarted.hide();
        idle();
    }
}
