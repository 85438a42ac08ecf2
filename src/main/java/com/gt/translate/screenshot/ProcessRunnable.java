/*
 * Wraps one call to ScreenshotTranslator.processTranslationResult in a Runnable so it can be
 * scheduled. The translator, job, bitmap, overlay blocks, callback and three counts are captured
 * at construction. run passes them on unchanged, so the work uses the values fixed when the task
 * was built, not any later state of the caller.
 */
package com.gt.translate.screenshot;

import android.graphics.Bitmap;

import com.gt.translate.core.TranslateCallback;

import java.util.List;

// Runs the processing step of a translation job on behalf of the translator.
public final class ProcessRunnable implements Runnable {
    private final ScreenshotTranslator translator;
    private final ScreenshotTranslator.TranslationJob job;
    private final Bitmap bitmap;
    private final List<OverlayBlock> blocks;
    private final TranslateCallback callback;
    /**
     * The three counts are handed through as given; this class neither checks nor adjusts them.
     */
    private final int recognized;
    private final int translated;
    private final int missing;

    public ProcessRunnable(ScreenshotTranslator translator, ScreenshotTranslator.TranslationJob job, Bitmap bitmap, List<OverlayBlock> blocks, TranslateCallback callback, int recognized, int translated, int missing) {
        this.translator = translator;
        this.job = job;
        this.bitmap = bitmap;
        this.blocks = blocks;
        this.callback = callback;
        this.recognized = recognized;
        this.translated = translated;
        this.missing = missing;
    }

    @Override
    public final void run() {
        // The static call gets the translator explicitly because this runnable is not an inner
        // class of ScreenshotTranslator.
        ScreenshotTranslator.processTranslationResult(this.translator, this.job, this.bitmap, this.blocks, this.callback, this.recognized, this.translated, this.missing);
    }
}
