/*
 * Mutable result holder that EngineDetector.detect fills in: engine type, support level, strategy
 * name, an optional fallback reason and an insertion-ordered list of runtime feature tags. The
 * field defaults describe the unknown, OCR-only case.
 */
package com.gt.translate.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of engine classification.
 */
public final class EngineInfo {

    public EngineType engineType = EngineType.UNKNOWN;
    /** Best-effort engine version string, or empty when not derivable. */
    public String engineVersion = "";
    public SupportLevel supportLevel = SupportLevel.OCR_ONLY;
    public String selectedStrategy = "OCR_OVERLAY";
    /** Why a weaker strategy was chosen, or empty for normal selection. */
    public String fallbackReason = "";
    /**
     * addFeature skips duplicates and keeps insertion order, which toString prints as is.
     */
    public final List<String> runtimeFeatures = new ArrayList<>();

    public boolean hasFeature(String f) {
        return runtimeFeatures.contains(f);
    }

    public void addFeature(String f) {
        if (!runtimeFeatures.contains(f)) {
            runtimeFeatures.add(f);
        }
    }

    @Override
    public String toString() {
        // The fallback part is left out when the reason is empty, e.g.
        // EngineInfo{type=ANDROID_VIEW, version='', support=FULL, strategy='VIEW_TREE_REPLACE',
        // features=[]}.
        return "EngineInfo{"
                + "type=" + engineType
                + ", version='" + engineVersion + '\''
                + ", support=" + supportLevel
                + ", strategy='" + selectedStrategy + '\''
                + ", features=" + runtimeFeatures
                + (fallbackReason.isEmpty() ? "" : ", fallback='" + fallbackReason + "'")
                + '}';
    }

    /**
     * detect assigns DETECT_ONLY to Unity and Cocos, OCR_ONLY to unknown, and FULL to Egret,
     * WebView and plain-view results.
     */
    public enum SupportLevel {
        FULL,
        OCR_ONLY,
        DETECT_ONLY
    }
}
