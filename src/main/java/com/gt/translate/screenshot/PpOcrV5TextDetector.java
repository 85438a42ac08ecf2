/*
 * Finds text regions in an Android bitmap and reads their text through the native "gtocr" library.
 * detect runs the native detector on the whole bitmap and, for bitmaps taller than TARGET_EDGE, on
 * a bottom band and sometimes a middle band. It merges the results by overlap. detectInternal
 * turns the native float output into a probability map, passes it to DbTextBoxPostProcessor, and
 * maps the boxes back into bitmap coordinates. recognize either warps a region's quad into an
 * upright crop or cuts out its bounds, then calls the native recognizer; recognizeBatch sends many
 * rectangles in one native call. Two volatile flags are shared by all these paths: once an
 * unexpected failure or close sets a flag, later calls return empty or null without calling native
 * code.
 */
package com.gt.translate.screenshot;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.gt.translate.util.GtLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PpOcrV5TextDetector implements AutoCloseable {
    /**
     * Set once by the static initializer; when false, every instance starts with both flags set,
     * so no native method is ever called.
     */
    private static final boolean NATIVE_AVAILABLE;
    /**
     * Passed to nativeDetect as targetEdge; detect also uses it as the height above which extra
     * crop passes run.
     */
    private static final int TARGET_EDGE = 1600;
    /**
     * These three values go straight to DbTextBoxPostProcessor.process with the probability map.
     */
    private static final float PIXEL_THRESHOLD = 0.20f;
    private static final float BOX_THRESHOLD = 0.30f;
    private static final int MAX_CANDIDATES = 80;

    static {
        boolean ok;
        try {
            System.loadLibrary("gtocr");
            ok = true;
        } catch (Throwable t) {
            ok = false;
            GtLog.w("PP-OCRv5 native detector unavailable: " + t.getMessage());
        }
        NATIVE_AVAILABLE = ok;
    }

    private final AssetManager assets;
    /**
     * Gates detection only; set by the constructor, by a non-memory detector failure, or by close.
     * It is never cleared.
     */
    private volatile boolean unavailable;
    /**
     * Gates both recognize(Bitmap, Rect) and recognizeBatch, but only the single-crop path sets it
     * on failure.
     */
    private volatile boolean recognizerUnavailable;

    PpOcrV5TextDetector(Context context) {
        // Every native call receives this AssetManager.
        assets = context.getApplicationContext().getAssets();
        unavailable = !NATIVE_AVAILABLE;
        recognizerUnavailable = !NATIVE_AVAILABLE;
    }

    @NonNull
    List<DetectedRegion> detect(Bitmap source) {
        // Copied, since detectInternal may return the shared immutable empty list.
        final List<DetectedRegion> full = new ArrayList<>(detectInternal(source, TARGET_EDGE));
        // Extra passes only for bitmaps taller than TARGET_EDGE; a bitmap 1600 high returns the
        // single full-image result.
        if (source == null || source.isRecycled() || unavailable
                || source.getHeight() <= TARGET_EDGE) return full;
        // The bottom band starts at 64% of the height; for height 2400, bottomTop is 1536 and the
        // band is 864 rows, and its regions are shifted down by 1536 into full-image coordinates.
        final int bottomTop = Math.max(0, Math.round(source.getHeight() * 0.64f));
        Bitmap bottom = null;
        try {
            bottom = Bitmap.createBitmap(source, 0, bottomTop,
                    source.getWidth(), source.getHeight() - bottomTop);
            final List<DetectedRegion> detail = detectInternal(bottom, TARGET_EDGE);
            for (DetectedRegion region : detail)
                addIfDistinct(full, region.offset(0, bottomTop));
            GtLog.i("PP-OCRv5 bottom detail boxes=" + detail.size()
                    + " combined=" + full.size());
        } catch (Throwable t) {
            GtLog.w("PP-OCRv5 bottom detail skipped: " + t.getMessage());
        } finally {
            // The regions hold only coordinates, not the band bitmap, so it can be recycled here.
            if (bottom != null && !bottom.isRecycled()) bottom.recycle();
        }
        // A middle band (24% to 68%) runs only when fewer than 18 regions were found; for height
        // 2400 that is rows 576 to 1632. It overlaps the bottom band, and addIfDistinct absorbs
        // the duplicates.
        if (full.size() < 18) {
            final int top = Math.max(0, Math.round(source.getHeight() * 0.24f));
            final int bottomEnd = Math.min(source.getHeight(),
                    Math.round(source.getHeight() * 0.68f));
            Bitmap middle = null;
            try {
                middle = Bitmap.createBitmap(source, 0, top,
                        source.getWidth(), bottomEnd - top);
                final List<DetectedRegion> detail = detectInternal(middle, TARGET_EDGE);
                for (DetectedRegion region : detail)
                    addIfDistinct(full, region.offset(0, top));
                GtLog.i("PP-OCRv5 adaptive middle boxes=" + detail.size()
                        + " combined=" + full.size());
            } catch (Throwable t) {
                GtLog.w("PP-OCRv5 middle detail skipped: " + t.getMessage());
            } finally {
                if (middle != null && !middle.isRecycled()) middle.recycle();
            }
        }
        return full;
    }

    @NonNull
    private List<DetectedRegion> detectInternal(Bitmap source, int targetEdge) {
        // Returns Collections.emptyList(), which is immutable; this is why detect copies its first
        // result before appending.
        if (source == null || source.isRecycled()
                || unavailable)
            return Collections.emptyList();
        Bitmap input = source;
        try {
            // Native code gets ARGB_8888; a copy is made when needed and recycled in the finally
            // block, while the caller's bitmap is left alone.
            if (input.getConfig() != Bitmap.Config.ARGB_8888) {
                input = input.copy(Bitmap.Config.ARGB_8888, false);
                if (input == null)
                    return Collections.emptyList();
            }
            final float[] output = nativeDetect(assets, input, targetEdge);
            // Layout: mapWidth, mapHeight, padLeft, padTop and scale, then mapWidth*mapHeight
            // probabilities row by row. A 4x3 map gives 17 floats.
            if (output == null || output.length < 6)
                return Collections.emptyList();
            final int mapWidth = Math.round(output[0]);
            final int mapHeight = Math.round(output[1]);
            final int padLeft = Math.round(output[2]);
            final int padTop = Math.round(output[3]);
            final float scale = output[4];
            // A size mismatch throws into the generic catch below, which disables detection for
            // this instance.
            if (mapWidth <= 0 || mapHeight <= 0 || scale <= 0f
                    || output.length != 5 + mapWidth * mapHeight)
                throw new IllegalStateException("invalid detector output");
            final float[][] probability = new float[mapHeight][mapWidth];
            int offset = 5;
            // Row y is copied from offset 5 + y*mapWidth.
            for (int y = 0; y < mapHeight; y++) {
                System.arraycopy(output, offset, probability[y], 0, mapWidth);
                offset += mapWidth;
            }
            final List<DbTextBoxPostProcessor.Box> boxes = DbTextBoxPostProcessor.process(
                    probability, PIXEL_THRESHOLD, BOX_THRESHOLD, MAX_CANDIDATES);
            final List<DetectedRegion> mapped = mapToSource(boxes,
                    source.getWidth(), source.getHeight(),
                    padLeft, padTop, scale);
            GtLog.i("PP-OCRv5 det map=" + mapWidth + "x" + mapHeight
                    + " boxes=" + mapped.size());
            return mapped;
        } catch (OutOfMemoryError t) {
            GtLog.w("PP-OCRv5 detector skipped: low memory");
            return Collections.emptyList();
        } catch (Throwable t) {
            // Any other failure marks detection unavailable for good; close has the same effect.
            unavailable = true;
            GtLog.w("PP-OCRv5 detector disabled: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            return Collections.emptyList();
        } finally {
            if (input != source && input != null && !input.isRecycled())
                input.recycle();
        }
    }

    /**
     * Overlap is measured against the smaller of the two boxes. Example: a 100x20 candidate lying
     * wholly inside a 200x20 existing box overlaps 2000 of 2000 pixels, a ratio of 1.0, which is
     * at least 0.65, so it replaces that box. Only the first matching box is replaced, candidates
     * with zero area are dropped, and everything else is appended.
     */
    private static void addIfDistinct(List<DetectedRegion> existing,
                                      DetectedRegion candidate) {
        final long candidateArea = area(candidate.bounds);
        if (candidateArea <= 0) return;
        for (int i = 0; i < existing.size(); i++) {
            final DetectedRegion current = existing.get(i);
            final Rect intersection = new Rect(current.bounds);
            if (intersection.intersect(candidate.bounds)) {
                final long overlap = area(intersection);
                final long smaller = Math.min(candidateArea, area(current.bounds));
                if (smaller > 0 && (double) overlap / smaller >= 0.65) {
                    // Prefer the detail-crop detection when it overlaps a box
                    // already found by an earlier scan.
                    existing.set(i, candidate);
                    return;
                }
            }
        }
        existing.add(candidate);
    }

    private static long area(Rect rect) {
        // Uses long and clamps negative sides to zero, so inverted or empty rects have area 0.
        return (long) Math.max(0, rect.width()) * Math.max(0, rect.height());
    }

    /**
     * Falls back to the region's axis-aligned bounds on the source when no rectified crop can be
     * made or when making one throws. The rectified bitmap is recycled only after recognition has
     * finished with it.
     */
    Recognition recognize(Bitmap source, DetectedRegion region) {
        if (region == null) return null;
        Bitmap rectified = null;
        try {
            rectified = createRectifiedCrop(source, region);
            if (rectified == null) return recognize(source, region.bounds);
            return recognize(rectified, new Rect(0, 0,
                    rectified.getWidth(), rectified.getHeight()));
        } catch (Throwable t) {
            GtLog.w("PP-OCRv5 perspective crop fallback: " + t.getMessage());
            return recognize(source, region.bounds);
        } finally {
            if (rectified != null && rectified != source
                    && !rectified.isRecycled()) rectified.recycle();
        }
    }

    /**
     * Returns null when the batch path is unavailable or fails, so callers can tell that apart
     * from an empty input, which yields an empty list. Failures here do not set
     * recognizerUnavailable.
     */
    List<Recognition> recognizeBatch(Bitmap source, List<Rect> sourceBounds) {
        if (source == null || source.isRecycled()
                || sourceBounds == null || recognizerUnavailable) return null;
        if (sourceBounds.isEmpty()) return new ArrayList<>();
        Bitmap input = source;
        try {
            if (input.getConfig() != Bitmap.Config.ARGB_8888) {
                input = input.copy(Bitmap.Config.ARGB_8888, false);
                if (input == null) return null;
            }
            // Packs four ints per rect (left, top, right, bottom), each clamped to the bitmap;
            // three rects give 12 ints. Clamping may leave a rect empty, and it is sent as is.
            int[] bounds = new int[sourceBounds.size() * 4];
            for (int i = 0; i < sourceBounds.size(); i++) {
                Rect rect = clamped(sourceBounds.get(i),
                        source.getWidth(), source.getHeight());
                bounds[i * 4] = rect.left;
                bounds[i * 4 + 1] = rect.top;
                bounds[i * 4 + 2] = rect.right;
                bounds[i * 4 + 3] = rect.bottom;
            }
            // The expected count is passed to the decoder; each decoded entry becomes a
            // Recognition in order, and null entries stay null.
            List<OcrBatchResultCodec.Entry> decoded =
                    OcrBatchResultCodec.decode(nativeRecognizeBatch(assets, input, bounds),
                            sourceBounds.size());
            if (decoded == null) return null;
            List<Recognition> results = new ArrayList<>(decoded.size());
            for (OcrBatchResultCodec.Entry entry : decoded) {
                results.add(entry == null ? null
                        : new Recognition(entry.text, entry.confidence));
            }
            return results;
        } catch (OutOfMemoryError t) {
            GtLog.w("PP-OCRv5 batch recognizer skipped: low memory");
            return null;
        } catch (Throwable t) {
            GtLog.w("PP-OCRv5 batch recognizer fallback: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        } finally {
            if (input != source && input != null && !input.isRecycled())
                input.recycle();
        }
    }

    /**
     * The caller owns the returned bitmap. The quad holds four corners (top-left, top-right,
     * bottom-right, bottom-left), matching the order of the destination array below.
     */
    Bitmap createRectifiedCrop(Bitmap source, DetectedRegion region) {
        if (source == null || source.isRecycled() || region == null) return null;
        final float[] q = region.quad;
        if (q == null || q.length != 8) {
            // Without a usable quad, fall back to an axis-aligned crop.
            final Rect b = clamped(region.bounds, source.getWidth(), source.getHeight());
            // An axis-aligned crop narrower or shorter than 2 pixels yields null.
            return b.width() >= 2 && b.height() >= 2
                    ? Bitmap.createBitmap(source, b.left, b.top, b.width(), b.height())
                    : null;
        }
        // Width is the mean of the top edge (points 0 to 2) and the bottom edge (points 6 to 4);
        // height is the mean of the left and right edges. The quad (0,0),(100,0),(100,30),(0,30)
        // gives 100x30.
        final int outWidth = Math.max(2, Math.round(
                (distance(q, 0, 2) + distance(q, 6, 4)) * 0.5f));
        final int outHeight = Math.max(2, Math.round(
                (distance(q, 0, 6) + distance(q, 2, 4)) * 0.5f));
        // The destination uses the capped size, so an oversized quad is scaled down to fit 1800
        // pixels rather than cut off.
        final int cappedWidth = Math.min(1800, outWidth);
        final int cappedHeight = Math.min(1800, outHeight);
        final Bitmap out = Bitmap.createBitmap(cappedWidth, cappedHeight,
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(out);
        final Matrix transform = new Matrix();
        final float[] destination = new float[]{
                0, 0,
                cappedWidth, 0,
                cappedWidth, cappedHeight,
                0, cappedHeight};
        // setPolyToPoly returns false when no transform maps the quad, for example when its points
        // coincide; the clamped bounds are cropped instead.
        if (!transform.setPolyToPoly(q, 0, destination, 0, 4)) {
            out.recycle();
            final Rect b = clamped(region.bounds, source.getWidth(), source.getHeight());
            return Bitmap.createBitmap(source, b.left, b.top, b.width(), b.height());
        }
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, transform, paint);
        // A crop more than 1.25 times as tall as wide is turned 90 degrees so the text runs
        // horizontally; 30x100 has 100 > 37.5, so it becomes 100x30.
        if (cappedHeight > cappedWidth * 1.25f) {
            final Matrix rotate = new Matrix();
            rotate.postRotate(90f);
            final Bitmap horizontal = Bitmap.createBitmap(out, 0, 0,
                    cappedWidth, cappedHeight, rotate, true);
            out.recycle();
            return horizontal;
        }
        return out;
    }

    Recognition recognize(Bitmap source, Rect sourceBounds) {
        if (source == null || source.isRecycled()
                || sourceBounds == null || recognizerUnavailable) return null;
        // Clamped to the bitmap; anything under 2 pixels on a side gives null without calling
        // native code.
        final Rect bounds = new Rect(
                Math.max(0, sourceBounds.left),
                Math.max(0, sourceBounds.top),
                Math.min(source.getWidth(), sourceBounds.right),
                Math.min(source.getHeight(), sourceBounds.bottom));
        if (bounds.width() < 2 || bounds.height() < 2) return null;
        Bitmap crop = null;
        Bitmap input = null;
        try {
            // createBitmap can hand back the source bitmap itself, which is why the finally block
            // checks against source before recycling.
            crop = Bitmap.createBitmap(source, bounds.left, bounds.top,
                    bounds.width(), bounds.height());
            input = crop;
            if (input.getConfig() != Bitmap.Config.ARGB_8888) {
                input = crop.copy(Bitmap.Config.ARGB_8888, false);
                if (input == null) return null;
            }
            final byte[] payload = nativeRecognize(assets, input);
            // Payload: a 4-byte float confidence in native byte order followed by UTF-8 text, so 4
            // bytes or fewer means no text.
            if (payload == null || payload.length <= 4) return null;
            final ByteBuffer buffer = ByteBuffer.wrap(payload)
                    .order(ByteOrder.nativeOrder());
            final float confidence = buffer.getFloat();
            final byte[] textBytes = new byte[buffer.remaining()];
            buffer.get(textBytes);
            final String text = new String(textBytes, StandardCharsets.UTF_8).trim();
            // Blank text or a NaN or infinite confidence gives null; any other confidence is
            // clamped to the range 0 to 1.
            if (text.isEmpty() || !Float.isFinite(confidence)) return null;
            return new Recognition(text, Math.max(0f, Math.min(1f, confidence)));
        } catch (OutOfMemoryError oom) {
            GtLog.w("PP-OCRv5 recognizer skipped: low memory");
            return null;
        } catch (Throwable t) {
            // Unlike the batch path, an unexpected failure here disables all later recognition,
            // batch included.
            recognizerUnavailable = true;
            GtLog.w("PP-OCRv5 recognizer disabled: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
            return null;
        } finally {
            if (input != null && input != crop && !input.isRecycled())
                input.recycle();
            if (crop != null && crop != source && !crop.isRecycled())
                crop.recycle();
        }
    }

    /**
     * Reverses the padding and scaling: source = (map - pad) / scale. With pad 10 and scale 0.5,
     * map x 210 becomes 400. Rects are clamped to the bitmap and quad points to 0 through size-1.
     * The box and quad feed recognition, while the tight values become the display geometry.
     */
    private static List<DetectedRegion> mapToSource(
            List<DbTextBoxPostProcessor.Box> boxes, int sourceWidth, int sourceHeight,
            int padLeft, int padTop, float scale) {
        final List<DetectedRegion> result = new ArrayList<>();
        for (DbTextBoxPostProcessor.Box box : boxes) {
            final int left = Math.max(0, Math.round((box.left - padLeft) / scale));
            final int top = Math.max(0, Math.round((box.top - padTop) / scale));
            final int right = Math.min(sourceWidth, Math.round((box.right - padLeft) / scale));
            final int bottom = Math.min(sourceHeight, Math.round((box.bottom - padTop) / scale));
            final Rect mapped = new Rect(left, top, right, bottom);
            final float[] quad = new float[8];
            for (int i = 0; i < quad.length; i += 2) {
                quad[i] = clamp((box.quad[i] - padLeft) / scale, 0f, sourceWidth - 1f);
                quad[i + 1] = clamp((box.quad[i + 1] - padTop) / scale, 0f, sourceHeight - 1f);
            }
            Rect displayBounds = new Rect(
                    Math.max(0, Math.round((box.tightLeft - padLeft) / scale)),
                    Math.max(0, Math.round((box.tightTop - padTop) / scale)),
                    Math.min(sourceWidth, Math.round((box.tightRight - padLeft) / scale)),
                    Math.min(sourceHeight, Math.round((box.tightBottom - padTop) / scale)));
            final float[] sourceTightQuad = box.tightQuad();
            float[] displayQuad = new float[8];
            for (int i = 0; i < displayQuad.length; i += 2) {
                displayQuad[i] = clamp((sourceTightQuad[i] - padLeft) / scale,
                        0f, sourceWidth - 1f);
                displayQuad[i + 1] = clamp((sourceTightQuad[i + 1] - padTop) / scale,
                        0f, sourceHeight - 1f);
            }
            // Regions smaller than 4x4 in source pixels are dropped; display geometry under 2
            // pixels on a side falls back to the recognition geometry.
            if (mapped.width() >= 4 && mapped.height() >= 4) {
                if (displayBounds.width() < 2 || displayBounds.height() < 2) {
                    displayBounds = mapped;
                    displayQuad = quad;
                }
                result.add(new DetectedRegion(mapped, quad, displayBounds, displayQuad));
            }
        }
        return result;
    }

    /**
     * Does not reorder the edges, so a rect entirely outside the bitmap comes out empty or
     * inverted.
     */
    private static Rect clamped(Rect source, int width, int height) {
        return new Rect(Math.max(0, source.left),
                Math.max(0, source.top),
                Math.min(width, source.right),
                Math.min(height, source.bottom));
    }

    private static float distance(float[] q, int a, int b) {
        // Distance between the point at indices a, a+1 and the point at b, b+1.
        return (float) Math.hypot(q[b] - q[a], q[b + 1] - q[a + 1]);
    }

    /**
     * Corner order matches createRectifiedCrop's destination array.
     */
    private static float[] axisQuad(Rect bounds) {
        return new float[]{
                bounds.left, bounds.top,
                bounds.right, bounds.top,
                bounds.right, bounds.bottom,
                bounds.left, bounds.bottom};
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public void close() {
        // Both flags are set, so later calls return empty or null.
        unavailable = true;
        recognizerUnavailable = true;
    }

    private static native float[] nativeDetect(AssetManager assets, Bitmap bitmap,
                                               int targetEdge);

    private static native byte[] nativeRecognize(AssetManager assets, Bitmap bitmap);

    private static native byte[] nativeRecognizeBatch(AssetManager assets, Bitmap bitmap,
                                                      int[] boundsQuads);

    /**
     * Holds bounds and quad in source coordinates for recognition, plus separate display geometry.
     * The constructor copies the rects and clones the arrays, and it builds an axis quad from the
     * matching rect when a quad is null.
     */
    static final class DetectedRegion {
        final Rect bounds;
        final float[] quad;
        final Rect displayBounds;
        final float[] displayQuad;

        DetectedRegion(Rect bounds, float[] quad) {
            this(bounds, quad, bounds, quad);
        }

        DetectedRegion(Rect bounds, float[] quad, Rect displayBounds, float[] displayQuad) {
            this.bounds = new Rect(bounds);
            this.quad = quad == null ? axisQuad(bounds) : quad.clone();
            this.displayBounds = new Rect(displayBounds == null ? bounds : displayBounds);
            this.displayQuad = displayQuad == null ? axisQuad(this.displayBounds) : displayQuad.clone();
        }

        /**
         * Returns a translated copy; detect uses it to move band results into full-image
         * coordinates.
         */
        DetectedRegion offset(int dx, int dy) {
            final Rect movedBounds = new Rect(bounds);
            movedBounds.offset(dx, dy);
            final float[] movedQuad = quad.clone();
            for (int i = 0; i < movedQuad.length; i += 2) {
                movedQuad[i] += dx;
                movedQuad[i + 1] += dy;
            }
            final Rect movedDisplayBounds = new Rect(displayBounds);
            movedDisplayBounds.offset(dx, dy);
            final float[] movedDisplayQuad = displayQuad.clone();
            for (int i = 0; i < movedDisplayQuad.length; i += 2) {
                movedDisplayQuad[i] += dx;
                movedDisplayQuad[i + 1] += dy;
            }
            return new DetectedRegion(movedBounds, movedQuad,
                    movedDisplayBounds, movedDisplayQuad);
        }
    }

    /**
     * The confidence is clamped to 0 to 1 on the single-crop path; the batch path passes the
     * decoded value unchanged.
     */
    static final class Recognition {
        final String text;
        final float confidence;

        Recognition(String text, float confidence) {
            this.text = text;
            this.confidence = confidence;
        }
    }
}
