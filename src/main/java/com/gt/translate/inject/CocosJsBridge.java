/*
 * Static methods called by an injected Cocos JS script to translate text, report diagnostics, and
 * query image capture, image patches and font patches. Helpers are registered beforehand through
 * the attach methods and held in volatile weak references. Each query reads the current referent
 * and falls back to false, a no-op or an empty string when nothing is attached or the object has
 * been collected. Translation and diagnostics go straight to GameTranslationSdk, with text tagged
 * "cocos-js".
 */
package com.gt.translate.inject;

import androidx.annotation.Keep;

import com.gt.translate.GameTranslationSdk;
import com.gt.translate.font.FontPatchManager;
import com.gt.translate.image.ImagePatchManager;
import com.gt.translate.image.TextureCaptureReporter;

import java.lang.ref.WeakReference;

/**
 * Static entry points for the injected Cocos JS script, e.g.
 * - com.gt.translate.inject.CocosJsBridge.translateText(source)
 * - com.gt.translate.inject.CocosJsBridge.reportDiagnostic(message)
 */
@Keep
public final class CocosJsBridge {
    /**
     * Weak references mean the bridge itself never keeps these helpers alive. The volatile fields
     * make a reference swapped by an attach call visible to the thread the script runs on.
     */
    private static volatile WeakReference<TextureCaptureReporter> imageReporter = new WeakReference<>(null);
    private static volatile WeakReference<ImagePatchManager> imagePatchManager = new WeakReference<>(null);
    private static volatile WeakReference<FontPatchManager> fontPatchManager = new WeakReference<>(null);

    private CocosJsBridge() {
    }

    /**
     * Each attach replaces the previous reference, and passing null detaches.
     */
    public static void attachImageCaptureReporter(TextureCaptureReporter reporter) {
        imageReporter = new WeakReference<>(reporter);
    }

    public static void attachImagePatchManager(ImagePatchManager manager) {
        imagePatchManager = new WeakReference<>(manager);
    }

    public static void attachFontPatchManager(FontPatchManager manager) {
        fontPatchManager = new WeakReference<>(manager);
    }

    @Keep
    public static String translateText(String source) {
        return GameTranslationSdk.translateRuntimeText(source, "cocos-js");
    }

    @Keep
    public static void reportDiagnostic(String message) {
        GameTranslationSdk.reportRuntimeDiagnostic(message);
    }

    @Keep
    public static boolean isImageCaptureEnabled() {
        TextureCaptureReporter reporter = imageReporter.get();
        ImagePatchManager patcher = imagePatchManager.get();
        // True when either the reporter is enabled or the patcher holds Cocos source patches, so
        // with patches present this answers true even when no reporter is attached.
        return (reporter != null && reporter.isEnabled())
                || (patcher != null && patcher.hasCocosSourcePatches());
    }

    @Keep
    public static void reportImageAsset(String sourcePath, int width, int height) {
        TextureCaptureReporter reporter = imageReporter.get();
        if (reporter != null) {
            reporter.enqueueCocosAsset(sourcePath, width, height);
        }
    }

    @Keep
    public static String resolveImagePatch(String sourcePath) {
        ImagePatchManager patcher = imagePatchManager.get();
        // Returns an empty string, not null, when no patcher is attached.
        return patcher == null ? "" : patcher.resolveCocosSourcePatch(sourcePath);
    }

    @Keep
    public static String fontPatchPath() {
        FontPatchManager manager = fontPatchManager.get();
        return manager == null ? "" : manager.ttfPath();
    }

    @Keep
    public static String fontPatchFamily() {
        FontPatchManager manager = fontPatchManager.get();
        return manager == null ? "" : manager.fontFamily();
    }
}
