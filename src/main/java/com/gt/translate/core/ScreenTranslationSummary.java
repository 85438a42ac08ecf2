/*
 * Immutable per-screen counts of text blocks recognized, translated and missing;
 * recognizedButNoHit reports a screen that produced blocks yet had no translation, whatever
 * blocksMissing holds.
 */
package com.gt.translate.core;

/** 单屏翻译统计。 */
public final class ScreenTranslationSummary {
    public final int blocksRecognized;
    public final int blocksTranslated;
    public final int blocksMissing;

    public ScreenTranslationSummary(int blocksRecognized,
                                    int blocksTranslated,
                                    int blocksMissing) {
        this.blocksRecognized = blocksRecognized;
        this.blocksTranslated = blocksTranslated;
        this.blocksMissing = blocksMissing;
    }

    /** 有识别结果但没有任何翻译命中。 */
    public boolean recognizedButNoHit() {
        return blocksRecognized > 0 && blocksTranslated == 0;
    }
}
