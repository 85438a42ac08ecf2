/*
 * Scans the app's packaged assets on a background thread, in bounded batches, for text runs
 * holding CJK ideographs, and reports each new run to the translation core as a missing entry. The
 * first batch walks the asset tree, ranks the candidate files and derives a signature from them.
 * The cursor and completed flag are stored in shared preferences under that signature, so a later
 * launch resumes where it stopped unless the candidate set changed. Each batch scans until it
 * reaches a candidate, byte or run limit, saves the cursor, then schedules the next batch 250 ms
 * later. A generation counter, bumped by disable, reset and each start, lets every step see that
 * its batch is stale. The mutable fields are read and written under the object's monitor.
 */
package com.gt.translate.capture;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.gt.translate.core.TranslationCore;
import com.gt.translate.util.GtLog;
import com.gt.translate.util.MainThread;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Bounded, resumable text discovery for Unity package assets. Text runs found in .bkg containers,
 * UnityFS bundles and keyword-named data files are reported as missing catalogue entries.
 */
final class UnityAssetBulkScanner {

    /**
     * Passed with every reported run; the collector also uses it to discard this scanner's
     * entries.
     */
    static final String SOURCE = "native:unity-asset-bulk-capture";

    /**
     * Per-file read cap for raw assets, also handed to the container decoders as their input cap.
     */
    private static final long MAX_FILE_BYTES = 32L * 1024 * 1024;
    /**
     * Byte budget for one batch, summed over each candidate's bytesRead, which for containers
     * counts decoded bytes.
     */
    private static final long MAX_TOTAL_BYTES = 96L * 1024 * 1024;
    /**
     * Cap on decoded output from a .bkg or UnityFS file, further lowered to what is left of the
     * batch budget.
     */
    private static final long MAX_UNCOMPRESSED_FILE_BYTES = 64L * 1024 * 1024;
    private static final int MAX_DEPTH = 10;
    /**
     * Counts asset-tree entries across the whole discovery walk, not per directory.
     */
    private static final int MAX_VISITED = 30_000;
    /**
     * Batch ends at whichever limit is hit first: 64 candidates, 96 MiB, or 50,000 distinct runs.
     */
    private static final int BATCH_CANDIDATES = 64;
    private static final int MAX_UNIQUE_RUNS = 50_000;
    private static final long BATCH_DELAY_MS = 250L;

    private static final String PROGRESS_PREFS = "gt_unity_asset_capture_progress";
    private static final String KEY_SIGNATURE = "signature";
    private static final String KEY_CURSOR = "cursor";
    private static final String KEY_COMPLETED = "completed";

    private final Context context;
    private final TranslationCore core;
    private boolean enabled;
    /**
     * True from startLocked until the batch's finally block, so at most one batch is queued or
     * executing.
     */
    private boolean running;
    private boolean completed;
    /**
     * Each batch keeps the value it was started with; any later increment marks that batch
     * cancelled.
     */
    private int generation;
    /**
     * Index into the sorted candidate list of the next file to scan.
     */
    private int cursor;
    /**
     * Stays empty until discovery has run; persistProgressLocked writes nothing while it is empty.
     */
    private String candidateSignature = "";
    /**
     * Null until discovery finishes, and reset to null so the next batch rediscovers.
     */
    private List<Candidate> candidates;

    UnityAssetBulkScanner(Context context, TranslationCore core) {
        // A null context leaves the scanner inert, because startLocked returns early.
        this.context = context == null ? null : context.getApplicationContext();
        this.core = core;
    }

    synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            // Disabling only invalidates the running batch; it stops at its next cancellation
            // check and its progress is not saved.
            generation++;
            return;
        }
        startLocked();
    }

    /**
     * Does not start a scan itself, but if a batch is running while still enabled, its finally
     * block sees the changed generation and schedules a fresh scan from the first candidate.
     */
    synchronized void resetProgress() {
        generation++;
        candidates = null;
        cursor = 0;
        completed = false;
        candidateSignature = "";
        if (context != null) {
            context.getSharedPreferences(PROGRESS_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        }
        GtLog.i("unity asset bulk progress cleared");
    }

    /**
     * Caller must hold the monitor. Does nothing when disabled, already running, finished, or
     * missing a context or core.
     */
    private void startLocked() {
        if (!enabled || running || completed || context == null || core == null) {
            return;
        }
        running = true;
        int scanGeneration = ++generation;
        MainThread.background(() -> scanAssets(scanGeneration));
    }

    private void scanAssets(int scanGeneration) {
        boolean batchFinished = false;
        boolean continueScanning = false;
        try {
            List<Candidate> activeCandidates;
            synchronized (this) {
                activeCandidates = candidates;
            }
            // Discovery and sorting run outside the lock; only the hand-over of the result is
            // locked.
            if (activeCandidates == null) {
                activeCandidates = discoverCandidates(context.getAssets(), scanGeneration);
                if (isCancelled(scanGeneration)) {
                    return;
                }
                // Sorting by priority then path keeps the order stable between launches, which the
                // stored cursor depends on.
                activeCandidates.sort(Comparator.comparingInt((Candidate item) -> item.priority)
                        .thenComparing(item -> item.path));
                String signature = candidateSignature(activeCandidates);
                synchronized (this) {
                    if (isCancelled(scanGeneration)) {
                        return;
                    }
                    candidates = activeCandidates;
                    loadProgressLocked(signature, activeCandidates.size());
                }
                GtLog.i("unity asset bulk candidates discovered total=" + activeCandidates.size() + " cursor=" + cursor);
            }

            int start;
            synchronized (this) {
                if (completed) {
                    return;
                }
                // Clamped so a cursor beyond the list makes an empty batch that marks the scan
                // completed.
                start = Math.min(cursor, activeCandidates.size());
            }
            ScanBudget budget = new ScanBudget();
            int nextCursor = start;
            while (nextCursor < activeCandidates.size()
                    && budget.candidates < BATCH_CANDIDATES
                    && budget.totalBytes < MAX_TOTAL_BYTES
                    && budget.unique.size() < MAX_UNIQUE_RUNS) {
                if (isCancelled(scanGeneration)) {
                    return;
                }
                scanCandidate(context.getAssets(), activeCandidates.get(nextCursor).path, scanGeneration, budget);
                nextCursor++;
            }
            if (isCancelled(scanGeneration)) {
                return;
            }
            synchronized (this) {
                // Checked again under the lock, so a reset or disable since the check above is
                // not overwritten by this batch's progress.
                if (isCancelled(scanGeneration)) {
                    return;
                }
                cursor = nextCursor;
                // Example: 150 candidates and cursor 128, the batch scans 128 to 149, leaving
                // cursor at 150 and completed true.
                completed = cursor >= activeCandidates.size();
                persistProgressLocked();
                continueScanning = !completed;
                batchFinished = true;
            }
            GtLog.i("unity asset bulk batch complete start=" + start
                    + " end=" + nextCursor + " total=" + activeCandidates.size()
                    + " bytes=" + budget.totalBytes + " runs=" + budget.unique.size());
            if (completed) {
                GtLog.i("unity asset bulk scan complete candidates=" + activeCandidates.size());
            }
        } catch (Throwable t) {
            GtLog.w("unity asset bulk scan skipped: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        } finally {
            boolean shouldContinue;
            synchronized (this) {
                running = false;
                // Continues after a finished batch with work left, or when the generation changed
                // while still enabled, such as after resetProgress; a disable also changes the
                // generation but fails the enabled test.
                shouldContinue = enabled && !completed
                        && (scanGeneration != generation || (batchFinished && continueScanning));
            }
            if (shouldContinue) {
                // Re-entered through startLocked, which repeats the enabled, running and completed
                // checks.
                MainThread.postDelayed(this::continueScanning, BATCH_DELAY_MS);
            }
        }
    }

    private void continueScanning() {
        synchronized (this) {
            startLocked();
        }
    }

    private List<Candidate> discoverCandidates(AssetManager assets, int scanGeneration) {
        List<Candidate> result = new ArrayList<>();
        // One-element array used as a counter shared across the recursion.
        int[] visited = new int[1];
        collectCandidates(assets, "", 0, scanGeneration, visited, result);
        return result;
    }

    private void collectCandidates(
            AssetManager assets,
            String path,
            int depth,
            int scanGeneration,
            int[] visited,
            List<Candidate> result) {
        if (isCancelled(scanGeneration) || depth > MAX_DEPTH || visited[0] >= MAX_VISITED) {
            return;
        }
        String[] children;
        try {
            // An empty or null listing is treated as a file, which is why directories are recursed
            // and the return follows.
            children = assets.list(path);
        } catch (Throwable ignored) {
            return;
        }
        if (children != null && children.length > 0) {
            for (String child : children) {
                if (isCancelled(scanGeneration)) {
                    return;
                }
                String next = path.isEmpty() ? child : path + "/" + child;
                visited[0]++;
                collectCandidates(assets, next, depth + 1, scanGeneration, visited, result);
            }
            return;
        }
        // Only leaf entries can become candidates.
        if (isCandidate(path)) {
            result.add(new Candidate(path, candidatePriority(assets, path)));
        }
    }

    /**
     * Reads up to eight header bytes of a .bkg asset; an open or read failure ranks it last at 3
     * rather than dropping it.
     */
    private int candidatePriority(AssetManager assets, String path) {
        if (!path.toLowerCase(Locale.US).endsWith(".bkg")) {
            return 0;
        }
        byte[] header = new byte[8];
        int read = 0;
        try {
            try (InputStream input = assets.open(path, AssetManager.ACCESS_STREAMING)) {
                while (read < header.length) {
                    int count = input.read(header, read, header.length - read);
                    if (count < 0) {
                        break;
                    }
                    // A zero-length read is retried rather than treated as end of stream.
                    if (count == 0) {
                        continue;
                    }
                    read += count;
                }
            }
        } catch (Throwable ignored) {
            return 3;
        }
        return candidatePriority(path, header, read);
    }

    /**
     * Chooses a decoding path from the extension. Counts toward the batch's candidate limit even
     * when the file fails, and adds only the bytes the extractor consumed.
     */
    private void scanCandidate(AssetManager assets, String path, int scanGeneration, ScanBudget budget) {
        long remaining = MAX_TOTAL_BYTES - budget.totalBytes;
        if (remaining <= 0) {
            return;
        }
        long limit = Math.min(MAX_FILE_BYTES, remaining);
        budget.candidates++;
        try (InputStream raw = assets.open(path, AssetManager.ACCESS_STREAMING)) {
            UnityAssetTextExtractor.Result result;
            String mode;
            if (path.toLowerCase(Locale.US).endsWith(".bkg")) {
                // Output limit of the container decoder, so bytesRead for .bkg and UnityFS files
                // is the decoded size.
                long bkgOutputLimit = Math.min(MAX_UNCOMPRESSED_FILE_BYTES, remaining);
                try (InputStream text = UnityBkgTextInputStream.open(raw, MAX_FILE_BYTES, bkgOutputLimit)) {
                    result = scanText(text, bkgOutputLimit, scanGeneration, budget);
                }
                mode = "bkg-container";
            } else if (requiresStructuredUnityFs(path)) {
                long outputLimit = Math.min(MAX_UNCOMPRESSED_FILE_BYTES, remaining);
                try (InputStream payload = UnityFsPayloadInputStream.open(raw, MAX_FILE_BYTES, outputLimit);
                     InputStream textAssets = UnitySerializedTextAssetInputStream.open(payload, outputLimit)) {
                    result = scanText(textAssets, outputLimit, scanGeneration, budget);
                }
                mode = "unityfs-textasset";
            } else {
                result = scanText(raw, limit, scanGeneration, budget);
                mode = "raw";
            }
            // Not reached when decoding throws, so a failed file adds nothing to totalBytes.
            budget.totalBytes += result.bytesRead;
            GtLog.i("unity asset bulk candidate path=" + path + " bytes=" + result.bytesRead
                    + " runs=" + result.emitted + " mode=" + mode);
        } catch (Throwable t) {
            GtLog.w("unity asset bulk candidate skipped path=" + path
                    + " reason=" + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Deduplicates only within the batch: unique is new for each batch, so a run seen again in a
     * later batch is reported again.
     */
    private UnityAssetTextExtractor.Result scanText(
            InputStream input, long byteLimit, int scanGeneration, ScanBudget budget) throws IOException {
        return UnityAssetTextExtractor.scan(input, byteLimit,
                () -> isCancelled(scanGeneration),
                value -> {
                    if (budget.unique.size() >= MAX_UNIQUE_RUNS || isCancelled(scanGeneration)) {
                        return;
                    }
                    if (budget.unique.add(value)) {
                        // The core receives the same cancellation check so it can abandon work for
                        // a stale batch.
                        core.recordBulkMissing(value, SOURCE, () -> isCancelled(scanGeneration));
                    }
                });
    }

    private synchronized boolean isCancelled(int scanGeneration) {
        return !enabled || scanGeneration != generation;
    }

    /**
     * Adopts the new signature. If it differs from the stored one, progress restarts at 0 and is
     * saved at once; otherwise the stored cursor is clamped to the list size, and completed holds
     * only when the stored flag is set and the cursor is at the end.
     */
    private synchronized void loadProgressLocked(String signature, int candidateCount) {
        SharedPreferences preferences = context.getSharedPreferences(PROGRESS_PREFS, Context.MODE_PRIVATE);
        String stored = preferences.getString(KEY_SIGNATURE, "");
        candidateSignature = signature;
        if (!signature.equals(stored)) {
            cursor = 0;
            completed = false;
            persistProgressLocked();
            return;
        }
        cursor = Math.max(0, Math.min(preferences.getInt(KEY_CURSOR, 0), candidateCount));
        completed = preferences.getBoolean(KEY_COMPLETED, false) && cursor >= candidateCount;
    }

    private synchronized void persistProgressLocked() {
        // No signature means discovery has not run, so there is nothing to key progress to.
        if (context == null || candidateSignature.isEmpty()) {
            return;
        }
        context.getSharedPreferences(PROGRESS_PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_SIGNATURE, candidateSignature)
                .putInt(KEY_CURSOR, cursor)
                .putBoolean(KEY_COMPLETED, completed)
                .apply();
    }

    /**
     * Count plus a 64-bit rolling hash over paths and priorities, so adding, removing or renaming
     * an asset, or a .bkg header changing class, changes the signature and resets progress.
     */
    private static String candidateSignature(List<Candidate> values) {
        long hash = 1_125_899_906_842_597L;
        for (Candidate value : values) {
            hash = 31 * hash + value.path.hashCode();
            hash = 31 * hash + value.priority;
        }
        return values.size() + ":" + Long.toHexString(hash);
    }

    /**
     * Ranks .bkg assets by header: ZIP first, then UnityFS, then anything else. Other paths get 0.
     */
    static int candidatePriority(String path, byte[] header, int headerLength) {
        if (path == null || !path.toLowerCase(Locale.US).endsWith(".bkg")) {
            return 0;
        }
        if (header != null && headerLength >= 4
                && header[0] == 'P' && header[1] == 'K' && header[2] == 3 && header[3] == 4) {
            return 1;
        }
        if (header != null && headerLength >= 8
                && header[0] == 'U' && header[1] == 'n' && header[2] == 'i' && header[3] == 't'
                && header[4] == 'y' && header[5] == 'F' && header[6] == 'S' && header[7] == 0) {
            return 2;
        }
        return 3;
    }

    /**
     * Example: "Data/Localization/zh.json" qualifies by keyword and extension, while
     * "Data/main.json" has no keyword and is rejected; every .bkg qualifies.
     */
    static boolean isCandidate(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        String lower = path.toLowerCase(Locale.US);
        if (lower.endsWith(".bkg")) {
            return true;
        }
        boolean likelyDataPath = lower.contains("config") || lower.contains("language")
                || lower.contains("localization") || lower.contains("locale")
                || lower.contains("i18n") || lower.contains("langpack")
                || lower.contains("translate");
        if (!likelyDataPath) {
            return false;
        }
        return lower.endsWith(".ab") || lower.endsWith(".bundle") || lower.endsWith(".bytes")
                || lower.endsWith(".dat") || lower.endsWith(".bin") || lower.endsWith(".json")
                || lower.endsWith(".csv") || lower.endsWith(".txt") || lower.endsWith(".xml")
                || lower.endsWith(".config");
    }

    /**
     * These extensions go through the UnityFS payload and TextAsset decoders instead of a raw byte
     * scan.
     */
    static boolean requiresStructuredUnityFs(String path) {
        if (path == null) {
            return false;
        }
        String lower = path.toLowerCase(Locale.US);
        return lower.endsWith(".bundle") || lower.endsWith(".ab");
    }

    private static final class Candidate {
        final String path;
        final int priority;

        Candidate(String path, int priority) {
            this.path = path;
            this.priority = priority;
        }
    }

    /**
     * Created fresh for each batch, so every limit counts from zero per batch.
     */
    private static final class ScanBudget {
        int candidates;
        long totalBytes;
        final Set<String> unique = new HashSet<>();
    }
}
