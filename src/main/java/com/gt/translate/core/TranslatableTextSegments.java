/*
 * Splits game UI text into translatable and protected runs, looks translatable runs up through a
 * caller-supplied Resolver, and reassembles the line. tokenize is the base step: runs of CJK
 * ideographs, digits, % and {name} placeholders alternate with everything else, while bracketed
 * color tags and angle-bracket rich-text tags stay whole inside non-translatable runs. segments
 * yields the normalized runs for lookup, and compose rebuilds the text. For Latin-like targets,
 * compose also maps CJK punctuation to ASCII, spaces words in join and puts spaces around tag runs
 * that sit between words.
 */
package com.gt.translate.core;

import com.gt.translate.model.Lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/** 游戏 UI 文本分段工具：保留引擎标签/占位符，只把可翻译文本交给翻译器。 */
public final class TranslatableTextSegments {
    /**
     * Matches a letter, digit or % directly followed by a run of opening tags ([RRGGBB],
     * [RRGGBBAA], [color=...] or <...> not starting with /) and then a letter or digit; the
     * replacement puts one space before the tag run.
     */
    private static final Pattern SPACE_BEFORE_OPENING_RICH_TAGS = Pattern.compile(
            "([\\p{L}\\p{N}%])((?:(?:\\[[0-9A-Fa-f]{6}(?:[0-9A-Fa-f]{2})?\\])|(?:\\[color=#?[0-9A-Fa-f]{6}(?:[0-9A-Fa-f]{2})?\\])|(?:<(?!/)[^>]+>))+)(?=[\\p{L}\\p{N}])",
            Pattern.CASE_INSENSITIVE);
    /**
     * Counterpart for the closing tags [-], [/color] and </...>: the space goes after the tag run,
     * e.g. "Up[-]Cap" becomes "Up[-] Cap".
     */
    private static final Pattern SPACE_AFTER_CLOSING_RICH_TAGS = Pattern.compile(
            "([\\p{L}\\p{N}%])((?:(?:\\[-\\])|(?:\\[/color\\])|(?:</[^>]*>))+)(?=[\\p{L}\\p{N}])",
            Pattern.CASE_INSENSITIVE);

    private TranslatableTextSegments() {
    }

    /**
     * One run of input text; translatable runs go to the resolver and the rest are copied through.
     */
    public static final class Token {
        public final String text;
        public final boolean translatable;

        Token(String text, boolean translatable) {
            this.text = text;
            this.translatable = translatable;
        }
    }

    /**
     * Returns the translation for a normalized segment; null or an empty string counts as no hit.
     */
    public interface Resolver {
        String resolve(String normalizedSource);
    }

    /**
     * Composed text, whether any segment resolved, and the normalized segments that did not, in
     * input order with repeats kept.
     */
    public static final class ComposeResult {
        public final String text;
        public final boolean anyHit;
        public final List<String> missingSegments;

        ComposeResult(String text, boolean anyHit, List<String> missingSegments) {
            this.text = text;
            this.anyHit = anyHit;
            this.missingSegments = missingSegments;
        }
    }

    /** 按可翻译字符切分；占位符归入可翻译段，颜色/富文本标签作为不可翻译段整体保护。 */
    public static List<Token> tokenize(String input) {
        if (input == null || input.isEmpty()) {
            return Collections.emptyList();
        }
        List<Token> out = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // Null until the first character, so the first run starts without emitting an empty token.
        Boolean currentTranslatable = null;
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            int placeholderEnd = placeholderEnd(input, i);
            // The checks short-circuit in the order placeholder, color tag, rich tag, so at most
            // one end index is non-negative, and protectedEnd is that index or -1.
            int colorTagEnd = placeholderEnd >= 0 ? -1 : nguiColorTagEnd(input, i);
            int richTagEnd = placeholderEnd >= 0 || colorTagEnd >= 0 ? -1 : richTextTagEnd(input, i);
            int protectedEnd = placeholderEnd >= 0 ? placeholderEnd : colorTagEnd >= 0 ? colorTagEnd : richTagEnd;
            // Placeholders join translatable runs, so "第{num}关" stays one segment; tags are never
            // translatable.
            boolean translatable = placeholderEnd >= 0 || (protectedEnd < 0 && isSegmentChar(ch));
            // Same kind as the open run, so it is extended; setting i to protectedEnd - 1 lets the
            // loop increment land just past a tag or placeholder.
            if (currentTranslatable == null || currentTranslatable == translatable) {
                if (protectedEnd >= 0) {
                    current.append(input, i, protectedEnd);
                    i = protectedEnd - 1;
                } else {
                    current.append(ch);
                }
                currentTranslatable = translatable;
                continue;
            }
            // Kind changed: flush the run and start a new one. E.g. "[FF0000]攻击+50%[-]" yields
            // "[FF0000]", "攻击", "+", "50%", "[-]" with kinds false, true, false, true, false.
            out.add(new Token(current.toString(), currentTranslatable));
            current.setLength(0);
            if (protectedEnd >= 0) {
                current.append(input, i, protectedEnd);
                i = protectedEnd - 1;
            } else {
                current.append(ch);
            }
            currentTranslatable = translatable;
        }
        if (current.length() > 0 && currentTranslatable != null) {
            out.add(new Token(current.toString(), currentTranslatable));
        }
        return out;
    }

    /** 提取所有可翻译的文本段（已规范化）。 */
    public static List<String> segments(String input) {
        List<Token> tokens = tokenize(input);
        if (tokens.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (Token token : tokens) {
            if (!token.translatable) {
                continue;
            }
            String segment = normalizeSegment(token.text);
            if (!segment.isEmpty()) {
                out.add(segment);
            }
        }
        return out;
    }

    /** 把命中翻译写回段落；目标语言为拉丁系时收敛 CJK 标点并补词间空格。 */
    public static ComposeResult compose(String input, String targetLanguage, Resolver resolver) {
        // Each line is composed on its own and joined with \n, so CRLF and lone CR both come back
        // as LF; split with limit -1 keeps empty lines, trailing ones included.
        if (input != null && (input.indexOf('\n') >= 0 || input.indexOf('\r') >= 0)) {
            // 多行文本按行分别 compose，再用换行拼回。
            String[] lines = input.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
            StringBuilder joined = new StringBuilder(input.length());
            boolean anyHit = false;
            List<String> missing = new ArrayList<>();
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) joined.append('\n');
                ComposeResult part = compose(lines[i], targetLanguage, resolver);
                joined.append(part.text);
                anyHit |= part.anyHit;
                missing.addAll(part.missingSegments);
            }
            return new ComposeResult(joined.toString(), anyHit, missing);
        }
        List<Token> tokens = tokenize(input);
        if (tokens.isEmpty()) {
            // No tokens means null or empty input; null becomes "" with no hit.
            return new ComposeResult(input == null ? "" : input, false, Collections.emptyList());
        }
        boolean collapsePunctuation = Lang.isLatinLike(targetLanguage);
        boolean anyHit = false;
        List<String> missing = new ArrayList<>();
        List<String> composedTokens = new ArrayList<>();
        List<Boolean> translatedTokens = new ArrayList<>();
        for (Token token : tokens) {
            if (!token.translatable) {
                // Literals are copied, with CJK punctuation mapped to ASCII only for Latin-like
                // targets.
                composedTokens.add(normalizeLiteral(token.text, collapsePunctuation));
                translatedTokens.add(false);
                continue;
            }
            String segment = normalizeSegment(token.text);
            if (segment.isEmpty()) {
                continue;
            }
            // A null resolver makes every segment a miss.
            String translated = resolver == null ? null : resolver.resolve(segment);
            if (translated == null || translated.isEmpty()) {
                // A miss keeps the normalized source in place and is still flagged as translated,
                // so join spaces it like a word.
                composedTokens.add(segment);
                translatedTokens.add(true);
                missing.add(segment);
                continue;
            }
            composedTokens.add(translated);
            translatedTokens.add(true);
            anyHit = true;
        }
        return new ComposeResult(join(composedTokens, translatedTokens, collapsePunctuation), anyHit, missing);
    }

    /**
     * Scans raw characters without recognizing tags, so the digits inside a color tag such as
     * "[FF0000]" also count.
     */
    public static boolean hasTranslatableSegment(String input) {
        for (int i = 0; input != null && i < input.length(); i++) {
            if (isSegmentChar(input.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps placeholders, CJK ideographs, ASCII digits and % as they are, converts full-width
     * digits to ASCII and drops everything else, e.g. "攻击＋５０%" becomes "攻击50%".
     */
    public static String normalizeSegment(String segment) {
        if (segment == null || segment.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(segment.length());
        for (int i = 0; i < segment.length(); i++) {
            char ch = segment.charAt(i);
            int placeholderEnd = placeholderEnd(segment, i);
            if (placeholderEnd >= 0) {
                out.append(segment, i, placeholderEnd);
                i = placeholderEnd - 1;
                continue;
            }
            if (isCjk(ch)) {
                out.append(ch);
            } else if (isAsciiDigit(ch)) {
                out.append(ch);
            } else if (isFullWidthDigit(ch)) {
                // Full-width digits form one contiguous block, so subtracting '０' and adding '0'
                // maps '５' to '5'.
                out.append((char) (ch - '０' + '0'));
            } else if (ch == '%') {
                out.append(ch);
            }
        }
        return out.toString();
    }

    private static String normalizeLiteral(String literal, boolean collapsePunctuation) {
        // Without collapsing, literals pass through unchanged; null becomes "".
        if (literal == null || literal.isEmpty() || !collapsePunctuation) {
            return literal == null ? "" : literal;
        }
        StringBuilder out = new StringBuilder(literal.length());
        for (int i = 0; i < literal.length(); i++) {
            char ch = literal.charAt(i);
            // Only ，、。（）and … are mapped; other full-width punctuation is appended as is.
            switch (ch) {
                case '，':
                case '、':
                    out.append(',');
                    break;
                case '。':
                    out.append('.');
                    break;
                case '（':
                    out.append('(');
                    break;
                case '）':
                    out.append(')');
                    break;
                case '…':
                    out.append("...");
                    break;
                default:
                    out.append(ch);
                    break;
            }
        }
        return out.toString();
    }

    /**
     * tokens and translatedTokens are parallel lists built by compose and read at the same index.
     */
    private static String join(List<String> tokens, List<Boolean> translatedTokens, boolean collapsePunctuation) {
        // Non-Latin targets get plain concatenation with no spacing changes.
        if (!collapsePunctuation) {
            StringBuilder raw = new StringBuilder();
            for (String token : tokens) {
                raw.append(token);
            }
            return raw.toString();
        }
        StringBuilder out = new StringBuilder();
        boolean previousWord = false;
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if (token == null || token.isEmpty()) {
                continue;
            }
            // A token counts as a word if it came from a translatable run or is plain Latin text;
            // tag tokens like "[FF0000]" are neither, so no space is added beside them here.
            boolean tokenWord = translatedTokens.get(i) || isLatinWord(token);
            boolean punctuation = isPunctuationOnly(token);
            // Punctuation resets previousWord so the next word gets no extra space;
            // appendPunctuation adds any space it needs itself.
            if (punctuation) {
                appendPunctuation(out, token);
                previousWord = false;
                continue;
            }
            // A space goes only between two words, e.g. "Attack" then "Defense" gives "Attack
            // Defense".
            if (out.length() > 0 && previousWord && tokenWord && !endsWithSpace(out)) {
                out.append(' ');
            }
            out.append(trimOuterSpaces(token));
            previousWord = tokenWord;
        }
        // Trace for "攻击[FF0000]提升[-]上限" with Attack, Up and Cap resolved: the loop builds
        // "Attack[FF0000]Up[-]Cap", and the tag patterns turn it into "Attack [FF0000]Up[-] Cap".
        return normalizeRichTextWordBoundaries(out.toString().trim());
    }

    private static String normalizeRichTextWordBoundaries(String text) {
        String withOpeningTagSpace = SPACE_BEFORE_OPENING_RICH_TAGS
                .matcher(text)
                .replaceAll("$1 $2");
        return SPACE_AFTER_CLOSING_RICH_TAGS
                .matcher(withOpeningTagSpace)
                .replaceAll("$1$2 ");
    }

    /**
     * A token containing a comma becomes ", " alone, and one containing "..." becomes "...", each
     * around any tags in it, such as a closing [-], which are kept in place. Anything else is
     * appended trimmed, with a space after . ! ? ; or :.
     */
    private static void appendPunctuation(StringBuilder out, String punctuation) {
        String trimmed = punctuation.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        if (trimmed.indexOf(',') >= 0) {
            // Trailing spaces go first so the mark attaches to the preceding word, e.g. "Attack "
            // followed by "," gives "Attack, ".
            trimTrailingSpaces(out);
            // The character classes stop the match at tag brackets, so ",[-]" becomes ", [-]" with
            // the tag kept after the comma.
            out.append(trimmed.replaceAll("[^\\[\\]<>]*,[^\\[\\]<>]*", ", "));
        } else if (trimmed.indexOf("...") >= 0) {
            trimTrailingSpaces(out);
            out.append(trimmed.replaceAll("[^\\[\\]<>]*\\.\\.\\.[^\\[\\]<>]*", "..."));
        } else {
            trimTrailingSpaces(out);
            out.append(trimmed);
            if (endsSentencePunctuation(trimmed)) {
                out.append(' ');
            }
        }
    }

    /**
     * True when the token has a non-space character and no letter, digit or CJK ideograph; "[-]"
     * qualifies, while "</b>" does not because of the b, and all-space tokens do not.
     */
    private static boolean isPunctuationOnly(String token) {
        boolean sawNonSpace = false;
        for (int i = 0; token != null && i < token.length(); i++) {
            char ch = token.charAt(i);
            if (Character.isWhitespace(ch)) {
                continue;
            }
            sawNonSpace = true;
            if (Character.isLetterOrDigit(ch) || isCjk(ch)) {
                return false;
            }
        }
        return sawNonSpace;
    }

    /**
     * Letters or digits, optionally with spaces, -, _ or /, and at least one letter or digit; any
     * other symbol, such as [, makes it false.
     */
    private static boolean isLatinWord(String token) {
        boolean sawWord = false;
        for (int i = 0; token != null && i < token.length(); i++) {
            char ch = token.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                sawWord = true;
            } else if (!Character.isWhitespace(ch) && ch != '-' && ch != '_' && ch != '/') {
                return false;
            }
        }
        return sawWord;
    }

    /**
     * These endings get a following space in appendPunctuation; commas and ellipses are handled
     * before this check.
     */
    private static boolean endsSentencePunctuation(String token) {
        return token.endsWith(".") || token.endsWith("!") || token.endsWith("?") || token.endsWith(";") || token.endsWith(":");
    }

    private static String trimOuterSpaces(String text) {
        return text == null ? "" : text.trim();
    }

    private static boolean endsWithSpace(StringBuilder builder) {
        return builder.length() > 0 && Character.isWhitespace(builder.charAt(builder.length() - 1));
    }

    private static void trimTrailingSpaces(StringBuilder builder) {
        while (builder.length() > 0 && Character.isWhitespace(builder.charAt(builder.length() - 1))) {
            builder.deleteCharAt(builder.length() - 1);
        }
    }

    private static boolean isSegmentChar(char ch) {
        return isCjk(ch) || isAsciiDigit(ch) || isFullWidthDigit(ch) || ch == '%';
    }

    /**
     * Accepts { followed by one or more ASCII letters, digits or underscores up to the first },
     * returning the index after it; "{num}" at 0 gives 5, while "{}" and "{a b}" give -1.
     */
    private static int placeholderEnd(String input, int start) {
        if (input.charAt(start) != '{') {
            return -1;
        }
        int close = input.indexOf('}', start + 1);
        if (close <= start + 1) {
            return -1;
        }
        for (int i = start + 1; i < close; i++) {
            char ch = input.charAt(i);
            if ((ch >= 'a' && ch <= 'z')
                    || (ch >= 'A' && ch <= 'Z')
                    || isAsciiDigit(ch)
                    || ch == '_') {
                continue;
            }
            return -1;
        }
        return close + 1;
    }

    /**
     * Recognizes [/color], [color=RRGGBB] or [color=#RRGGBB] with optional alpha, [-], and bare
     * [RRGGBB] or [RRGGBBAA]; anything else, such as "[1]", returns -1 and stays ordinary text.
     */
    private static int nguiColorTagEnd(String input, int start) {
        if (input.charAt(start) != '[') {
            return -1;
        }
        int close = input.indexOf(']', start + 1);
        if (close < 0) {
            return -1;
        }
        String content = input.substring(start + 1, close);
        if ("/color".equalsIgnoreCase(content)) {
            return close + 1;
        }
        if (content.regionMatches(true, 0, "color=", 0, 6)) {
            // The # after "color=" is optional; hexLength counts only the characters after it.
            int hexStart = content.length() > 6 && content.charAt(6) == '#' ? 7 : 6;
            int hexLength = content.length() - hexStart;
            return (hexLength == 6 || hexLength == 8) && isHex(content, hexStart)
                    ? close + 1
                    : -1;
        }
        int innerLength = close - start - 1;
        if (innerLength == 1 && input.charAt(start + 1) == '-') {
            return close + 1;
        }
        if (innerLength == 6 || innerLength == 8) {
            return isHex(input, start + 1, close) ? close + 1 : -1;
        }
        return -1;
    }

    private static boolean isHex(String content, int start) {
        return isHex(content, start, content.length());
    }

    private static boolean isHex(String content, int start, int end) {
        for (int i = start; i < end; i++) {
            char ch = content.charAt(i);
            if (!((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts <#RRGGBB> or <#RRGGBBAA>, or any tag whose first character is / or an ASCII letter
     * and whose body up to the first > has no line break; "<>", "< b>" and "<3>" return -1.
     */
    private static int richTextTagEnd(String input, int start) {
        if (input.charAt(start) != '<') {
            return -1;
        }
        int close = input.indexOf('>', start + 1);
        // This rejects both a missing > and an empty "<>".
        if (close <= start + 1) {
            return -1;
        }
        char first = input.charAt(start + 1);
        if (first == '#') {
            int hexLength = close - start - 2;
            if (hexLength != 6 && hexLength != 8) {
                return -1;
            }
            for (int i = start + 2; i < close; i++) {
                char ch = input.charAt(i);
                boolean hex = (ch >= '0' && ch <= '9')
                        || (ch >= 'a' && ch <= 'f')
                        || (ch >= 'A' && ch <= 'F');
                if (!hex) {
                    return -1;
                }
            }
            return close + 1;
        }
        if (first != '/' && !(first >= 'a' && first <= 'z') && !(first >= 'A' && first <= 'Z')) {
            return -1;
        }
        for (int i = start + 1; i < close; i++) {
            char ch = input.charAt(i);
            if (ch == '\n' || ch == '\r') {
                return -1;
            }
        }
        return close + 1;
    }

    /**
     * Covers U+4E00 to U+9FFF, the CJK Unified Ideographs block only; CJK punctuation such as ，
     * falls outside and is treated as a literal.
     */
    private static boolean isCjk(char ch) {
        return ch >= '一' && ch <= '鿿';
    }

    private static boolean isAsciiDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    private static boolean isFullWidthDigit(char ch) {
        return ch >= '０' && ch <= '９';
    }
}
