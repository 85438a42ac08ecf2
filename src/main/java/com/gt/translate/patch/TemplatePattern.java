/*
 * Turns a patch source containing {name} placeholders into an anchored regex and rewrites matching
 * input into the target text. parse quotes the literal text between placeholders and turns each
 * placeholder into one capture group. apply collects the captures per name, then fills them into
 * the target's placeholders by occurrence.
 */
package com.gt.translate.patch;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TemplatePattern {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([a-zA-Z0-9_]+)\\}");
    private final Pattern regex;
    private final List<String> placeholders;
    private final String targetTemplate;

    private TemplatePattern(Pattern regex, List<String> placeholders, String targetTemplate) {
        this.regex = regex;
        this.placeholders = placeholders;
        this.targetTemplate = targetTemplate;
    }

    @Nullable
    static TemplatePattern parse(String source, @Nullable String target) {
        // A "{" alone is not enough. The source needs at least one {word} match, so "{a b}" yields
        // null.
        if (source == null || source.indexOf('{') < 0) return null;
        Matcher ph = PLACEHOLDER.matcher(source);
        List<String> names = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        int last = 0;
        boolean found = false;
        while (ph.find()) {
            found = true;
            sb.append(Pattern.quote(source.substring(last, ph.start())));
            String name = ph.group(1);
            // {num} accepts digits or the literal "{num}". Any other name matches lazily, and the
            // ^ and $ anchors force it to stretch to fill the input. For example, "Lv.{num}
            // {name}" matches "Lv.12 Iron Sword" with num="12" and name="Iron Sword".
            sb.append("num".equals(name) ? "([0-9]+|\\{num\\})" : "(.+?)");
            names.add(name);
            last = ph.end();
        }
        if (!found) return null;
        sb.append(Pattern.quote(source.substring(last)));
        return new TemplatePattern(Pattern.compile("^" + sb + "$"), names, target);
    }

    @Nullable
    String apply(String input) {
        Matcher m = regex.matcher(input);
        if (!m.matches()) return null;

        Map<String, List<String>> values = new HashMap<>();
        for (int i = 0; i < placeholders.size(); i++) {
            // Group i+1 belongs to the i-th placeholder, because each placeholder adds exactly one
            // group and quoted literals add none. A repeated name collects its captures in order.
            values.computeIfAbsent(placeholders.get(i), ignored -> new ArrayList<>()).add(m.group(i + 1));
        }
        Map<String, Integer> indexes = new HashMap<>();
        Matcher target = PLACEHOLDER.matcher(targetTemplate);
        StringBuffer out = new StringBuffer(targetTemplate.length());
        while (target.find()) {
            String name = target.group(1);
            List<String> captured = values.get(name);
            // A target placeholder whose name is absent from the source is skipped, and appendTail
            // keeps its text as written.
            if (captured == null || captured.isEmpty()) continue;
            int index = indexes.getOrDefault(name, 0);
            // The nth occurrence of a name in the target takes the nth capture, and extra
            // occurrences reuse the last one. For example, source "{a}-{a}" with target
            // "{a},{a},{a}" turns "x-y" into "x,y,y".
            String value = captured.get(Math.min(index, captured.size() - 1));
            indexes.put(name, index + 1);
            // quoteReplacement keeps "$" and "\" in captured text from being read as group
            // references.
            target.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
        }
        target.appendTail(out);
        return out.toString();
    }
}
