/*
 * Implements PixelCopy's completion listener for a surface capture. It stores the controller,
 * target bitmap, activity, decor view, window and surface sizes, result callback and surface view.
 * When PixelCopy finishes, it hands all of them plus the copy result code to the static
 * ScreenCaptureController.handleSurfaceCopyResult. That way the handler can look at both the
 * window and surface context of the request that produced this result.
 */
package com.gt.translate.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;

// Forwards the PixelCopy result of a surface capture to the controller.
public final class SurfaceCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    private final ScreenCaptureController controller;
    private final Bitmap bitmap;
    private final Activity activity;
    private final View decor;
    private final int windowWidth;
    /**
     * Window size and surface size are held separately, so the handler can relate the surface
     * capture to the whole window.
     */
    private final int windowHeight;
    private final ScreenCaptureController.BitmapCallback callback;
    private final SurfaceView surfaceView;
    private final int surfaceWidth;
    private final int surfaceHeight;

    public SurfaceCopyListener(ScreenCaptureController controller, Bitmap bitmap, Activity activity, View decor, int windowWidth, int windowHeight, ScreenCaptureController.BitmapCallback callback, SurfaceView surfaceView, int surfaceWidth, int surfaceHeight) {
        this.controller = controller;
        this.bitmap = bitmap;
        this.activity = activity;
        this.decor = decor;
        this.windowWidth = windowWidth;
        this.windowHeight = windowHeight;
        this.callback = callback;
        this.surfaceView = surfaceView;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
    }

    @Override
    public final void onPixelCopyFinished(int copyResult) {
        ScreenCaptureController.handleSurfaceCopyResult(this.controller, this.bitmap, this.activity, this.decor, this.windowWidth, this.windowHeight, this.callback, this.surfaceView, this.surfaceWidth, this.surfaceHeight, copyResult);
    }
}
