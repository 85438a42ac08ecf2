/*
 * Shows a draggable 52dp floating ball over the foreground activity. It first tries a separate
 * application-panel window bound to the activity's window token, and falls back to a child view of
 * the activity's content FrameLayout. Lifecycle callbacks and every state-changing public method
 * post to the main thread, where they update shared flags (showRequested, translating, closeMode,
 * hiddenForCapture) and then re-apply them to whichever views are attached. A show request made
 * while no activity is known is remembered and fulfilled on the next resume. Taps go to one of
 * three listener callbacks depending on mode, while drags move the ball within the decor bounds
 * and save its position when the drag ends.
 */
package com.gt.translate.floating;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.gt.translate.util.GtLog;
import com.gt.translate.util.MainThread;

import java.io.InputStream;

/** 小7翻译悬浮入口。 */
public final class FloatingToolManager {
    /**
     * Preference file and keys holding the ball position in raw pixels, so a value saved on one
     * display density is read back unchanged on another.
     */
    private static final String PREFS_NAME = "gt_translate";
    private static final String KEY_FLOATING_X = "floating_tool_x";
    private static final String KEY_FLOATING_Y = "floating_tool_y";

    private final Context appContext;
    private final Listener listener;
    /**
     * Last resumed activity. It may differ from attachedActivity, which is the activity the ball
     * is currently attached to.
     */
    @Nullable private Activity activity;
    @Nullable private View ball;
    @Nullable private View loadingMask;
    @Nullable private View closeMask;
    @Nullable private FrameLayout root;
    @Nullable private Activity attachedActivity;
    @Nullable private WindowManager windowManager;
    @Nullable private WindowManager.LayoutParams windowParams;
    /**
     * Selects the window-manager path or the view-translation path in moveBall and detachViews.
     */
    private boolean attachedAsWindow;
    private int ballX;
    private int ballY;
    private boolean translating;
    private boolean closeMode;
    private boolean hiddenForCapture;
    /**
     * Survives pause, so the ball is re-attached on the next resume until hide() clears it.
     */
    private boolean showRequested;

    public FloatingToolManager(Context context, Listener listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
        // Defaults are 12dp and 120dp converted to pixels; at density 3 they become 36 and 360.
        ballX = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_FLOATING_X, dp(12));
        ballY = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_FLOATING_Y, dp(120));
    }

    public void onActivityResumed(Activity activity) {
        MainThread.post(() -> {
            this.activity = activity;
            // Attaches only if show() was requested earlier; otherwise this just records the
            // foreground activity.
            if (showRequested) attachTo(activity);
        });
    }

    public void onActivityPaused(Activity activity) {
        MainThread.post(() -> {
            // Ignores pauses of activities other than the current one, so a late pause of a
            // previous activity cannot remove a ball just attached to the new one.
            if (this.activity == activity) {
                detachViews();
            }
        });
    }

    public void onActivityDestroyed(Activity activity) {
        MainThread.post(() -> {
            if (this.activity == activity) {
                detachViews();
                this.activity = null;
            }
        });
    }

    /**
     * Reads the activity field directly without posting. It is true only when the decor view has a
     * window token, the same condition attachAsWindow needs.
     */
    public boolean canDrawOverlay() {
        Activity host = activity;
        return host != null && host.getWindow() != null && host.getWindow().getDecorView().getWindowToken() != null;
    }

    public void show() {
        MainThread.post(() -> {
            showRequested = true;
            Activity host = activity;
            if (host == null) {
                GtLog.w("floating tool deferred; no foreground activity");
                return;
            }
            attachTo(host);
        });
    }

    /**
     * Resets every mode flag, so the next show() starts with the plain ball and no masks.
     */
    public void hide() {
        MainThread.post(() -> {
            showRequested = false;
            translating = false;
            hiddenForCapture = false;
            closeMode = false;
            detachViews();
        });
    }

    /**
     * The action runs in the same posted task, right after the ball is set INVISIBLE. INVISIBLE
     * keeps the layout space, and the flag also applies to a ball attached later.
     */
    public void hideForCapture(Runnable captureAction) {
        MainThread.post(() -> {
            hiddenForCapture = true;
            applyCaptureVisibility();
            captureAction.run();
        });
    }

    public void restoreAfterCapture() {
        MainThread.post(() -> {
            hiddenForCapture = false;
            applyCaptureVisibility();
        });
    }

    public void setTranslating(boolean value) {
        MainThread.post(() -> {
            translating = value;
            applyModeState();
        });
    }

    /**
     * Close mode only affects the views when translating is false, because the loading mask takes
     * precedence.
     */
    public void setCloseMode(boolean value) {
        MainThread.post(() -> {
        closeMode = value;
        applyModeState();
        if (value && ball != null) {
            // In the fallback path the ball shares the content root with other views, so it is
            // raised above them; a panel window is already separate.
            if (!attachedAsWindow) ball.bringToFront();
            ball.invalidate();
        }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachTo(Activity activity) {
        FrameLayout root = rootFor(activity);
        // Already attached to this activity: keep the existing views and position.
        if (attachedActivity == activity && ball != null) return;
        detachViews();
        this.root = root;

        FrameLayout view = new FrameLayout(activity);
        view.setContentDescription("小7翻译");
        view.setElevation(dp(30));
        // Starting visibility and mask states come from the flags, so state changed while detached
        // is carried into the new views.
        view.setVisibility(hiddenForCapture ? View.INVISIBLE : View.VISIBLE);

        ImageView icon = new ImageView(activity);
        Bitmap bitmap = loadFloatingIcon();
        if (bitmap != null) icon.setImageBitmap(bitmap);
        else icon.setBackground(makeFallbackIconBackground());
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        FrameLayout mask = new FrameLayout(activity);
        // Tags let attachAsWindow find the masks again through findViewWithTag.
        mask.setTag("gt-loading-mask");
        mask.setVisibility(translating ? View.VISIBLE : View.GONE);
        GradientDrawable maskBg = new GradientDrawable();
        maskBg.setShape(GradientDrawable.OVAL);
        maskBg.setColor(Color.argb(210, 0, 0, 0));
        mask.setBackground(maskBg);
        ProgressBar progress = new ProgressBar(activity);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(dp(45), dp(45));
        pp.gravity = android.view.Gravity.CENTER;
        mask.addView(progress, pp);
        CrossView cancel = new CrossView(activity, dp(12), dp(3f), true);
        cancel.setContentDescription("取消截屏翻译");
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(dp(18), dp(18));
        cp.gravity = android.view.Gravity.CENTER;
        mask.addView(cancel, cp);
        view.addView(mask, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        CrossView close = new CrossView(activity, dp(15), dp(3), false);
        close.setTag("gt-close-mask");
        close.setContentDescription("关闭屏幕翻译");
        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setShape(GradientDrawable.OVAL);
        closeBg.setColor(Color.argb(235, 35, 35, 40));
        close.setBackground(closeBg);
        // Same visibility rule as applyModeState, applied here at creation time.
        close.setVisibility(!translating && closeMode ? View.VISIBLE : View.GONE);
        view.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        int size = dp(52);
        // Drag deltas move the ball, drag end saves the position, and a tap without drag
        // dispatches by mode.
        view.setOnTouchListener(new DragTouchListener((dx, dy) -> moveBallBy(dx, dy), this::persistPosition, this::handleBallClick));

        // The panel window is tried first; the in-activity view is used only when that returns
        // false.
        if (attachAsWindow(activity, view, size)) return;
        if (root == null) {
            GtLog.w("floating tool not shown; window attach failed and content root unavailable");
            return;
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
        view.setX(ballX);
        view.setY(ballY);
        try {
            root.addView(view, lp);
            this.ball = view;
            this.loadingMask = mask;
            this.closeMask = close;
            this.attachedActivity = activity;
            this.attachedAsWindow = false;
            // Clamps the restored position to the current decor size and raises the ball.
            moveBall(ballX, ballY);
            GtLog.i("floating tool attached inside activity as fallback");
        } catch (Exception e) {
            GtLog.e("floating ball add failed", e);
        }
    }

    /**
     * Returns false without side effects when the decor has no token, since a
     * TYPE_APPLICATION_PANEL window needs its parent's token. Not-focusable keeps key input with
     * the activity, and not-touch-modal passes touches outside the ball to the activity. The
     * layout flags place x/y relative to the screen.
     */
    private boolean attachAsWindow(Activity activity, View view, int size) {
        View decor = activity.getWindow().getDecorView();
        IBinder token = decor.getWindowToken();
        if (token == null) {
            GtLog.w("floating window token unavailable; using activity fallback");
            return false;
        }
        WindowManager wm = activity.getWindowManager();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                size,
                size,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.token = token;
        lp.gravity = android.view.Gravity.TOP | android.view.Gravity.START;
        lp.x = ballX;
        lp.y = ballY;
        lp.setTitle("GTTranslationFloatingTool");
        try {
            wm.addView(view, lp);
            this.ball = view;
            // Only the root view is passed in, so the masks are recovered by their tags.
            this.loadingMask = view.findViewWithTag("gt-loading-mask");
            this.closeMask = view.findViewWithTag("gt-close-mask");
            this.windowManager = wm;
            this.windowParams = lp;
            this.attachedActivity = activity;
            this.attachedAsWindow = true;
            moveBall(ballX, ballY);
            GtLog.i("floating tool attached as application panel window");
            return true;
        } catch (RuntimeException e) {
            // Catches add failures, such as a token that has become invalid, and lets the caller
            // use the fallback.
            GtLog.w("floating panel attach failed; using activity fallback: " + e.getMessage());
            return false;
        }
    }

    private void moveBallBy(int dx, int dy) { moveBall(ballX + dx, ballY + dy); }

    /**
     * Clamps to [0, decor size − ball size]. For example, with a 1080px-wide decor and density 3
     * the ball is 156px wide and maxX is 924, so x=1000 becomes 924 and x=−5 becomes 0. An
     * unlaid-out decor (width 0) leaves only the lower bound.
     */
    private void moveBall(int x, int y) {
        int size = dp(52);
        View decor = attachedActivity == null ? null : attachedActivity.getWindow().getDecorView();
        int maxX = decor != null && decor.getWidth() > 0 ? Math.max(0, decor.getWidth() - size) : Integer.MAX_VALUE;
        int maxY = decor != null && decor.getHeight() > 0 ? Math.max(0, decor.getHeight() - size) : Integer.MAX_VALUE;
        ballX = Math.max(0, Math.min(x, maxX));
        ballY = Math.max(0, Math.min(y, maxY));
        if (ball != null) {
            // Window mode moves the whole window through its layout params; fallback mode moves
            // the view inside its parent.
            if (attachedAsWindow && windowManager != null && windowParams != null) {
                windowParams.x = ballX;
                windowParams.y = ballY;
                try {
                    windowManager.updateViewLayout(ball, windowParams);
                } catch (RuntimeException e) {
                    GtLog.w("floating window move failed: " + e.getMessage());
                }
            } else {
                ball.setX(ballX);
                ball.setY(ballY);
                ball.bringToFront();
            }
        }
    }

    /**
     * Called only at the end of a drag; apply() writes asynchronously.
     */
    private void persistPosition() { appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY_FLOATING_X, ballX).putInt(KEY_FLOATING_Y, ballY).apply(); }

    /**
     * Panel windows are removed immediately through the window manager, and in-activity views
     * through their parent. The fields are cleared afterward so a later attachTo builds fresh
     * views; activity and the mode flags are kept.
     */
    private void detachViews() {
        if (ball != null && attachedAsWindow && windowManager != null) {
            try {
                windowManager.removeViewImmediate(ball);
            } catch (RuntimeException ignored) { }
        } else {
            removeFromParent(ball);
        }
        ball = null; loadingMask = null; closeMask = null; root = null; windowManager = null; windowParams = null; attachedActivity = null; attachedAsWindow = false;
    }
    /**
     * Does nothing when the view is null or has no parent; removal errors are swallowed.
     */
    private void removeFromParent(@Nullable View view) { if (view == null) return; ViewGroup parent = (ViewGroup) view.getParent(); if (parent == null) return; try { parent.removeView(view);} catch (Exception ignored) { } }

    /**
     * Precedence is translating, then closeMode, then normal, matching handleBallClick so the
     * description matches what a tap will do.
     */
    private void applyModeState() {
        if (loadingMask != null) loadingMask.setVisibility(translating ? View.VISIBLE : View.GONE);
        if (closeMask != null) closeMask.setVisibility(!translating && closeMode ? View.VISIBLE : View.GONE);
        if (ball != null) ball.setContentDescription(translating ? "取消截屏翻译" : closeMode ? "关闭屏幕翻译" : "小7翻译");
    }

    /**
     * While translating, a tap cancels even if closeMode is set.
     */
    private void handleBallClick() {
        if (translating) listener.onCancelTranslation();
        else if (closeMode) listener.onCloseTranslation();
        else listener.onTranslateScreen();
    }

    private void applyCaptureVisibility() {
        if (ball != null) ball.setVisibility(hiddenForCapture ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Returns null when the content view is not a FrameLayout; attachTo then has no fallback.
     */
    @Nullable private FrameLayout rootFor(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        return content instanceof FrameLayout ? (FrameLayout) content : null;
    }
    /**
     * Rounds to whole pixels; the float overload keeps fractions for stroke widths.
     */
    private int dp(int v) { return Math.round(v * appContext.getResources().getDisplayMetrics().density); }
    private float dp(float v) { return v * appContext.getResources().getDisplayMetrics().density; }

    /**
     * Returns null when the asset cannot be opened or decoded, and the caller then draws a plain
     * blue circle instead.
     */
    @Nullable private Bitmap loadFloatingIcon() {
        try (InputStream in = appContext.getAssets().open("gt_translation/gt_float_translate.png")) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            GtLog.w("floating icon asset missing: " + e.getMessage());
            return null;
        }
    }
    private GradientDrawable makeFallbackIconBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(Color.rgb(30, 144, 255));
        return bg;
    }

    public interface Listener { void onTranslateScreen(); void onCancelTranslation(); void onCloseTranslation(); }

    /**
     * Draws a white X whose arms span crossSize, centred in the view, with an optional dark filled
     * disc behind it whose diameter is the smaller side.
     */
    private static final class CrossView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float crossSize;
        private final boolean drawCenterDisc;
        CrossView(Context context, float crossSize, float strokeWidth, boolean drawCenterDisc) {
            super(context);
            this.crossSize = crossSize;
            this.drawCenterDisc = drawCenterDisc;
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            if (drawCenterDisc) {
                // The one Paint serves both fill and stroke, so style and colour are reset on
                // every draw.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(190, 20, 20, 24));
                canvas.drawCircle(cx, cy, Math.min(getWidth(), getHeight()) / 2f, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            float half = crossSize / 2f;
            canvas.drawLine(cx - half, cy - half, cx + half, cy + half, paint);
            canvas.drawLine(cx + half, cy - half, cx - half, cy + half, paint);
        }
    }

    /**
     * Uses raw screen coordinates, so moving the view or window under the finger does not shift
     * the reference point between events.
     */
    private static final class DragTouchListener implements View.OnTouchListener {
        interface MoveCallback { void moveBy(int dx, int dy); }
        private final MoveCallback moveCallback;
        private final Runnable onDragEnd;
        private final Runnable onClick;
        private float lastTouchX, lastTouchY;
        private float totalDx, totalDy;
        private boolean dragged;
        DragTouchListener(MoveCallback moveCallback, Runnable onDragEnd, Runnable onClick) { this.moveCallback = moveCallback; this.onDragEnd = onDragEnd; this.onClick = onClick; }
        @Override public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true on DOWN keeps the MOVE and UP events coming to this listener.
                    lastTouchX = event.getRawX(); lastTouchY = event.getRawY(); totalDx = 0; totalDy = 0; dragged = false; return true;
                case MotionEvent.ACTION_MOVE:
                    float rawX = event.getRawX(), rawY = event.getRawY();
                    // Each move reports the rounded change since the previous event, and the ball
                    // follows even before the drag threshold is reached.
                    int dx = Math.round(rawX - lastTouchX), dy = Math.round(rawY - lastTouchY);
                    lastTouchX = rawX; lastTouchY = rawY; totalDx += dx; totalDy += dy;
                    // The threshold is 12 raw pixels, not dp, on the running total. For example,
                    // moves of 5, 5 and 3 give 13 and mark a drag; movement that stays within 12
                    // still counts as a tap.
                    if (Math.abs(totalDx) > 12f || Math.abs(totalDy) > 12f) dragged = true;
                    moveCallback.moveBy(dx, dy); return true;
                case MotionEvent.ACTION_UP:
                    // A tap is reported only on UP without a drag; a small pre-threshold move is
                    // not saved.
                    if (dragged) onDragEnd.run(); else onClick.run(); return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture never counts as a tap, but a completed drag still saves
                    // the position.
                    if (dragged) onDragEnd.run(); return true;
                default: return false;
            }
        }
    }

    /**
     * Immutable pair of a language code and its display label.
     */
    public static final class LanguageOption { public final String code; public final String label; public LanguageOption(String code, String label) { this.code = code; this.label = label; } }
}
