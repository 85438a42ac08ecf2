/*
 * Collects captured game textures and Cocos image assets, turns them into PNG previews where it
 * can, and reports them to the backend in batches. A single scheduled thread runs drainSafely
 * every two seconds. Each run pulls capture descriptors from ImageNativeBridge, drops those the
 * patch manager already covers, builds previews, asks the backend which fingerprints are missing
 * or known, and uploads the missing ones as a zip. The pending map is touched only on that
 * reporter thread. A second thread reads and decodes Cocos asset files and hands their pixels to
 * the native bridge. Nothing is drained until configure supplies enabled=true and a non-empty
 * token.
 */
package com.gt.translate.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.opengl.GLES20;
import android.os.Build;

import com.gt.translate.backend.BackendClient;
import com.gt.translate.util.GtLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TextureCaptureReporter {
    /**
     * At most this many pending captures are sent in one existence check per drain cycle.
     */
    private static final int CHECK_BATCH_SIZE = 30;
    /**
     * Caps the captures placed in one upload zip; missing captures beyond it stay in pending and
     * go out in later cycles.
     */
    private static final int UPLOAD_PREVIEW_BATCH_SIZE = 20;
    /**
     * 200 MiB cap on the total size of all files under captureDir, enforced by enforcePendingLimit
     * after each cycle that had a batch.
     */
    private static final long MAX_PENDING_BYTES = 200L << 20;
    /**
     * 64 MiB ceiling on width*height*bytesPerPixel for previews; 4096x4096 RGBA is exactly
     * 67,108,864 bytes and still passes, because the check is strictly greater-than.
     */
    private static final long MAX_PREVIEW_BYTES = 64L << 20;
    private final Context context;
    private final BackendClient backend;
    private final String packageName;
    private final File captureDir;
    /**
     * Runs both the periodic drain and clearPending, so the plain HashMap in pending is never
     * mutated from two threads.
     */
    private final ScheduledExecutorService reporterExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "gt-image-reporter");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Asset decoding runs on its own thread, so large file reads and bitmap decodes do not delay
     * the drain loop.
     */
    private final ExecutorService assetExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "gt-image-assets");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Keyed by the lowercase 32-hex fingerprint; if the same fingerprint is drained again, the
     * newer Capture replaces the earlier one.
     */
    private final Map<String, Capture> pending = new HashMap<>();
    /**
     * Concurrent because enqueueCocosAsset may be called from any thread; this class never removes
     * entries, so each path is imported at most once, even when that import fails.
     */
    private final Set<String> cocosAssetsSeen = ConcurrentHashMap.newKeySet();
    private volatile boolean enabled;
    /**
     * Starts true so nothing is sent over a metered link before configure decides otherwise.
     */
    private volatile boolean unmeteredOnly = true;
    private volatile ImagePatchManager patchManager;
    private volatile String uploadToken = "";
    private volatile String engineType = "";
    private volatile int versionCode;

    /**
     * Fixed delay means the next drain starts two seconds after the previous one finishes, so a
     * slow upload never overlaps the next run.
     */
    public TextureCaptureReporter(Context context, BackendClient backend, String packageName) {
        this.context = context.getApplicationContext();
        this.backend = backend;
        this.packageName = packageName;
        this.captureDir = new File(this.context.getCacheDir(), "gt_translation/image_capture");
        reporterExecutor.scheduleWithFixedDelay(this::drainSafely, 2, 2, TimeUnit.SECONDS);
    }

    /**
     * Null token or engine becomes an empty string, and an empty token makes drainSafely return
     * early. Because enabled is the last volatile write, a thread that reads enabled as true also
     * sees the other fields written here.
     */
    public void configure(boolean enabled, String uploadToken, String engineType,
                          int versionCode, boolean unmeteredOnly) {
        this.uploadToken = uploadToken == null ? "" : uploadToken;
        this.engineType = engineType == null ? "" : engineType;
        this.versionCode = versionCode;
        this.unmeteredOnly = unmeteredOnly;
        this.enabled = enabled;
        ImageNativeBridge.setCaptureEnabled(enabled);
        GtLog.i("image capture reporter configure enabled=" + enabled
                + " engine=" + this.engineType
                + " versionCode=" + versionCode
                + " token=" + !this.uploadToken.isEmpty()
                + " unmeteredOnly=" + unmeteredOnly);
        if (!enabled) {
            ImageNativeBridge.discardCaptures();
            // Queued onto the reporter thread instead of run here, so pending is never cleared
            // while a drain is iterating it.
            reporterExecutor.execute(this::clearPending);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setPatchManager(ImagePatchManager patchManager) {
        this.patchManager = patchManager;
    }

    /**
     * Rejects empty normalised paths, source paths already patched (checked with an empty
     * fingerprint), unsupported extensions and paths already seen. The seen-set add comes last in
     * the short-circuit chain, so a path rejected for another reason is not marked as seen.
     */
    public void enqueueCocosAsset(String sourcePath, int hintedWidth, int hintedHeight) {
        if (!enabled || sourcePath == null) return;
        String normalized = normalizeCocosAssetPath(sourcePath);
        if (normalized.isEmpty()
                || isPatchedCapture("", normalized)
                || !isSupportedCocosImage(normalized)
                || !cocosAssetsSeen.add(normalized)) {
            return;
        }
        assetExecutor.execute(() -> importCocosAsset(normalized, hintedWidth, hintedHeight));
    }

    /**
     * The hinted size is only logged; the real dimensions come from the ASTC header or the decoded
     * bitmap.
     */
    private void importCocosAsset(String path, int width, int height) {
        // Checked again because configure may have disabled capture after this task was queued.
        if (!enabled) return;
        try {
            byte[] data = readCocosAsset(path);
            // 32 MiB limit; readCocosAsset already returns null once a stream passes it.
            if (data == null || data.length == 0 || data.length > (32 << 20)) {
                GtLog.w("cocos image asset unreadable: " + path);
                return;
            }
            boolean queued;
            String lower = path.toLowerCase();
            // ASTC data is passed on still compressed, with the GL format from its header; every
            // other format is decoded to RGBA first.
            if (lower.endsWith(".astc")) {
                AstcInfo info = AstcInfo.parse(data);
                if (info == null) {
                    GtLog.w("invalid cocos ASTC asset: " + path);
                    return;
                }
                // Skip the 16-byte ASTC file header; the rest is the compressed block data.
                byte[] payload = new byte[data.length - 16];
                System.arraycopy(data, 16, payload, 0, payload.length);
                queued = ImageNativeBridge.enqueueExternalAsset(
                        payload, info.width, info.height, info.glInternalFormat, true, path);
            } else {
                // If the bytes do not decode directly, the native bridge is asked to decrypt them
                // and decoding is tried once more; if both fail, the asset is logged and skipped.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    byte[] decrypted = ImageNativeBridge.decryptCocosAsset(data);
                    if (decrypted != null) {
                        bitmap = BitmapFactory.decodeByteArray(decrypted, 0, decrypted.length);
                    }
                }
                if (bitmap == null) {
                    GtLog.w("cocos image decode failed: " + path);
                    return;
                }
                try {
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    // Images wider or taller than 4096 are skipped without a log, which also caps
                    // the pixel array at about 16.7 million ints.
                    if (bitmapWidth < 1 || bitmapHeight < 1 || bitmapWidth > 4096 || bitmapHeight > 4096) {
                        return;
                    }
                    int[] pixels = new int[bitmapWidth * bitmapHeight];
                    bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                    // Convert packed ARGB ints to tightly packed RGBA bytes.
                    byte[] rgba = new byte[pixels.length * 4];
                    int offset = 0;
                    // Example: ARGB int 0x80FF0000 (half-transparent red) becomes the bytes FF,
                    // 00, 00, 80.
                    for (int pixel : pixels) {
                        rgba[offset++] = (byte) ((pixel >> 16) & 0xff);
                        rgba[offset++] = (byte) ((pixel >> 8) & 0xff);
                        rgba[offset++] = (byte) (pixel & 0xff);
                        rgba[offset++] = (byte) ((pixel >>> 24) & 0xff);
                    }
                    queued = ImageNativeBridge.enqueueExternalAsset(
                            rgba, bitmapWidth, bitmapHeight, GLES20.GL_RGBA, false, path);
                } finally {
                    // Recycling in finally frees the bitmap even when the size check returns
                    // early.
                    bitmap.recycle();
                }
            }
            GtLog.i("cocos image asset queued=" + queued
                    + " path=" + path
                    + " hinted=" + width + "x" + height);
        } catch (Throwable t) {
            // Catching Throwable also covers OutOfMemoryError from a huge decode, so only this
            // asset is lost.
            GtLog.w("cocos image asset import failed " + path + ": " + t.getMessage());
        }
    }

    /**
     * A path that names a real file is read from disk; anything else is opened as an APK asset
     * through assetManagerPath. Reading stops and returns null as soon as the total passes 32 MiB,
     * without consuming the rest.
     */
    private byte[] readCocosAsset(String path) throws Exception {
        File file = new File(path);
        InputStream input = file.isFile()
                ? new FileInputStream(file)
                : context.getAssets().open(assetManagerPath(path));
        try (InputStream in = new BufferedInputStream(input); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int count;
            int total = 0;
            while ((count = in.read(buffer)) > 0) {
                total += count;
                if (total > (32 << 20)) return null;
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    static String normalizeCocosAssetPath(String path) {
        String value = path.trim().replace('\\', '/');
        int query = value.indexOf('?');
        if (query >= 0) value = value.substring(0, query);
        if (value.startsWith("file://")) value = value.substring("file://".length());
        if (value.startsWith("@assets/")) value = value.substring(1);
        if (value.startsWith("/android_asset/")) {
            value = value.substring("/android_asset/".length());
        } else if (value.startsWith("android_asset/")) {
            value = value.substring("android_asset/".length());
        }
        if (value.startsWith("jar:file:")) {
            int marker = value.indexOf("assets/");
            if (marker >= 0) value = value.substring(marker);
        }
        return value;
    }

    /**
     * Example: "/assets/assets/a.png" loses its leading slash and one "assets/" prefix, giving
     * "assets/a.png"; "base.apk!/assets/ui/b.png" gives "ui/b.png".
     */
    static String assetManagerPath(String path) {
        String value = path.replace('\\', '/');
        while (value.startsWith("/")) value = value.substring(1);
        int jarAssets = value.indexOf("!/assets/");
        if (jarAssets >= 0) return value.substring(jarAssets + "!/assets/".length());
        int apkAssets = value.indexOf(".apk/assets/");
        if (apkAssets >= 0) return value.substring(apkAssets + ".apk/assets/".length());
        return value.startsWith("assets/assets/") ? value.substring("assets/".length()) : value;
    }

    /**
     * The query string was already removed by normalisation, so the extension sits at the very
     * end.
     */
    private static boolean isSupportedCocosImage(String path) {
        String value = path.toLowerCase();
        return value.endsWith(".png")
                || value.endsWith(".jpg")
                || value.endsWith(".jpeg")
                || value.endsWith(".webp")
                || value.endsWith(".astc");
    }

    /**
     * Holds the dimensions and GL compressed format read from an ASTC file header.
     */
    private static final class AstcInfo {
        final int width;
        final int height;
        final int glInternalFormat;

        AstcInfo(int width, int height, int glInternalFormat) {
            this.width = width;
            this.height = height;
            this.glInternalFormat = glInternalFormat;
        }

        /**
         * Returns null for data of 16 bytes or fewer, a wrong magic, an unlisted block footprint
         * or a zero dimension. Bytes 4 and 5 hold the block footprint, byte 6 is ignored, and
         * bytes 7-9 and 10-12 hold width and height. Example: footprint 6x6 matches index 4 and
         * gives 0x93b4.
         */
        static AstcInfo parse(byte[] data) {
            // ASTC magic number 0x5CA1AB13 (little endian).
            if (data.length <= 16
                    || (data[0] & 0xff) != 0x13
                    || (data[1] & 0xff) != 0xab
                    || (data[2] & 0xff) != 0xa1
                    || (data[3] & 0xff) != 0x5c) {
                return null;
            }
            int blockX = data[4] & 0xff;
            int blockY = data[5] & 0xff;
            int[][] blocks = {
                    {4, 4}, {5, 4}, {5, 5}, {6, 5}, {6, 6}, {8, 5}, {8, 6}, {8, 8},
                    {10, 5}, {10, 6}, {10, 8}, {10, 10}, {12, 10}, {12, 12}
            };
            // Block sizes map in order to GL_COMPRESSED_RGBA_ASTC_*_KHR starting at 0x93B0.
            int glFormat = 0;
            for (int i = 0; i < blocks.length; i++) {
                if (blocks[i][0] == blockX && blocks[i][1] == blockY) {
                    glFormat = 0x93b0 + i;
                    break;
                }
            }
            int width = u24(data, 7);
            int height = u24(data, 10);
            return glFormat == 0 || width < 1 || height < 1 ? null : new AstcInfo(width, height, glFormat);
        }

        /**
         * Reads 24-bit little-endian; bytes 00 04 00 give 1024.
         */
        private static int u24(byte[] data, int offset) {
            return (data[offset] & 0xff)
                    | ((data[offset + 1] & 0xff) << 8)
                    | ((data[offset + 2] & 0xff) << 16);
        }
    }

    /**
     * Catching Throwable keeps the scheduled task alive, because scheduleWithFixedDelay stops
     * repeating after a task throws. drainCaptures is not called while capture is disabled, the
     * token is empty or the network is not allowed.
     */
    private void drainSafely() {
        try {
            if (!enabled || uploadToken.isEmpty() || !networkAllowed()) return;
            String[] nativeItems = ImageNativeBridge.drainCaptures();
            for (String nativeItem : nativeItems) {
                try {
                    Capture capture = Capture.fromJson(nativeItem);
                    // Descriptors that fail validation, or whose raw file is missing, are dropped
                    // silently.
                    if (capture != null && capture.rawFile.isFile()) {
                        String sourcePath = capture.metadata.optString("sourcePath", "");
                        if (isPatchedCapture(capture.fingerprint, sourcePath)) {
                            GtLog.i("image capture skipped active patch fingerprint="
                                    + capture.fingerprint
                                    + " sourcePath=" + sourcePath);
                            capture.delete();
                            continue;
                        }
                        // If preview creation throws, the outer catch skips this capture and it
                        // never enters pending.
                        createPreview(capture);
                        pending.put(capture.fingerprint, capture);
                    }
                } catch (Exception e) {
                    GtLog.w("invalid native image capture: " + e.getMessage());
                }
            }
            // Takes the first CHECK_BATCH_SIZE captures in HashMap iteration order, which is not
            // capture order.
            List<Capture> batch = new ArrayList<>(CHECK_BATCH_SIZE);
            for (Capture capture : pending.values()) {
                batch.add(capture);
                if (batch.size() == CHECK_BATCH_SIZE) break;
            }
            if (batch.isEmpty()) return;
            uploadBatch(batch);
            enforcePendingLimit();
        } catch (Throwable t) {
            GtLog.w("image capture reporter failed: " + t.getMessage());
        }
    }

    /**
     * Two-step exchange: an existence check, then an upload of the missing captures. Known
     * fingerprints are completed right away; accepted or duplicate uploads are completed
     * afterwards. Captures the check lists as neither known nor missing, or that fail to upload,
     * stay pending and are retried in the next cycle.
     */
    private void uploadBatch(List<Capture> batch) throws Exception {
        List<String> fingerprints = new ArrayList<>();
        List<String> previewFingerprints = new ArrayList<>();
        List<String> sourcePathFingerprints = new ArrayList<>();
        Map<String, String> sourcePaths = new LinkedHashMap<>();
        for (Capture capture : batch) {
            fingerprints.add(capture.fingerprint);
            if (capture.previewFile != null && capture.previewFile.isFile()) {
                previewFingerprints.add(capture.fingerprint);
            }
            String sourcePath = capture.metadata.optString("sourcePath", "");
            if (!sourcePath.isEmpty()) {
                sourcePathFingerprints.add(capture.fingerprint);
                sourcePaths.put(capture.fingerprint, sourcePath);
            }
        }
        JSONObject check = backend.checkImageCaptures(
                packageName, uploadToken, fingerprints, previewFingerprints,
                sourcePathFingerprints, sourcePaths);
        // With no check response, the whole batch stays pending.
        if (check == null) return;
        Set<String> missing = jsonSet(check.optJSONArray("missing"));
        Set<String> known = jsonSet(check.optJSONArray("known"));
        GtLog.i("image capture check pending=" + batch.size()
                + " missing=" + missing.size()
                + " known=" + known.size()
                + " code=" + check.optInt("code", -1));
        for (Capture capture : batch) {
            if (known.contains(capture.fingerprint)) complete(capture);
        }
        List<Capture> upload = new ArrayList<>();
        for (Capture capture : batch) {
            if (missing.contains(capture.fingerprint)) upload.add(capture);
            // The break comes after the add, so the upload list holds at most
            // UPLOAD_PREVIEW_BATCH_SIZE captures.
            if (upload.size() == UPLOAD_PREVIEW_BATCH_SIZE) break;
        }
        if (upload.isEmpty()) {
            GtLog.w("image capture check returned no matching disposition");
            return;
        }
        captureDir.mkdirs();
        File archive = File.createTempFile("image-captures-", ".zip", captureDir);
        try {
            buildArchive(upload, archive);
            JSONObject response = backend.uploadImageCaptures(
                    packageName, engineType, versionCode, uploadToken, archive);
            GtLog.i("image capture upload requested=" + upload.size()
                    + " response=" + (response == null ? "null" : response.optInt("code", -1)));
            // The code defaults to 1, so a response without a code counts as failure and nothing
            // is completed.
            if (response == null || response.optInt("code", 1) != 0) return;
            Set<String> uploaded = new HashSet<>();
            uploaded.addAll(jsonSet(response.optJSONArray("accepted")));
            uploaded.addAll(jsonSet(response.optJSONArray("duplicate")));
            for (Capture capture : upload) {
                if (uploaded.contains(capture.fingerprint)) complete(capture);
            }
        } finally {
            // The archive is deleted whether the upload succeeds, fails or throws.
            archive.delete();
        }
    }

    /**
     * Layout: raw/<fp>.gttex for every capture, previews/<fp>.png only where a preview file
     * exists, and a final metadata.jsonl holding one JSON object per line in the same order. That
     * metadata carries the decodeStatus and previewSource added by createPreview.
     */
    private static void buildArchive(List<Capture> captures, File output) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output)))) {
            StringBuilder metadata = new StringBuilder();
            byte[] buffer = new byte[16 * 1024];
            for (Capture capture : captures) {
                metadata.append(capture.metadata.toString()).append('\n');
                addFile(zip, "raw/" + capture.fingerprint + ".gttex", capture.rawFile, buffer);
                if (capture.previewFile != null && capture.previewFile.isFile()) {
                    addFile(zip, "previews/" + capture.fingerprint + ".png", capture.previewFile, buffer);
                }
            }
            zip.putNextEntry(new ZipEntry("metadata.jsonl"));
            zip.write(metadata.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    /**
     * The caller's buffer is shared across entries, so each file does not allocate its own.
     */
    private static void addFile(ZipOutputStream zip, String name, File file, byte[] buffer) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
            int count;
            while ((count = input.read(buffer)) > 0) zip.write(buffer, 0, count);
        }
        zip.closeEntry();
    }

    /**
     * Prefers the native RGBA8 preview file. Otherwise it uses the raw file only when it is
     * unsigned-byte RGBA or RGB; any other layout is marked unsupported. The file length must
     * match exactly: 256x128 RGB expects 98,304 bytes, and any other length is marked invalid.
     */
    private void createPreview(Capture capture) throws Exception {
        int format = capture.metadata.optInt("format", 0);
        int type = capture.metadata.optInt("type", 0);
        File sourceFile = capture.rawFile;
        int bytesPerPixel;
        if (capture.previewRgbaFile != null && capture.previewRgbaFile.isFile()) {
            sourceFile = capture.previewRgbaFile;
            bytesPerPixel = 4;
            capture.metadata.put("previewSource", "compressed-rgba8");
        } else if (type == GLES20.GL_UNSIGNED_BYTE && (format == GLES20.GL_RGBA || format == GLES20.GL_RGB)) {
            bytesPerPixel = format == GLES20.GL_RGBA ? 4 : 3;
            capture.metadata.put("previewSource", "raw");
        } else {
            capture.metadata.put("decodeStatus", "unsupported");
            return;
        }
        long expected = (long) capture.width * capture.height * bytesPerPixel;
        if (expected != sourceFile.length() || expected > MAX_PREVIEW_BYTES) {
            capture.metadata.put("decodeStatus", "invalid");
            return;
        }
        byte[] raw = new byte[(int) expected];
        try (FileInputStream input = new FileInputStream(sourceFile)) {
            int offset = 0;
            // Loops because a single read may return fewer bytes than requested.
            while (offset < raw.length) {
                int read = input.read(raw, offset, raw.length - offset);
                if (read < 0) break;
                offset += read;
            }
            if (offset != raw.length) {
                capture.metadata.put("decodeStatus", "invalid");
                return;
            }
        }
        int[] pixels = new int[capture.width * capture.height];
        int source = 0;
        // Repacks the bytes into ARGB ints; RGB sources get alpha 255.
        for (int i = 0; i < pixels.length; i++) {
            int r = raw[source++] & 0xff;
            int g = raw[source++] & 0xff;
            int b = raw[source++] & 0xff;
            int a = bytesPerPixel == 4 ? (raw[source++] & 0xff) : 255;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, capture.width, capture.height, Bitmap.Config.ARGB_8888);
        // The preview sits next to the raw file, named after the fingerprint.
        File preview = new File(capture.rawFile.getParentFile(), capture.fingerprint + ".png");
        try (FileOutputStream output = new FileOutputStream(preview)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                throw new IllegalStateException("PNG encode failed");
            }
        } finally {
            bitmap.recycle();
        }
        capture.previewFile = preview;
        capture.metadata.put("decodeStatus", "ready");
        // The intermediate RGBA file is no longer needed once the PNG exists.
        if (capture.previewRgbaFile != null) capture.previewRgbaFile.delete();
    }

    /**
     * On Android M and later, requires the active network to report the not-metered capability;
     * older versions require a connected Wi-Fi network. A missing ConnectivityManager counts as
     * not allowed.
     */
    private boolean networkAllowed() {
        if (!unmeteredOnly) return true;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private void clearPending() {
        pending.clear();
        deleteChildren(captureDir);
    }

    /**
     * Removes the capture from pending and deletes its raw, RGBA and preview files.
     */
    private void complete(Capture capture) {
        pending.remove(capture.fingerprint);
        capture.delete();
    }

    private void enforcePendingLimit() {
        List<File> files = new ArrayList<>();
        collectFiles(captureDir, files);
        long total = 0;
        for (File file : files) total += file.length();
        if (total <= MAX_PENDING_BYTES) return;
        // Drop oldest files first until under the limit, then every pending capture that lost
        // its raw file, so no later archive is built from a missing file.
        files.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        // Example: with 210 MiB in total, deleting the oldest 8 MiB file leaves 202, and the next
        // 5 MiB file brings it to 197, where the loop stops.
        for (File file : files) {
            total -= file.length();
            file.delete();
            if (total <= MAX_PENDING_BYTES) break;
        }
        // Iterates a copy because complete removes entries, which would otherwise throw
        // ConcurrentModificationException.
        for (Capture capture : new ArrayList<>(pending.values())) {
            if (!capture.rawFile.isFile()) complete(capture);
        }
    }

    /**
     * Lowercases each value so it matches fingerprints from Capture.fromJson; a null array yields
     * an empty set and empty strings are dropped.
     */
    private static Set<String> jsonSet(JSONArray array) {
        Set<String> out = new HashSet<>();
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, "").toLowerCase();
            if (!value.isEmpty()) out.add(value);
        }
        return out;
    }

    private boolean isPatchedCapture(String fingerprint, String sourcePath) {
        // Reads the volatile field once, so a concurrent setPatchManager(null) cannot slip in
        // between the null check and the call.
        ImagePatchManager manager = patchManager;
        return manager != null && manager.isPatchedCapture(fingerprint, sourcePath);
    }

    /**
     * Recursively gathers regular files; a directory whose listing returns null is skipped.
     */
    private static void collectFiles(File root, List<File> out) {
        if (root == null || !root.exists()) return;
        if (root.isFile()) {
            out.add(root);
            return;
        }
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) collectFiles(child, out);
        }
    }

    /**
     * Keeps the root directory itself; subdirectories are emptied before deletion, because
     * File.delete fails on a non-empty directory.
     */
    private static void deleteChildren(File root) {
        if (root == null || !root.exists()) return;
        File[] children = root.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) deleteChildren(child);
            child.delete();
        }
    }

    /**
     * One native capture: its files plus the JSON metadata that is uploaded as a line of
     * metadata.jsonl. previewFile is the only mutable field and is set by createPreview.
     */
    private static final class Capture {
        final String fingerprint;
        final int width;
        final int height;
        final File rawFile;
        final File previewRgbaFile;
        File previewFile;
        final JSONObject metadata;

        private Capture(String fingerprint, int width, int height, File rawFile,
                        File previewRgbaFile, JSONObject metadata) {
            this.fingerprint = fingerprint;
            this.width = width;
            this.height = height;
            this.rawFile = rawFile;
            this.previewRgbaFile = previewRgbaFile;
            this.metadata = metadata;
        }

        /**
         * Returns null unless the fingerprint is 32 lowercase hex characters and both dimensions
         * are at least 1. A missing rawPath becomes File(""), which fails isFile and is then
         * dropped by drainSafely. The two path keys are removed so the uploaded metadata does not
         * carry local file paths.
         */
        static Capture fromJson(String raw) throws Exception {
            JSONObject item = new JSONObject(raw);
            String fingerprint = item.optString("fingerprint", "").toLowerCase();
            int width = item.optInt("width", 0);
            int height = item.optInt("height", 0);
            File rawFile = new File(item.optString("rawPath", ""));
            String previewRgbaPath = item.optString("previewRgbaPath", "");
            File previewRgbaFile = previewRgbaPath.isEmpty() ? null : new File(previewRgbaPath);
            if (!fingerprint.matches("[a-f0-9]{32}") || width < 1 || height < 1) return null;
            item.remove("rawPath");
            item.remove("previewRgbaPath");
            return new Capture(fingerprint, width, height, rawFile, previewRgbaFile, item);
        }

        /**
         * Deletes the raw file, the RGBA intermediate and the PNG preview, skipping any that were
         * never set.
         */
        void delete() {
            rawFile.delete();
            if (previewRgbaFile != null) previewRgbaFile.delete();
            if (previewFile != null) previewFile.delete();
        }
    }
}
