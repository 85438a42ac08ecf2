package com.selroza.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telnorel.channeladapter.YGChannelApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/**
 * The toolbox as the host starts it, mode choice, H5 injection and the Cocos probe report. Only the
 * host's test runs the app's Application: elsewhere the translation SDK would script the WebViews too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeedEngineManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @Config(application = YGChannelApplication.class)
    public void hostConfiguresSpeedForTheGameWebView() {
        // Under the host's Application, the toolbox is already in H5_FULLTIME_PREINJECT before the
        // test does anything.
        assertEquals(SpeedMode.H5_FULLTIME_PREINJECT, AndroidToolbox.getMode());
        WebView web = webActivity();
        // One second of main-looper time is enough for the host's toolbox to inject speed 2.0 with
        // the hooks enabled.
        idle(Duration.ofSeconds(1));
        assertTrue(js(web).contains("var s=2.0;var enabled=true;"));
        // Switches the shared toolbox off for the tests that follow.
        AndroidToolbox.configure(app, null);
    }

    @Test
    public void modeChoosesEngine() {
        SpeedEngineManager manager = manager();
        // Each pair holds a mode and the expected engine name prefix; a null config is logged as
        // DISABLED mode.
        Object[][] cases = {{null, "Noop"}, {SpeedMode.DISABLED, "Noop"}, {SpeedMode.SDK_AUTO, "Noop"},
                {SpeedMode.COCOS_ENGINE, "Native"}, {SpeedMode.UNITY_BRIDGE, "Native"},
                {SpeedMode.H5_JS_TIME, "H5Web"}, {SpeedMode.DEFAULT, "H5Web"}};
        for (Object[] c : cases) {
            manager.configure(app, c[0] == null ? null : config((SpeedMode) c[0], 1f, null, "", ""));
            // Only the latest matching log line counts, so the lines from earlier iterations do
            // not mask a wrong engine.
            assertEquals("SpeedEngineManager.configure engine=" + c[1] + "SpeedEngine mode="
                    + (c[0] == null ? SpeedMode.DISABLED : c[0]), lastLog("SpeedEngineManager.configure engine="));
        }
        manager.configure(app, null);
    }

    @Test
    public void h5ScriptFollowsEnabledAndConfiguredSpeed() {
        SpeedEngineManager manager = manager();
        WebView web = webActivity();
        // In H5_FULLTIME_ON_ENABLE mode nothing is injected while disabled, even after two
        // seconds.
        manager.configure(app, config(SpeedMode.H5_FULLTIME_ON_ENABLE, 3f, null, "", ""));
        idle(Duration.ofSeconds(2));
        assertNull(js(web));
        manager.setEnabled(true);
        // Duration.ZERO runs only tasks that are already due, so the script must be sent as soon
        // as the flag is set.
        idle(Duration.ZERO);
        assertTrue(js(web).contains("var s=3.0;var enabled=true;"));
        // Changing the mode while enabled injects again at once with the new speed and the Date
        // replacement.
        manager.configure(app, config(SpeedMode.H5_FULLTIME_PREINJECT, 1.5f, null, "", ""));
        idle(Duration.ZERO);
        assertTrue(js(web).contains("var s=1.5;var enabled=true;"));
        assertTrue(js(web).contains("window.Date=SpeedDate;"));
        manager.setEnabled(false);
        idle(Duration.ZERO);
        // Disabling sends a script with speed 1.0 and enabled false instead of sending nothing.
        assertTrue(js(web).contains("var s=1.0;var enabled=false;"));
        manager.configure(app, null);
        idle(Duration.ZERO);
    }

    @Test
    public void iframeModeWrapsClientAndInjectsFetchedDocuments() throws Exception {
        StandInServer server = StandInServer.start(0);
        // moved.html answers with a 302 redirect, and every other path returns UTF-8 HTML with a
        // cookie and an Expires header, so the test can check what the interceptor copies.
        server.http.createContext("/game/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("moved.html")) {
                exchange.getResponseHeaders().set("Location", "/game/x.html");
                StandInServer.reply(exchange, 302, "text/html", new byte[0]);
            } else {
                exchange.getResponseHeaders().add("Set-Cookie", "sid=7; Path=/");
                exchange.getResponseHeaders().add("Expires", "0");
                StandInServer.reply(exchange, 200, "text/html; charset=utf-8",
                        "<html><head><title>游戏</title></head><body>开始</body></html>".getBytes(StandardCharsets.UTF_8));
            }
        });
        try {
            SpeedEngineManager manager = manager();
            WebView web = webActivity();
            boolean[] finished = new boolean[1];
            // The client set here is replaced when the mode is configured, and it must still
            // receive the page events.
            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    finished[0] = true;
                }
            });
            manager.configure(app, config(SpeedMode.H5_IFRAME_PREINJECT, 2f, null, "", ""));
            idle(Duration.ZERO);
            WebViewClient client = web.getWebViewClient();
            // The installed client is the iframe wrapper, and calling onPageFinished on it reaches
            // the client set earlier.
            assertTrue(client.getClass().getName().endsWith("IframeInjectingWebViewClient"));
            client.onPageFinished(web, "x");
            assertTrue(finished[0]);

            String base = server.baseUrl() + "/game/";
            // A sub-frame HTML request is fetched and rewritten: the script goes right after
            // <head>, the non-ASCII text stays intact, Expires is kept and the Set-Cookie value
            // lands in CookieManager.
            WebResourceResponse page = client.shouldInterceptRequest(web, request(base + "x.html", false));
            String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.startsWith("<html><head><script>(function(){if(window.__aiquIframeSpeedInstalled)"));
            assertTrue(html.endsWith("</script><title>游戏</title></head><body>开始</body></html>"));
            assertEquals("0", page.getResponseHeaders().get("Expires"));
            assertEquals("sid=7", CookieManager.getInstance().getCookie(base + "x.html"));
            // Null means the WebView loads the request itself: main-frame requests, pay.html, a
            // script URL with a query and a redirecting page all pass through.
            assertNull(client.shouldInterceptRequest(web, request(base + "x.html", true)));
            assertNull(client.shouldInterceptRequest(web, request(base + "pay.html", false)));
            assertNull(client.shouldInterceptRequest(web, request(base + "main.js?v=1", false)));
            assertNull(client.shouldInterceptRequest(web, request(base + "moved.html", false)));
            manager.configure(app, null);
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void cocosProbeReportsOnceWithDiagnostics() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            SpeedEngineManager manager = manager();
            // The engine hint " cocos " has spaces around it, and the config base URL points the
            // report at the local server.
            manager.configure(app, new SpeedConfig(SpeedMode.COCOS_AUTO_PROBE, 1f, List.of("t5_probe"), "",
                    server.baseUrl() + "/api/toolbox/config/", "com.example.game", "爆射奇兵", " cocos "));
            // Waits up to 5 s for the first report before enabling.
            for (long end = System.currentTimeMillis() + 5000; server.toolbox.reports.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
            // Enabling after the probe has run and waiting 700 ms still leaves exactly one report.
            manager.setEnabled(true);
            Thread.sleep(700);
            assertEquals(1, server.toolbox.reports.size());
            JSONObject report = server.toolbox.reports.get(0);
            assertEquals("COCOS", report.getString("engine"));
            assertEquals("COCOS_DT_SAFE", report.getString("recommendedSpeedMode"));
            // The diagnostics are a JSON string inside probeFeatures; "patched" lists the hook
            // named in the config.
            JSONObject diagnostics = new JSONObject(report.getJSONObject("probeFeatures").getString("diagnostics"));
            assertEquals("[\"t5_probe\"]", diagnostics.getJSONArray("patched").toString());
            manager.configure(app, null);
        } finally {
            server.stop();
        }
    }

    /** A manager of its own, with the host's toolbox switched off so that it injects nothing. */
    private SpeedEngineManager manager() {
        AndroidToolbox.configure(app, null);
        return new SpeedEngineManager();
    }

    /**
     * Also used by NativeSpeedEngineTest; the arguments after base are a fixed package, game name
     * and an empty engine hint.
     */
    static SpeedConfig config(SpeedMode mode, float speed, List<String> hooks, String scope, String base) {
        return new SpeedConfig(mode, speed, hooks, scope, base, "com.example.game", "game", "");
    }

    /**
     * Sets the WebView as the content view of a started Activity instead of leaving it detached.
     */
    private WebView webActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView web = new WebView(activity);
        activity.setContentView(web);
        return web;
    }

    private static void idle(Duration duration) {
        // Advances the main looper's clock and runs the tasks that fall due by then.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static String js(WebView web) {
        // The last script evaluated on the WebView, or null if none was.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /**
     * Scans every log item under the AiquSpeed tag and keeps the latest that starts with the
     * prefix; it returns null when none does.
     */
    private static String lastLog(String prefix) {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AiquSpeed")) {
            if (item.msg.startsWith(prefix)) {
                last = item.msg;
            }
        }
        return last;
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A GET request with no headers, in which only the URL and the main-frame flag vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
