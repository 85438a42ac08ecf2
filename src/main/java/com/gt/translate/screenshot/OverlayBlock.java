/*
 * Immutable record of one overlay text region: bounds, source and translated text, hit flag,
 * style, and corner quads for the text and for the covered area. The shorter constructors chain to
 * the full one, which fills in defaults and copies the rectangles and arrays.
 */
package com.gt.translate.screenshot;

import android.graphics.Rect;

public final class OverlayBlock {
    public final Rect bounds;
    public final String source;
    public final String translated;
    public final boolean hit;
    public final float[] quad;
    public final OverlayStyle style;
    public final Rect coverBounds;
    public final float[] coverQuad;

    public OverlayBlock(Rect bounds, String source, String translated, boolean hit) {
        this(bounds, source, translated, hit, OverlayStyle.fallback(hit));
    }

    public OverlayBlock(Rect bounds, String source, String translated, boolean hit,
                 OverlayStyle style) {
        this(bounds, source, translated, hit, style, null);
    }

    public OverlayBlock(Rect bounds, String source, String translated, boolean hit,
                 OverlayStyle style, float[] quad) {
        // Reusing quad as the cover quad keeps the covered area matching the text shape.
        this(bounds, source, translated, hit, style, quad, bounds, quad);
    }

    public OverlayBlock(Rect bounds, String source, String translated, boolean hit,
                 OverlayStyle style, float[] quad, Rect coverBounds, float[] coverQuad) {
        this.bounds = new Rect(bounds);
        this.source = source;
        this.translated = translated;
        this.hit = hit;
        this.style = style == null ? OverlayStyle.fallback(hit) : style;
        // A null quad becomes the four corners as x,y pairs, clockwise from top-left; bounds
        // (10,20,110,60) gives {10,20,110,20,110,60,10,60}.
        this.quad = quad == null ? new float[]{
                bounds.left, bounds.top,
                bounds.right, bounds.top,
                bounds.right, bounds.bottom,
                bounds.left, bounds.bottom
        } : quad.clone();
        // Cover defaults to bounds, and a null cover quad is built from this rectangle, not taken
        // from quad.
        Rect cover = coverBounds != null ? coverBounds : bounds;
        this.coverBounds = new Rect(cover);
        this.coverQuad = coverQuad == null ? new float[]{
                cover.left, cover.top,
                cover.right, cover.top,
                cover.right, cover.bottom,
                cover.left, cover.bottom
        } : coverQuad.clone();
    }
}
