/*
 * Estimates an overlay style by cropping the OCR box plus a margin from the screenshot and
 * sampling that region on a grid. Each sampled pixel goes into the inside-the-box group or one of
 * four surrounding border groups. All five groups go to AdaptiveColorEstimator.estimate along with
 * hit. Bad input, a region with no overlap with the bitmap, or a failed pixel read returns
 * OverlayStyle.fallback(hit) instead.
 */
package com.gt.translate.screenshot;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.Arrays;

/**
 * Samples the OCR box and a thin margin of surrounding background to estimate an overlay style.
 */
final class ScreenshotStyleAnalyzer {

    /**
     * Caps each group; later samples are dropped, so row-by-row scanning keeps those nearest the
     * top.
     */
    private static final int MAX_SAMPLES_PER_GROUP = 1200;

    private ScreenshotStyleAnalyzer() {
    }

    static OverlayStyle analyze(Bitmap screenshot, Rect bounds, boolean hit) {
        if (screenshot == null || screenshot.isRecycled() || bounds == null || bounds.isEmpty()) {
            return OverlayStyle.fallback(hit);
        }

        // The margin is a third of the box height clamped to 3..14, e.g. a height of 24 gives 8
        // and a height of 60 gives 14.
        int margin = Math.max(3, Math.min(14, Math.max(1, bounds.height() / 3)));
        Rect inspected = new Rect(
                bounds.left - margin,
                bounds.top - margin,
                bounds.right + margin,
                bounds.bottom + margin
        );
        // intersect clips the region to the bitmap and returns false when there is no overlap.
        if (!inspected.intersect(0, 0, screenshot.getWidth(), screenshot.getHeight()) || inspected.isEmpty()) {
            return OverlayStyle.fallback(hit);
        }

        int width = inspected.width();
        int height = inspected.height();
        int[] pixels = new int[width * height];
        try {
            screenshot.getPixels(pixels, 0, width, inspected.left, inspected.top, width, height);
        } catch (RuntimeException ignored) {
            return OverlayStyle.fallback(hit);
        }

        IntSamples top = new IntSamples();
        IntSamples bottom = new IntSamples();
        IntSamples left = new IntSamples();
        IntSamples right = new IntSamples();
        IntSamples ink = new IntSamples();

        // Subsample so that roughly 4000 pixels are visited at most.
        int step = Math.max(1, (int) Math.sqrt(((long) width * height) / 4000D));
        // For example, a 400×200 region gives step = (int) sqrt(20) = 4, so 100×50 = 5000 pixels
        // are visited.
        for (int y = 0; y < height; y += step) {
            int absoluteY = inspected.top + y;
            for (int x = 0; x < width; x += step) {
                int absoluteX = inspected.left + x;
                int color = pixels[y * width + x];
                // Pixels above or below the box, corners included, go to top or bottom; left and
                // right only receive rows level with the box.
                if (bounds.contains(absoluteX, absoluteY)) {
                    ink.add(color);
                } else if (absoluteY < bounds.top) {
                    top.add(color);
                } else if (absoluteY >= bounds.bottom) {
                    bottom.add(color);
                } else if (absoluteX < bounds.left) {
                    left.add(color);
                } else if (absoluteX >= bounds.right) {
                    right.add(color);
                }
            }
        }

        return AdaptiveColorEstimator.estimate(
                top.values(), bottom.values(), left.values(), right.values(),
                ink.values(), hit
        );
    }

    private static final class IntSamples {
        private int[] data = new int[64];
        private int size;

        void add(int color) {
            if (size >= MAX_SAMPLES_PER_GROUP) return;
            if (size == data.length) data = Arrays.copyOf(data, data.length * 2);
            data[size++] = color;
        }

        int[] values() {
            // Returns a copy trimmed to the filled length.
            return Arrays.copyOf(data, size);
        }
    }
}
