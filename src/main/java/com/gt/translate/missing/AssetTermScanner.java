/*
 * Finds simplified Chinese strings in the app's game data and reports each new one to
 * TranslationCore.recordMissing. scan runs on a background thread. It first walks a few folders of
 * the app's external files directory for hot-update files, and it reads the APK as a zip only when
 * that pass records nothing. Candidate text is cut into runs of CJK characters and digits, each
 * run is filtered, duplicates are dropped through seenTerms, and the rest is recorded. All
 * counters and seenTerms are instance fields that are never reset, so MAX_FILES and MAX_TERMS
 * bound both passes together, and a second scan on the same instance starts from the earlier
 * counts.
 */
package com.gt.translate.missing;

import android.content.Context;

import com.gt.translate.core.TextNormalizer;
import com.gt.translate.core.TranslatableTextSegments;
import com.gt.translate.core.TranslationCore;
import com.gt.translate.util.GtLog;
import com.gt.translate.util.MainThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Offline scanner for simplified Chinese terms in APK assets/Unity/bundle files. */
public final class AssetTermScanner {
    /**
     * Budget of files passing the name filters, shared by the external walk and the APK walk; it
     * includes files later skipped for size or a low seed score.
     */
    private static final int MAX_FILES = 2500;
    /**
     * 12 * 1024 * 1024 = 12,582,912 bytes, checked against the declared size and again while
     * reading.
     */
    private static final int MAX_FILE_BYTES = 12 * 1024 * 1024;
    /**
     * Every loop and flush checks this before recording, so no more than 1200 terms are recorded
     * per instance.
     */
    private static final int MAX_TERMS = 1200;
    /**
     * A binary bundle or external file needs at least five total byte-level occurrences of any
     * seed words before it is decoded.
     */
    private static final int MIN_BINARY_SEED_SCORE = 5;

    /**
     * Matched as UTF-8 byte sequences in textSeedScore and as substrings in containsSeed.
     */
    private static final String[] TEXT_SEEDS = {
            "礼包", "奖励", "活动", "商城", "次数", "领取", "购买", "等级", "任务", "免费",
            "高级", "普通", "英雄", "技能", "道具", "确认", "返回", "立即", "今日", "每日",
            "概率", "公示", "阵容", "推荐", "召唤", "登录", "充值", "战斗", "获得", "开启",
            "解锁", "月卡", "武将", "布阵", "背包", "图鉴", "装备", "进入游戏", "区服", "中原",
            "会盟", "桃园", "升级", "历练"
    };
    /**
     * A CharsetEncoder keeps internal state and this one is static, so isGb2312 locks on it before
     * each canEncode call.
     */
    private static final CharsetEncoder GB2312_ENCODER = Charset.forName("GB2312").newEncoder();

    private final Context context;
    private final TranslationCore core;
    /**
     * Shared by the external path (whole runs) and the APK path (segments), so a term found in
     * both is recorded only once.
     */
    private final Set<String> seenTerms = new HashSet<>();
    private int visitedFiles;
    private int scannedFiles;
    private int recordedTerms;
    /**
     * These external-only counters feed the summary log; the logged* fields cap how many per-file,
     * raw-run and rejected-run lines are written (12, 20 and 30).
     */
    private int externalMatchedFiles;
    private int externalLoggedFiles;
    private int externalSeedRejectedFiles;
    private int externalRawRuns;
    private int externalRejectedRuns;
    private int externalLoggedRawRuns;
    private int externalLoggedRejectedRuns;

    public AssetTermScanner(Context context, TranslationCore core) {
        // The application context is kept so the scanner does not hold on to the caller's context.
        this.context = context.getApplicationContext();
        this.core = core;
    }

    public void scanAsync() {
        // Returns at once; the work happens in scan on the thread MainThread.background provides.
        MainThread.background(this::scan);
    }

    private void scan() {
        try {
            // The external pass must run first, because its recordedTerms count decides whether
            // the APK pass runs at all.
            scanExternalUnityHotUpdateFiles();
            if (recordedTerms == 0) {
                scanApkAssets();
            } else {
                GtLog.i("apk asset scan skipped after external hot-update terms=" + recordedTerms);
            }
            GtLog.i("asset term scan done: visited=" + visitedFiles
                    + " scanned=" + scannedFiles
                    + " recorded=" + recordedTerms
                    + " externalMatched=" + externalMatchedFiles
                    + " externalSeedRejected=" + externalSeedRejectedFiles
                    + " externalRawRuns=" + externalRawRuns
                    + " externalRejectedRuns=" + externalRejectedRuns);
        } catch (Throwable t) {
            // Catching Throwable keeps any failure, including OutOfMemoryError on large reads,
            // from escaping the background task; only its message is logged.
            GtLog.w("asset term scan failed: " + t.getMessage());
        }
    }

    private void scanApkAssets() throws Exception {
        // sourceDir is the path of the installed base APK, which ZipFile opens as an ordinary zip
        // archive.
        String apkPath = context.getApplicationInfo().sourceDir;
        ZipFile zip = new ZipFile(apkPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            // Iteration follows the zip's entry order and stops as soon as either cap is reached.
            while (entries.hasMoreElements() && visitedFiles < MAX_FILES && recordedTerms < MAX_TERMS) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                scanEntry(zip, entry);
            }
        } finally {
            // Errors from close are swallowed so they cannot hide an exception thrown by the loop.
            try { zip.close(); } catch (Throwable ignored) {}
        }
    }

    private void scanEntry(ZipFile zip, ZipEntry entry) {
        String path = entry.getName();
        if (!shouldScanFile(path)) return;
        // visitedFiles is counted before the size check, so oversized entries still use up the
        // MAX_FILES budget.
        visitedFiles++;
        // getSize returns -1 when the size is unknown; such entries pass here, and readLimited
        // enforces the cap by returning null.
        if (entry.getSize() > MAX_FILE_BYTES) return;
        byte[] data;
        try {
            data = readLimited(zip, entry);
        } catch (Exception ignored) {
            return;
        }
        if (data == null || data.length == 0) return;

        boolean binaryBundle = isBinaryBundle(path);
        // Only binary bundles are gated by seed score; .json, .txt, .csv and keyword-matched
        // assets are always decoded.
        if (binaryBundle && textSeedScore(data) < MIN_BINARY_SEED_SCORE) return;
        scannedFiles++;

        if (binaryBundle) {
            extractBinaryTextBlocks(path, data);
        } else {
            extractUtf8(path, data);
        }
    }

    private void scanExternalUnityHotUpdateFiles() {
        // getExternalFilesDir returns null when shared storage is not available.
        File root = context.getExternalFilesDir(null);
        if (root == null || !root.isDirectory()) {
            GtLog.i("external unity asset scan skipped: no external files dir");
            return;
        }
        GtLog.i("external unity asset scan root=" + root.getAbsolutePath());
        scanExternalFileTree(root, root, 0);
    }

    private void scanExternalFileTree(File root, File file, int depth) {
        // Both caps are checked on entry and after each child, so a deep tree stops as soon as a
        // limit is hit.
        if (file == null || visitedFiles >= MAX_FILES || recordedTerms >= MAX_TERMS) return;
        if (file.isDirectory()) {
            // rel is the whole relative path, so only the root and its direct children named ui,
            // common, atlas or texture are entered; "ui/icons" is not.
            if (depth > 3 || !shouldDescendExternalDir(root, file)) return;
            File[] children = file.listFiles();
            if (children == null) return;
            for (File child : children) {
                scanExternalFileTree(root, child, depth + 1);
                if (visitedFiles >= MAX_FILES || recordedTerms >= MAX_TERMS) return;
            }
            return;
        }
        scanExternalFile(root, file);
    }

    private boolean shouldDescendExternalDir(File root, File dir) {
        String rel = relativePath(root, dir).toLowerCase(Locale.US);
        return rel.isEmpty()
                || rel.equals("ui")
                || rel.equals("common")
                || rel.equals("atlas")
                || rel.equals("texture");
    }

    private void scanExternalFile(File root, File file) {
        String rel = relativePath(root, file);
        if (!shouldScanExternalFile(rel)) return;
        externalMatchedFiles++;
        visitedFiles++;
        // File.length returns 0 for missing or unreadable files, so those are skipped here along
        // with files over the cap.
        if (file.length() <= 0L || file.length() > MAX_FILE_BYTES) {
            if (externalLoggedFiles < 12) {
                externalLoggedFiles++;
                GtLog.i("external scan file skipped size rel=" + rel + " bytes=" + file.length());
            }
            return;
        }
        byte[] data;
        try {
            data = readLimited(file);
        } catch (Exception ignored) {
            return;
        }
        if (data == null || data.length == 0) return;
        int seedScore = textSeedScore(data);
        // The first 12 log slots are shared between size-skipped and read files.
        if (externalLoggedFiles < 12) {
            externalLoggedFiles++;
            GtLog.i("external scan file rel=" + rel + " bytes=" + data.length + " seedScore=" + seedScore);
        }
        // Unlike the APK path, every external file must pass the seed score, whatever its
        // extension.
        if (seedScore < MIN_BINARY_SEED_SCORE) {
            externalSeedRejectedFiles++;
            return;
        }
        scannedFiles++;
        // The "external:" prefix is stored with each run as its source in recordMissing.
        extractExternalHotUpdateText("external:" + rel, data);
    }

    private boolean shouldScanExternalFile(String relativePath) {
        String p = relativePath.toLowerCase(Locale.US);
        // Files in common, atlas or texture are scanned only when their name starts with
        // "languagebyte"; anything under "ui/" qualifies by path.
        return new File(p).getName().startsWith("languagebyte") || p.startsWith("ui/");
    }

    /**
     * Canonical paths resolve symlinks and "..". The root itself maps to "", paths inside root get
     * forward slashes, and anything that resolves outside root or throws falls back to the bare
     * file name.
     */
    private String relativePath(File root, File file) {
        try {
            String rootPath = root.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (filePath.equals(rootPath)) return "";
            if (filePath.startsWith(rootPath + File.separator)) {
                return filePath.substring(rootPath.length() + 1).replace(File.separatorChar, '/');
            }
        } catch (Exception ignored) {
        }
        return file.getName();
    }

    private boolean shouldScanFile(String path) {
        String p = path.toLowerCase(Locale.US);
        // Entries under assets/gt_translation/ are always excluded, whatever their extension.
        if (p.startsWith("assets/gt_translation/")) return false;
        // && binds tighter than ||, so the keyword test applies only to paths under assets/; for
        // example "res/raw/config.xml" fails, while "assets/bin/data.dat" matches through its
        // extension.
        return p.startsWith("assets/yoo/")
                || p.startsWith("assets/") && (p.contains("local") || p.contains("lang") || p.contains("config")
                || p.contains("table") || p.contains("text"))
                || p.endsWith(".bundle")
                || p.endsWith(".bytes")
                || p.endsWith(".json")
                || p.endsWith(".txt")
                || p.endsWith(".csv")
                || p.endsWith(".dat");
    }

    private boolean isBinaryBundle(String path) {
        String p = path.toLowerCase(Locale.US);
        return p.endsWith(".bundle") || p.endsWith(".bytes") || p.endsWith(".dat");
    }

    /**
     * Each seed's count is added in array order and the loop stops once the threshold is met, so
     * any result of 5 or more only means "enough".
     */
    private int textSeedScore(byte[] data) {
        int score = 0;
        for (String seed : TEXT_SEEDS) {
            score += countBytes(data, seed.getBytes(StandardCharsets.UTF_8));
            if (score >= MIN_BINARY_SEED_SCORE) return score;
        }
        return score;
    }

    /**
     * Compares at every byte offset and advances one byte per step, so overlapping matches are
     * each counted.
     */
    private int countBytes(byte[] data, byte[] needle) {
        if (needle.length == 0 || data.length < needle.length) return 0;
        int count = 0;
        for (int i = 0; i <= data.length - needle.length; i++) {
            boolean ok = true;
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    ok = false;
                    break;
                }
            }
            if (ok) count++;
        }
        return count;
    }

    private byte[] readLimited(ZipFile zip, ZipEntry entry) throws Exception {
        InputStream in = zip.getInputStream(entry);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[8192];
                int n;
                int total = 0;
                while ((n = in.read(buf)) != -1) {
                    total += n;
                    // Returning null tells callers to skip the file; bytes already buffered are
                    // discarded.
                    if (total > MAX_FILE_BYTES) return null;
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                out.close();
            }
        } finally {
            if (in != null) in.close();
        }
    }

    private byte[] readLimited(File file) throws Exception {
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[8192];
                int n;
                int total = 0;
                while ((n = in.read(buf)) != -1) {
                    total += n;
                    if (total > MAX_FILE_BYTES) return null;
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void extractUtf8(String path, byte[] data) {
        // The String constructor turns malformed bytes into U+FFFD, which is not a segment
        // character and so ends a run.
        String text = new String(data, StandardCharsets.UTF_8);
        extractSegments(path, text);
    }

    private void extractBinaryTextBlocks(String path, byte[] data) {
        String text;
        try {
            // With IGNORE, bad bytes are dropped rather than replaced, so readable text on both
            // sides of binary noise can join into one block.
            text = StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.IGNORE)
                    .onUnmappableCharacter(CodingErrorAction.IGNORE)
                    .decode(ByteBuffer.wrap(data))
                    .toString();
        } catch (Exception ignored) {
            return;
        }
        StringBuilder block = new StringBuilder();
        for (int i = 0; i < text.length() && recordedTerms < MAX_TERMS; i++) {
            char c = text.charAt(i);
            if (isReadableTextChar(c)) {
                block.append(c);
                // Blocks are flushed once they pass 1000 chars to bound the StringBuilder; a term
                // straddling that point is split.
                if (block.length() > 1000) flushTextBlock(path, block);
            } else {
                flushTextBlock(path, block);
            }
        }
        flushTextBlock(path, block);
    }

    /**
     * Decodes UTF-8 by hand, taking only ASCII digits and 3-byte sequences whose lead byte is
     * E4–E9 (code points U+4000–U+9FFF). Any other byte flushes the current run and advances by
     * one byte. Runs have no length cap here; rejectReasonExternal drops those over 40.
     */
    private void extractExternalHotUpdateText(String path, byte[] data) {
        StringBuilder run = new StringBuilder();
        int i = 0;
        while (i < data.length && recordedTerms < MAX_TERMS) {
            int b = data[i] & 0xff;
            if (b >= '0' && b <= '9') {
                run.append((char) b);
                i++;
                continue;
            }
            // i + 2 < data.length guarantees both continuation bytes exist before they are read.
            if (i + 2 < data.length && b >= 0xe4 && b <= 0xe9) {
                int b1 = data[i + 1] & 0xff;
                int b2 = data[i + 2] & 0xff;
                if ((b1 & 0xc0) == 0x80 && (b2 & 0xc0) == 0x80) {
                    // Example: E4 B8 AD gives (0x4 << 12) | (0x38 << 6) | 0x2D = 0x4E2D, which is
                    // inside the CJK range.
                    int codePoint = ((b & 0x0f) << 12) | ((b1 & 0x3f) << 6) | (b2 & 0x3f);
                    char c = (char) codePoint;
                    if (isCjk(c)) {
                        run.append(c);
                        i += 3;
                        continue;
                    }
                }
            }
            flushExternalRun(path, run);
            i++;
        }
        flushExternalRun(path, run);
    }

    /**
     * Decodes with IGNORE and reuses isSegmentChar, flushing runs longer than 40 chars so that
     * they reach rejectReasonExternal in pieces.
     */
    private void extractExternalHotUpdateTextOldDecoder(String path, byte[] data) {
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.IGNORE)
                    .onUnmappableCharacter(CodingErrorAction.IGNORE)
                    .decode(ByteBuffer.wrap(data))
                    .toString();
        } catch (Exception ignored) {
            return;
        }
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length() && recordedTerms < MAX_TERMS; i++) {
            char c = text.charAt(i);
            if (isSegmentChar(c)) {
                run.append(c);
                if (run.length() > 40) flushExternalRun(path, run);
            } else {
                flushExternalRun(path, run);
            }
        }
        flushExternalRun(path, run);
    }

    private void flushExternalRun(String path, StringBuilder run) {
        // The run is cleared on every path, so the caller can keep appending to the same builder.
        if (run.length() == 0 || recordedTerms >= MAX_TERMS) {
            run.setLength(0);
            return;
        }
        String raw = run.toString();
        run.setLength(0);
        externalRawRuns++;
        if (externalLoggedRawRuns < 20) {
            externalLoggedRawRuns++;
            GtLog.i("external raw run #" + externalRawRuns + " from " + path
                    + ": \"" + raw + "\" len=" + raw.length());
        }
        String rejectReason = rejectReasonExternal(raw);
        if (rejectReason != null) {
            externalRejectedRuns++;
            if (externalLoggedRejectedRuns < 30) {
                externalLoggedRejectedRuns++;
                GtLog.i("external run rejected #" + externalRejectedRuns
                        + " reason=" + rejectReason + " from " + path + ": \"" + raw + "\"");
            }
            return;
        }
        // Whole runs are recorded as they are, without TranslatableTextSegments splitting or the
        // GB2312 and common-character checks of shouldRecord.
        if (seenTerms.add(raw)) {
            core.recordMissing(raw, path);
            recordedTerms++;
            if (recordedTerms <= 80 || recordedTerms == 100 || recordedTerms == 200 || recordedTerms == 500 || recordedTerms == 1000) {
                GtLog.i("external asset term recorded #" + recordedTerms + ": \"" + raw + "\" from " + path);
            }
        }
    }

    private void flushTextBlock(String path, StringBuilder block) {
        if (block.length() == 0 || recordedTerms >= MAX_TERMS) {
            block.setLength(0);
            return;
        }
        String text = block.toString();
        block.setLength(0);
        // A block needs at least 2 chars and one seed word as a substring; letters and punctuation
        // stay in the text, and extractSegments splits on them.
        if (text.length() < 2 || !containsSeed(text)) return;
        extractSegments(path, text);
    }

    private void extractSegments(String path, String text) {
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length() && recordedTerms < MAX_TERMS; i++) {
            char c = text.charAt(i);
            // Only CJK, ASCII digits and full-width digits extend a run; any other char, including
            // a space, ends it.
            if (isSegmentChar(c)) {
                run.append(c);
            } else {
                flushRun(path, run);
            }
        }
        flushRun(path, run);
    }

    private void flushRun(String path, StringBuilder run) {
        if (run.length() == 0 || recordedTerms >= MAX_TERMS) {
            run.setLength(0);
            return;
        }
        String raw = run.toString();
        run.setLength(0);
        // The raw run is split further by TranslatableTextSegments.segments, and each piece is
        // filtered and deduplicated on its own.
        for (String segment : TranslatableTextSegments.segments(raw)) {
            if (recordedTerms >= MAX_TERMS) break;
            if (!shouldRecord(segment)) continue;
            if (seenTerms.add(segment)) {
                core.recordMissing(segment, "asset:" + path);
                recordedTerms++;
                if (recordedTerms <= 20 || recordedTerms == 100 || recordedTerms == 500) {
                    GtLog.i("asset term recorded #" + recordedTerms + ": \"" + segment + "\"");
                }
            }
        }
    }

    private boolean shouldRecord(String segment) {
        // Accepts 2 to 40 chars made only of CJK characters and ASCII digits; a full-width digit
        // makes the whole segment fail.
        if (segment == null || segment.length() < 2 || segment.length() > 40) return false;
        if (!TextNormalizer.containsSimplifiedChinese(segment)) return false;
        int cjk = 0;
        int common = 0;
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            if (isCjk(c)) {
                cjk++;
                // One character outside GB2312 rejects the segment, which keeps out many
                // characters used only in traditional text.
                if (!isGb2312(c)) return false;
                if (COMMON_GAME_CHARS.indexOf(c) >= 0) common++;
            } else if (!isDigit(c)) {
                return false;
            }
        }
        // At least half the CJK characters must be in COMMON_GAME_CHARS: with 4 CJK, 2 common
        // passes (4 >= 4) and 1 fails (2 < 4).
        return cjk >= 2 && common * 2 >= cjk;
    }

    private boolean shouldRecordExternal(String segment) {
        return rejectReasonExternal(segment) == null;
    }

    private String rejectReasonExternal(String segment) {
        if (segment == null || segment.length() < 2 || segment.length() > 40) return "length";
        int cjk = 0;
        int digit = 0;
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            if (isCjk(c)) {
                cjk++;
            } else if (isDigit(c)) {
                digit++;
            } else {
                return "non-cjk-digit";
            }
        }
        if (cjk < 2) return "cjk_lt_2";
        // Digits may exceed CJK by up to four: "第10001关" (2 CJK, 5 digits) passes since 5 <= 6,
        // while 8 digits with 2 CJK is rejected.
        if (digit > cjk + 4) return "too_many_digits";
        return null;
    }

    private boolean isGb2312(char c) {
        synchronized (GB2312_ENCODER) {
            return GB2312_ENCODER.canEncode(c);
        }
    }

    private boolean containsSeed(String text) {
        for (String seed : TEXT_SEEDS) {
            if (text.contains(seed)) return true;
        }
        return false;
    }

    private boolean isReadableTextChar(char c) {
        // Letters, whitespace and the listed punctuation keep a block together, so sentences
        // survive until extractSegments splits them.
        return isCjk(c) || isDigit(c) || isFullWidthDigit(c)
                || (c >= 'A' && c <= 'Z')
                || (c >= 'a' && c <= 'z')
                || c == ' ' || c == '\t' || c == '\n' || c == '\r'
                || "，。！？、；：,.!?;:()（）[]【】<>《》+-_/|\"'".indexOf(c) >= 0;
    }

    private boolean isSegmentChar(char c) {
        return isCjk(c) || isDigit(c) || isFullWidthDigit(c);
    }

    private boolean isCjk(char c) {
        // Covers the basic CJK Unified Ideographs block only; Extension A and supplementary
        // characters are treated as non-CJK.
        return c >= '\u4e00' && c <= '\u9fff';
    }

    private boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private boolean isFullWidthDigit(char c) {
        return c >= '\uff10' && c <= '\uff19';
    }

    /**
     * Membership test for the common-character ratio in shouldRecord, checked with indexOf on each
     * CJK character.
     */
    private static final String COMMON_GAME_CHARS =
            "的一是在不了有和人这中大为上个国我以要他时来用们生到作地于出就分对成会可主发年动同工也能下过子说产种面而方后多定行学法"
                    + "所民得经十三之进着等部度家电力里如水化高自二理起小物现实加量都两体制机当使点从业本去把性好应开它合还因由其些然前外天政四日那社义"
                    + "事平形相全表间样与关各重新线内数正心反你明看原又么利比或但质气第向道命此变条只没结解问意建月公无系军很情者最立代想已通并提直题党程展"
                    + "五果料象员革位入常文总次品式活设及管特件长求老头基资边流路级少图山统接知较将组见计别她手角期根论运农指几九区强放决西被干做必战先回则任取据"
                    + "处队南给色光门即保治北造百规热领七海口东导器压志世金增争济阶油思术极交受联什认六共权收证改清己美再采转更单风切打白教速花带安场身车例真务具"
                    + "万每目至达走积示议声报斗完类八离华名确才科张信马节话米整空元况今集温传土许步群广石记需段研界拉林律叫且究观越织装影算低持音众书布复容儿须际商非验连断深难近矿千周委素技备半办青省列习响约支般史感劳便团往酸历市克何除消构府称太准精值号率族维划选标写存候毛亲快效斯院查江型眼王按格养易置派层片始却专状育厂京识适属圆包火住调满县局照参红细引听该铁价严龙飞";
}
