/*
 * Derives an overlay style for covering a screenshot region from pixel samples taken along its
 * four edges. The edge samples are pooled, and each edge is reduced to an average that resists
 * outliers. A top-to-bottom or left-to-right gradient survives only when facing edges differ
 * enough and the samples are not too scattered. Black or white text is picked by luminance
 * contrast against the base fill, and the shadow color and radius follow from that choice. The
 * hint flag matters only when there are too few edge samples and a fallback style is returned.
 */
package com.gt.translate.screenshot;

import java.util.Arrays;

final class AdaptiveColorEstimator {
    /**
     * With fewer pooled edge samples than this, estimate returns the fallback style without
     * fitting any colors.
     */
    private static final int MIN_BACKGROUND_SAMPLES = 6;

    private AdaptiveColorEstimator() {
    }

    static OverlayStyle estimate(int[] top, int[] bottom, int[] left, int[] right,
                                 int[] inside, boolean insideColorHint) {
        int[] background = concat(top, bottom, left, right);
        if (background.length < MIN_BACKGROUND_SAMPLES) {
            return OverlayStyle.fallback(insideColorHint);
        }

        // The pooled average becomes the flat fill and the default for any empty edge. Each edge
        // gets its own average so that facing edges can be compared.
        int baseColor = robustColor(background, 0xff202024);
        int topColor = robustColor(top, baseColor);
        int bottomColor = robustColor(bottom, baseColor);
        int leftColor = robustColor(left, baseColor);
        int rightColor = robustColor(right, baseColor);

        double verticalDelta = colorDistance(topColor, bottomColor);
        double horizontalDelta = colorDistance(leftColor, rightColor);
        // Ties go vertical. Example: top (40,40,40) against bottom (60,60,60) is about 34.6 apart.
        // That beats an equal left/right pair and clears the 14.0 floor, so a vertical gradient is
        // kept.
        boolean vertical = verticalDelta >= horizontalDelta;
        int startColor = vertical ? topColor : leftColor;
        int endColor = vertical ? bottomColor : rightColor;
        double gradientStrength = Math.max(verticalDelta, horizontalDelta);

        if (gradientStrength < 14.0) {
            startColor = baseColor;
            endColor = baseColor;
        }

        // The RMS of the RGB distances from the base color measures how busy the surroundings are.
        double backgroundSpread = rmsDeviation(background, baseColor);
        if (backgroundSpread >= 42.0) {
            // Complex imagery is hidden behind a flat sampled fill, not an invented gradient.
            startColor = baseColor;
            endColor = baseColor;
        }

        startColor = withAlpha(startColor, 0xff);
        endColor = withAlpha(endColor, 0xff);
        baseColor = withAlpha(baseColor, 0xff);

        int textColor = bestBlackOrWhite(baseColor);
        double contrast = contrastRatio(textColor, baseColor);
        // White text (luminance 1.0) gets a translucent dark shadow and black text a translucent
        // light one. A contrast of 5.0 or more selects the smaller radius.
        int shadow = luminance(textColor) > 0.5
                ? 0xa0000000
                : 0x90ffffff;
        float radius = contrast >= 5.0 ? 1.25f : 2.25f;
        return new OverlayStyle(startColor, endColor, vertical, textColor, 0, 0f, shadow, radius);
    }

    /**
     * Takes the per-channel median, which may match no real pixel. It then averages only the
     * pixels within RGB distance 86 of it, so stray text pixels do not pull the result. With 4
     * pixels the median index is 2, the upper middle value.
     */
    private static int robustColor(int[] pixels, int fallback) {
        if (pixels == null || pixels.length == 0) return fallback;
        int[] reds = new int[pixels.length];
        int[] greens = new int[pixels.length];
        int[] blues = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            reds[i] = red(pixels[i]);
            greens[i] = green(pixels[i]);
            blues[i] = blue(pixels[i]);
        }
        Arrays.sort(reds);
        Arrays.sort(greens);
        Arrays.sort(blues);
        int median = argb(
                0xff,
                reds[reds.length / 2],
                greens[greens.length / 2],
                blues[blues.length / 2]);

        long r = 0;
        long g = 0;
        long b = 0;
        int accepted = 0;
        for (int pixel : pixels) {
            if (colorDistance(pixel, median) <= 86.0) {
                r += red(pixel);
                g += green(pixel);
                b += blue(pixel);
                accepted++;
            }
        }
        // Reached when samples disagree. For example, pure red, green and blue pixels give a
        // median of black, 255 away from each, and that median is returned.
        if (accepted == 0) return median;
        return argb(0xff, (int) (r / accepted), (int) (g / accepted), (int) (b / accepted));
    }

    private static double rmsDeviation(int[] pixels, int center) {
        if (pixels.length == 0) return 0.0;
        double sum = 0.0;
        for (int pixel : pixels) {
            double distance = colorDistance(pixel, center);
            sum += distance * distance;
        }
        return Math.sqrt(sum / pixels.length);
    }

    /**
     * Ranges from 1 for equal luminance to 21 for black against white, whatever the argument
     * order.
     */
    static double contrastRatio(int first, int second) {
        double lighter = Math.max(luminance(first), luminance(second));
        double darker = Math.min(luminance(first), luminance(second));
        return (lighter + 0.05) / (darker + 0.05);
    }

    /**
     * Ties go to black.
     */
    private static int bestBlackOrWhite(int background) {
        int black = 0xff000000;
        int white = 0xffffffff;
        return contrastRatio(black, background) >= contrastRatio(white, background)
                ? black : white;
    }

    /**
     * sRGB relative luminance in the range 0 to 1. Each channel is linearized before weighting.
     */
    private static double luminance(int color) {
        double r = linear(red(color) / 255.0);
        double g = linear(green(color) / 255.0);
        double b = linear(blue(color) / 255.0);
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    private static double linear(double channel) {
        return channel <= 0.03928
                ? channel / 12.92
                : Math.pow((channel + 0.055) / 1.055, 2.4);
    }

    /**
     * Euclidean RGB distance with alpha ignored, so black to white is about 441.7.
     */
    private static double colorDistance(int first, int second) {
        int dr = red(first) - red(second);
        int dg = green(first) - green(second);
        int db = blue(first) - blue(second);
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }

    /**
     * Null arrays count as empty, so the result is never null.
     */
    private static int[] concat(int[]... arrays) {
        int total = 0;
        for (int[] array : arrays) total += array == null ? 0 : array.length;
        int[] output = new int[total];
        int offset = 0;
        for (int[] array : arrays) {
            if (array == null || array.length == 0) continue;
            System.arraycopy(array, 0, output, offset, array.length);
            offset += array.length;
        }
        return output;
    }

    private static int withAlpha(int color, int alpha) {
        return (alpha & 0xff) << 24 | (color & 0x00ffffff);
    }

    private static int argb(int alpha, int red, int green, int blue) {
        return (alpha & 0xff) << 24
                | (red & 0xff) << 16
                | (green & 0xff) << 8
                | blue & 0xff;
    }

    private static int red(int color) { return color >> 16 & 0xff; }

    private static int green(int color) { return color >> 8 & 0xff; }

    private static int blue(int color) { return color & 0xff; }
}
