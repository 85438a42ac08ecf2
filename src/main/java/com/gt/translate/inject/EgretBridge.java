/*
 * Static entry points for an Egret runtime: text translation tagged "egret" and substitution of a
 * patched font file. Every path returns the caller's own input when that input or the result is
 * null or empty, when no font manager is attached, or when anything throws.
 */
package com.gt.translate.inject;

import androidx.annotation.Keep;

import com.gt.translate.GameTranslationSdk;
import com.gt.translate.font.FontPatchManager;

import java.lang.ref.WeakReference;

@Keep
public final class EgretBridge {
    private static volatile WeakReference<FontPatchManager> fontPatchManager = new WeakReference<>(null);

    private EgretBridge() {
    }

    public static void attachFontPatchManager(FontPatchManager manager) {
        fontPatchManager = new WeakReference<>(manager);
    }

    @Keep
    public static String translateText(String source) {
        try {
            if (source == null || source.isEmpty()) {
                // Null or empty input is returned as is, without calling the SDK.
                return source;
            }
            String result = GameTranslationSdk.translateRuntimeText(source, "egret");
            return result == null || result.isEmpty() ? source : result;
        } catch (Throwable t) {
            return source;
        }
    }

    @Keep
    public static String fontName(String requested) {
        try {
            FontPatchManager manager = fontPatchManager.get();
            if (manager == null) {
                return requested;
            }
            String path = manager.ttfPath();
            // The font file path, not a family name, replaces the requested font name.
            return path == null || path.isEmpty() ? requested : path;
        } catch (Throwable t) {
            return requested;
        }
    }
}
