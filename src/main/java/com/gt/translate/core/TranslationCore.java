package com.gt.translate.core;

import androidx.annotation.Nullable;

import com.gt.translate.missing.MissingReporter;
import com.gt.translate.model.Lang;
import com.gt.translate.model.TranslationResult;
import com.gt.translate.patch.LanguagePatch;
import com.gt.translate.patch.PatchManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Patch-based translation core: exact -> normalized -> template -> line/segment composition,
 * with missing-text diagnostics.
 */
public final class TranslationCore {
    private final PatchManager patchManager;
    private final MissingReporter missingReporter;
    /** native 钩子打字机过滤器：中间帧不进诊断；部分命中的文本只登记未译段。 */
    private final TypewriterFilter typewriter = new TypewriterFilter(t -> {
        if (translateSegmentsPatchOnly(t, "native", true) == null) recordMissing(t, "native");
    });
    private final Map<String, TranslationResult> cache = new ConcurrentHashMap<>();
    private volatile String targetLanguage;

    public TranslationCore(PatchManager patchManager, MissingReporter missingReporter, String initialTarget) {
        this.patchManager = patchManager;
        this.missingReporter = missingReporter;
        this.targetLanguage = initialTarget;
    }

    public String getTargetLanguage() { return targetLanguage; }

    public void setTargetLanguage(String target) {
        if (!target.equals(targetLanguage)) {
            targetLanguage = target;
            cache.clear();
        }
    }

    public int currentPatchVersion() {
        return patchManager.getPatchVersion(targetLanguage);
    }

    /** Warms the cache with the current patch's exact entries; returns the number of entries added. */
    public int warmCurrentPatchCache() {
        if (!isTranslationTarget()) return 0;
        LanguagePatch patch = patchManager.getPatch(targetLanguage);
        if (patch == null) return 0;
        int warmed = 0;
        for (Map.Entry<String, String> e : patch.exactEntries().entrySet()) {
            String source = e.getKey();
            String target = e.getValue();
            if (source == null || source.isEmpty() || target == null) continue;
            cache.put(cacheKey(source), TranslationResult.of(source,
                    DynamicPlaceholderRestorer.restoreNumbers(source, target), TranslationResult.Source.PATCH_EXACT));
            warmed++;
        }
        return warmed;
    }

    /** Cache-only lookup. */
    @Nullable
    public TranslationResult peek(String source) {
        if (source == null) return null;
        return cache.get(cacheKey(source));
    }

    /**
     * Patch translation with line and segment fallbacks; misses are recorded and cached as the original text.
     */
    public TranslationResult translate(String source, @Nullable String screen) {
        if (source == null || source.trim().isEmpty()) {
            return TranslationResult.original(source == null ? "" : source);
        }
        if (!isTranslationTarget()) return TranslationResult.original(source);
        String key = cacheKey(source);
        TranslationResult cached = cache.get(key);
        if (cached != null) return cached;

        TranslationResult patched = resolvePatch(source);
        if (patched != null) { cache.put(key, patched); return patched; }

        TranslationResult lineHit = translateLinesPatchOnly(source, screen);
        if (lineHit != null && lineHit.isHit()) { cache.put(key, lineHit); return lineHit; }

        TranslationResult segmentHit = translateSegmentsPatchOnly(source, screen);
        if (segmentHit != null && segmentHit.isHit()) { cache.put(key, segmentHit); return segmentHit; }

        recordMissing(source, screen);
        TranslationResult original = TranslationResult.original(source);
        cache.put(key, original);
        return original;
    }

    /** Reports untranslated segments of the text without translating it. */
    public void recordMissing(String source, @Nullable String screen) {
        recordMissing(source, screen, false);
    }

    /** Like {@link #recordMissing(String, String)}, but reports through the OCR channel. */
    public void recordOcrMissing(String source, @Nullable String screen) {
        recordMissing(source, screen, true);
    }

    private void recordMissing(String source, @Nullable String screen, boolean ocr) {
        if (!isTranslationTarget() || source == null || missingReporter == null) return;
        if (isMultiline(source)) {
            for (String line : source.split("\\r?\\n")) {
                recordMissingSegments(line, screen, ocr);
            }
        } else {
            recordMissingSegments(source, screen, ocr);
        }
    }

    /**
     * Bulk variant of missing-text reporting; returns false as soon as the reporter declines a segment.
     */
    public boolean recordBulkMissing(String source, @Nullable String screen,
                                     MissingReporter.Cancelled cancelled) {
        if (!isTranslationTarget() || source == null || missingReporter == null) return true;
        String[] lines = isMultiline(source) ? source.split("\\r?\\n") : new String[]{source};
        for (String line : lines) {
            for (String segment : TranslatableTextSegments.segments(line)) {
                if (segment == null || !TextNormalizer.containsSimplifiedChinese(segment)) continue;
                if (isIgnoredByPatch(segment)) continue;
                if (!missingReporter.recordBulk(TextNormalizer.normalize(segment), targetLanguage,
                        screen, cancelled)) return false;
            }
        }
        return true;
    }

    /**
     * Patch and segment lookup only; does not record missing text. A miss is not cached, so a
     * later translate still composes lines and records it.
     */
    public TranslationResult translatePatchOnly(String source) {
        if (source == null || source.trim().isEmpty()) {
            return TranslationResult.original(source == null ? "" : source);
        }
        if (!isTranslationTarget()) return TranslationResult.original(source);
        String key = cacheKey(source);
        TranslationResult cached = cache.get(key);
        if (cached != null) return cached;

        TranslationResult patched = resolvePatch(source);
        if (patched != null) { cache.put(key, patched); return patched; }

        TranslationResult segmentHit = translateSegmentsPatchOnly(source, null, false);
        if (segmentHit != null && segmentHit.isHit()) {
            cache.put(key, segmentHit);
            return segmentHit;
        }

        return TranslationResult.original(source);
    }

    /**
     * Whether the current patch marks the text as not to be translated.
     */
    public boolean isIgnoredByPatch(String source) {
        if (source == null || source.trim().isEmpty() || !isTranslationTarget()) return false;
        LanguagePatch patch = patchManager.getPatch(targetLanguage);
        return patch != null && patch.isIgnored(source);
    }

    /**
     * True when the text has at least one translatable segment and every such segment is ignored by the patch.
     */
    public boolean areAllTranslatableSegmentsIgnoredByPatch(String source) {
        if (source == null || source.trim().isEmpty()) return false;
        boolean sawTranslatable = false;
        for (String segment : TranslatableTextSegments.segments(source)) {
            if (!TextNormalizer.containsSimplifiedChinese(segment)) continue;
            sawTranslatable = true;
            if (!isIgnoredByPatch(segment)) return false;
        }
        return sawTranslatable;
    }

    /**
     * Caches a backend translation after restoring numbers taken from the source text.
     */
    public TranslationResult cacheBackendTranslation(String source, String target) {
        String restored = DynamicPlaceholderRestorer.restoreNumbers(source, target);
        TranslationResult result = TranslationResult.of(source, restored, TranslationResult.Source.BACKEND);
        cache.put(cacheKey(source), result);
        return result;
    }

    /**
     * Translation for native hooks. A non-zero labelId enables typewriter filtering, so intermediate
     * frames of the same label are not reported as missing; labelId 0 reports misses directly.
     */
    public String translateForNative(long labelId, String source) {
        if (source == null || source.isEmpty()) return source;
        if (!isTranslationTarget()) return source;
        TranslationResult cached = cache.get(cacheKey(source));
        if (cached != null) {
            noteResolved(labelId, source);
            return cached.target;
        }
        TranslationResult hit = resolvePatch(source);
        if (hit != null) {
            cache.put(cacheKey(source), hit);
            noteResolved(labelId, source);
            return hit.target;
        }
        // 分段拼装；labelId 为 0 时直接登记缺失段。
        TranslationResult segmentHit = translateSegmentsPatchOnly(source, "native", labelId == 0);
        if (segmentHit != null && segmentHit.isHit()) {
            cache.put(cacheKey(source), segmentHit);
            if (labelId != 0) {
                typewriter.deferFrame(labelId, source);
            }
            return segmentHit.target;
        }
        if (labelId == 0 || !typewriter.deferFrame(labelId, source)) {
            recordMissing(source, "native");
        }
        return source; // 未命中：原样返回
    }

    /** 补丁命中：通知打字机过滤器该文本已有译文。 */
    private void noteResolved(long labelId, String source) {
        if (labelId != 0) typewriter.noteResolved(labelId, source);
    }

    @Nullable
    private TranslationResult resolvePatch(String source) {
        LanguagePatch patch = patchManager.getPatch(targetLanguage);
        if (patch == null) return null;
        if (patch.isIgnored(source)) return null;

        String hit = patch.exact(source);
        if (hit != null) {
            return TranslationResult.of(source,
                    DynamicPlaceholderRestorer.restoreNumbers(source, hit),
                    TranslationResult.Source.PATCH_EXACT);
        }
        String norm = TextNormalizer.normalize(source);
        hit = patch.normalized(norm);
        if (hit != null) {
            return TranslationResult.of(source,
                    DynamicPlaceholderRestorer.restoreNumbers(source, hit),
                    TranslationResult.Source.PATCH_NORMALIZED);
        }
        hit = patch.template(source);
        if (hit != null) return TranslationResult.of(source, hit, TranslationResult.Source.PATCH_TEMPLATE);
        if (!norm.equals(source)) {
            hit = patch.template(norm);
            if (hit != null) return TranslationResult.of(source, hit, TranslationResult.Source.PATCH_TEMPLATE);
        }
        return null;
    }

    @Nullable
    private TranslationResult translateLinesPatchOnly(String source, @Nullable String screen) {
        if (!isMultiline(source)) return null;

        String[] lines = source.split("\\r?\\n", -1);
        boolean[] missingLines = new boolean[lines.length];
        StringBuilder out = new StringBuilder(source.length());
        boolean changed = false;
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) out.append('\n');
            String line = lines[i];
            if (line.trim().isEmpty() || !TextNormalizer.containsSimplifiedChinese(line)) {
                out.append(line);
                continue;
            }

            TranslationResult hit = resolvePatch(line);
            if (hit != null && hit.isHit()) {
                out.append(hit.target);
                changed = true;
                continue;
            }
            TranslationResult segmented = translateSegmentsPatchOnly(line, screen, true);
            if (segmented != null && segmented.isHit()) {
                out.append(segmented.target);
                changed = true;
                continue;
            }
            out.append(line);
            missingLines[i] = true;
        }
        if (changed) {
            for (int i = 0; i < lines.length; i++) {
                if (missingLines[i]) recordMissingSegments(lines[i], screen);
            }
            return TranslationResult.of(source, out.toString(), TranslationResult.Source.PATCH_NORMALIZED);
        }
        return null;
    }

    @Nullable
    private TranslationResult translateSegmentsPatchOnly(String source, @Nullable String screen) {
        return translateSegmentsPatchOnly(source, screen, true);
    }

    @Nullable
    private TranslationResult translateSegmentsPatchOnly(String source, @Nullable String screen,
                                                         boolean recordMissing) {
        if (!TranslatableTextSegments.hasTranslatableSegment(source)) return null;

        TranslatableTextSegments.ComposeResult r =
                TranslatableTextSegments.compose(source, targetLanguage, segment -> {
                    TranslationResult hit = resolvePatch(segment);
                    return hit == null ? null : hit.target;
                });
        if (!r.anyHit) return null;
        if (recordMissing) {
            for (String missing : r.missingSegments) recordMissingSegment(missing, screen);
        }
        return TranslationResult.of(source, r.text, TranslationResult.Source.PATCH_NORMALIZED);
    }

    private void recordMissingSegments(String source, @Nullable String screen) {
        recordMissingSegments(source, screen, false);
    }

    private void recordMissingSegments(String source, @Nullable String screen, boolean ocr) {
        for (String segment : TranslatableTextSegments.segments(source)) {
            recordMissingSegment(segment, screen, ocr);
        }
    }

    private void recordMissingSegment(String source, @Nullable String screen) {
        recordMissingSegment(source, screen, false);
    }

    private void recordMissingSegment(String source, @Nullable String screen, boolean ocr) {
        if (missingReporter != null
                && source != null
                && TextNormalizer.containsSimplifiedChinese(source)
                && !isIgnoredByPatch(source)) {
            if (ocr) missingReporter.recordOcr(TextNormalizer.normalize(source), targetLanguage, screen);
            else missingReporter.record(TextNormalizer.normalize(source), targetLanguage, screen);
        }
    }

    private boolean isMultiline(String source) {
        return source.indexOf('\n') >= 0 || source.indexOf('\r') >= 0;
    }

    private String cacheKey(String source) {
        return targetLanguage + '\u0001' + source;
    }

    private boolean isTranslationTarget() {
        return Lang.isSupportedTarget(targetLanguage);
    }

    public void clearCache() { cache.clear(); }
}
