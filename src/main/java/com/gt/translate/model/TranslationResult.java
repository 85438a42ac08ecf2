package com.gt.translate.model;

/**
 * A single text resolved through the translation pipeline: the original source, the
 * translation actually applied (== source when origin == ORIGINAL), and where that
 * translation came from. The `origin` doubles as a hit/miss signal: anything other
 * than ORIGINAL means the text is covered somewhere in the pipeline.
 */
public final class TranslationResult {
    public final String source;
    public final String target;
    public final Source origin;

    private TranslationResult(String source, String target, Source origin) {
        this.source = source;
        this.target = target;
        this.origin = origin;
    }

    public static TranslationResult of(String source, String target, Source origin) {
        return new TranslationResult(source, target, origin);
    }

    /** The pass-through: no translation anywhere along the chain, source shown as-is. */
    public static TranslationResult original(String source) {
        return new TranslationResult(source, source, Source.ORIGINAL);
    }

    /**
     * isHit and isMissing are always exact complements.
     */
    public boolean isHit() {
        return origin != Source.ORIGINAL;
    }

    public boolean isMissing() {
        return origin == Source.ORIGINAL;
    }

    /** Where a translation came from; ORIGINAL where nothing applied. */
    public enum Source {
        /**
         * ORIGINAL must stay the only miss value, because isHit treats every other constant as a
         * hit.
         */
        PATCH_EXACT, PATCH_NORMALIZED, PATCH_TEMPLATE, BACKEND, ORIGINAL
    }
}
