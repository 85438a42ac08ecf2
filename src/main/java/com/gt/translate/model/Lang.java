/*
 * Keeps a process-wide, insertion-ordered table from target language codes to display labels,
 * seeded with English, Vietnamese and Traditional Chinese and guarded by the Lang.class monitor.
 * Codes are put through normalize on the way in and on lookup, so aliases such as "zh_hk" or
 * "ZH-TW" reach the same key. "zh-CN" is kept out of the table, yet isKnown accepts it and labelOf
 * gives it a fixed label. registerTargets replaces the whole table in one step, while
 * registerTarget adds or relabels a single entry.
 */
package com.gt.translate.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Language helpers. Target languages start from a small fallback list and can be
 * replaced or extended at runtime through {@link #registerTargets} and {@link #registerTarget}.
 */
public final class Lang {
    public static final String ZH_CN = "zh-CN";
    public static final String ZH_TW = "zh-TW";
    public static final String EN = "en";
    public static final String VI = "vi";

    /**
     * LinkedHashMap keeps registration order, which supportedTargets reproduces. Every read and
     * write outside the static initializer holds the Lang.class lock.
     */
    private static final LinkedHashMap<String, String> TARGETS = new LinkedHashMap<>();

    static {
        // Seeding here means lookups work before any registration happens.
        resetFallbackTargets();
    }

    private Lang() {
    }

    /** Replace the target languages with the given options; ignored when none of them are usable. */
    public static synchronized void registerTargets(List<LanguageOption> options) {
        if (options == null || options.isEmpty()) return;
        // Building into a separate map means input with no usable options leaves the current table
        // untouched. A repeated normalized code keeps its first position but takes the later
        // label.
        LinkedHashMap<String, String> next = new LinkedHashMap<>();
        for (LanguageOption option : options) {
            if (option == null) continue;
            String code = normalize(option.code);
            // Blank codes and "zh-CN" are never accepted as targets.
            if (code.isEmpty() || ZH_CN.equals(code)) continue;
            next.put(code, option.label == null || option.label.isEmpty() ? code : option.label);
        }
        // If every option was null, blank or "zh-CN", the previous table stays in place rather
        // than being emptied.
        if (next.isEmpty()) return;
        TARGETS.clear();
        TARGETS.putAll(next);
    }

    public static synchronized void registerTarget(LanguageOption option) {
        if (option == null) return;
        String code = normalize(option.code);
        if (code.isEmpty() || ZH_CN.equals(code)) return;
        // An existing code keeps its position and only gets the new label. A new code goes to the
        // end.
        TARGETS.put(code, option.label == null || option.label.isEmpty() ? code : option.label);
    }

    public static synchronized List<LanguageOption> supportedTargets() {
        List<LanguageOption> out = new ArrayList<>();
        for (Map.Entry<String, String> entry : TARGETS.entrySet()) {
            out.add(new LanguageOption(entry.getKey(), entry.getValue()));
        }
        // Returns a snapshot taken under the lock, so later registrations do not change a list
        // already handed out.
        return Collections.unmodifiableList(out);
    }

    public static boolean isSupportedTarget(String code) {
        // Only the map read needs the lock, so normalizing happens outside it.
        String normalized = normalize(code);
        synchronized (Lang.class) {
            return TARGETS.containsKey(normalized);
        }
    }

    public static boolean isKnown(String code) {
        String normalized = normalize(code);
        // "zh-CN" is never stored in TARGETS, so it has to be checked explicitly.
        return ZH_CN.equals(normalized) || isSupportedTarget(normalized);
    }

    /** Canonical form: "zh-CN"/"zh-TW", lowercase base, e.g. "en". */
    public static String normalize(String code) {
        if (code == null) return "";
        // Trimming and mapping underscores to hyphens lets " zh_hk " become "zh-hk", which then
        // matches "zh-HK" ignoring case and returns "zh-TW".
        String value = code.trim().replace('_', '-');
        if (value.isEmpty()) return "";
        if (value.equalsIgnoreCase(ZH_TW) || value.equalsIgnoreCase("zh-Hant")
                || value.equalsIgnoreCase("zh-HK") || value.equalsIgnoreCase("zh-MO")) {
            return ZH_TW;
        }
        if (value.equalsIgnoreCase("zh") || value.equalsIgnoreCase("zh-Hans")
                || value.equalsIgnoreCase(ZH_CN)) {
            return ZH_CN;
        }
        // For other tags, the first subtag is lowercased, two-letter subtags are uppercased,
        // four-letter subtags are title-cased, and anything else is kept as is. For example,
        // "PT_br" becomes "pt-BR" and "sr-latn" becomes "sr-Latn". Only the exact aliases above
        // collapse, so "zh-hant-tw" becomes "zh-Hant-TW".
        String[] parts = value.split("-");
        if (parts.length == 1) return parts[0].toLowerCase();
        StringBuilder out = new StringBuilder(parts[0].toLowerCase());
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            if (part.length() == 2) out.append('-').append(part.toUpperCase());
            else if (part.length() == 4) out.append('-')
                    .append(part.substring(0, 1).toUpperCase())
                    .append(part.substring(1).toLowerCase());
            else out.append('-').append(part);
        }
        return out.toString();
    }

    public static String labelOf(String code) {
        String normalized = normalize(code);
        // Hard-coded because "zh-CN" never has a table entry.
        if (ZH_CN.equals(normalized)) return "简体中文";
        synchronized (Lang.class) {
            String label = TARGETS.get(normalized);
            // An unregistered code is returned in its normalized form, and null or blank input
            // returns "".
            return label == null || label.isEmpty() ? normalized : label;
        }
    }

    public static boolean isLatinLike(String code) {
        String normalized = normalize(code);
        // Only the two Chinese forms return false, so unknown, blank and null codes all count as
        // Latin-like.
        return !ZH_CN.equals(normalized) && !ZH_TW.equals(normalized);
    }

    private static void resetFallbackTargets() {
        TARGETS.clear();
        TARGETS.put(EN, "English");
        TARGETS.put(VI, "Tiếng Việt");
        TARGETS.put(ZH_TW, "繁體中文");
    }
}
