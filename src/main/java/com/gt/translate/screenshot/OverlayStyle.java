/*
 * Immutable set of paint settings for drawing one overlay block: a two-color background gradient,
 * text color, text outline and text shadow.
 */
package com.gt.translate.screenshot;

public final class OverlayStyle {
    public final int backgroundStartColor;
    public final int backgroundEndColor;
    public final boolean verticalGradient;
    public final int textColor;
    public final int textStrokeColor;
    public final float textStrokeWidth;
    public final int textShadowColor;
    public final float textShadowRadius;

    /**
     * Package-private, so only code in this package can create styles, for example through
     * fallback.
     */
    OverlayStyle(int backgroundStartColor, int backgroundEndColor,
                 boolean verticalGradient, int textColor, int textStrokeColor,
                 float textStrokeWidth, int textShadowColor, float textShadowRadius) {
        this.backgroundStartColor = backgroundStartColor;
        this.backgroundEndColor = backgroundEndColor;
        this.verticalGradient = verticalGradient;
        this.textColor = textColor;
        this.textStrokeColor = textStrokeColor;
        this.textStrokeWidth = textStrokeWidth;
        this.textShadowColor = textShadowColor;
        this.textShadowRadius = textShadowRadius;
    }

    static OverlayStyle fallback(boolean hit) {
        // The hit flag picks one of two opaque backgrounds, used as both gradient ends so it fills
        // solid; text is white with a zero-width transparent outline.
        int background = hit ? 0xFF141418 : 0xFF3C2828;
        return new OverlayStyle(background, background, true,
                0xFFFFFFFF, 0x00000000, 0.0f, 0xA0000000, 2.0f);
    }
}
