/*
 * Resolves a target language's patch by reading both the bundled asset and the app-private file,
 * keeping whichever has the higher version, and memoizing the result per target in a concurrent
 * map. A missing patch is not memoized, so every call for it reads both places again. invalidate
 * drops the memo, so the next getPatch rereads both sources. Asset paths are
 * gt_translation/games/<gameId>/<target>.json, and file paths are
 * gt_translation/<gameId>/<target>.json under the files directory.
 */
package com.gt.translate.patch;

import android.content.Context;

import androidx.annotation.Nullable;

import com.gt.translate.util.GtLog;
import com.gt.translate.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Loads and caches per-game/per-target patches from assets and app cache. */
public final class PatchManager {
    private final Context context;
    private final String gameId;
    private final String sourceLanguage;
    private final Map<String, LanguagePatch> loaded = new ConcurrentHashMap<>();

    public PatchManager(Context context, String gameId, String sourceLanguage) {
        // Keeping the application context means the manager holds no shorter-lived context.
        this.context = context.getApplicationContext();
        this.gameId = gameId;
        this.sourceLanguage = sourceLanguage;
    }

    @Nullable
    public LanguagePatch getPatch(String targetLanguage) {
        LanguagePatch cached = loaded.get(targetLanguage);
        if (cached != null) return cached;
        // On a memo miss, both sources are always parsed, even if one of them will lose.
        LanguagePatch fromAssets = loadFromAssets(targetLanguage);
        LanguagePatch fromCache = loadFromCache(targetLanguage);
        LanguagePatch best = pickNewer(fromAssets, fromCache);
        // A null result is never stored, so an absent patch is retried on every call.
        if (best != null) {
            loaded.put(targetLanguage, best);
            GtLog.i("Patch ready " + gameId + "/" + targetLanguage + " v" + best.version
                    + " entries=" + best.size());
        } else {
            GtLog.i("No patch for " + gameId + "/" + targetLanguage);
        }
        return best;
    }

    public int getPatchVersion(String targetLanguage) {
        LanguagePatch patch = getPatch(targetLanguage);
        // Returns 0 both when there is no patch and when a patch's JSON has no "version" field,
        // because fallbackVersion is 0.
        return patch == null ? 0 : patch.version;
    }

    public void invalidate(String targetLanguage) {
        loaded.remove(targetLanguage);
    }

    public File cacheFile(String targetLanguage) {
        // mkdirs runs on every call, so the returned file's parent directory exists before anyone
        // writes to it.
        File dir = new File(context.getFilesDir(), "gt_translation/" + gameId);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return new File(dir, targetLanguage + ".json");
    }

    @Nullable
    private LanguagePatch loadFromAssets(String targetLanguage) {
        String path = "gt_translation/games/" + gameId + "/" + targetLanguage + ".json";
        // Any failure, including a missing asset, returns null without logging.
        try (InputStream in = context.getAssets().open(path)) {
            return parse(in, targetLanguage, 0);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Nullable
    private LanguagePatch loadFromCache(String targetLanguage) {
        File file = cacheFile(targetLanguage);
        // A missing file is not logged. Only read or parse failures are.
        if (!file.exists()) return null;
        try (InputStream in = new FileInputStream(file)) {
            return parse(in, targetLanguage, 0);
        } catch (Exception e) {
            GtLog.w("Failed to read cached patch: " + e.getMessage());
            return null;
        }
    }

    private LanguagePatch parse(InputStream in, String targetLanguage, int fallbackVersion) throws Exception {
        JSONObject json = new JSONObject(IoUtils.readText(in));
        return LanguagePatch.fromJson(gameId, sourceLanguage, targetLanguage, fallbackVersion, json);
    }

    @Nullable
    private static LanguagePatch pickNewer(@Nullable LanguagePatch a, @Nullable LanguagePatch b) {
        if (a == null) return b;
        if (b == null) return a;
        // Ties go to b, the cached file. For example, asset v3 with cache v3 picks the cache,
        // while asset v4 with cache v3 picks the asset.
        return b.version >= a.version ? b : a;
    }
}
