/*
 * Shows a full-screen layer over an activity's content: a captured screenshot with a rounded cover
 * box of translated or source text drawn over each recognized block. show() clears any earlier
 * layer, shifts the block geometry from screen coordinates into the content root's coordinates,
 * and attaches a ResultLayer that owns the bitmap until clear() or a failed attach releases it.
 * Inside, OverlayView groups blocks of similar height into font groups once, at construction. Each
 * draw then computes layout bounds, a padded and trimmed cover, and fitted or rotated text. The
 * package-private static helpers hold the numeric geometry rules that the drawing code calls.
 */
package com.gt.translate.screenshot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.gt.translate.util.GtLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds at most one layer at a time; isShowing() reports whether the view field is set, and only
 * show() and clear() change that field.
 */
public final class ScreenOverlay {
    /**
     * Called from clear() after a showing layer has been removed and released; it is not called
     * when clear() finds nothing showing.
     */
    public interface DismissListener { void onDismiss(); }

    /**
     * These paddings are raw pixels, not dp, and finalCoverEdges adds them on every side of the
     * cover.
     */
    private static final float FINAL_COVER_HORIZONTAL_PADDING_PX = 8f;
    private static final float FINAL_COVER_VERTICAL_PADDING_PX = 5f;

    static float stableTextSize(int sourceHeight) {
        // Source heights are mapped to fixed size buckets so that boxes that
        // differ by a few pixels still get the same text size.
        if (sourceHeight <= 14) return 10f;
        if (sourceHeight <= 22) return 16f;
        if (sourceHeight <= 34) return 22f;
        if (sourceHeight <= 48) return 30f;
        if (sourceHeight <= 68) return 40f;
        // Above 68 px the size is 72% of the height rounded to a multiple of 4 and capped at 52.
        // For example, 69 gives 49.68/4 = 12.42, which rounds to 12, giving 48; 71 gives 13,
        // giving 52. So every height from 71 up maps to 52.
        float size = Math.round(sourceHeight * 0.72f / 4f) * 4f;
        return Math.min(52f, Math.max(10f, size));
    }

    /**
     * A quarter of the height, clamped to the range 3..14, with heights below 1 treated as 1. For
     * example, 20 gives 5, 8 gives 2 raised to 3, and 80 gives 20 capped at 14.
     */
    static float verticalCoverPadding(int sourceHeight) {
        float h = Math.max(1f, sourceHeight);
        return Math.max(3f, Math.min(14f, h * 0.25f));
    }

    // Horizontal padding is a small constant, independent of the text height.
    static float horizontalCoverPadding(int sourceHeight) {
        return 2f;
    }

    static float[] finalCoverEdges(float left, float top, float right, float bottom,
            float translated, int viewWidth, int viewHeight) {
        // Pads the cover by fixed pixel amounts around the source geometry and
        // the right edge of the laid-out text, clamped to the view if known.
        float coverLeft = left - FINAL_COVER_HORIZONTAL_PADDING_PX;
        float coverTop = top - FINAL_COVER_VERTICAL_PADDING_PX;
        // The right edge takes whichever is further right, the box or the laid-out text, so a
        // widened single token stays covered. For example, box 100,50,200,70 with text right 230
        // in a 1080x1920 view gives 92,45,238,75.
        float coverRight = Math.max(right, translated) + FINAL_COVER_HORIZONTAL_PADDING_PX;
        float coverBottom = bottom + FINAL_COVER_VERTICAL_PADDING_PX;
        if (viewWidth > 0) { // viewWidth <= 0 means the view has no width yet; skip clamping.
            coverLeft = Math.max(0f, coverLeft);
            coverRight = Math.min(viewWidth, coverRight);
        }
        if (viewHeight > 0) { // viewHeight <= 0 means the view has no height yet; skip clamping.
            coverTop = Math.max(0f, coverTop);
            coverBottom = Math.min(viewHeight, coverBottom);
        }
        return new float[]{coverLeft, coverTop, coverRight, coverBottom};
    }

    static int[] verticalOnlyCoverEdges(int left, int top, int right, int bottom,
            int recognitionLeft, int recognitionTop, int recognitionRight,
            int recognitionBottom) {
        // Keeps the text's horizontal extent and only grows vertically, no
        // further than the padding and no further than the recognition box.
        int blockHeight = bottom - top;
        int slack = Math.round(verticalCoverPadding(blockHeight));
        // Example: top 100 and bottom 120 give slack 5. A recognition top of 98 gives max(95, 98)
        // = 98, and one of 90 gives 95. A recognition top below the text top leaves coverTop at
        // top, so the cover never shrinks.
        int coverTop = Math.max(top - slack, Math.min(top, recognitionTop));
        int coverBottom = Math.min(bottom + slack, Math.max(bottom, recognitionBottom));
        return new int[]{left, coverTop, right, coverBottom};
    }

    /**
     * Returns 1 when the text already fits or when either width is not positive; otherwise it
     * returns the shrink ratio, never below 0.05. For example, 300 px of text in 150 px gives 0.5.
     */
    static float singleLineHorizontalScale(float textWidth, float availableWidth) {
        if (textWidth <= 0f || availableWidth <= 0f || textWidth <= availableWidth) return 1f;
        return Math.max(0.05f, Math.min(1f, availableWidth / textWidth));
    }

    /**
     * Returns the source right edge when the measured text fits. Otherwise it grows toward the
     * needed edge, limited by the larger of the source width, twice the height and 8, by the view
     * width minus 2, and by 2 px before the next block. It never returns less than right. Example:
     * left 100, right 160, measured 120, height 20 and next block at 200 give needed 220, limit
     * 198, result 198.
     */
    static int boundedSingleTokenRight(int left, int right, int measuredWidth,
            int sourceHeight, int nextBlockLeft, int viewWidth) {
        int requiredRight = left + Math.max(0, measuredWidth);
        if (requiredRight <= right) return right;
        int sourceWidth = Math.max(1, right - left);
        int maxExtension = Math.max(8, Math.max(sourceWidth, Math.max(1, sourceHeight) * 2));
        // With a view width of 0, before layout, max(right, -2) pins the limit at right, so no
        // extension happens.
        int limit = Math.min(Math.max(right, viewWidth - 2), right + maxExtension);
        if (nextBlockLeft > right) limit = Math.min(limit, nextBlockLeft - 2);
        return Math.max(right, Math.min(requiredRight, limit));
    }

    static boolean sameFontGroup(int leftA, int topA, int rightA, int bottomA,
            int leftB, int topB, int rightB, int bottomB) {
        int heightA = Math.max(1, bottomA - topA);
        int heightB = Math.max(1, bottomB - topB);
        int smaller = Math.min(heightA, heightB);
        int larger = Math.max(heightA, heightB);
        // The integer ratio test rejects pairs whose heights differ by more than half: heights 20
        // and 31 fail because 20*3/2 = 30 < 31, while 20 and 30 pass.
        if (larger > smaller * 3 / 2) return false;

        // Each distance is 0 when the boxes overlap on that axis; each overlap is negative when
        // they are apart and 0 when they touch.
        int verticalDistance = Math.max(0, Math.max(topA, topB) - Math.min(bottomA, bottomB));
        int horizontalDistance = Math.max(0, Math.max(leftA, leftB) - Math.min(rightA, rightB));
        int horizontalOverlap = Math.min(rightA, rightB) - Math.max(leftA, leftB);
        int verticalOverlap = Math.min(bottomA, bottomB) - Math.max(topA, topB);
        // Boxes of similar height belong to one group when they are stacked in
        // overlapping columns or sit near each other in the same row.  The
        // thresholds are relative to the larger height.
        return (horizontalOverlap > 0 && verticalDistance <= larger)
                || (verticalOverlap > smaller / 2 && horizontalDistance <= larger * 4);
    }

    /**
     * Set only after addView succeeds, so a failed show leaves the overlay reported as not
     * showing.
     */
    @Nullable private ResultLayer view;
    @Nullable private DismissListener dismissListener;
    /**
     * Used only by dp() to read the display density.
     */
    private final Context appContext;

    public ScreenOverlay(Context context) { appContext = context.getApplicationContext(); }
    public boolean isShowing() { return view != null; }
    public void setDismissListener(@Nullable DismissListener listener) { dismissListener = listener; }

    /**
     * The overlay takes ownership of the screenshot: on each path shown here the bitmap is either
     * kept by the new layer or recycled. Blocks arrive in screen coordinates.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void show(Activity activity, Bitmap screenshot, List<OverlayBlock> blocks) {
        // Clearing first keeps a single layer and fires the dismiss listener for the replaced one.
        clear();
        FrameLayout root = rootFor(activity);
        if (root == null) {
            // The overlay owns the screenshot, so it is recycled when it cannot be shown.
            GtLog.w("overlay not shown; activity content root unavailable");
            recycle(screenshot);
            return;
        }
        // The root's screen position is used twice: to shift block geometry and to shift the
        // screenshot via the image matrix, so both line up with the root's own coordinates.
        int[] origin = locationOnScreen(root);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ResultLayer layer = null;
        try {
            layer = new ResultLayer(activity, screenshot, translateToRoot(blocks, origin), origin);
            // A 20 dp elevation draws the layer above the content root's other children.
            layer.setElevation(dp(20));
            root.addView(layer, params);
            view = layer;
        } catch (Exception e) {
            // A non-null layer means its constructor finished, so release() both detaches the
            // bitmap from the ImageView and recycles it.
            if (layer != null) layer.release();
            else recycle(screenshot);
            GtLog.e("overlay add failed", e);
        }
    }

    /**
     * Clears the field before detaching, ignores removal errors, and still releases the bitmap and
     * notifies the listener.
     */
    public void clear() {
        if (view == null) return;
        ResultLayer current = view;
        view = null;
        ViewGroup parent = (ViewGroup) current.getParent();
        if (parent != null) {
            try { parent.removeView(current); }
            catch (Exception ignored) { }
        }
        current.release();
        if (dismissListener != null) dismissListener.onDismiss();
    }

    /**
     * A content view that is not a FrameLayout yields null, which show() treats as unable to
     * display.
     */
    @Nullable private FrameLayout rootFor(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        return content instanceof FrameLayout ? (FrameLayout) content : null;
    }

    private int[] locationOnScreen(View root) {
        int[] out = new int[2];
        root.getLocationOnScreen(out);
        return out;
    }

    /**
     * Builds new blocks with copied Rects and cloned quad arrays, so the caller's blocks are not
     * modified. Quads hold interleaved x,y pairs, so each pair is shifted by the origin. A null
     * list yields an empty list.
     */
    private List<OverlayBlock> translateToRoot(List<OverlayBlock> blocks, int[] origin) {
        List<OverlayBlock> out = new ArrayList<>();
        if (blocks == null) return out;
        for (OverlayBlock b : blocks) {
            Rect r = new Rect(b.bounds);
            r.offset(-origin[0], -origin[1]);
            float[] quad = b.quad == null ? null : b.quad.clone();
            if (quad != null) {
                for (int i = 0; i < quad.length; i += 2) {
                    quad[i] -= origin[0];
                    quad[i + 1] -= origin[1];
                }
            }
            Rect cover = new Rect(b.coverBounds);
            cover.offset(-origin[0], -origin[1]);
            float[] coverQuad = b.coverQuad == null ? null : b.coverQuad.clone();
            if (coverQuad != null) {
                for (int i = 0; i < coverQuad.length; i += 2) {
                    coverQuad[i] -= origin[0];
                    coverQuad[i + 1] -= origin[1];
                }
            }
            out.add(new OverlayBlock(r, b.source, b.translated, b.hit, b.style,
                    quad, cover, coverQuad));
        }
        return out;
    }

    /**
     * Rounds value times density; for example, 20 at density 2.75 gives 55.
     */
    private int dp(int value) {
        return Math.round(value * appContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Skips null and already recycled bitmaps, so any failure or release path may call it.
     */
    private static void recycle(@Nullable Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    /**
     * Stacks the screenshot ImageView under the OverlayView and consumes every touch, so views
     * beneath the layer receive none.
     */
    private static final class ResultLayer extends FrameLayout {
        private final ImageView background;
        @Nullable private Bitmap screenshot;

        ResultLayer(Context context, Bitmap screenshot,
                List<OverlayBlock> blocks, int[] origin) {
            super(context);
            this.screenshot = screenshot;
            setClickable(true);
            background = new ImageView(context);
            background.setScaleType(ImageView.ScaleType.MATRIX);
            Matrix m = new Matrix();
            // The screenshot covers the whole screen; translating by minus the origin draws screen
            // pixel (x, y) at root-local (x - originX, y - originY).
            m.setTranslate(-origin[0], -origin[1]);
            background.setImageMatrix(m);
            background.setImageBitmap(screenshot);
            addView(background, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(new OverlayView(context, blocks), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        /**
         * Detaches the drawable before recycling so the ImageView never draws a recycled bitmap.
         * Nulling the field makes a second call a no-op.
         */
        void release() {
            background.setImageDrawable(null);
            ScreenOverlay.recycle(screenshot);
            screenshot = null;
        }

        @Override public boolean onTouchEvent(MotionEvent event) { return true; }
    }

    /**
     * Draws one cover box and its text per block in list order, so later blocks paint over earlier
     * ones where covers overlap. textSizes is computed once and indexed in step with blocks.
     */
    private static final class OverlayView extends View {
        private final List<OverlayBlock> blocks;
        private final float[] textSizes;
        private final Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

        OverlayView(Context context, List<OverlayBlock> blocks) {
            super(context);
            // A null list becomes empty, so text sizing and drawing work with zero blocks.
            this.blocks = blocks == null ? new ArrayList<>() : blocks;
            this.textSizes = resolveTextSizes(this.blocks);
            setClickable(true);
        }

        /**
         * ACTION_UP triggers performClick for accessibility; no click listener is set on this view
         * here.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
                // Every touch is consumed by the overlay.
                return true;
            }
            return true;
        }

        @Override public boolean performClick() {
            super.performClick();
            return true;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (int i = 0; i < blocks.size(); i++) {
                OverlayBlock b = blocks.get(i);
                Rect r = b.bounds;
                // Blocks with a translation hit show the translated text; the others show their
                // source text.
                String display = b.hit ? b.translated : b.source;
                Rect drawBounds = layoutBounds(i, display, textSizes[i]);
                RectF boxBounds = coverBounds(i, drawBounds);
                applyBackgroundStyle(box, b.style, boxBounds);
                // The corner radius is 24% of the source height clamped to the range 4..12; for
                // example, height 30 gives 7.2.
                float radius = Math.max(4f, Math.min(12f, r.height() * 0.24f));
                canvas.drawRoundRect(boxBounds, radius, radius, box);
                // Resets the shader on the shared box paint so this block's gradient is not left
                // on it.
                box.setShader(null);
                int saved = canvas.save();
                // Clipping to the cover keeps text, including rotated or stroked text, inside the
                // box.
                canvas.clipRect(boxBounds);
                drawPolygonAlignedText(canvas, display, b, textSizes[i], drawBounds);
                canvas.restoreToCount(saved);
            }
        }

        /**
         * Treats an 8-value quad as four corners in order. Width averages edges 0→1 and 3→2, and
         * height averages edges 0→3 and 1→2. The angle comes from the first edge: from (0,0) to
         * (100,20) is about 11.3 degrees. Quads that are missing, smaller than 2 px (which use
         * block.bounds) or under 8 degrees use axis-aligned text. Otherwise text is drawn in an
         * unrotated rectangle centred on the corner average, with the canvas rotated about that
         * point.
         */
        private void drawPolygonAlignedText(Canvas canvas, String display, OverlayBlock block,
                float textSize, Rect bounds) {
            float[] q = block.quad;
            if (q == null || q.length != 8) {
                drawFittedText(canvas, display, bounds, block.style, textSize);
                return;
            }
            float cx = 0f;
            float cy = 0f;
            for (int i = 0; i < q.length; i += 2) {
                cx += q[i];
                cy += q[i + 1];
            }
            cx /= 4f;
            cy /= 4f;
            float width = (distance(q, 0, 2) + distance(q, 6, 4)) * 0.5f;
            float height = (distance(q, 0, 6) + distance(q, 2, 4)) * 0.5f;
            if (width < 2f || height < 2f) {
                drawFittedText(canvas, display, block.bounds, block.style, textSize);
                return;
            }
            float angle = (float) Math.toDegrees(Math.atan2(q[3] - q[1], q[2] - q[0]));
            if (Math.abs(angle) < 8f) {
                drawFittedText(canvas, display, bounds, block.style, textSize);
                return;
            }
            Rect local = new Rect(
                    Math.round(cx - width * 0.5f), Math.round(cy - height * 0.5f),
                    Math.round(cx + width * 0.5f), Math.round(cy + height * 0.5f));
            int saved = canvas.save();
            canvas.rotate(angle, cx, cy);
            drawFittedText(canvas, display, local, block.style, textSize);
            canvas.restoreToCount(saved);
        }

        private Rect layoutBounds(int index, String display, float textSize) {
            Rect source = blocks.get(index).bounds;
            Rect bounds = new Rect(source);
            String clean = display == null ? "" : display.trim();
            // Only a translated single token on a nearly horizontal block may
            // extend to the right, bounded by the next block on the same row.
            if (blocks.get(index).hit && isSingleToken(clean) && isNearlyHorizontal(blocks.get(index).quad)) {
                // Uses the same 10..52 clamp and unit scale as drawFittedText, so the measured
                // width matches the drawn width.
                text.setTextSize(Math.min(52f, Math.max(10f, textSize)));
                text.setTextScaleX(1f);
                int measured = (int) Math.ceil(text.measureText(clean));
                bounds.right = boundedSingleTokenRight(source.left, source.right,
                        measured, source.height(), nearestRightBlockLeft(index, source), getWidth());
            }
            return bounds;
        }

        /**
         * Returns Integer.MAX_VALUE when no block starts at or right of source.right with positive
         * vertical overlap. boundedSingleTokenRight then leaves its limit unchanged.
         */
        private int nearestRightBlockLeft(int index, Rect source) {
            int nearest = Integer.MAX_VALUE;
            for (int i = 0; i < blocks.size(); i++) {
                if (i == index) continue;
                Rect other = blocks.get(i).bounds;
                if (other.left >= source.right && verticalOverlap(source, other) > 0) {
                    nearest = Math.min(nearest, other.left);
                }
            }
            return nearest;
        }

        /**
         * A missing or malformed quad counts as horizontal; the 8 degree threshold matches
         * drawPolygonAlignedText.
         */
        private boolean isNearlyHorizontal(float[] quad) {
            if (quad == null || quad.length != 8) return true;
            double angle = Math.toDegrees(Math.atan2(quad[3] - quad[1], quad[2] - quad[0]));
            return Math.abs(angle) < 8.0;
        }

        /**
         * Callers pass trimmed text, so a token is any non-empty string without line breaks or
         * whitespace after its first character.
         */
        private boolean isSingleToken(String text) {
            if (text == null || text.isEmpty()) return false;
            if (text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) return false;
            return lastWhitespace(text, text.length()) < 0;
        }

        /**
         * Unions every pair that passes sameFontGroup, so grouping chains: A with B and B with C
         * join all three even if A and C alone fail. Each block gets stableTextSize of its group's
         * middle height. For example, heights 18, 20, 24 use 20, giving 16. With an even count the
         * upper middle is used: 18 and 24 use 24, giving 22.
         */
        private float[] resolveTextSizes(List<OverlayBlock> source) {
            int count = source.size();
            float[] out = new float[count];
            int[] parent = new int[count];
            for (int i = 0; i < count; i++) parent[i] = i;
            for (int i = 0; i < count; i++) {
                Rect a = source.get(i).bounds;
                for (int j = i + 1; j < count; j++) {
                    Rect b = source.get(j).bounds;
                    if (sameFontGroup(a.left, a.top, a.right, a.bottom,
                            b.left, b.top, b.right, b.bottom)) {
                        union(parent, i, j);
                    }
                }
            }
            for (int i = 0; i < count; i++) {
                List<Integer> heights = new ArrayList<>();
                int root = find(parent, i);
                for (int j = 0; j < count; j++) {
                    if (find(parent, j) == root) {
                        heights.add(Math.max(1, source.get(j).bounds.height()));
                    }
                }
                Collections.sort(heights);
                int middle = heights.get(heights.size() / 2);
                out[i] = stableTextSize(middle);
            }
            return out;
        }

        /**
         * Path halving points each visited node at its grandparent, shortening later lookups.
         */
        private int find(int[] parent, int value) {
            while (parent[value] != value) {
                parent[value] = parent[parent[value]];
                value = parent[value];
            }
            return value;
        }

        private void union(int[] parent, int a, int b) {
            int rootA = find(parent, a);
            int rootB = find(parent, b);
            // Attaches b's root under a's root; it does nothing when the two are already in one
            // group.
            if (rootA != rootB) parent[rootB] = rootA;
        }

        /**
         * Distance between two corners, each given by the index of its x value.
         */
        private float distance(float[] q, int firstX, int oppositeX) {
            return (float) Math.hypot(q[oppositeX] - q[firstX], q[oppositeX + 1] - q[firstX + 1]);
        }

        /**
         * Starts from the block's cover box and pads it only when that box equals the source box.
         * finalCoverEdges then adds 8/5 px, reaches the text's right edge and clamps to the view.
         */
        private RectF coverBounds(int index, Rect textBounds) {
            Rect source = blocks.get(index).bounds;
            Rect cover = blocks.get(index).coverBounds;
            RectF bounds = new RectF(cover);
            if (cover.equals(source)) {
                // Without a separate cover box, pad the text box by a small
                // horizontal amount and a height-dependent vertical amount.
                float horizontal = horizontalCoverPadding(source.height());
                float vertical = verticalCoverPadding(source.height());
                bounds.inset(-horizontal, -vertical);
            }
            float[] measured = finalCoverEdges(bounds.left, bounds.top,
                    bounds.right, bounds.bottom, textBounds.right,
                    getWidth(), getHeight());
            bounds.set(measured[0], measured[1], measured[2], measured[3]);

            // Trim the cover to the midpoint of the gap towards neighbouring
            // blocks on the same row or column.
            for (int i = 0; i < blocks.size(); i++) {
                if (i == index) continue;
                Rect other = blocks.get(i).bounds;
                if (verticalOverlap(source, other) > 0) {
                    // Trimming applies only where the cover reaches past the source edge, and the
                    // midpoint lies at or outside that edge, so the source is never cut. For
                    // example, source left 200, neighbour right 190 and cover left 192 give 195.
                    // Overlapping boxes meet neither side condition and are not trimmed.
                    if (other.right <= source.left && bounds.left < source.left) {
                        bounds.left = Math.max(bounds.left,
                                (other.right + source.left) * 0.5f);
                    } else if (other.left >= source.right && bounds.right > source.right) {
                        bounds.right = Math.min(bounds.right,
                                (source.right + other.left) * 0.5f);
                    }
                }
                if (horizontalOverlap(source, other) > 0) {
                    if (other.bottom <= source.top && bounds.top < source.top) {
                        bounds.top = Math.max(bounds.top,
                                (other.bottom + source.top) * 0.5f);
                    } else if (other.top >= source.bottom && bounds.bottom > source.bottom) {
                        bounds.bottom = Math.min(bounds.bottom,
                                (source.bottom + other.top) * 0.5f);
                    }
                }
            }
            return bounds;
        }

        /**
         * Positive for overlapping spans, 0 for touching spans and minus the gap for separated
         * spans.
         */
        private int verticalOverlap(Rect a, Rect b) {
            return Math.min(a.bottom, b.bottom) - Math.max(a.top, b.top);
        }

        private int horizontalOverlap(Rect a, Rect b) {
            return Math.min(a.right, b.right) - Math.max(a.left, b.left);
        }

        /**
         * Equal colours give a solid fill. Otherwise the gradient runs from top-left to
         * bottom-left when vertical, or to top-right when not, and clamps beyond those points.
         */
        private void applyBackgroundStyle(Paint paint, OverlayStyle style, RectF bounds) {
            if (style.backgroundStartColor == style.backgroundEndColor) {
                paint.setShader(null);
                paint.setColor(style.backgroundStartColor);
                return;
            }
            float endX = style.verticalGradient ? bounds.left : bounds.right;
            float endY = style.verticalGradient ? bounds.bottom : bounds.top;
            paint.setShader(new LinearGradient(bounds.left, bounds.top, endX, endY,
                    style.backgroundStartColor, style.backgroundEndColor, Shader.TileMode.CLAMP));
        }

        private void drawFittedText(Canvas canvas, String display, Rect r, OverlayStyle style,
                float resolvedSize) {
            if (display == null || display.isEmpty()) return;
            text.setColor(style.textColor);
            // Size is clamped to 10..52 whatever the resolved size.
            float size = Math.min(52f, Math.max(10f, resolvedSize));
            text.setTextSize(size);
            text.setTextScaleX(1f);
            String singleToken = display.trim();
            boolean keepSingleLine = isSingleToken(singleToken);
            if (keepSingleLine) {
                // A single token is never wrapped; it is squeezed horizontally
                // to fit the available width instead.
                text.setTextScaleX(singleLineHorizontalScale(
                        text.measureText(singleToken), Math.max(1f, r.width())));
            }
            List<String> lines = keepSingleLine
                    ? new ArrayList<>(Collections.singletonList(singleToken))
                    : wrapText(display, text, Math.max(1f, r.width()));
            Paint.FontMetrics fmBefore = text.getFontMetrics();
            // Line height is 1.06 times the ascent-to-descent span.
            float lineHeight = (fmBefore.descent - fmBefore.ascent) * 1.06f;
            // Wrapping can return no lines, for example for text made only of whitespace or line
            // breaks.
            if (lines.isEmpty()) return;
            Paint.FontMetrics fm = text.getFontMetrics();

            // At least one line is always shown, even in a box shorter than one line; for example,
            // height 50 with line height 26 allows 1 line.
            int maxLines = Math.max(1, (int) Math.floor(r.height() / Math.max(1f, lineHeight)));
            // Lines that do not fit are dropped and the last shown line gets an
            // ellipsis; the font size is not reduced.
            if (lines.size() > maxLines) {
                lines = new ArrayList<>(lines.subList(0, maxLines));
                int last = lines.size() - 1;
                lines.set(last, ellipsize(lines.get(last), text, r.width()));
            }

            float totalHeight = lines.size() * lineHeight;
            // Centres the lines vertically, or starts at r.top when they are taller than r;
            // subtracting the negative ascent moves from the top of the text down to the baseline.
            float baseline = r.top + Math.max(0f, (r.height() - totalHeight) / 2f) - fm.ascent;
            // The stroke pass is drawn first so the fill pass paints over it. The stroke width
            // grows with size above 20: size 40 with stroke 2 gives 4.
            if (style.textStrokeWidth > 0f) {
                text.clearShadowLayer();
                text.setStyle(Paint.Style.STROKE);
                text.setStrokeJoin(Paint.Join.ROUND);
                text.setStrokeWidth(style.textStrokeWidth * Math.max(1f, size / 20f));
                text.setColor(style.textStrokeColor);
                drawLines(canvas, lines, r.left, baseline, lineHeight, text);
            }
            text.setStyle(Paint.Style.FILL);
            text.setStrokeWidth(0f);
            text.setColor(style.textColor);
            text.setShadowLayer(style.textShadowRadius, 0f, 0f, style.textShadowColor);
            drawLines(canvas, lines, r.left, baseline, lineHeight, text);
            // Leaves the shared text paint with no shadow and unit scale for the next block.
            text.clearShadowLayer();
            text.setTextScaleX(1f);
        }

        private void drawLines(Canvas canvas, List<String> lines, float x, float baseline,
                float lineHeight, Paint paint) {
            for (int i = 0; i < lines.size(); i++) {
                canvas.drawText(lines.get(i), x, baseline + i * lineHeight, paint);
            }
        }

        /**
         * A CRLF pair becomes an empty paragraph, which adds no line. breakText gives the count of
         * characters that fit, forced to at least 1. When the text is cut short, the break moves
         * back to the last whitespace after the first character; otherwise a word is split. For
         * example, "hello world again" with 8 fitting characters breaks at index 5, giving
         * "hello".
         */
        private List<String> wrapText(String value, Paint paint, float width) {
            List<String> lines = new ArrayList<>();
            for (String paragraph : value.replace('\r', '\n').split("\\n", -1)) {
                String rest = paragraph.trim();
                while (!rest.isEmpty()) {
                    int count = paint.breakText(rest, true, width, null);
                    if (count <= 0) count = 1;
                    if (count < rest.length()) {
                        int gap = lastWhitespace(rest, count);
                        if (gap > 0) count = gap;
                    }
                    String line = rest.substring(0, Math.min(count, rest.length())).trim();
                    if (!line.isEmpty()) lines.add(line);
                    rest = rest.substring(Math.min(count, rest.length())).trim();
                }
            }
            return lines;
        }

        /**
         * Scans back from before - 1 and returns -1 when no whitespace is found; index 0 is never
         * reported, so a leading space never counts as a break point.
         */
        private int lastWhitespace(String value, int before) {
            for (int i = Math.min(before - 1, value.length() - 1); i > 0; i--) {
                if (Character.isWhitespace(value.charAt(i))) return i;
            }
            return -1;
        }

        /**
         * When the width is narrower than the ellipsis itself, breakText gets 1 px and the result
         * may be only the ellipsis.
         */
        private String ellipsize(String value, Paint paint, float width) {
            final String ellipsis = "…";
            if (paint.measureText(value) <= width) return value;
            int count = paint.breakText(value, true, Math.max(1f, width - paint.measureText(ellipsis)), null);
            return value.substring(0, Math.max(0, count)).trim() + ellipsis;
        }
    }
}
