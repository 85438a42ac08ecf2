/*
 * Fills a translated template by replacing each "{num}" placeholder, left to right, with the next
 * run of ASCII digits found in the source after TextNormalizer.normalizePreservingNumbers; null
 * inputs or a translation without "{num}" come back unchanged. For example, source "第3关奖励20" and
 * translation "Stage {num}: {num} gems" give "Stage 3: 20 gems".
 */
package com.gt.translate.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 把译文中的数字占位符还原为原文里的真实数字。 */
public final class DynamicPlaceholderRestorer {
    private static final String NUMBER_PLACEHOLDER = "{num}";
    private static final Pattern NUMBER = Pattern.compile("[0-9]+");

    private DynamicPlaceholderRestorer() {
    }

    /** 把模板 `{num}` 按原文数字顺序还原真实 token。 */
    public static String restoreNumbers(String source, String translation) {
        if (source == null || translation == null || !translation.contains(NUMBER_PLACEHOLDER)) {
            return translation;
        }
        Matcher matcher = NUMBER.matcher(TextNormalizer.normalizePreservingNumbers(source));
        StringBuilder output = new StringBuilder(translation.length());
        int lastEnd = 0;
        while (matcher.find()) {
            // Searching from lastEnd consumes placeholders in order; surplus placeholders stay
            // literal through the tail append below, and surplus digit runs are ignored.
            int placeholderIndex = translation.indexOf(NUMBER_PLACEHOLDER, lastEnd);
            if (placeholderIndex < 0) {
                break;
            } else {
                output.append(translation, lastEnd, placeholderIndex);
                output.append(matcher.group());
                lastEnd = placeholderIndex + NUMBER_PLACEHOLDER.length();
            }
        }
        if (lastEnd == 0) {
            return translation;
        }
        output.append(translation, lastEnd, translation.length());
        return output.toString();
    }
}
