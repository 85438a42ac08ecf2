/*
 * Turns a screenshot bitmap into positioned text blocks that contain CJK ideographs.
 * recognizeBlocking first asks the PP-OCRv5 detector for text regions. It then pads and recognizes
 * up to 60 of them, in one batch where possible. A region whose read is rejected gets a retry on
 * the detector's own crop. Readings pass confidence thresholds that depend on the number of CJK
 * characters, and become Candidates. mergeCandidates ranks these, removes duplicates and enclosing
 * paragraph boxes, and returns them in reading order. Other helpers vote over preprocessed and
 * rotated crops of one region, or join consecutive wrapped lines. close releases the detector once
 * recognition is done.
 */
package com.gt.translate.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.gt.translate.core.OcrTextSanitizer;
import com.gt.translate.util.GtLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Public OCR facade backed by PP-OCRv5 detector regions and PP-OCRv5 text
 * recognition for every candidate.
 */
public final class OcrProvider {

    /**
     * Only the first 60 regions, in the order the detector returned them, are ever recognized; any
     * further regions are dropped.
     */
    private static final int MAX_DETECTOR_RECOGNITION_REGIONS = 60;
    private static final int MAX_OCRV5_ENSEMBLE_REGIONS = 12;
    /**
     * Variant ids that createDetectorVariant dispatches on: colour, grayscale, Otsu-binarized dark
     * or light ink, and the two binarized variants with one pixel of dilation.
     */
    private static final int DETECTOR_VARIANT_COLOR = 0;
    private static final int DETECTOR_VARIANT_GRAY = 1;
    private static final int DETECTOR_VARIANT_DARK_INK = 2;
    private static final int DETECTOR_VARIANT_LIGHT_INK = 3;
    private static final int DETECTOR_VARIANT_DARK_INK_THICK = 4;
    private static final int DETECTOR_VARIANT_LIGHT_INK_THICK = 5;
    private static final int DETECTOR_VARIANT_COUNT = 6;
    /**
     * One recognized text with its display box and quad, plus a separate cover box and quad. Quads
     * are eight floats, x,y pairs clockwise from top-left. The constructors copy the Rect and
     * clone the arrays, so a caller changing its own objects later leaves the block unchanged.
     */
    public static final class Block {
        public final String text;
        public final Rect bounds;
        public final float[] quad;
        public final Rect coverBounds;
        public final float[] coverQuad;
        /**
         * With no quad given, the quad becomes the rect's axis-aligned corners, and the cover
         * equals the display geometry.
         */
        public Block(String t, Rect r) {
            this(t, r, null);
        }
        public Block(String t, Rect r, float[] quad) {
            this(t, r, quad, r, quad);
        }
        public Block(String t, Rect r, float[] quad, Rect coverBounds, float[] coverQuad) {
            text = t;
            bounds = new Rect(r);
            this.quad = quad == null ? axisQuad(r) : quad.clone();
            // A null cover box falls back to the display box, and a null cover quad to that box's
            // corners.
            Rect cover = coverBounds == null ? r : coverBounds;
            this.coverBounds = new Rect(cover);
            this.coverQuad = coverQuad == null ? axisQuad(cover) : coverQuad.clone();
        }
    }

    /**
     * A Block paired with its recognition confidence and the detector's recognition-space box and
     * quad. mergeCandidates compares these recognition boxes rather than the display boxes when it
     * looks for duplicates and containers.
     */
    static final class Candidate {
        final Block block;
        final float confidence;
        final Rect recognitionBounds;
        final float[] recognitionQuad;

        Candidate(Block block, float confidence, Rect recognitionBounds, float[] recognitionQuad) {
            this.block = block;
            this.confidence = confidence;
            this.recognitionBounds = new Rect(recognitionBounds);
            this.recognitionQuad = recognitionQuad == null
                    ? axisQuad(recognitionBounds)
                    : recognitionQuad.clone();
        }
    }

    /**
     * Bundles a detected region with its padded crop, the first recognition of that crop and a
     * priority value such as recognitionPriority computes; the padded rect is copied.
     */
    private static final class RecognitionAttempt {
        final PpOcrV5TextDetector.DetectedRegion detectedRegion;
        final Rect paddedRegion;
        final PpOcrV5TextDetector.Recognition firstRecognition;
        final int priority;

        RecognitionAttempt(PpOcrV5TextDetector.DetectedRegion detectedRegion, Rect paddedRegion,
                PpOcrV5TextDetector.Recognition firstRecognition, int priority) {
            this.detectedRegion = detectedRegion;
            this.paddedRegion = new Rect(paddedRegion);
            this.firstRecognition = firstRecognition;
            this.priority = priority;
        }
    }

    /**
     * Tally for every recognition whose whitespace-free text is identical: how many readings
     * agreed and the best confidence among them. The first-seen text, with its spacing, is the one
     * kept.
     */
    private static final class RecognitionVote {
        final String text;
        int count;
        float maxConfidence;

        RecognitionVote(String text) {
            this.text = text;
        }

        void add(float confidence) {
            count++;
            maxConfidence = Math.max(maxConfidence, confidence);
        }

        /**
         * A vote wins on either rule: one reading strong enough on its own, or two or more
         * agreeing readings that clear the lower consensus thresholds.
         */
        boolean acceptable() {
            return acceptsOcrV5Recognition(text, maxConfidence)
                    || acceptsOcrV5Consensus(text, count, maxConfidence);
        }

        /**
         * Example: 3 votes, best confidence 0.5, two CJK characters. The single-read rule needs
         * 0.74 and fails, so the result is max(0.5, min(0.94, 0.68 + 3 × 0.08 = 0.92)) = 0.92.
         */
        float candidateConfidence() {
            if (acceptsOcrV5Recognition(text, maxConfidence)) {
                return maxConfidence;
            }
            // A consensus winner gets a confidence that grows with the vote count, capped at 0.94.
            return Math.max(maxConfidence, Math.min(0.94f, 0.68f + count * 0.08f));
        }

        /**
         * Ranks acceptable votes against each other. Agreement counts for up to three votes, at
         * 0.18 each. Example: two votes at 0.80 score 0.80 + 0.36 = 1.16 and beat one vote at 0.95
         * (1.13), before the 0.01-per-CJK bonus is added.
         */
        float score() {
            return maxConfidence + Math.min(3, count) * 0.18f
                    + countCjk(compact(text)) * 0.01f;
        }
    }
    /**
     * Used both to find regions and to recognize crops; this provider creates it and releases it
     * in close.
     */
    private final PpOcrV5TextDetector textDetector;

    public OcrProvider(@NonNull Context context) {
        textDetector = new PpOcrV5TextDetector(context);
    }

    /**
     * Runs detection, recognition and merging on the calling thread and logs the time each stage
     * took.
     */
    @NonNull
    public List<Block> recognizeBlocking(@NonNull Bitmap bm) {
        List<Candidate> candidates = new ArrayList<>();
        long started = SystemClock.elapsedRealtime();
        try {
            List<PpOcrV5TextDetector.DetectedRegion> regions = textDetector.detect(bm);
            long detectFinished = SystemClock.elapsedRealtime();
            int recognized = recognizeDetectorRegions(bm, regions, candidates);
            long recognizeFinished = SystemClock.elapsedRealtime();
            List<Block> merged = mergeCandidates(candidates);
            long mergeFinished = SystemClock.elapsedRealtime();
            GtLog.i("OCRv5 detector=" + recognized + " merged=" + merged.size()
                    + " timingMs[det=" + (detectFinished - started)
                    + ",rec=" + (recognizeFinished - detectFinished)
                    + ",merge=" + (mergeFinished - recognizeFinished)
                    + ",total=" + (mergeFinished - started) + "]");
            return merged;
        } catch (Exception e) {
            GtLog.w("OCR failed: " + e.getMessage());
        }
        // Reached only after an exception. Whatever candidates were accepted before the failure
        // are still merged and returned, so the result can be partial or empty but never null.
        return mergeCandidates(candidates);
    }

    /**
     * Appends an accepted Candidate to out for each region it can read and returns how many were
     * accepted; the other counters only feed the log line.
     */
    private int recognizeDetectorRegions(@NonNull Bitmap source,
            @NonNull List<PpOcrV5TextDetector.DetectedRegion> regions,
            @NonNull List<Candidate> out) {
        if (regions.isEmpty()) return 0;
        int recognized = 0;
        int ocrv5Recognized = 0;
        int ocrv5Rejected = 0;
        int perspectiveAttempts = 0;
        int perspectiveRecognized = 0;
        int maxRegions = Math.min(MAX_DETECTOR_RECOGNITION_REGIONS, regions.size());
        // Padding and clamping happen once up front, so the batch call and the per-region loop use
        // identical crops.
        List<Rect> paddedRegions = new ArrayList<>(maxRegions);
        for (int i = 0; i < maxRegions; i++) {
            paddedRegions.add(clampAndPad(regions.get(i).bounds, source.getWidth(), source.getHeight()));
        }

        List<PpOcrV5TextDetector.Recognition> firstRecognitions =
                textDetector.recognizeBatch(source, paddedRegions);
        // The batch result is trusted only when it returns exactly one recognition per attempted
        // region. Otherwise indices could not be matched to regions, and each region is recognized
        // on its own instead.
        boolean batchUsed = firstRecognitions != null
                && firstRecognitions.size() == maxRegions;

        for (int i = 0; i < maxRegions; i++) {
            PpOcrV5TextDetector.DetectedRegion detectedRegion = regions.get(i);
            Rect padded = paddedRegions.get(i);
            // Clamping can leave no area when a region lies outside the bitmap; such regions are
            // neither recognized nor counted.
            if (padded.isEmpty()) continue;
            try {
                PpOcrV5TextDetector.Recognition first = firstRecognitions == null || firstRecognitions.size() != maxRegions
                        ? textDetector.recognize(source, padded)
                        : firstRecognitions.get(i);
                if (addRecognitionCandidate(first, detectedRegion, out, false)) {
                    recognized++;
                    ocrv5Recognized++;
                    continue;
                }

                // Retry with the detector's own (perspective) crop when the padded crop is rejected.
                perspectiveAttempts++;
                PpOcrV5TextDetector.Recognition perspective =
                        textDetector.recognize(source, detectedRegion);
                if (addRecognitionCandidate(perspective, detectedRegion, out, false)) {
                    recognized++;
                    ocrv5Recognized++;
                    perspectiveRecognized++;
                    continue;
                }
                // A region counts as rejected only if at least one of the two attempts produced a
                // reading; a region where both returned null is not counted.
                if (higherConfidence(first, perspective) != null) ocrv5Rejected++;
            } catch (OutOfMemoryError e) {
                GtLog.w("PP-OCRv5 candidate skipped: low memory");
                break;
            } catch (Exception e) {
                GtLog.w("PP-OCRv5 candidate recognition failed: " + e.getMessage());
            }
        }
        GtLog.i("PP-OCRv5 candidate regions=" + regions.size()
                + " attempted=" + maxRegions
                + " recovered=" + ocrv5Recognized
                + " recognized=" + recognized
                + " ocrv5-rec=" + ocrv5Recognized
                + " ocrv5-rejected=" + ocrv5Rejected
                + " batch=" + batchUsed
                + " perspective-attempted=" + perspectiveAttempts
                + " perspective-recovered=" + perspectiveRecognized);
        return recognized;
    }

    /**
     * Prefers a on equal confidence; a null argument yields the other one, and two nulls yield
     * null.
     */
    private static PpOcrV5TextDetector.Recognition higherConfidence(
            PpOcrV5TextDetector.Recognition a, PpOcrV5TextDetector.Recognition b) {
        if (a == null) return b;
        if (b == null) return a;
        return a.confidence >= b.confidence ? a : b;
    }

    /**
     * Sanitizes and trims the text, then applies the single-read confidence rule unless
     * trustedConsensus is set, and requires at least one CJK ideograph. It then adds a Candidate
     * whose Block uses the display geometry. The cover box comes from the four edges returned by
     * ScreenOverlay, read as left, top, right and bottom. The candidate's recognition geometry is
     * the detector's own box and quad. Returns whether a candidate was added.
     */
    private static boolean addRecognitionCandidate(
            PpOcrV5TextDetector.Recognition recognition,
            PpOcrV5TextDetector.DetectedRegion detectedRegion,
            List<Candidate> out, boolean trustedConsensus) {
        if (recognition == null) return false;
        String cleaned = OcrTextSanitizer.sanitize(recognition.text).trim();
        if (!trustedConsensus && !acceptsOcrV5Recognition(cleaned, recognition.confidence)) return false;
        if (countCjk(compact(cleaned)) == 0) return false;
        int[] coverage = ScreenOverlay.verticalOnlyCoverEdges(
                detectedRegion.displayBounds.left, detectedRegion.displayBounds.top,
                detectedRegion.displayBounds.right, detectedRegion.displayBounds.bottom,
                detectedRegion.bounds.left, detectedRegion.bounds.top,
                detectedRegion.bounds.right, detectedRegion.bounds.bottom);
        Rect coverBounds = new Rect(coverage[0], coverage[1], coverage[2], coverage[3]);
        Candidate candidate = new Candidate(new Block(cleaned, detectedRegion.displayBounds,
                detectedRegion.displayQuad, coverBounds, axisQuad(coverBounds)),
                recognition.confidence, detectedRegion.bounds, detectedRegion.quad);
        if (detectorRecognitionScore(Collections.singletonList(candidate)) <= 0) return false;
        out.add(candidate);
        return true;
    }

    /**
     * Builds a majority vote for one padded region. The votes come from the first reading, four
     * preprocessed crops, colour crops rotated by ±15 degrees and, for tall regions, by ±90
     * degrees. The best-scoring acceptable vote becomes a new Recognition, or null if none
     * qualifies. The upscale is capped at 3.2 to limit the cost of the many crops.
     */
    private PpOcrV5TextDetector.Recognition recognizeOcrV5Ensemble(
            @NonNull Bitmap source, @NonNull Rect padded,
            PpOcrV5TextDetector.Recognition first) {
        Map<String, RecognitionVote> votes = new LinkedHashMap<>();
        addVote(votes, first);
        float scale = Math.min(3.2f, detectorRegionScale(padded));

        for (int variant : new int[] {
                DETECTOR_VARIANT_GRAY, DETECTOR_VARIANT_DARK_INK,
                DETECTOR_VARIANT_LIGHT_INK, DETECTOR_VARIANT_DARK_INK_THICK }) {
            Bitmap bitmap = null;
            try {
                bitmap = createDetectorVariant(source, padded, scale, variant);
                addVote(votes, textDetector.recognize(bitmap,
                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight())));
            } catch (Throwable ignored) {
                // A failed variant only loses its vote.
            } finally {
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            }
        }

        // Also vote on slightly rotated colour crops of the same region.
        Bitmap rotationSource = null;
        try {
            rotationSource = createDetectorVariant(source, padded, scale, DETECTOR_VARIANT_COLOR);
            addRotatedVote(votes, rotationSource, -15);
            addRotatedVote(votes, rotationSource, 15);
            // Tall regions may hold vertical text, so also try both perpendicular decodes.
            if (padded.height() > padded.width() * 1.15f) {
                addRotatedVote(votes, rotationSource, -90);
                addRotatedVote(votes, rotationSource, 90);
            }
        } catch (Throwable ignored) {
            // Rotated votes are optional.
        } finally {
            if (rotationSource != null && !rotationSource.isRecycled()) rotationSource.recycle();
        }

        RecognitionVote winner = null;
        for (RecognitionVote vote : votes.values()) {
            if (!vote.acceptable()) continue;
            // Only a strictly higher score replaces the winner, and the LinkedHashMap keeps
            // insertion order, so on a tie the earliest vote (the first reading) wins.
            if (winner == null || vote.score() > winner.score()) winner = vote;
        }
        return winner == null
                ? null
                : new PpOcrV5TextDetector.Recognition(
                        winner.text, winner.candidateConfidence());
    }

    /**
     * Rotates the whole crop about its origin with bilinear filtering. Bitmap.createBitmap
     * enlarges the result to fit the rotated content, and the full rotated image is then
     * recognized.
     */
    private void addRotatedVote(Map<String, RecognitionVote> votes, Bitmap source, float degrees) {
        Bitmap rotated = null;
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            rotated = Bitmap.createBitmap(source, 0, 0,
                    source.getWidth(), source.getHeight(), matrix, true);
            addVote(votes, textDetector.recognize(rotated,
                    new Rect(0, 0, rotated.getWidth(), rotated.getHeight())));
        } finally {
            // The identity check keeps the caller's source bitmap from being recycled here if
            // createBitmap hands back that same object.
            if (rotated != null && rotated != source && !rotated.isRecycled()) rotated.recycle();
        }
    }

    /**
     * Keys votes by text with all whitespace removed, so readings that differ only in spacing
     * count together. Null readings, and readings with no CJK ideograph, cast no vote.
     */
    private static void addVote(Map<String, RecognitionVote> votes,
            PpOcrV5TextDetector.Recognition recognition) {
        if (recognition == null) return;
        String text = OcrTextSanitizer.sanitize(recognition.text).trim();
        String key = compact(text);
        if (key.isEmpty() || countCjk(key) == 0) return;
        RecognitionVote vote = votes.get(key);
        if (vote == null) {
            vote = new RecognitionVote(text);
            votes.put(key, vote);
        }
        vote.add(recognition.confidence);
    }

    /**
     * Example: on a 2400-pixel-high screen the bottom third starts at 1600. A CJK reading in a box
     * with top 1700 and height 50 gets 100 + 200 + 50 = 350. The height term always adds between 1
     * and 80.
     */
    private static int recognitionPriority(PpOcrV5TextDetector.Recognition recognition,
            Rect bounds, int screenHeight) {
        int priority = bounds.top >= screenHeight * 2 / 3 ? 100 : 0;
        if (recognition != null && countCjk(compact(recognition.text)) > 0) priority += 200;
        return priority + Math.min(80, Math.max(1, bounds.height()));
    }

    /**
     * Each CJK ideograph adds 20, each other letter or digit 1, and any other non-space character
     * subtracts 2. Example: "你好!!" scores 40 − 4 = 36. The result is 0 only when there is no CJK
     * at all, and otherwise at least 1.
     */
    private static int detectorRecognitionScore(List<Candidate> candidates) {
        int score = 0;
        int cjk = 0;
        for (Candidate candidate : candidates) {
            String text = compact(candidate.block.text);
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (isCjk(c)) {
                    cjk++;
                    score += 20;
                } else if (Character.isLetterOrDigit(c)) {
                    score += 1;
                } else {
                    score -= 2;
                }
            }
        }
        return cjk == 0 ? 0 : Math.max(1, score);
    }

    /**
     * Thresholds by CJK count: one ideograph needs 0.88, two need 0.74, three or more 0.62.
     * Example: "你好" at 0.80 passes and "你" at 0.80 fails. NaN or infinite confidence is always
     * rejected.
     */
    static boolean acceptsOcrV5Recognition(String text, float confidence) {
        String compact = compact(text);
        int cjk = 0;
        for (int i = 0; i < compact.length(); i++) {
            if (isCjk(compact.charAt(i))) cjk++;
        }
        if (cjk == 0 || !Float.isFinite(confidence)) return false;
        // Shorter CJK runs need a higher confidence.
        if (cjk == 1) return confidence >= 0.88f;
        if (cjk == 2) return confidence >= 0.74f;
        return confidence >= 0.62f;
    }

    /**
     * Used only with two or more agreeing votes; the bars drop to 0.72, 0.45 and 0.40 for one, two
     * and three or more ideographs.
     */
    static boolean acceptsOcrV5Consensus(String text, int votes, float confidence) {
        int cjk = countCjk(compact(text));
        if (votes < 2 || cjk == 0 || !Float.isFinite(confidence)) return false;
        // With at least two agreeing votes, lower thresholds apply; shorter runs still need more.
        if (cjk == 1) return confidence >= 0.72f;
        if (cjk == 2) return confidence >= 0.45f;
        return confidence >= 0.40f;
    }

    /**
     * Both pads scale with the box height, so tall text gets proportionally more context. Example:
     * height 40 gives a horizontal pad of 12 and a vertical pad of round(8.8) = 9. Edges are
     * clamped to the bitmap, which can leave an empty rect.
     */
    private static Rect clampAndPad(Rect source, int width, int height) {
        int horizontalPad = Math.max(4, Math.round(source.height() * 0.30f));
        int verticalPad = Math.max(3, Math.round(source.height() * 0.22f));
        return new Rect(
                Math.max(0, source.left - horizontalPad),
                Math.max(0, source.top - verticalPad),
                Math.min(width, source.right + horizontalPad),
                Math.min(height, source.bottom + verticalPad));
    }

    /**
     * Example for a 300×30 box: the height scale is max(1.6, 6.4) = 6.4, the side limit is
     * 1600/300 ≈ 5.33 and the area limit is √(1.5M/9000) ≈ 12.9. The smallest, 5.33, is then
     * clamped to 5. The result always lies between 1 and 5.
     */
    private static float detectorRegionScale(Rect r) {
        // Upscale short crops while bounding both side lengths and the total pixel count.
        float heightScale = Math.max(1.6f, 192f / Math.max(1, r.height()));
        float sideLimit = Math.min(1600f / Math.max(1, r.width()),
                1600f / Math.max(1, r.height()));
        float areaLimit = (float) Math.sqrt(1_500_000.0 / Math.max(1.0, area(r)));
        return Math.max(1f, Math.min(5f, Math.min(heightScale, Math.min(sideLimit, areaLimit))));
    }

    /**
     * The caller owns the returned bitmap and must recycle it. For binarized variants the
     * intermediate grayscale crop is recycled here, even when binarization throws.
     */
    private static Bitmap createDetectorVariant(@NonNull Bitmap source, @NonNull Rect region,
            float scale, int variant) {
        if (variant == DETECTOR_VARIANT_COLOR) {
            return createEnhancedBitmap(source, region, scale, false);
        }
        if (variant == DETECTOR_VARIANT_GRAY) {
            return createEnhancedBitmap(source, region, scale, true);
        }

        // Binarize the bounded grayscale crop rather than the whole source.
        Bitmap enhanced = createEnhancedBitmap(source, region, scale, true);
        boolean lightInk = variant == DETECTOR_VARIANT_LIGHT_INK
                || variant == DETECTOR_VARIANT_LIGHT_INK_THICK;
        boolean thicken = variant == DETECTOR_VARIANT_DARK_INK_THICK
                || variant == DETECTOR_VARIANT_LIGHT_INK_THICK;
        try {
            return createBinaryInkBitmap(enhanced, lightInk, thicken);
        } finally {
            enhanced.recycle();
        }
    }

    /**
     * Reads only the red channel, which equals the gray value because its input comes from the
     * grayscale crop. Pixels on the chosen side of the threshold become black and all others
     * white, so light text on a dark background also comes out as dark ink on white.
     */
    private static Bitmap createBinaryInkBitmap(@NonNull Bitmap source,
            boolean lightInk, boolean thicken) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        // A global Otsu threshold separates ink from background.
        int threshold = otsuThreshold(pixels);
        boolean[] ink = new boolean[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int value = Color.red(pixels[i]);
            ink[i] = lightInk ? value >= threshold : value <= threshold;
        }
        if (thicken) ink = dilateInk(ink, width, height);
        for (int i = 0; i < pixels.length; i++) pixels[i] = ink[i] ? Color.BLACK : Color.WHITE;

        Bitmap binary = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        binary.setPixels(pixels, 0, width, 0, 0, width, height);
        return binary;
    }

    /**
     * Picks the cut i, with background being values ≤ i, that maximizes the between-class term wB
     * × wF × (meanB − meanF)². An image with a single gray level computes no variance and keeps
     * the default 128. Any result is clamped to 48–208, so near-uniform crops cannot push the cut
     * to an extreme.
     */
    private static int otsuThreshold(int[] pixels) {
        int[] histogram = new int[256];
        for (int pixel : pixels) histogram[Color.red(pixel)]++;
        long total = 0;
        for (int i = 0; i < histogram.length; i++) total += (long) i * histogram[i];
        long sumBackground = 0;
        int weightBackground = 0;
        double bestVariance = -1;
        int threshold = 128;
        for (int i = 0; i < 255; i++) {
            weightBackground += histogram[i];
            if (weightBackground == 0) continue;
            int weightForeground = pixels.length - weightBackground;
            if (weightForeground == 0) break;
            sumBackground += (long) i * histogram[i];
            double backgroundMean = (double) sumBackground / weightBackground;
            double foregroundMean = (double) (total - sumBackground) / weightForeground;
            double delta = backgroundMean - foregroundMean;
            double variance = (double) weightBackground * weightForeground * delta * delta;
            if (variance > bestVariance) {
                bestVariance = variance;
                threshold = i;
            }
        }
        return Math.max(48, Math.min(208, threshold));
    }

    /**
     * Grows each ink pixel by one pixel in the four axis directions. It reads only from the
     * original array, so growth never chains beyond one pixel. Pixels on the outer border never
     * spread ink, but neighbours can still mark them.
     */
    private static boolean[] dilateInk(boolean[] original, int width, int height) {
        boolean[] result = original.clone();
        for (int y = 1; y < height - 1; y++) {
            int row = y * width;
            for (int x = 1; x < width - 1; x++) {
                int index = row + x;
                if (!original[index]) continue;
                result[index - 1] = true;
                result[index + 1] = true;
                result[index - width] = true;
                result[index + width] = true;
            }
        }
        return result;
    }

    /**
     * Corner order is top-left, top-right, bottom-right, bottom-left, matching the quads stored in
     * Block.
     */
    private static float[] axisQuad(Rect r) {
        return new float[] {
                r.left, r.top,
                r.right, r.top,
                r.right, r.bottom,
                r.left, r.bottom
        };
    }

    /**
     * Crops the region and scales it to the output size with bitmap filtering. Colour is either
     * removed (saturation 0) or boosted (1.18), then each channel is stretched as 1.45 × v − 38.
     * Example: 30 → 5.5, 100 → 107, 200 → 252. Values below about 84 get darker and those above it
     * brighter.
     */
    private static Bitmap createEnhancedBitmap(@NonNull Bitmap source, @NonNull Rect region,
            float scale, boolean grayscale) {
        int width = Math.max(1, Math.round(region.width() * scale));
        int height = Math.max(1, Math.round(region.height() * scale));
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(grayscale ? 0f : 1.18f);
        ColorMatrix contrast = new ColorMatrix(new float[] {
                1.45f, 0, 0, 0, -38f,
                0, 1.45f, 0, 0, -38f,
                0, 0, 1.45f, 0, -38f,
                0, 0, 0, 1, 0
        });
        matrix.postConcat(contrast);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(source, region, new Rect(0, 0, width, height), paint);
        return output;
    }

    /**
     * Drops null blocks and blocks with empty display bounds, then ranks the rest. It keeps
     * greedily each candidate that does not duplicate an already kept, higher-ranked one, either
     * by text plus overlap or by region alone. It then removes boxes that enclose several lines
     * and returns the survivors top to bottom, then left to right.
     */
    static List<Block> mergeCandidates(List<Candidate> rawCandidates) {
        List<Candidate> ranked = new ArrayList<>();
        for (Candidate candidate : rawCandidates) {
            if (candidate == null || candidate.block == null || candidate.block.bounds.isEmpty()) {
                continue;
            }
            ranked.add(candidate);
        }
        // Best score first; on ties, the tighter box wins.
        ranked.sort((a, b) -> {
            int byScore = Integer.compare(candidateScore(b), candidateScore(a));
            if (byScore != 0) return byScore;
            return Long.compare(area(a.block.bounds), area(b.block.bounds));
        });

        // Because candidates arrive ranked, a duplicate is always removed in favour of the
        // better-scored candidate; the comparison is only ever against candidates already kept.
        List<Candidate> kept = new ArrayList<>();
        for (Candidate candidate : ranked) {
            boolean redundant = false;
            for (int i = 0; i < kept.size(); i++) {
                Candidate selected = kept.get(i);
                if (sameRecognitionText(selected, candidate)
                        || sameRecognitionRegion(selected, candidate)) {
                    redundant = true;
                    break;
                }
            }
            if (!redundant) kept.add(candidate);
        }
        int keptBeforeParagraphs = kept.size();
        kept = suppressParagraphContainers(kept);
        GtLog.i("OCR layout merge raw=" + ranked.size()
                + " paragraph=" + (keptBeforeParagraphs - kept.size())
                + " final=" + kept.size());
        // Ties on top are broken by left; Collections.sort is stable, so exact position ties keep
        // their ranking order.
        Collections.sort(kept, Comparator
                .comparingInt((Candidate candidate) -> candidate.block.bounds.top)
                .thenComparingInt(candidate -> candidate.block.bounds.left));

        List<Block> blocks = new ArrayList<>(kept.size());
        for (Candidate candidate : kept) blocks.add(candidate.block);
        return blocks;
    }

    /**
     * Wraps the recognition geometry in temporary Blocks so that sameScreenText compares the
     * detector's boxes rather than the display boxes.
     */
    private static boolean sameRecognitionText(Candidate a, Candidate b) {
        return sameScreenText(
                new Block(a.block.text, a.recognitionBounds, a.recognitionQuad),
                new Block(b.block.text, b.recognitionBounds, b.recognitionQuad));
    }

    private static boolean sameRecognitionRegion(Candidate a, Candidate b) {
        Rect left = a.recognitionBounds;
        Rect right = b.recognitionBounds;
        return sameScreenRegion(left.left, left.top, left.right, left.bottom,
                right.left, right.top, right.right, right.bottom);
    }

    /**
     * Removes any candidate whose box encloses at least two contained lines on at least two
     * distinct rows. Lists with fewer than three entries are returned as the same list object.
     * Removal flags do not affect the containment tests, so a removed box still counts as a line
     * inside a larger one.
     */
    private static List<Candidate> suppressParagraphContainers(List<Candidate> candidates) {
        if (candidates.size() < 3) return candidates;
        boolean[] removed = new boolean[candidates.size()];
        for (int parentIndex = 0; parentIndex < candidates.size(); parentIndex++) {
            Candidate parent = candidates.get(parentIndex);
            Rect parentBounds = parent.recognitionBounds;
            List<Integer> rows = new ArrayList<>();
            // Require at least two spatially distinct child lines before
            // treating an enclosing box as a duplicate.
            List<Integer> centers = new ArrayList<>();
            List<Integer> heights = new ArrayList<>();
            for (int childIndex = 0; childIndex < candidates.size(); childIndex++) {
                if (parentIndex == childIndex) continue;
                Candidate child = candidates.get(childIndex);
                Rect childBounds = child.recognitionBounds;
                if (isContainedParagraphLine(parentBounds.left, parentBounds.top,
                        parentBounds.right, parentBounds.bottom,
                        parent.block.text,
                        childBounds.left, childBounds.top,
                        childBounds.right, childBounds.bottom,
                        child.block.text)) {
                    // Only the size of rows is used; it counts every contained child, while
                    // centers keeps only children on distinct rows.
                    rows.add(childBounds.top + childBounds.height() / 2);
                    int center = childBounds.top + Math.max(1, childBounds.height()) / 2;
                    int height = Math.max(1, childBounds.height());
                    boolean distinctRow = true;
                    for (int row = 0; row < centers.size(); row++) {
                        // Example: two children of height 30 with centers at 100 and 110 give a
                        // tolerance of max(3, 20) = 20; the gap of 10 is smaller, so they count as
                        // one row.
                        int rowTolerance = Math.max(3, Math.min(height,
                                heights.get(row)) * 2 / 3);
                        if (Math.abs(center - centers.get(row)) < rowTolerance) {
                            distinctRow = false;
                            break;
                        }
                    }
                    if (distinctRow) {
                        centers.add(center);
                        heights.add(height);
                    }
                }
            }
            if (shouldSuppressParagraphContainer(rows.size(), centers.size())) {
                removed[parentIndex] = true;
            }
        }
        List<Candidate> result = new ArrayList<>(candidates.size());
        for (int i = 0; i < candidates.size(); i++) {
            if (!removed[i]) result.add(candidates.get(i));
        }
        return result;
    }

    /**
     * Whether the child box lies mostly inside a parent box that is clearly
     * larger, both by area and by horizontal extent.
     */
    static boolean isContainedParagraphLine(int parentLeft, int parentTop,
            int parentRight, int parentBottom, String parentText,
            int childLeft, int childTop,
            int childRight, int childBottom, String childText) {
        // The area test uses integer math: a 1000-pixel child requires a parent area above 1500.
        // An empty child is never contained.
        long parentArea = rectangleArea(parentLeft, parentTop, parentRight, parentBottom);
        long childArea = rectangleArea(childLeft, childTop, childRight, childBottom);
        if (childArea <= 0 || parentArea <= childArea * 3 / 2) return false;

        int overlapLeft = Math.max(parentLeft, childLeft);
        int overlapTop = Math.max(parentTop, childTop);
        int overlapRight = Math.min(parentRight, childRight);
        int overlapBottom = Math.min(parentBottom, childBottom);
        long overlap = rectangleArea(overlapLeft, overlapTop, overlapRight, overlapBottom);
        long childWidth = Math.max(1, childRight - childLeft);
        long horizontalOverlap = Math.max(0, overlapRight - overlapLeft);
        // Example: a 100×20 child needs at least 1500 pixels of overlap and at least 70 pixels of
        // horizontal overlap.
        return overlap / (double) childArea >= 0.75d
                && horizontalOverlap / (double) childWidth >= 0.70d;
    }

    static boolean shouldSuppressParagraphContainer(int enclosedLineCount,
            int distinctEnclosedRows) {
        return enclosedLineCount >= 2 && distinctEnclosedRows >= 2;
    }

    /**
     * Two boxes are the same text when they intersect and differ in area by at most 2.5×, and the
     * overlap covers at least 58% of the smaller box. On top of that, the compacted texts must be
     * equal or one must contain the other, or the overlap must cover at least 72% of the larger
     * box. Example: "你好" and "你好吗" on overlapping boxes match.
     */
    private static boolean sameScreenText(Block a, Block b) {
        Rect intersection = new Rect(a.bounds);
        if (!intersection.intersect(b.bounds)) return false;
        long overlap = (long) intersection.width() * intersection.height();
        long areaA = area(a.bounds);
        long areaB = area(b.bounds);
        long smaller = Math.min(areaA, areaB);
        if (smaller <= 0
                || Math.max(areaA, areaB) > smaller * 5 / 2
                || overlap / (double) smaller < 0.58) {
            return false;
        }

        String left = compact(a.text);
        String right = compact(b.text);
        return left.equals(right) || left.contains(right) || right.contains(left)
                || overlap / (double) Math.max(areaA, areaB) >= 0.72;
    }

    /**
     * Whether two blocks cover largely the same axis-aligned screen area,
     * regardless of their text.
     */
    static boolean sameScreenRegion(Block a, Block b) {
        return sameScreenRegion(a.bounds.left, a.bounds.top, a.bounds.right, a.bounds.bottom,
                b.bounds.left, b.bounds.top, b.bounds.right, b.bounds.bottom);
    }

    /**
     * Example: A = (0,0,100,20) and B = (30,0,130,20) both have area 2000 and intersect on 1400.
     * Containment is 0.7 ≥ 0.68, so they match even though IoU is only 1400/2600 ≈ 0.54.
     */
    static boolean sameScreenRegion(int leftA, int topA, int rightA, int bottomA,
            int leftB, int topB, int rightB, int bottomB) {
        int left = Math.max(leftA, leftB);
        int top = Math.max(topA, topB);
        int right = Math.min(rightA, rightB);
        int bottom = Math.min(bottomA, bottomB);
        if (right <= left || bottom <= top) return false;

        long areaA = rectangleArea(leftA, topA, rightA, bottomA);
        long areaB = rectangleArea(leftB, topB, rightB, bottomB);
        long smaller = Math.min(areaA, areaB);
        long larger = Math.max(areaA, areaB);
        if (smaller <= 0 || larger > smaller * 5 / 2) return false;

        long intersection = rectangleArea(left, top, right, bottom);
        double containment = intersection / (double) smaller;
        double intersectionOverUnion = intersection /
                (double) (areaA + areaB - intersection);
        return containment >= 0.68 || intersectionOverUnion >= 0.45;
    }

    /**
     * Negative widths or heights count as zero, and the long product cannot overflow for int
     * edges.
     */
    private static long rectangleArea(int left, int top, int right, int bottom) {
        return (long) Math.max(0, right - left) * Math.max(0, bottom - top);
    }

    private static long area(Rect rect) {
        return (long) Math.max(0, rect.width()) * Math.max(0, rect.height());
    }

    /**
     * Confidence counts 4 points per hundredth, each CJK ideograph 5, each character 1 (up to 40),
     * and each non-alphanumeric character −2. Boxes under 12000 pixels gain up to 12. Example:
     * 0.90 confidence, four ideographs and 3000 pixels give 360 + 20 + 4 + 4 = 388.
     */
    private static int candidateScore(Candidate candidate) {
        String text = compact(candidate.block.text);
        int cjk = 0;
        int damaged = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (isCjk(c)) {
                cjk++;
            } else if (!Character.isLetterOrDigit(c)) {
                damaged++;
            }
        }
        // Recognition confidence dominates; small boxes get a minor tightness bonus.
        long area = Math.max(1L, area(candidate.block.bounds));
        int tightness = (int) Math.min(12L, 12_000L / area);
        return Math.round(candidate.confidence * 100f) * 4
                + cjk * 5 + Math.min(40, text.length()) - damaged * 2 + tightness;
    }

    /**
     * Null becomes an empty string; all whitespace, including inner spaces, is removed after
     * sanitizing, so this form serves as a comparison key.
     */
    private static String compact(String text) {
        if (text == null) return "";
        return OcrTextSanitizer.sanitize(text).replaceAll("\\s+", "").trim();
    }

    /** Merge OCR lines only when they are close, horizontally overlapping, and vertically aligned. */
    static List<Block> mergeWrappedLines(List<Block> rawBlocks) {
        // Only neighbours in the given order are considered, so the input should already be in
        // reading order. Blocks that are null or blank, or that lack bounds, are skipped. Merged
        // blocks use the union of both boxes and get axis-aligned quads.
        List<Block> merged = new ArrayList<>();
        if (rawBlocks == null || rawBlocks.isEmpty()) return merged;

        Block current = null;
        for (Block raw : rawBlocks) {
            if (raw == null || raw.text == null || raw.text.trim().isEmpty() || raw.bounds == null) continue;
            Block next = new Block(raw.text.trim(), raw.bounds, raw.quad,
                    raw.coverBounds, raw.coverQuad);
            if (current != null && shouldMerge(current, next)) {
                Rect union = new Rect(current.bounds);
                union.union(next.bounds);
                Rect coverUnion = new Rect(current.coverBounds);
                coverUnion.union(next.coverBounds);
                current = new Block(
                        joinWrappedText(current.text, next.text), union,
                        null, coverUnion, null);
            } else {
                if (current != null) merged.add(current);
                current = next;
            }
        }
        if (current != null) merged.add(current);
        return merged;
    }

    /**
     * Example: a previous box 0..200 × 100..130 and a next box 10..150 × 135..165 have a common
     * height of 30. The gap is 5, inside −10..30, and the overlap of 140 is at least max(8, 46).
     * The left edges differ by 10 ≤ 60, so the boxes merge.
     */
    private static boolean shouldMerge(Block previous, Block next) {
        int lineHeight = Math.max(1, previous.bounds.height());
        int nextHeight = Math.max(1, next.bounds.height());
        int commonHeight = Math.max(1, (lineHeight + nextHeight) / 2);
        int verticalGap = next.bounds.top - previous.bounds.bottom;
        if (verticalGap < -commonHeight / 3 || verticalGap > commonHeight) return false;

        int horizontalOverlap = Math.min(previous.bounds.right, next.bounds.right)
                - Math.max(previous.bounds.left, next.bounds.left);
        int minWidth = Math.min(previous.bounds.width(), next.bounds.width());
        if (horizontalOverlap < Math.max(8, minWidth / 3)) return false;

        int leftDelta = Math.abs(previous.bounds.left - next.bounds.left);
        int rightDelta = Math.abs(previous.bounds.right - next.bounds.right);
        return leftDelta <= commonHeight * 2 || rightDelta <= commonHeight * 2;
    }

    /**
     * No space is inserted where either side of the join is a CJK ideograph. Example: "你好" + "世界"
     * → "你好世界", but "Hello" + "world" → "Hello world".
     */
    private static String joinWrappedText(String left, String right) {
        if (left == null || left.isEmpty()) return right == null ? "" : right;
        if (right == null || right.isEmpty()) return left;
        char lastLeft = left.charAt(left.length() - 1);
        char firstRight = right.charAt(0);
        if (isCjk(lastLeft) || isCjk(firstRight)) return left + right;
        return left + " " + right;
    }

    /**
     * Covers only the basic CJK Unified Ideographs block; kana, Hangul, CJK punctuation and the
     * extension blocks all count as non-CJK.
     */
    private static boolean isCjk(char c) {
        return c >= 0x4E00 && c <= 0x9FFF;
    }

    private static int countCjk(String text) {
        if (text == null) return 0;
        int count = 0;
        for (int i = 0; i < text.length(); i++) if (isCjk(text.charAt(i))) count++;
        return count;
    }

    /**
     * Releases the detector that the constructor created.
     */
    public void close() {
        textDetector.close();
    }
}
