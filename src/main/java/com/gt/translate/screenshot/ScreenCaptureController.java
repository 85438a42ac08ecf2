/*
 * Takes a bitmap of the foreground Activity's own window and delivers it through a BitmapCallback.
 * capture rejects a dead activity, then captureOnMain reads the decor size and waits one animation
 * frame before choosing between copying the largest visible SurfaceView and copying the whole
 * window. The surface path falls back to the window path whenever allocation or PixelCopy fails,
 * and pads a surface that does not fill the window onto a black, window-sized bitmap. The window
 * path uses PixelCopy on API 26 and later and View.draw before that. Failure paths recycle the
 * bitmaps they allocated before moving on, while a delivered bitmap is left to the callback.
 */
package com.gt.translate.screenshot;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.gt.translate.util.GtLog;
import com.gt.translate.util.MainThread;

/**
 * Captures only the app-owned foreground Activity window without MediaProjection.
 */
public final class ScreenCaptureController {

    /**
     * Receives the capture outcome: onBitmap gets a bitmap the size of the decor view, and onError
     * gets a text reason.
     */
    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);

        void onError(String message);
    }

    /**
     * Single shared instance; it keeps no per-capture fields, so concurrent captures share only
     * mainHandler.
     */
    private static final ScreenCaptureController INSTANCE = new ScreenCaptureController();

    /**
     * PixelCopy listeners are given this handler, so copy results, and the callbacks they trigger,
     * arrive on the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ScreenCaptureController() {
    }

    public static ScreenCaptureController get() {
        return INSTANCE;
    }

    /**
     * A null, finishing or (API 17+) destroyed activity is rejected at once, with onError called
     * on the caller's thread; otherwise the work continues through MainThread.post.
     */
    public void capture(final Activity activity, final BitmapCallback callback) {
        if (activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
            callback.onError("No foreground Activity available for screen capture");
            return;
        }
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                captureOnMain(activity, callback);
            }
        });
    }

    /**
     * A zero width or height means the decor has not been laid out yet, so this reports an error
     * instead of allocating.
     */
    private void captureOnMain(final Activity activity, final BitmapCallback callback) {
        final View decor = activity.getWindow().getDecorView();
        final int width = decor.getWidth();
        final int height = decor.getHeight();
        if (width <= 0 || height <= 0) {
            callback.onError("Activity window is not ready for capture");
            return;
        }

        // Reading pixels after the next animation frame lets the current frame draw first; the
        // width and height read above are reused, not read again.
        decor.postOnAnimation(new Runnable() {
            @Override
            public void run() {
                final SurfaceView surfaceView = findLargestVisibleSurface(decor);
                // Areas are long so large dimensions cannot overflow int. Example: a 1080x1920
                // window has area 2,073,600, and two fifths of it is 829,440. A 1080x810 surface
                // (874,800) therefore takes the surface path, while a 1080x720 one (777,600) does
                // not. The API 24 gate matches PixelCopy's SurfaceView overload.
                long windowArea = (long) width * (long) height;
                long surfaceArea = surfaceView == null ? 0L
                        : (long) surfaceView.getWidth() * (long) surfaceView.getHeight();

                // Prefer the SurfaceView when it covers at least 40% of the window.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        && surfaceView != null && surfaceArea >= windowArea * 2L / 5L) {
                    captureSurface(activity, decor, surfaceView, width, height, callback);
                } else {
                    captureWindow(activity, decor, width, height, callback);
                }
            }
        });
    }

    /**
     * Copies the surface into its own bitmap. An allocation failure or an exception from
     * PixelCopy.request recycles what was allocated and falls back to capturing the full window.
     */
    private void captureSurface(final Activity activity,
            final View decor,
            final SurfaceView surfaceView,
            final int windowWidth,
            final int windowHeight,
            final BitmapCallback callback) {
        final int surfaceWidth = surfaceView.getWidth();
        final int surfaceHeight = surfaceView.getHeight();
        final Bitmap surfaceBitmap = allocate(surfaceWidth, surfaceHeight);
        if (surfaceBitmap == null) {
            GtLog.w("SurfaceView bitmap allocation failed; falling back to app window");
            captureWindow(activity, decor, windowWidth, windowHeight, callback);
            return;
        }

        try {
            PixelCopy.request(surfaceView, surfaceBitmap, new SurfaceCopyListener(this, surfaceBitmap, activity,
                    decor, windowWidth, windowHeight, callback, surfaceView, surfaceWidth, surfaceHeight), mainHandler);
        } catch (RuntimeException error) {
            surfaceBitmap.recycle();
            GtLog.w("SurfaceView PixelCopy request failed: " + error.getMessage());
            captureWindow(activity, decor, windowWidth, windowHeight, callback);
        }
    }

    /**
     * Handles the result code of the SurfaceView copy, together with the state passed in with the
     * request. A failed copy falls back to window capture. A successful copy is placed at the
     * surface's offset within the decor, which is derived from both on-screen locations.
     */
    static void handleSurfaceCopyResult(ScreenCaptureController controller, Bitmap surfaceBitmap,
            Activity activity, View decor, int windowWidth, int windowHeight, BitmapCallback callback,
            SurfaceView surfaceView, int surfaceWidth, int surfaceHeight, int copyResult) {
        if (copyResult != PixelCopy.SUCCESS) {
            surfaceBitmap.recycle();
            GtLog.w("SurfaceView PixelCopy failed code=" + copyResult + "; falling back to app window");
            controller.captureWindow(activity, decor, windowWidth, windowHeight, callback);
            return;
        }

        int[] windowLocation = new int[2];
        int[] surfaceLocation = new int[2];
        decor.getLocationOnScreen(windowLocation);
        surfaceView.getLocationOnScreen(surfaceLocation);
        // Example: a decor at screen (0,0) and a surface at (0,240) give left 0 and top 240.
        int left = surfaceLocation[0] - windowLocation[0];
        int top = surfaceLocation[1] - windowLocation[1];

        // A surface that exactly fills the window at offset zero is delivered as is, which avoids
        // a second allocation.
        if (left == 0 && top == 0
                && surfaceWidth == windowWidth && surfaceHeight == windowHeight) {
            GtLog.i("game SurfaceView captured by PixelCopy"
                    + " width=" + surfaceWidth
                    + " height=" + surfaceHeight
                    + " direct=true");
            callback.onBitmap(surfaceBitmap);
            return;
        }

        Bitmap composed = controller.allocate(windowWidth, windowHeight);
        if (composed == null) {
            surfaceBitmap.recycle();
            controller.captureWindow(activity, decor, windowWidth, windowHeight, callback);
            return;
        }

        Canvas canvas = new Canvas(composed);
        // Window areas the surface does not cover stay black; views drawn over or around the
        // surface are not part of this result.
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(surfaceBitmap, left, top, null);
        // Only composed goes to the callback, so the surface bitmap is freed once it has been
        // drawn.
        surfaceBitmap.recycle();

        GtLog.i("game SurfaceView captured by PixelCopy"
                + " width=" + surfaceWidth
                + " height=" + surfaceHeight
                + " at=" + left + "," + top);
        callback.onBitmap(composed);
    }

    /**
     * This is the last fallback: its failures become onError rather than another capture attempt.
     */
    private void captureWindow(Activity activity,
            View decor,
            final int width,
            final int height,
            final BitmapCallback callback) {
        final Bitmap bitmap = allocate(width, height);
        if (bitmap == null) {
            callback.onError("Unable to allocate screen bitmap");
            return;
        }

        // PixelCopy on a Window needs API 26. The bitmap is recycled on a failed copy and handed
        // over on success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                PixelCopy.request(activity.getWindow(), bitmap,
                        new PixelCopy.OnPixelCopyFinishedListener() {
                            @Override
                            public void onPixelCopyFinished(int result) {
                                if (result == PixelCopy.SUCCESS) {
                                    GtLog.i("app window captured by PixelCopy"
                                            + " width=" + width
                                            + " height=" + height);
                                    callback.onBitmap(bitmap);
                                } else {
                                    bitmap.recycle();
                                    callback.onError("PixelCopy failed with code " + result);
                                }
                            }
                        }, mainHandler);
            } catch (RuntimeException error) {
                bitmap.recycle();
                callback.onError("PixelCopy request failed: " + error.getMessage());
            }
            return;
        }

        // Below API 26 the decor is drawn in software into the bitmap; any Throwable is recycled
        // and reported as onError.
        try {
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            GtLog.i("app window captured by View.draw width=" + width
                    + " height=" + height);
            callback.onBitmap(bitmap);
        } catch (Throwable error) {
            bitmap.recycle();
            callback.onError("View capture failed: " + error.getMessage());
        }
    }

    /**
     * Returns null for non-positive sizes or when createBitmap throws, including OutOfMemoryError,
     * because Throwable is caught. Every caller treats null as an allocation failure.
     */
    private Bitmap allocate(int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        try {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Depth-first search. A SurfaceView counts only if it is shown, has a non-zero size and its
     * holder's surface is valid. A child result replaces the current best only with a strictly
     * larger area, so on a tie the earlier node in traversal order wins.
     */
    private SurfaceView findLargestVisibleSurface(View view) {
        SurfaceView best = null;
        long bestArea = 0L;
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            if (surfaceView.isShown()
                    && surfaceView.getWidth() > 0 && surfaceView.getHeight() > 0
                    && surfaceView.getHolder().getSurface() != null
                    && surfaceView.getHolder().getSurface().isValid()) {
                best = surfaceView;
                bestArea = (long) surfaceView.getWidth() * (long) surfaceView.getHeight();
            }
        }

        // SurfaceView is not a ViewGroup, so a SurfaceView node ends its search here.
        if (!(view instanceof ViewGroup)) {
            return best;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            SurfaceView candidate = findLargestVisibleSurface(group.getChildAt(i));
            if (candidate == null) {
                continue;
            }
            long area = (long) candidate.getWidth() * (long) candidate.getHeight();
            if (area > bestArea) {
                best = candidate;
                bestArea = area;
            }
        }
        return best;
    }
}
