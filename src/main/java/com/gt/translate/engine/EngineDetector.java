/*
 * Picks an engine type, support level and translation strategy for the host app by combining
 * install-time evidence (file names in the native library directory, bundled asset paths) with
 * runtime evidence (the foreground activity's class name, classes loadable by name, and the class
 * names and WebViews in its view tree). detect gathers the library, metadata and runtime signals
 * first and records IL2CPP, MONO and GLOBAL_METADATA features. It then walks a fixed priority
 * chain where the first match wins: Unity, Cocos, Egret, WebView, plain Android views, then
 * unknown. findWebView is public and static and works on any root view.
 */
package com.gt.translate.engine;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.gt.translate.util.GtLog;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Classifies the host app's game engine from the native library names in the APK, bundled
 * assets, loaded class names and the foreground activity hierarchy.
 */
public final class EngineDetector {

    /**
     * Matched by exact file name through List.contains, so only these precise names count, not
     * prefixes.
     */
    private static final List<String> UNITY_LIBS =
            Arrays.asList("libunity.so", "libil2cpp.so", "libmono.so");
    private static final List<String> EGRET_LIBS = Arrays.asList("libegret.so");
    private static final List<String> COCOS_LIBS = Arrays.asList(
            "libcocos2djs.so", "libcocos2dlua.so", "libcocos2dcpp.so", "libcocos.so",
            "libgame.so", "libf.so");

    private final Context context;

    public EngineDetector(Context appContext) {
        // Holds the application context rather than the one passed in, so the detector does not
        // keep an activity reachable.
        this.context = appContext.getApplicationContext();
    }

    /**
     * With a null foreground every window-based check is skipped; without library, asset or class
     * evidence the result is then UNKNOWN with OCR_ONLY. A new EngineInfo is built on each call.
     */
    public EngineInfo detect(@Nullable Activity foreground) {
        EngineInfo info = new EngineInfo();
        String[] libs = listNativeLibs();

        boolean hasUnity = anyMatch(libs, UNITY_LIBS);
        boolean hasCocos = anyMatch(libs, COCOS_LIBS);
        boolean hasEgret = anyMatch(libs, EGRET_LIBS);
        // These features are recorded whichever engine branch is chosen below.
        boolean hasIl2cpp = contains(libs, "libil2cpp.so");
        boolean hasMono = contains(libs, "libmono.so");
        // Either of two asset locations counts; each probe opens and closes the asset.
        boolean hasMetadata =
                assetExists("bin/Data/Managed/Metadata/global-metadata.dat")
                        || assetExists("bin/Data/Metadata/global-metadata.dat");

        if (hasIl2cpp) {
            info.addFeature("IL2CPP");
        }
        if (hasMono) {
            info.addFeature("MONO");
        }
        if (hasMetadata) {
            info.addFeature("GLOBAL_METADATA");
        }

        // ── Runtime evidence: foreground activity, loaded classes and view tree ──
        String fgClass = foreground == null ? "" : foreground.getClass().getName();
        // Substring match on the activity's fully qualified class name.
        boolean unityPlayer = fgClass.contains("UnityPlayer");
        // The lower-case "cocos" test matches anywhere in the name, so
        // com.example.cocosgame.MainActivity counts as Cocos.
        boolean cocosClass = fgClass.contains("Cocos2dx") || fgClass.contains("cocos");
        // Class.forName here uses this class's loader, so these are true only when the Cocos
        // classes are loadable through it.
        boolean runtimeCocos =
                classExists("org.cocos2dx.lib.Cocos2dxGLSurfaceView")
                        || classExists("org.cocos2dx.lib.Cocos2dxRenderer")
                        || classExists("org.cocos2dx.lib.Cocos2dxActivity");
        // Scans the whole decor view tree and stops at the first view whose class name contains
        // "org.cocos2dx.".
        boolean cocosViewTree =
                foreground != null
                        && containsClassName(foreground.getWindow().getDecorView(), "org.cocos2dx.");

        // Unity is tested first, so an APK shipping both libunity.so and a Cocos library is
        // classified as Unity.
        if (hasUnity || unityPlayer) {
            info.engineType = EngineType.UNITY;
            info.supportLevel = EngineInfo.SupportLevel.DETECT_ONLY;
            info.selectedStrategy = "OCR_OVERLAY";
            info.fallbackReason = "no native adapter matched; using OCR";
            GtLog.i("Engine detected: UNITY " + info.runtimeFeatures);
        } else if (hasCocos || cocosClass || runtimeCocos || cocosViewTree
                || assetExists("assets/project.json")
                || assetExists("src/project.dev.js")) {
            // The two asset probes in the condition above run only when every earlier Cocos signal
            // is false, because || short-circuits.
            info.engineType = EngineType.COCOS;
            info.supportLevel = EngineInfo.SupportLevel.DETECT_ONLY;
            info.selectedStrategy = "OCR_OVERLAY";
            info.fallbackReason = "no native adapter matched; using OCR";
            info.addFeature("COCOS");
            GtLog.i("Engine detected: COCOS " + info.runtimeFeatures);
        } else if (hasEgret || classExists("org.egret.runtime.component.label.TextBitmap")) {
            // The TextBitmap class probe catches an Egret runtime even when libegret.so is absent
            // from the library directory.
            info.engineType = EngineType.EGRET;
            info.supportLevel = EngineInfo.SupportLevel.FULL;
            info.selectedStrategy = "EGRET_TEXTBITMAP";
            info.addFeature("EGRET");
            GtLog.i("Engine detected: EGRET " + info.runtimeFeatures);
        } else if (foreground != null && findWebView(foreground.getWindow().getDecorView()) != null) {
            // Reached when no engine matched and the window holds at least one WebView;
            // findWebView returns one even if it is invisible or zero-sized.
            info.engineType = EngineType.H5_DOM;
            info.supportLevel = EngineInfo.SupportLevel.FULL;
            info.selectedStrategy = "WEBVIEW_DOM_INJECT";
            info.addFeature("WEBVIEW");
            GtLog.i("Engine detected: H5 (WebView present)");
        } else if (foreground != null) {
            // Any other foreground activity falls back to replacing text in its native view tree.
            info.engineType = EngineType.ANDROID_VIEW;
            info.supportLevel = EngineInfo.SupportLevel.FULL;
            info.selectedStrategy = "VIEW_TREE_REPLACE";
            GtLog.i("Engine detected: ANDROID_VIEW");
        } else {
            // Only reached without a foreground activity and without library, asset or class
            // evidence.
            info.engineType = EngineType.UNKNOWN;
            info.supportLevel = EngineInfo.SupportLevel.OCR_ONLY;
            info.selectedStrategy = "OCR_OVERLAY";
            info.fallbackReason = "no foreground activity yet";
        }
        return info;
    }

    /**
     * Find the largest visible WebView in the view tree. Ties break to the first encountered.
     */
    @Nullable
    public static WebView findWebView(View root) {
        // Single-element arrays let the recursive helper carry the current best match and its area
        // across calls.
        WebView[] best = new WebView[1];
        // Starting at -1 lets an invisible or zero-sized WebView still be chosen when it is the
        // only one.
        int[] bestArea = new int[] {-1};
        findBestWebView(root, best, bestArea);
        return best[0];
    }

    private static void findBestWebView(View root, WebView[] best, int[] bestArea) {
        if (root == null) {
            return;
        }
        if (root instanceof WebView) {
            int area = visibleArea(root);
            // Strict greater-than keeps the earlier WebView in depth-first pre-order on a tie; two
            // visible 100x200 WebViews both score 20000 and the first visited stays.
            if (area > bestArea[0]) {
                best[0] = (WebView) root;
                bestArea[0] = area;
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            // WebView is itself a ViewGroup, so children nested under a WebView are searched too.
            for (int i = 0; i < vg.getChildCount(); i++) {
                findBestWebView(vg.getChildAt(i), best, bestArea);
            }
        }
    }

    private static int visibleArea(View v) {
        // Only the view's own visibility is checked, not its ancestors'.
        if (v.getVisibility() != View.VISIBLE) {
            return 0;
        }
        int w = Math.max(0, v.getWidth());
        int h = Math.max(0, v.getHeight());
        // Plain int product; a 1080x2400 view gives 2592000.
        return w * h;
    }

    private String[] listNativeLibs() {
        try {
            // File.list returns null when the path is not a readable directory, which is mapped to
            // an empty array.
            String dir = context.getApplicationInfo().nativeLibraryDir;
            File d = new File(dir);
            String[] names = d.list();
            return names == null ? new String[0] : names;
        } catch (Exception ignored) {
            return new String[0];
        }
    }

    private boolean assetExists(String path) {
        try {
            // Existence is tested by actually opening the asset; any exception, such as a missing
            // file, means absent.
            InputStream in = context.getAssets().open(path);
            if (in != null) {
                in.close();
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Depth-first, returning true on the first view whose class name contains needle; null root
     * gives false.
     */
    private static boolean containsClassName(View root, String needle) {
        if (root == null) {
            return false;
        }
        String cls = root.getClass().getName();
        if (cls.contains(needle)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (containsClassName(vg.getChildAt(i), needle)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean classExists(String className) {
        try {
            // Catching Throwable also treats linkage errors as absent; Class.forName initializes a
            // found class, so its static initializers run here.
            Class.forName(className);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Exact string equality through List.contains; an empty haystack gives false.
     */
    private static boolean anyMatch(String[] haystack, List<String> needles) {
        for (String h : haystack) {
            if (needles.contains(h)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(String[] haystack, String needle) {
        for (String h : haystack) {
            if (needle.equals(h)) {
                return true;
            }
        }
        return false;
    }
}
