/*
 * Turns a per-pixel text probability map into candidate text boxes. process thresholds the map
 * into a mask and closes one-pixel gaps. It then flood-fills 8-connected components, scores each
 * by mean probability, and fits each one an oriented, padded box. Boxes on the same line are
 * joined using their tight (unpadded) bounds. The list is then cut to the best-scoring
 * maxCandidates and returned in top-then-left order.
 */
package com.gt.translate.screenshot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class DbTextBoxPostProcessor {
    private DbTextBoxPostProcessor() {
    }

    /**
     * probability is indexed [row][column] and must be rectangular. An empty map or a null or
     * ragged row yields an empty list. The mask is flat, with index y * width + x.
     */
    static List<Box> process(float[][] probability, float pixelThreshold,
                             float boxThreshold, int maxCandidates) {
        List<Box> boxes = new ArrayList<>();
        if (probability == null || probability.length == 0 || probability[0].length == 0) {
            return boxes;
        }
        int height = probability.length;
        int width = probability[0].length;
        boolean[] mask = new boolean[width * height];
        for (int y = 0; y < height; y++) {
            if (probability[y] == null || probability[y].length != width) return boxes;
            for (int x = 0; x < width; x++) {
                mask[y * width + x] = probability[y][x] >= pixelThreshold;
            }
        }

        // Closing lets characters whose masks are one pixel apart join a single component. Bridged
        // pixels can lie below pixelThreshold.
        mask = close3x3(mask, width, height);
        boolean[] visited = new boolean[mask.length];
        // add appends and removeFirst takes from the front, so the fill runs breadth-first.
        // visited is set when a pixel is queued, so no pixel enters twice.
        ArrayDeque<Integer> stack = new ArrayDeque<>();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int start = y * width + x;
                if (!mask[start] || visited[start]) continue;
                visited[start] = true;
                stack.add(start);
                int minX = x;
                int maxX = x;
                int minY = y;
                int maxY = y;
                float scoreSum = 0f;
                int scoredPixels = 0;
                List<Integer> componentPoints = new ArrayList<>();
                while (!stack.isEmpty()) {
                    int current = stack.removeFirst();
                    int cy = current / width;
                    int cx = current - cy * width;
                    minX = Math.min(minX, cx);
                    maxX = Math.max(maxX, cx);
                    minY = Math.min(minY, cy);
                    maxY = Math.max(maxY, cy);
                    float value = probability[cy][cx];
                    // Pixels added only by closing widen the bounds. They are left out of the
                    // score and out of the points used for the oriented fit.
                    if (value >= pixelThreshold) {
                        scoreSum += value;
                        scoredPixels++;
                        componentPoints.add(current);
                    }
                    for (int dy = -1; dy <= 1; dy++) {
                        int ny = cy + dy;
                        if (ny < 0 || ny >= height) continue;
                        for (int dx = -1; dx <= 1; dx++) {
                            if (dx == 0 && dy == 0) continue;
                            int nx = cx + dx;
                            if (nx < 0 || nx >= width) continue;
                            int next = ny * width + nx;
                            if (mask[next] && !visited[next]) {
                                visited[next] = true;
                                stack.add(next);
                            }
                        }
                    }
                }

                int componentWidth = maxX - minX + 1;
                int componentHeight = maxY - minY + 1;
                float score = scoredPixels == 0 ? 0f : scoreSum / scoredPixels;
                // A component is dropped if it is under 2 pixels wide or tall, or if its mean
                // probability is below boxThreshold.
                if (score < boxThreshold || componentWidth < 2 || componentHeight < 2) continue;
                boxes.add(orientedBox(componentPoints, width, height,
                        minX, minY, maxX, maxY, score));
            }
        }

        mergeSameLine(boxes);
        // Checks the padded size, which can change after merging.
        boxes.removeIf(box -> box.width() < 2 || box.height() < 2);
        boxes.sort(Comparator.<Box>comparingInt(box -> box.top).thenComparingInt(box -> box.left));
        // Over the limit, the highest scores are kept and then put back in reading order. A
        // maxCandidates of 0 gives an empty list.
        if (boxes.size() > maxCandidates) {
            boxes.sort((a, b) -> Float.compare(b.score, a.score));
            boxes = new ArrayList<>(boxes.subList(0, maxCandidates));
            boxes.sort(Comparator.<Box>comparingInt(box -> box.top)
                    .thenComparingInt(box -> box.left));
        }
        return boxes;
    }

    /**
     * Fits a rectangle along the principal axis of the component's scored pixels and pads it along
     * that axis. Returns the padded quad and bounds together with the unpadded (tight) quad and
     * bounds.
     */
    private static Box orientedBox(List<Integer> points, int width, int height,
                                   int minX, int minY, int maxX, int maxY,
                                   float score) {
        if (points == null || points.size() < 4) {
            int componentWidth = maxX - minX + 1;
            int componentHeight = maxY - minY + 1;
            // Too few points for an oriented fit: pad the axis-aligned component bounds.
            int marginX = Math.max(1, Math.round(componentWidth * 0.22f));
            int marginY = Math.max(1, Math.round(componentHeight * 0.28f));
            int tightLeft = minX;
            int tightTop = minY;
            int tightRight = Math.min(width, maxX + 1);
            int tightBottom = Math.min(height, maxY + 1);
            int left = Math.max(0, tightLeft - marginX);
            int top = Math.max(0, tightTop - marginY);
            int right = Math.min(width, tightRight + marginX);
            int bottom = Math.min(height, tightBottom + marginY);
            float[] tightQuad = {tightLeft, tightTop, tightRight, tightTop,
                    tightRight, tightBottom, tightLeft, tightBottom};
            return new Box(left, top, right, bottom, score,
                    new float[]{left, top, right, top, right, bottom, left, bottom}, 0f,
                    tightLeft, tightTop, tightRight, tightBottom, tightQuad);
        }

        double meanX = 0.0;
        double meanY = 0.0;
        for (Integer current : points) {
            int y = current / width;
            int x = current - y * width;
            meanX += x;
            meanY += y;
        }
        meanX /= points.size();
        meanY /= points.size();

        // Population covariance of the pixel coordinates about their mean.
        double sxx = 0.0;
        double syy = 0.0;
        double sxy = 0.0;
        for (Integer current : points) {
            int y = current / width;
            int x = current - y * width;
            double dx = x - meanX;
            double dy = y - meanY;
            sxx += dx * dx;
            syy += dy * dy;
            sxy += dx * dy;
        }
        sxx /= points.size();
        syy /= points.size();
        sxy /= points.size();

        // Principal axes of the point covariance give the text orientation.
        double trace = sxx + syy;
        // lambda1 and lambda2 are the covariance eigenvalues, larger first. lambda2 is floored so
        // the ratio stays finite for a one-pixel-thick line.
        double discriminant = Math.sqrt(Math.max(0.0, (sxx - syy) * (sxx - syy) + 4.0 * sxy * sxy));
        double lambda1 = 0.5 * (trace + discriminant);
        double lambda2 = Math.max(0.0001, 0.5 * (trace - discriminant));
        // If the variance along the major axis is under 1.8 times the minor one, the component is
        // treated as unrotated. Otherwise the angle follows the major axis. Because y grows
        // downward, a positive angle tilts toward the lower right. Example: a horizontal row gives
        // sxy = 0 and sxx > syy, so the angle is 0.
        double angle = lambda1 / lambda2 < 1.8
                ? 0.0
                : 0.5 * Math.atan2(2.0 * sxy, sxx - syy);
        double ux = Math.cos(angle);
        double uy = Math.sin(angle);
        double vx = -uy;
        double vy = ux;
        // Projects each point, relative to the mean, onto axis u and its normal v to get the
        // extents in the rotated frame.
        double minU = Double.POSITIVE_INFINITY;
        double maxU = Double.NEGATIVE_INFINITY;
        double minV = Double.POSITIVE_INFINITY;
        double maxV = Double.NEGATIVE_INFINITY;
        for (Integer current : points) {
            int y = current / width;
            int x = current - y * width;
            double dx = x - meanX;
            double dy = y - meanY;
            double u = dx * ux + dy * uy;
            double v = dx * vx + dy * vy;
            minU = Math.min(minU, u);
            maxU = Math.max(maxU, u);
            minV = Math.min(minV, v);
            maxV = Math.max(maxV, v);
        }

        // Corners run (minU,minV), (maxU,minV), (maxU,maxV), (minU,maxV). At angle 0 this is
        // top-left, top-right, bottom-right, bottom-left.
        float[] tightQuad = new float[8];
        setPoint(tightQuad, 0, meanX, meanY, minU, minV, ux, uy, vx, vy, width, height);
        setPoint(tightQuad, 2, meanX, meanY, maxU, minV, ux, uy, vx, vy, width, height);
        setPoint(tightQuad, 4, meanX, meanY, maxU, maxV, ux, uy, vx, vy, width, height);
        setPoint(tightQuad, 6, meanX, meanY, minU, maxV, ux, uy, vx, vy, width, height);
        int[] tight = boundsOf(tightQuad, width, height);

        // Pad the rotated box along its own axes.
        double padU = Math.max(1.0, (maxU - minU + 1.0) * 0.20);
        // Example: an extent of 100 by 20 gets padU = 101 * 0.20 = 20.2 and padV = 21 * 0.27 ≈
        // 5.67 on each side.
        double padV = Math.max(1.0, (maxV - minV + 1.0) * 0.27);
        minU -= padU;
        maxU += padU;
        minV -= padV;
        maxV += padV;

        float[] expandedQuad = new float[8];
        setPoint(expandedQuad, 0, meanX, meanY, minU, minV, ux, uy, vx, vy, width, height);
        setPoint(expandedQuad, 2, meanX, meanY, maxU, minV, ux, uy, vx, vy, width, height);
        setPoint(expandedQuad, 4, meanX, meanY, maxU, maxV, ux, uy, vx, vy, width, height);
        setPoint(expandedQuad, 6, meanX, meanY, minU, maxV, ux, uy, vx, vy, width, height);
        float quadLeft = expandedQuad[0];
        float quadRight = expandedQuad[0];
        float quadTop = expandedQuad[1];
        float quadBottom = expandedQuad[1];
        for (int i = 2; i < expandedQuad.length; i += 2) {
            quadLeft = Math.min(quadLeft, expandedQuad[i]);
            quadRight = Math.max(quadRight, expandedQuad[i]);
            quadTop = Math.min(quadTop, expandedQuad[i + 1]);
            quadBottom = Math.max(quadBottom, expandedQuad[i + 1]);
        }

        // Rounds outward and adds 1 to make right and bottom exclusive, then clamps to the image.
        // setPoint has already clamped the corners.
        int left = Math.max(0, (int) Math.floor(quadLeft));
        int top = Math.max(0, (int) Math.floor(quadTop));
        int right = Math.min(width, (int) Math.ceil(quadRight) + 1);
        int bottom = Math.min(height, (int) Math.ceil(quadBottom) + 1);

        return new Box(left, top, right, bottom, score, expandedQuad,
                (float) Math.toDegrees(angle), tight[0], tight[1], tight[2], tight[3],
                tightQuad);
    }

    /**
     * Integer bounds of a quad, rounded like the padded bounds in orientedBox, with exclusive
     * right and bottom.
     */
    private static int[] boundsOf(float[] quad, int width, int height) {
        float left = quad[0];
        float right = quad[0];
        float top = quad[1];
        float bottom = quad[1];
        for (int i = 2; i < quad.length; i += 2) {
            left = Math.min(left, quad[i]);
            right = Math.max(right, quad[i]);
            top = Math.min(top, quad[i + 1]);
            bottom = Math.max(bottom, quad[i + 1]);
        }
        return new int[]{
                Math.max(0, (int) Math.floor(left)),
                Math.max(0, (int) Math.floor(top)),
                Math.min(width, (int) Math.ceil(right) + 1),
                Math.min(height, (int) Math.ceil(bottom) + 1)
        };
    }

    /**
     * Maps frame coordinates back to the image: the mean plus u along the axis plus v along its
     * normal. The result is clamped to the last valid pixel coordinate.
     */
    private static void setPoint(float[] out, int offset, double meanX, double meanY,
                                 double u, double v, double ux, double uy,
                                 double vx, double vy, int width, int height) {
        out[offset] = clamp((float) (u * ux + meanX + v * vx), 0, width - 1f);
        out[offset + 1] = clamp((float) (meanY + u * uy + v * vy), 0, height - 1f);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * A 3x3 closing. Dilation marks every pixel next to a set one, then erosion keeps a pixel only
     * if all its in-image neighbours are dilated. Skipping off-image neighbours keeps edges from
     * being worn away. Example: set pixels at x=0 and x=2 are dilated over x=0..3, so x=1 passes
     * and the gap closes.
     */
    private static boolean[] close3x3(boolean[] source, int width, int height) {
        boolean[] dilated = new boolean[source.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (!source[y * width + x]) continue;
                for (int dy = -1; dy <= 1; dy++) {
                    int ny = y + dy;
                    if (ny < 0 || ny >= height) continue;
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx;
                        if (nx >= 0 && nx < width) dilated[ny * width + nx] = true;
                    }
                }
            }
        }
        boolean[] closed = new boolean[source.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean allTouched = true;
                // The && allTouched test ends the row loop once break has cleared the flag.
                for (int dy = -1; dy <= 1 && allTouched; dy++) {
                    int ny = y + dy;
                    if (ny < 0 || ny >= height) continue;
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx;
                        if (nx < 0 || nx >= width) continue;
                        if (!dilated[ny * width + nx]) {
                            allTouched = false;
                            break;
                        }
                    }
                }
                closed[y * width + x] = allTouched;
            }
        }
        return closed;
    }

    /**
     * Joins the first matching pair, then rescans from the start until no pair matches, so chains
     * of pieces end in one box. A pair matches when their tight vertical overlap is at least half
     * the smaller tight height and their gap is at most 0.65 of the larger height. Example:
     * heights 20 and 16 need an overlap of at least 8 and a gap of at most 13.
     */
    private static void mergeSameLine(List<Box> boxes) {
        boolean merged;
        do {
            merged = false;
            for (int i = 0; i < boxes.size() && !merged; i++) {
                Box a = boxes.get(i);
                for (int j = i + 1; j < boxes.size(); j++) {
                    Box b = boxes.get(j);
                    int verticalOverlap = Math.min(a.tightBottom, b.tightBottom)
                            - Math.max(a.tightTop, b.tightTop);
                    int minHeight = Math.min(a.tightHeight(), b.tightHeight());
                    int horizontalGap = Math.max(0,
                            Math.max(a.tightLeft, b.tightLeft)
                                    - Math.min(a.tightRight, b.tightRight));
                    int maxHeight = Math.max(a.tightHeight(), b.tightHeight());
                    if (verticalOverlap >= minHeight * 0.5f && horizontalGap <= maxHeight * 0.65f) {
                        a.union(b);
                        // a sits at index i < j, so removing j does not shift it.
                        boxes.remove(j);
                        merged = true;
                        break;
                    }
                }
            }
        } while (merged);
    }

    /**
     * Right and bottom are exclusive. quad holds four x,y corners of the padded box and tightQuad
     * those of the unpadded one.
     */
    static final class Box {
        int left;
        int top;
        int right;
        int bottom;
        float score;
        float[] quad;
        float angleDegrees;
        int tightLeft;
        int tightTop;
        int tightRight;
        int tightBottom;
        float[] tightQuad;

        /**
         * The shorter constructors reuse the outer bounds as tight bounds and pass the same quad
         * array as tightQuad.
         */
        Box(int left, int top, int right, int bottom, float score) {
            this(left, top, right, bottom, score,
                    new float[]{left, top, right, top, right, bottom, left, bottom},
                    0f);
        }

        Box(int left, int top, int right, int bottom, float score, float[] quad,
            float angleDegrees) {
            this(left, top, right, bottom, score, quad, angleDegrees,
                    left, top, right, bottom, quad);
        }

        Box(int left, int top, int right, int bottom, float score, float[] quad,
            float angleDegrees, int tightLeft, int tightTop, int tightRight,
            int tightBottom, float[] tightQuad) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.score = score;
            this.quad = quad;
            this.angleDegrees = angleDegrees;
            this.tightLeft = tightLeft;
            this.tightTop = tightTop;
            this.tightRight = tightRight;
            this.tightBottom = tightBottom;
            // A null tightQuad is rebuilt as an axis-aligned rectangle from the tight bounds.
            this.tightQuad = tightQuad == null
                    ? new float[]{tightLeft, tightTop, tightRight, tightTop,
                    tightRight, tightBottom, tightLeft, tightBottom}
                    : tightQuad;
        }

        int width() { return right - left; }

        int height() { return bottom - top; }

        int tightWidth() { return tightRight - tightLeft; }

        int tightHeight() { return tightBottom - tightTop; }

        /**
         * Returns a copy, so callers cannot alter the stored corners.
         */
        float[] tightQuad() { return tightQuad.clone(); }

        /**
         * Grows the padded and tight bounds to cover other and keeps the higher score. Both quads
         * are rebuilt axis-aligned with angle 0, so a merged box loses its rotation.
         */
        void union(Box other) {
            left = Math.min(left, other.left);
            top = Math.min(top, other.top);
            right = Math.max(right, other.right);
            bottom = Math.max(bottom, other.bottom);
            tightLeft = Math.min(tightLeft, other.tightLeft);
            tightTop = Math.min(tightTop, other.tightTop);
            tightRight = Math.max(tightRight, other.tightRight);
            tightBottom = Math.max(tightBottom, other.tightBottom);
            score = Math.max(score, other.score);
            quad = new float[]{left, top, right, top, right, bottom, left, bottom};
            tightQuad = new float[]{tightLeft, tightTop, tightRight, tightTop,
                    tightRight, tightBottom, tightLeft, tightBottom};
            angleDegrees = 0f;
        }
    }
}
