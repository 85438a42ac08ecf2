/*
 * Cleans OCR text in order: TextNormalizer.normalizeOcrText, removal of leading vertical-bar frame
 * noise, Traditional-to-Simplified Chinese conversion, then a second normalization. Conversion
 * first looks up android.icu.text.Transliterator by reflection a single time and caches the
 * instance and its transliterate method in volatile statics. When that lookup or a later call
 * fails, a small fixed character table is used instead.
 */
package com.gt.translate.core;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** OCR 文本整理。 */
public final class OcrTextSanitizer {
    /**
     * Set before the lookup runs, so a failed lookup is never retried; the two fields below then
     * stay null.
     */
    private static volatile boolean icuResolved;
    private static volatile Object icuTransliterator;
    private static volatile Method icuTransliterate;

    /**
     * Built once at class load; maps single Traditional characters to Simplified ones, and any
     * character not in it passes through unchanged.
     */
    private static final Map<Character, Character> FALLBACK_TRADITIONAL = buildFallback();

    private OcrTextSanitizer() {
    }

    /** 文本规范化 + 去除前缀竖线噪点 + 繁体转简体。 */
    public static String sanitize(String rawText) {
        String normalized = TextNormalizer.normalizeOcrText(rawText);
        if (normalized.isEmpty()) {
            return normalized;
        }
        String withoutFrames = stripLeadingFrameArtifacts(normalized);
        String simplified = simplify(withoutFrames);
        // Stripping and conversion change the text after the first pass, so it is normalized once
        // more before returning.
        return TextNormalizer.normalizeOcrText(simplified);
    }

    /** 移除 OCR 结果开头残留的竖线等边框噪点。 */
    private static String stripLeadingFrameArtifacts(String text) {
        // Drops any leading mix of whitespace and the bar-like characters |, 丨 and ¦.
        String trimmedEdges = text.replaceFirst("^[\\s|丨¦]+", "");
        String beforeNumbering = trimmedEdges.replaceFirst(
                "^[1Il]\\s*[|丨¦]+(?=[\\u3400-\\u9FFF\\[【(（])",
                ""
        );
        return beforeNumbering.replaceFirst("^[Il]\\s*(?=[\\u3400-\\u9FFF])", "").trim();
    }

    /** ICU Traditional-Simplified -> 失败时降级到表驱动兜底。 */
    private static String simplify(String text) {
        String icu = simplifyWithAndroidIcu(text);
        if (icu != null) {
            return icu;
        }
        StringBuilder output = new StringBuilder(text.length());
        for (int index = 0; index < text.length(); index++) {
            char current = text.charAt(index);
            Character simplified = FALLBACK_TRADITIONAL.get(current);
            output.append(simplified == null ? current : simplified);
        }
        return output.toString();
    }

    private static String simplifyWithAndroidIcu(String text) {
        resolveIcu();
        Object transliterator = icuTransliterator;
        Method transliterate = icuTransliterate;
        if (transliterator == null || transliterate == null) {
            return null;
        }
        try {
            // The reflected call returns Object; any non-String result or thrown exception sends
            // simplify to the table fallback.
            Object converted = transliterate.invoke(transliterator, text);
            return converted instanceof String ? (String) converted : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** 反射触探 android.icu.text.Transliterator 是否存在。 */
    private static synchronized void resolveIcu() {
        if (icuResolved) {
            return;
        }
        icuResolved = true;
        try {
            Class<?> transliteratorClass = Class.forName("android.icu.text.Transliterator");
            Method getInstance = transliteratorClass.getMethod("getInstance", String.class);
            // The "Traditional-Simplified" transform ID selects ICU's Traditional-to-Simplified
            // Chinese conversion.
            Object transliterator = getInstance.invoke(null, "Traditional-Simplified");
            Method transliterate = transliteratorClass.getMethod("transliterate", String.class);
            icuTransliterator = transliterator;
            icuTransliterate = transliterate;
        } catch (Exception ignored) {
            icuTransliterator = null;
            icuTransliterate = null;
        }
    }

    /**
     * 常见高频繁體 -> 简体表，ICU 不可用时兜底。
     */
    private static Map<Character, Character> buildFallback() {
        Map<Character, Character> map = new HashMap<>();
        String[] pairs = {
                "親亲", "愛爱", "維维", "護护", "預预",
                "計计", "時时", "間间", "無无", "遊游",
                "戲戏", "請请", "實实", "際际", "進进",
                "準准", "備备", "帶带", "來来", "敬敬",
                "諒谅", "謝谢", "對对", "務务", "範范",
                "圍围", "內内", "優优", "寶宝", "圖图",
                "傳传", "挖挖", "動动", "領领", "廣广",
                "類类", "獎奖", "勵励", "鍵键", "副副",
                "個个", "補补", "充充", "確确", "認认",
                "詐诈", "騙骗", "將将", "於于", "務务",
                "器器", "進进", "開开", "會会", "因因",
                "線线", "給给", "選选", "擇择", "帳账",
                "號号", "協协", "議议", "發发", "佈布",
                "備备", "案案", "運运", "營营", "單单",
                "產产", "權权", "標标", "題题", "廣广",
                "場场", "獲获", "懷怀", "體体", "驗验",
                "據据", "點点", "與与", "這这", "讓让",
                "們们", "為为", "務务", "啟启", "閉闭",
                "戶户", "則则", "條条", "後后", "獨独",
                "終终"
        };
        // Each entry pairs a Traditional character with its Simplified form; repeated entries
        // rewrite the same value, and entries whose two characters match map a character to
        // itself, so neither changes the output.
        for (String pair : pairs) {
            if (pair.length() >= 2) {
                map.put(pair.charAt(0), pair.charAt(1));
            }
        }
        return map;
    }
}
