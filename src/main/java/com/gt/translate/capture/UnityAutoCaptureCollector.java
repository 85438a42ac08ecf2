/*
 * Unity backend for auto capture that pairs native bulk capture, switched through NativeBridge,
 * with the packaged-asset scanner. Enabling or disabling drives both at once. Discarding clears
 * native terms, resets the scanner's saved progress and drops reported entries from the three
 * sources the collector involves.
 */
package com.gt.translate.capture;

import android.content.Context;

import com.gt.translate.core.TranslationCore;
import com.gt.translate.engine.EngineInfo;
import com.gt.translate.engine.EngineType;
import com.gt.translate.hook.NativeBridge;
import com.gt.translate.missing.MissingReporter;

import java.util.Arrays;

/**
 * Auto-collection backend for Unity: native bulk capture plus a scan of packaged assets.
 */
public final class UnityAutoCaptureCollector implements AutoCaptureCollector {
    private final MissingReporter missingReporter;
    private final UnityAssetBulkScanner assetBulkScanner;

    public UnityAutoCaptureCollector(MissingReporter missingReporter) {
        // With no context or core the scanner never starts, so only native capture is active.
        this(null, missingReporter, null);
    }

    public UnityAutoCaptureCollector(Context context, MissingReporter missingReporter,
                                     TranslationCore core) {
        this.missingReporter = missingReporter;
        this.assetBulkScanner = new UnityAssetBulkScanner(context, core);
    }

    @Override
    public EngineType engineType() {
        return EngineType.UNITY;
    }

    @Override
    public String name() {
        return "unity";
    }

    @Override
    public boolean supports(EngineInfo engineInfo) {
        // A null engine info is treated as unsupported.
        return engineInfo != null && engineInfo.engineType == EngineType.UNITY;
    }

    @Override
    public void setEnabled(boolean enabled) {
        NativeBridge.setBulkCaptureEnabled(enabled);
        assetBulkScanner.setEnabled(enabled);
    }

    @Override
    public void discardPending() {
        NativeBridge.discardBulkCapturedTerms();
        // Clears stored progress, so the next enable rescans every asset from the first candidate.
        assetBulkScanner.resetProgress();
        if (missingReporter != null) {
            missingReporter.discardSources(Arrays.asList(
                    "native:sqlite-bulk-capture",
                    "native:unity-bulk-capture",
                    UnityAssetBulkScanner.SOURCE));
        }
    }
}
