/*
 * Builds Unity-style asset files byte by byte, packs them into a temporary APK served through a
 * custom AssetManager, and checks which texts the SDK's bulk asset scan reports under SCAN.
 * grantUnity edits the server's glossary to allow or withdraw the UNITY capture engine. progress
 * reads the scan's saved cursor and completed flag, and reported gathers the sources the server
 * received for one screen. Each test reinitializes the SDK through start, which also attaches a
 * UnityPlayerActivity, and then polls with await because the scan and the reports run in the
 * background.
 */
package com.gt.translate;

import static com.gt.translate.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.gt.translate.hook.NativeBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Unity: the asset bulk scan the backend grants, over hand-made asset files, and the native hook without its library. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityCaptureTest extends SdkServerTest {
    /**
     * The screen name under which scanned texts are reported. The reporter's session keys also
     * contain it.
     */
    private static final String SCAN = "native:unity-asset-bulk-capture";

    /**
     * Only its class is used: every start attaches an instance of it.
     */
    public static final class UnityPlayerActivity extends Activity {
    }

    /** The app context with the APK assets replaced. */
    static final class AssetContext extends ContextWrapper {
        final AssetManager assets;

        AssetContext(Context base, AssetManager assets) {
            super(base);
            this.assets = assets;
        }

        @Override
        public AssetManager getAssets() {
            return assets;
        }

        @Override
        public Context getApplicationContext() {
            // Returns itself, so code that asks for the application context still sees the
            // replaced assets.
            return this;
        }
    }

    private static void start(Context context) {
        // The native engine hook is enabled, which the fallback test checks when no library is
        // present.
        SdkTestSupport.reinit(context, GtConfig.builder().gameName("g").enableNativeEngineHook(true)
                .backendBaseUrl(server.baseUrl() + "/api/translation").build());
        GameTranslationSdk.attachActivity(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
    }

    private static Set<String> reported(String screen) {
        Set<String> out = new HashSet<>();
        // The list is locked while iterating, so a report arriving from a server thread cannot
        // change it mid-loop.
        synchronized (server.translation.termReports) {
            for (JSONObject report : server.translation.termReports) {
                JSONArray items = report.optJSONArray("items");
                // Reports without an items array are skipped.
                for (int i = 0; items != null && i < items.length(); i++) {
                    if (screen.equals(items.optJSONObject(i).optString("screen"))) out.add(items.optJSONObject(i).optString("source"));
                }
            }
        }
        return out;
    }

    private static void grantUnity(boolean granted) throws Exception {
        JSONObject glossary = ReflectionHelpers.getField(server.translation, "glossary");
        // Only capture.autoCaptureEngines is replaced. An empty list withdraws the grant.
        glossary.getJSONObject("capture").put("autoCaptureEngines", new JSONArray(granted ? "[\"UNITY\"]" : "[]"));
    }

    /**
     * The scan's saved state. The tests use its cursor and completed keys.
     */
    private static SharedPreferences progress() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gt_unity_asset_capture_progress", Context.MODE_PRIVATE);
    }

    // ---- hand-made Unity files ----

    private static ByteBuffer buffer(int size, ByteOrder order) {
        // A heap buffer, so array() is available to bytes().
        return ByteBuffer.allocate(size).order(order);
    }

    private static byte[] bytes(ByteBuffer b) {
        // Copies only the bytes written so far (up to position), not the whole allocated buffer.
        byte[] out = new byte[b.position()];
        System.arraycopy(b.array(), 0, out, 0, out.length);
        return out;
    }

    /** A version 22 SerializedFile holding one TextAsset (class 49) whose script is the text. */
    static byte[] serializedFile(String text, boolean typeTrees) {
        byte[] script = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer meta = buffer(256, ByteOrder.LITTLE_ENDIAN);
        // Metadata starts with the version string, the int 13 and a flag byte set from typeTrees.
        meta.put("2022.3.0f1\0".getBytes(StandardCharsets.US_ASCII)).putInt(13).put((byte) (typeTrees ? 1 : 0));
        // One type entry: class 49, a zero byte, short -1 and 16 zero bytes.
        meta.putInt(1).putInt(49).put((byte) 0).putShort((short) -1).put(new byte[16]);
        // Only with typeTrees: the ints 2 and 8, then 2*32+8 zero bytes and the ints 1 and 0. The
        // scan must step over these to reach the object table, so both layouts are covered.
        if (typeTrees) meta.putInt(2).putInt(8).put(new byte[2 * 32 + 8]).putInt(1).putInt(0);
        // An object count of 1. After padding to a multiple of 4, one entry follows: id 1, offset
        // 0 from the data start, its size and type index 0.
        meta.putInt(1);
        while (meta.position() % 4 != 0) meta.put((byte) 0);
        // The body is a name length (4 bytes), "zh" padded to 4, and a script length (4), so 12
        // bytes come before the script. Six CJK characters take 18 UTF-8 bytes, giving 30.
        int objectSize = 12 + script.length;
        meta.putLong(1).putLong(0).putInt(objectSize).putInt(0);
        // A 48-byte header plus a fixed 256-byte metadata area, so data always starts at 304
        // whatever the metadata length.
        int dataOffset = 48 + 256;
        ByteBuffer file = buffer(dataOffset + objectSize, ByteOrder.BIG_ENDIAN);
        // Header fields are big-endian at fixed offsets: 22 at 8, metadata length at 20, total
        // size at 24 and data offset at 32.
        file.putInt(8, 22).putInt(20, meta.position()).putLong(24, dataOffset + objectSize).putLong(32, dataOffset);
        file.position(48);
        file.put(bytes(meta));
        file.position(dataOffset);
        // The body switches to little-endian, like the metadata.
        file.order(ByteOrder.LITTLE_ENDIAN).putInt(2).put("zh\0\0".getBytes(StandardCharsets.US_ASCII)).putInt(script.length).put(script);
        return file.array();
    }

    /** A format 7 UnityFS bundle with the payload as one block: 0 stored, 2 LZ4, 1 LZMA (unsupported). */
    static byte[] unityFs(byte[] payload, int compression) {
        // Only compression 2 changes the bytes. With 1 the payload stays raw, so the scan must
        // skip that file by the flag alone.
        byte[] block = compression == 2 ? lz4(payload) : payload;
        ByteBuffer info = buffer(128, ByteOrder.BIG_ENDIAN);
        // Block info: 16 zero bytes, one block with its raw size, stored size and flags, then one
        // node with offset 0, size, flags 4 and its name.
        info.put(new byte[16]).putInt(1).putInt(payload.length).putInt(block.length).putShort((short) compression);
        info.putInt(1).putLong(0).putLong(payload.length).putInt(4).put("CAB-zh\0".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer file = buffer(256 + block.length, ByteOrder.BIG_ENDIAN);
        file.put("UnityFS\0".getBytes(StandardCharsets.US_ASCII)).putInt(7);
        file.put("5.x.x\0".getBytes(StandardCharsets.US_ASCII)).put("2022.3.0f1\0".getBytes(StandardCharsets.US_ASCII));
        // Remembers where the total size goes; it is written back once the file length is known.
        int sizeAt = file.position();
        // Both info sizes are the same value because the info is written uncompressed, with flags
        // 0.
        file.putLong(0).putInt(info.position()).putInt(info.position()).putInt(0);
        // Rounds the position up to a 16-byte boundary before the info, for example (45+15)&~15 =
        // 48.
        file.position((file.position() + 15) & ~15);
        file.put(bytes(info)).put(block);
        file.putLong(sizeAt, file.position());
        return bytes(file);
    }

    /** LZ4 block: runs of a repeated byte as offset-1 matches, the rest literals. */
    static byte[] lz4(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int literals = 0;
        // Starts at 1 because a run is compared with the byte before i. Runs of 4 or more become
        // offset-1 matches; for "AAAAAAB" this gives literal "A" with match 5, then literal "B"
        // alone.
        for (int i = 1; i < data.length; ) {
            int run = 0;
            while (i + run < data.length && data[i + run] == data[i - 1]) run++;
            if (run < 4) {
                i++;
                continue;
            }
            sequence(out, data, literals, i, run);
            i += run;
            literals = i;
        }
        // The last sequence carries the remaining literals with no match, as an LZ4 block must
        // end.
        sequence(out, data, literals, data.length, 0);
        return out.toByteArray();
    }

    private static void sequence(ByteArrayOutputStream out, byte[] data, int from, int to, int match) {
        int length = to - from;
        // LZ4 stores match length minus its minimum of 4.
        int extra = Math.max(match - 4, 0);
        // The token holds the literal length in the high nibble and the extra match length in the
        // low one. Each is capped at 15, with the rest sent as extension bytes.
        out.write(Math.min(length, 15) << 4 | Math.min(extra, 15));
        if (length >= 15) extendedLength(out, length - 15);
        out.write(data, from, length);
        if (match == 0) return;
        // Offset 1 as two little-endian bytes.
        out.write(1);
        out.write(0);
        if (extra >= 15) extendedLength(out, extra - 15);
    }

    private static void extendedLength(ByteArrayOutputStream out, int n) {
        // Each 255 byte adds 255, and a final byte below 255 ends the count; for example, 300 is
        // written as 255, 45.
        for (; n >= 255; n -= 255) out.write(255);
        out.write(n);
    }

    static byte[] zip(Map<String, byte[]> entries, String comment) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setComment(comment);
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** An app context whose APK assets are the Unity files of a game. */
    private static Context unityGame() throws Exception {
        Map<String, byte[]> assets = new LinkedHashMap<>();
        // The stored bundle has type trees and the LZ4 bundle has none, so the scan must read both
        // metadata layouts.
        assets.put("assets/i18n/stored.bundle", unityFs(serializedFile("每日签到奖励", true), 0));
        assets.put("assets/i18n/lz4.ab", unityFs(serializedFile("限时活动开启", false), 2));
        Map<String, byte[]> bkg = new LinkedHashMap<>();
        // Inside data.bkg, only the text entry is expected in the reports. The png holding text,
        // the empty entry and the zip comment add nothing.
        bkg.put("text/zh.txt", "领取首充礼包\n".getBytes(StandardCharsets.UTF_8));
        bkg.put("icon.png", "图片不是文本".getBytes(StandardCharsets.UTF_8));
        bkg.put("text/empty.txt", new byte[0]);
        assets.put("assets/data.bkg", zip(bkg, "活动数据说明"));
        assets.put("assets/config/language.json", "限时商城开放\n".getBytes(StandardCharsets.UTF_8));
        // A file without the UnityFS signature and the LZMA bundle are both expected to yield no
        // text.
        assets.put("assets/config/bad.bundle", "NotUnity\0坏文件文本".getBytes(StandardCharsets.UTF_8));
        assets.put("assets/config/lzma.bundle", unityFs(serializedFile("压缩文件文本", true), 1));
        File apk = File.createTempFile("unity-game", ".apk");
        apk.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(zip(assets, null));
        }
        // Built and given the APK path by reflection, since the public API has no way to point an
        // AssetManager at a file.
        AssetManager manager = AssetManager.class.getDeclaredConstructor().newInstance();
        ReflectionHelpers.callInstanceMethod(manager, "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
        return new AssetContext(RuntimeEnvironment.getApplication(), manager);
    }

    @Test
    public void grantedScanRecordsTheTextOfEachFormatSkipsBadFilesAndStopsOnWithdrawal() throws Exception {
        // Granted before start, so the scan is allowed from the first launch.
        grantUnity(true);
        server.translation.termReports.clear();
        start(unityGame());
        // The completed flag and the reports are awaited together, as each arrives on its own.
        await(() -> progress().getBoolean("completed", false) && reported(SCAN).size() >= 4);
        // Exactly four texts, one from each format that can be read.
        assertEquals(Set.of("每日签到奖励", "限时活动开启", "领取首充礼包", "限时商城开放"), reported(SCAN));

        grantUnity(false);
        // Reattaching after the withdrawal makes the SDK see the new glossary. It must then erase
        // saved progress and drop the scan's keys from the reporter's session set.
        GameTranslationSdk.attachActivity(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        Object reporter = SdkTestSupport.sdkField("missingReporter");
        Set<String> seen = ReflectionHelpers.getField(reporter, "sessionSeen");
        await(() -> {
            // Reads under the reporter's lock so the set is not seen mid-change.
            synchronized (reporter) {
                return progress().getAll().isEmpty() && seen.stream().noneMatch(key -> key.contains(SCAN));
            }
        });
    }

    @Test
    public void scanResumesFromItsSavedProgress() throws Exception {
        grantUnity(true);
        server.translation.termReports.clear();
        Context game = unityGame();
        start(game);
        await(() -> progress().getBoolean("completed", false) && reported(SCAN).size() == 4);
        // A later launch whose last session stopped before the last file (data.bkg, ranked last).
        progress().edit().putInt("cursor", progress().getInt("cursor", 0) - 1).putBoolean("completed", false).commit();
        server.translation.termReports.clear();
        start(game);
        await(() -> progress().getBoolean("completed", false));
        await(() -> !reported(SCAN).isEmpty());
        // Only the text from data.bkg is reported again, so earlier files were not rescanned.
        assertEquals(Set.of("领取首充礼包"), reported(SCAN));
    }

    @Test
    public void nativeHookWithoutItsLibraryFallsBackAndNativeCallsReachTheCore() throws Exception {
        server.translation.termReports.clear();
        start(RuntimeEnvironment.getApplication());
        // The test run has no native library to load, so the status reads NO_ADAPTER and the
        // engine falls back to OCR.
        assertEquals("NO_ADAPTER", GameTranslationSdk.getTranslationStatus().nativeHookStatus);
        assertEquals("no matching native adapter; OCR fallback", GameTranslationSdk.getTranslationStatus().engine.fallbackReason);
        // The call is retried until the patch is loaded and the known term is answered.
        await(() -> "Start game".equals(NativeBridge.translateNative(1, "开始游戏")));
        NativeBridge.recordNative("未收录原生文本");
        GameTranslationSdk.flushTerms();
        // The native miss recorded above reaches the server under the native screen after
        // flushTerms.
        await(() -> reported("native").contains("未收录原生文本"));
    }
}
