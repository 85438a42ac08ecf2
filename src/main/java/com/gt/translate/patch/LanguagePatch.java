/*
 * Holds one game's translations for one target language and is built only through fromJson. add
 * routes each entry: ignored ones go to the ignored sets, ones whose source has {name}
 * placeholders become templates, and the rest are stored both verbatim and under their
 * TextNormalizer key. The exact, normalized and template lookups are separate methods, and this
 * class does not chain them. isIgnored checks the ignored collections in the same three ways. The
 * collections are filled only while fromJson runs.
 */
package com.gt.translate.patch;

import com.gt.translate.core.TextNormalizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** In-memory translation patch for one game and target language. */
public final class LanguagePatch {
    public final String gameId;
    public final String sourceLanguage;
    public final String targetLanguage;
    public final int version;

    /**
     * Keyed by raw source text. A duplicate source keeps the last target read.
     */
    private final Map<String, String> exact = new HashMap<>();
    private final Map<String, String> normalized = new HashMap<>();
    /**
     * Tried in JSON order, and the first template that matches wins.
     */
    private final List<PatchEntry> templates = new ArrayList<>();
    private final Set<String> ignoredExact = new HashSet<>();
    private final Set<String> ignoredNormalized = new HashSet<>();
    private final List<PatchEntry> ignoredTemplates = new ArrayList<>();

    private LanguagePatch(String gameId, String sourceLanguage, String targetLanguage, int version) {
        this.gameId = gameId;
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
        this.version = version;
    }

    /**
     * The normalized collections are left out because each one mirrors an exact collection.
     * Because these are maps and sets, repeated sources are counted once.
     */
    public int size() {
        return exact.size() + templates.size() + ignoredExact.size() + ignoredTemplates.size();
    }

    public String exact(String source) {
        return exact.get(source);
    }

    public String normalized(String normalizedSource) {
        return normalized.get(normalizedSource);
    }

    public String template(String source) {
        // Linear scan, so the cost grows with the number of templates, and overlapping templates
        // are decided by their order in the file.
        for (PatchEntry e : templates) {
            String out = e.template.apply(source);
            if (out != null) return out;
        }
        return null;
    }

    public Map<String, String> exactEntries() {
        return Collections.unmodifiableMap(exact);
    }

    private void add(PatchEntry e) {
        // The ignored flag is checked first, so an ignored entry never becomes a translation, even
        // if it has a target or placeholders.
        if (e.ignored) {
            addIgnored(e);
        } else if (e.template != null) {
            templates.add(e);
        } else {
            exact.put(e.source, e.target);
            // Two different sources with the same normalized form keep separate exact slots, but
            // the later one owns the normalized slot.
            normalized.put(TextNormalizer.normalize(e.source), e.target);
        }
    }

    private void addIgnored(PatchEntry e) {
        if (e.template != null) ignoredTemplates.add(e);
        else {
            ignoredExact.add(e.source);
            ignoredNormalized.add(TextNormalizer.normalize(e.source));
        }
    }

    public boolean isIgnored(String source) {
        if (source == null) return false;
        // Checks the cheap set lookups first, then tries each ignored template in turn.
        if (ignoredExact.contains(source) || ignoredNormalized.contains(TextNormalizer.normalize(source))) {
            return true;
        }
        for (PatchEntry e : ignoredTemplates) {
            if (e.template.apply(source) != null) {
                return true;
            }
        }
        return false;
    }

    /** Accepts both structured patches with an "entries" array and simple key/value maps. */
    public static LanguagePatch fromJson(String gameId, String sourceLanguage, String targetLanguage,
                                         int fallbackVersion, JSONObject json) {
        // Header fields present in the JSON override the values passed in by the caller.
        int version = json.optInt("version", fallbackVersion);
        String gid = json.optString("gameId", gameId);
        String src = json.optString("sourceLanguage", sourceLanguage);
        String tgt = json.optString("targetLanguage", targetLanguage);
        LanguagePatch patch = new LanguagePatch(gid, src, tgt, version);
        JSONArray entries = json.optJSONArray("entries");
        if (entries != null) {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entryObj = entries.optJSONObject(i);
                if (entryObj == null) continue;
                // An entry missing either source or target is skipped.
                String source = entryObj.optString("source", null);
                String target = entryObj.optString("target", null);
                if (source == null || target == null) continue;
                // An entry counts as ignored through any one of three markers: "ignored": true,
                // "status": "ignored", or "key": "__ignored__".
                boolean ignoredEntry = entryObj.optBoolean("ignored", false)
                        || "ignored".equals(entryObj.optString("status", ""))
                        || "__ignored__".equals(entryObj.optString("key", ""));
                // Any exception while building or adding one entry drops only that entry, and the
                // remaining entries still load.
                try {
                    patch.add(new PatchEntry(source, target, entryObj.optString("key", ""),
                            entryObj.optString("scene", ""), ignoredEntry));
                } catch (Exception ignored) {
                }
            }
        } else {
            // Flat form: each top-level key is a source and its value is the target, with the four
            // header keys skipped. This form has no ignored marker.
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String source = it.next();
                if ("gameId".equals(source)
                        || "sourceLanguage".equals(source)
                        || "targetLanguage".equals(source)
                        || "version".equals(source)) continue;
                String target = json.optString(source, null);
                if (target != null) patch.add(new PatchEntry(source, target, "", ""));
            }
        }
        return patch;
    }
}
