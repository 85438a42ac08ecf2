/*
 * Finds WebViews in a view tree, enables JavaScript on each, registers a bridge object named
 * GtTranslateBridge and evaluates a bundled asset script in the page. The page sends batches of
 * source strings back through the bridge. They are translated on a background thread via the core,
 * and the hits go back to the sending WebView as a JSON map passed to window.__GT.apply. Each
 * injection first seeds window.__GT with the target language, then runs the script, then pushes a
 * patched font as base64 chunks, tracked per WebView and font version. Weak-keyed collections hold
 * the WebViews so that tracking alone does not keep them reachable.
 */
package com.gt.translate.inject;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.gt.translate.core.TranslationCore;
import com.gt.translate.engine.EngineType;
import com.gt.translate.font.FontPatchManager;
import com.gt.translate.model.TranslationResult;
import com.gt.translate.util.GtLog;
import com.gt.translate.util.IoUtils;
import com.gt.translate.util.MainThread;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WebView engine – injects a JS snippet and answers its translation requests
 * through a JS bridge.
 */
public final class WebViewTranslator {

    /**
     * Called on the main thread after the page script calls reportCanvas on the bridge.
     */
    public interface CanvasListener {
        void onCanvasDetected();
    }

    private final TranslationCore core;
    /**
     * Most recently attached WebView, the target of refresh() and the one-argument applyMap.
     */
    private WeakReference<WebView> webViewRef = new WeakReference<>(null);
    private int attachedWebViewHash;
    private final Set<WebView> attachedWebViews =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Uptime in milliseconds of the last injection per WebView, used to throttle repeated attach
     * calls.
     */
    private final Map<WebView, Long> lastInjectTimes = new WeakHashMap<>();
    private final String injectJs;
    @Nullable
    private CanvasListener canvasListener;

    /**
     * Read once into a local in pushFont, so a concurrent setter cannot swap managers partway
     * through a push.
     */
    @Nullable private volatile FontPatchManager fontPatchManager;
    /**
     * Font version last pushed into each WebView; pushFont does nothing while it matches the
     * manager's loaded version.
     */
    private final Map<WebView, Integer> pushedFontVersions = new WeakHashMap<>();

    /**
     * Chunk size in characters; for example 1,200,000 base64 chars give (1,200,000 + 524,287) /
     * 524,288 = 3 chunks of 524,288, 524,288 and 151,424.
     */
    private static final int FONT_CHUNK_CHARS = 512 * 1024;

    public WebViewTranslator(Context context, TranslationCore core) {
        this.core = core;
        // Null when the asset cannot be read, in which case inject() never evaluates anything.
        this.injectJs = loadJs(context);
    }

    public void setCanvasListener(@Nullable CanvasListener listener) {
        this.canvasListener = listener;
    }

    public void setFontPatchManager(@Nullable FontPatchManager fontPatchManager) {
        this.fontPatchManager = fontPatchManager;
    }

    /** Re-push the font to every attached WebView (e.g. after it has arrived). */
    public void refreshFont() {
        // Loops over a copy of the weak set, so attachments made meanwhile do not disturb the
        // loop.
        for (WebView webView : new ArrayList<>(attachedWebViews)) {
            pushFont(webView);
        }
    }

    /** Find and hook every WebView in the Activity view tree. */
    public boolean tryAttach(Activity activity) {
        View root = activity.getWindow().getDecorView();
        return tryAttach(root);
    }

    public boolean tryAttach(View root) {
        List<WebView> webViews = findWebViews(root);
        for (WebView webView : webViews) {
            attach(webView);
        }
        // True whenever at least one WebView was found, even if every one was already attached.
        return !webViews.isEmpty();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    public void attach(WebView webView) {
        int id = System.identityHashCode(webView);
        webViewRef = new WeakReference<>(webView);
        attachedWebViewHash = id;
        webView.getSettings().setJavaScriptEnabled(true);
        // add returns true only for a WebView not yet in the set, so each WebView gets exactly one
        // Bridge and one pair of attach log lines.
        boolean firstAttach = attachedWebViews.add(webView);
        if (firstAttach) {
            webView.addJavascriptInterface(new Bridge(webView), "GtTranslateBridge");
            GtLog.i("H5 attach WebView@" + id + " url=" + safeUrl(webView));
            GtLog.i("H5 attach detail " + describe(webView));
        }
        long now = SystemClock.uptimeMillis();
        Long lastInject = lastInjectTimes.get(webView);
        // A first attach always injects; after that, for example, attach at 5000 ms then 5800 ms
        // skips (800 is not over 1000), while 6100 ms injects again.
        if (firstAttach || lastInject == null || now - lastInject > 1000L) {
            lastInjectTimes.put(webView, now);
            inject(webView);
        }
    }

    /**
     * Re-injects only into the most recently attached WebView, not every attached one.
     */
    public void refresh() {
        inject();
    }

    private void inject() {
        inject(webViewRef.get());
    }

    private void inject(@Nullable WebView webView) {
        if (webView == null || injectJs == null) {
            return;
        }
        // Posted to the main thread so the language seed, the script and the font push run in that
        // order on the WebView's thread.
        MainThread.post(() -> {
            try {
                // Seed __GT with the active language; if the language changed since the last
                // injection, drop all caches + memos so freshly-selected words re-translate.
                String lang = core.getTargetLanguage();
                // On the first injection __GT.lang is unset, so nothing is cleared and only the
                // language is stored.
                webView.evaluateJavascript(
                        "window.__GT=window.__GT||{};"
                        + "if(window.__GT.lang&&window.__GT.lang!='" + lang + "')"
                        + "{window.__GT.tmap={};window.__GT.requested={};"
                        + "window.__GT.layaNodes=[];}"
                        + "window.__GT.lang='" + lang + "';",
                        null);
                webView.evaluateJavascript(injectJs, value ->
                        GtLog.i("H5 inject done WebView@" + System.identityHashCode(webView)
                                + " url=" + safeUrl(webView)));
                pushFont(webView);
            } catch (Exception e) {
                GtLog.w("JS inject failed: " + e.getMessage());
            }
        });
    }

    /**
     * Push the patched game font into this page as chunked base64, then install it. Once per
     * WebView per font version. No-op until the font has been generated.
     */
    private void pushFont(@Nullable WebView webView) {
        if (webView == null) return;
        FontPatchManager manager = fontPatchManager;
        if (manager == null || !manager.hasTtf()) return;
        int version = manager.loadedVersion();
        Integer pushed = pushedFontVersions.get(webView);
        // Compares by value after unboxing; a missing entry means this WebView has never received
        // a font.
        if (pushed != null && pushed == version) return;
        // The base64 text is built off the main thread, then evaluation is posted back to it.
        MainThread.background(() -> {
            String b64 = manager.ttfBase64();
            String family = manager.fontFamily();
            // Returns without recording a version, so a later refreshFont or injection retries.
            if (b64.isEmpty() || family.isEmpty()) return;
            MainThread.post(() -> {
                try {
                    int total = (b64.length() + FONT_CHUNK_CHARS - 1) / FONT_CHUNK_CHARS;
                    for (int i = 0; i < total; i++) {
                        int start = i * FONT_CHUNK_CHARS;
                        int end = Math.min(start + FONT_CHUNK_CHARS, b64.length());
                        String chunk = b64.substring(start, end);
                        // Standard base64 has no quotes or backslashes, so chunks go into the
                        // single-quoted literal unescaped; each call is guarded so it does nothing
                        // if window.__GT or fontChunk is absent.
                        webView.evaluateJavascript(
                                "window.__GT&&window.__GT.fontChunk&&window.__GT.fontChunk("
                                        + i + "," + total + ",'" + chunk + "');", null);
                    }
                    webView.evaluateJavascript(
                            "window.__GT&&window.__GT.installFont&&window.__GT.installFont('"
                                    + escapeJs(family) + "');", null);
                    // Recorded once all calls are issued without a Java exception; this does not
                    // confirm the page installed the font.
                    pushedFontVersions.put(webView, version);
                    GtLog.i("H5 font pushed bytes=" + b64.length() + " chunks=" + total
                            + " family=" + family + " WebView@" + System.identityHashCode(webView));
                } catch (Exception e) {
                    GtLog.w("H5 font push failed: " + e.getMessage());
                }
            });
        });
    }

    private static String escapeJs(String s) {
        // Backslashes are doubled first so the escapes added for quotes are not doubled again; for
        // example it's becomes it\'s.
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    /** Receives a batch of untranslated source texts from the JS Bridge. */
    private void resolveBatch(String jsonArray, WebView sourceWebView) {
        // Each item is translated through core.translate on a background thread, so the bridge
        // call returns at once.
        MainThread.background(() -> {
            try {
                JSONArray arr = new JSONArray(jsonArray);
                JSONObject map = new JSONObject();
                int hits = 0;
                // Per-item detail is only built and logged for batches of 20 or fewer.
                StringBuilder detail = arr.length() <= 20 ? new StringBuilder() : null;
                for (int i = 0; i < arr.length(); i++) {
                    String source = arr.optString(i, null);
                    // Entries that have no value are skipped and are not counted as hits.
                    if (source == null) {
                        continue;
                    }
                    TranslationResult r = core.translate(source, "webview");
                    if (detail != null) {
                        if (detail.length() > 0) detail.append(" | ");
                        detail.append(source).append("=>")
                                .append(r.isHit() ? r.target : "MISS");
                    }
                    // Only hits go into the map; misses are only counted in the log.
                    if (r.isHit()) {
                        map.put(source, r.target);
                        hits++;
                    }
                }
                GtLog.i("H5 resolveBatch items=" + arr.length()
                        + " hits=" + hits + " misses=" + (arr.length() - hits));
                if (detail != null) GtLog.i("H5 resolveBatch detail " + detail);
                if (map.length() > 0) {
                    // Sent to the WebView that made the request rather than the most recently
                    // attached one.
                    applyMap(map.toString(), sourceWebView);
                }
            } catch (Exception e) {
                GtLog.w("resolveBatch failed: " + e.getMessage());
            }
        });
    }

    private void applyMap(String mapJson) {
        applyMap(mapJson, webViewRef.get());
    }

    private void applyMap(String mapJson, @Nullable WebView webView) {
        if (webView == null) return;
        // Makes the JSON fit in a single-quoted JS literal while keeping its own escapes; for
        // example {"it's":"ok"} becomes {"it\'s":"ok"}, which JS reads back unchanged.
        String escaped = mapJson.replace("\\", "\\\\").replace("'", "\\'");
        MainThread.post(() -> {
            try {
                webView.evaluateJavascript("window.__GT.apply('" + escaped + "');", null);
            } catch (Exception e) {
                GtLog.w("applyMap failed: " + e.getMessage());
            }
        });
    }

    private static @Nullable String loadJs(Context context) {
        // The stream is closed by try-with-resources whether or not reading succeeds.
        try (InputStream in = context.getAssets().open("gt_translation/gt_inject.js")) {
            return IoUtils.readText(in);
        } catch (Exception e) {
            GtLog.e("gt_inject.js missing", e);
            return null;
        }
    }

    private static List<WebView> findWebViews(View root) {
        List<WebView> out = new ArrayList<>();
        collectWebViews(root, out);
        return out;
    }

    private static void collectWebViews(View root, List<WebView> out) {
        if (root == null) return;
        // Descent stops at a WebView, so any WebView nested under another is not collected; the
        // search is depth-first in child order.
        if (root instanceof WebView) {
            out.add((WebView) root);
            return;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectWebViews(group.getChildAt(i), out);
            }
        }
    }

    private static String safeUrl(WebView webView) {
        try {
            String url = webView.getUrl();
            return url == null ? "" : url;
        } catch (Exception e) {
            return "";
        }
    }

    private static String describe(WebView webView) {
        try {
            return "class=" + webView.getClass().getName()
                    + " size=" + webView.getWidth() + "x" + webView.getHeight()
                    + " shown=" + webView.isShown()
                    + " visibility=" + visibilityName(webView.getVisibility());
        } catch (Exception e) {
            return "describe failed: " + e.getMessage();
        }
    }

    private static String visibilityName(int visibility) {
        switch (visibility) {
            case View.VISIBLE:
                return "VISIBLE";
            case View.INVISIBLE:
                return "INVISIBLE";
            case View.GONE:
                return "GONE";
            default:
                // Values other than the three known constants are logged as their number.
                return String.valueOf(visibility);
        }
    }

    public EngineType engineType() {
        return EngineType.H5_DOM;
    }

    /**
     * One Bridge per WebView. Its methods are called from the page on a WebView background thread,
     * not the main thread.
     */
    private final class Bridge {
        private final WeakReference<WebView> sourceRef;

        Bridge(WebView webView) {
            sourceRef = new WeakReference<>(webView);
        }

        @JavascriptInterface
        public void requestBatch(String jsonArray) {
            GtLog.i("H5 requestBatch len=" + (jsonArray == null ? 0 : jsonArray.length()));
            // If the WebView is no longer reachable, the batch is still translated but applyMap
            // returns early on the null view; a null or malformed payload fails inside the
            // background task and is only logged.
            resolveBatch(jsonArray, sourceRef.get());
        }

        @JavascriptInterface
        public void reportCanvas() {
            GtLog.i("H5 canvas page detected -> OCR fallback");
            // Checked here to avoid a needless post, then again on the main thread because the
            // listener may be cleared in between.
            if (canvasListener != null) {
                MainThread.post(() -> {
                    if (WebViewTranslator.this.canvasListener != null) {
                        WebViewTranslator.this.canvasListener.onCanvasDetected();
                    }
                });
            }
        }

        @JavascriptInterface
        public void reportDiagnostic(String message) {
            GtLog.i("H5 diag " + (message == null ? "" : message));
        }
    }
}
