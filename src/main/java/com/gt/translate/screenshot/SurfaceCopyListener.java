package com.gt.translate.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;

// Forwards the PixelCopy result of a surface capture to the controller.
public final class SurfaceCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    /**
     * Every field is an argument the copy was started with, passed back unchanged so the result
     * handler can finish that same capture.
     */
    private final ScreenCaptureController controller;
    private final Bitmap bitmap;
    private final Activity activity;
    private final View view;
    private final int x;
    private final int y;
    private final ScreenCaptureController.BitmapCallback callback;
    private final SurfaceView surfaceView;
    private final int width;
    private final int height;

    public SurfaceCopyListener(ScreenCaptureController controller, Bitmap bitmap, Activity activity, View view, int x, int y, ScreenCaptureController.BitmapCallback callback, SurfaceView surfaceView, int width, int height) {
        this.controller = controller;
        this.bitmap = bitmap;
        this.activity = activity;
        this.view = view;
        this.x = x;
        this.y = y;
        this.callback = callback;
        this.surfaceView = surfaceView;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void onPixelCopyFinished(int copyResult) {
        ScreenCaptureController.handleSurfaceCopyResult(this.controller, this.bitmap, this.activity, this.view, this.x, this.y, this.callback, this.surfaceView, this.width, this.height, copyResult);
    }
}
