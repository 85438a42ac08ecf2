/*
 * Sweeps a translucent scanning band down over an activity's content view for SCAN_DURATION_MS and
 * lets callers queue an action to run once that sweep ends. Each public entry point hops to the
 * main thread, then works on the single `view` field, which holds the ScanView currently attached.
 * When the animation ends without being cancelled, completeIfCurrent detaches the view and runs
 * the queued finished action. When a sweep is cleared or replaced, ScanView.stop runs the queued
 * discarded action instead. If no sweep is showing, runAfterScan runs its action at once.
 */
package com.gt.translate.screenshot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.gt.translate.util.GtLog;
import com.gt.translate.util.MainThread;

final class ScreenScanOverlay {

    private static final long SCAN_DURATION_MS = 500L;

    private final Context appContext;
    /**
     * The ScanView currently attached and animating, or null; completeIfCurrent compares against
     * it by identity so that completions from cleared or replaced views are ignored.
     */
    @Nullable private ScanView view;

    ScreenScanOverlay(Context context) {
        appContext = context.getApplicationContext();
    }

    void show(@Nullable Activity activity) {
        if (MainThread.isMain()) {
            showOnMain(activity);
        } else {
            MainThread.post(() -> showOnMain(activity));
        }
    }

    void clear() {
        if (MainThread.isMain()) clearOnMain();
        else MainThread.post(this::clearOnMain);
    }

    void runAfterScan(Runnable action) {
        // Passes a no-op discarded callback for callers that only care about completion.
        runAfterScan(action, () -> {});
    }

    /**
     * action runs after the current sweep completes, or at once if none is showing;
     * discardedAction runs instead if the sweep is cleared or replaced, or if another action is
     * queued over this one.
     */
    void runAfterScan(Runnable action, Runnable discardedAction) {
        if (MainThread.isMain()) runAfterScanOnMain(action, discardedAction);
        else MainThread.post(() -> runAfterScanOnMain(action, discardedAction));
    }

    private void showOnMain(@Nullable Activity activity) {
        // Keeps at most one scan view; an action queued on the old sweep gets its discarded
        // callback rather than carrying over to the new one.
        clearOnMain();
        FrameLayout root = rootFor(activity);
        if (root == null) {
            GtLog.w("screen scan not shown; activity content root unavailable");
            return;
        }
        // activity is non-null here because rootFor returns null for a null activity; appContext
        // is used only for dp conversion.
        ScanView scan = new ScanView(activity);
        scan.setClickable(false);
        // Not clickable so touches fall through, and raised so the band draws above sibling views
        // in the content frame.
        scan.setElevation(dp(10));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        try {
            root.addView(scan, params);
            // Assigned only after addView succeeds, so a failed add leaves the field null and
            // later runAfterScan calls run their action immediately.
            view = scan;
            scan.start(() -> completeIfCurrent(scan));
        } catch (Exception e) {
            GtLog.e("screen scan add failed", e);
        }
    }

    private void runAfterScanOnMain(Runnable action, Runnable discardedAction) {
        ScanView current = view;
        if (current == null) action.run();
        else current.runWhenFinished(action, discardedAction);
    }

    private void clearOnMain() {
        ScanView current = view;
        // The field is cleared before stop runs the discarded callback, so a callback that calls
        // runAfterScan sees no active sweep and runs at once.
        view = null;
        if (current == null) return;
        current.stop();
        removeFromParent(current);
    }

    private void completeIfCurrent(ScanView completed) {
        // Ignores completions from a view that was already cleared or replaced.
        if (view != completed) return;
        view = null;
        removeFromParent(completed);
        // The field is nulled and the view removed before dispatch, so a finished action that
        // calls show or runAfterScan starts from a clean state.
        completed.dispatchFinishedAction();
    }

    @Nullable
    private FrameLayout rootFor(@Nullable Activity activity) {
        // Returns null for a missing or finishing activity, or when the content view is not a
        // FrameLayout; showOnMain then logs and skips the sweep.
        if (activity == null || activity.isFinishing()) return null;
        View content = activity.findViewById(android.R.id.content);
        return content instanceof FrameLayout ? (FrameLayout) content : null;
    }

    private void removeFromParent(View target) {
        ViewParent parent = target.getParent();
        if (!(parent instanceof ViewGroup)) return;
        // Removal failures are swallowed; the field no longer references the view at this point.
        try {
            ((ViewGroup) parent).removeView(target);
        } catch (Exception ignored) {
        }
    }

    private int dp(int value) {
        // Rounds to whole pixels, e.g. 10 dp at density 2.75 gives 27.5, which rounds to 28 px.
        return Math.round(value * appContext.getResources().getDisplayMetrics().density);
    }

    private static final class ScanView extends View {
        /**
         * The band height is derived from the view's width, not its height.
         */
        private static final float BAND_HEIGHT_RATIO = 0.70f;
        /**
         * The band's alpha stays at 1 until this progress, then falls linearly to 0 over the last
         * 30% of the sweep.
         */
        private static final float FADE_START = 0.70f;

        private final Paint bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int bandHeight;
        private float progress;
        @Nullable private ValueAnimator animator;
        @Nullable private Runnable finishedAction;
        @Nullable private Runnable discardedAction;

        ScanView(Context context) {
            super(context);
            setWillNotDraw(false);
            linePaint.setColor(Color.argb(145, 0, 220, 245));
            linePaint.setStrokeWidth(dp(context, 2));
        }

        void start(Runnable onFinished) {
            // Cancels any earlier animator and discards its pending action before starting over.
            stop();
            ValueAnimator value = ValueAnimator.ofFloat(0f, 1f);
            value.setDuration(SCAN_DURATION_MS);
            value.setInterpolator(new LinearInterpolator());
            value.addUpdateListener(animation -> {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            });
            value.addListener(new AnimatorListenerAdapter() {
                // ValueAnimator calls onAnimationEnd after onAnimationCancel, so this flag stops a
                // cancelled sweep from reporting completion.
                private boolean cancelled;

                @Override public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override public void onAnimationEnd(Animator animation) {
                    animator = null;
                    if (!cancelled) onFinished.run();
                }
            });
            animator = value;
            value.start();
        }

        void stop() {
            ValueAnimator value = animator;
            animator = null;
            // Pending callbacks are cleared before the discarded one runs, so re-entrant calls see
            // no stale action.
            Runnable discarded = discardedAction;
            finishedAction = null;
            discardedAction = null;
            if (value != null) value.cancel();
            if (discarded != null) discarded.run();
        }

        void runWhenFinished(Runnable action, Runnable discarded) {
            // Only one action can be pending; queuing a new one displaces the previous, whose
            // discarded callback runs.
            Runnable previousDiscarded = discardedAction;
            finishedAction = action;
            discardedAction = discarded;
            if (previousDiscarded != null) previousDiscarded.run();
        }

        void dispatchFinishedAction() {
            Runnable action = finishedAction;
            finishedAction = null;
            // The discarded callback is dropped because the sweep finished normally.
            discardedAction = null;
            if (action != null) action.run();
        }

        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // For example, a width of 1080 gives a band of 756 px; the floor of 1 keeps the
            // gradient span non-zero when the width is 0.
            bandHeight = Math.max(1, Math.round(w * BAND_HEIGHT_RATIO));
            // The gradient is transparent over the top 15% of the band and most opaque at its
            // bottom edge, where the scan line is drawn.
            bandPaint.setShader(new LinearGradient(
                    0, 0, 0, bandHeight,
                    new int[]{
                            Color.TRANSPARENT,
                            Color.TRANSPARENT,
                            Color.argb(7, 0, 200, 235),
                            Color.argb(20, 0, 207, 239),
                            Color.argb(40, 0, 215, 243),
                    },
                    new float[]{0f, 0.15f, 0.45f, 0.75f, 1f},
                    Shader.TileMode.CLAMP
            ));
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (bandHeight <= 0) return;
            // y runs from -bandHeight (band just above the view) to getHeight() (just below it);
            // for a height of 2000, a band of 756 and progress 0.5, y = -756 + 2756 × 0.5 = 622.
            float y = -bandHeight + (getHeight() + bandHeight) * progress;
            // For example, progress 0.85 gives 1 - 0.15 / 0.3 = 0.5, which becomes layer alpha
            // 128.
            float alpha = progress <= FADE_START ? 1f
                    : Math.max(0f, 1f - ((progress - FADE_START) / (1f - FADE_START)));
            int save = canvas.save();
            canvas.translate(0f, y);
            // A single layer fades the rectangle and the line together.
            canvas.saveLayerAlpha(0f, 0f, getWidth(), bandHeight, Math.round(255f * alpha));
            canvas.drawRect(0f, 0f, getWidth(), bandHeight, bandPaint);
            canvas.drawLine(0f, bandHeight, getWidth(), bandHeight, linePaint);
            // Pops the alpha layer; restoreToCount then undoes the translate.
            canvas.restore();
            canvas.restoreToCount(save);
        }

        private static float dp(Context context, int value) {
            // Returns an unrounded float for the stroke width, unlike the outer dp, which rounds
            // to int.
            return value * context.getResources().getDisplayMetrics().density;
        }
    }
}
