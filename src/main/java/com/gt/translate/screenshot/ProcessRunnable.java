package com.gt.translate.screenshot;

import android.graphics.Bitmap;

import com.gt.translate.core.TranslateCallback;

import java.util.List;

// Runs the processing step of a translation job on behalf of the translator.
public final class ProcessRunnable implements Runnable {
    /**
     * The fields fix the job's arguments at construction, so this step can run later on another
     * thread with the values it was queued with.
     */
    private final ScreenshotTranslator translator;
    private final ScreenshotTranslator.TranslationJob job;
    private final Bitmap bitmap;
    private final List regions;
    private final TranslateCallback callback;
    private final int x;
    private final int y;
    private final int index;

    public ProcessRunnable(ScreenshotTranslator translator, ScreenshotTranslator.TranslationJob job, Bitmap bitmap, List regions, TranslateCallback callback, int x, int y, int index) {
        this.translator = translator;
        this.job = job;
        this.bitmap = bitmap;
        this.regions = regions;
        this.callback = callback;
        this.x = x;
        this.y = y;
        this.index = index;
    }

    @Override
    public final void run() {
        ScreenshotTranslator.processTranslationResult(this.translator, this.job, this.bitmap, this.regions, this.callback, this.x, this.y, this.index);
    }
}
