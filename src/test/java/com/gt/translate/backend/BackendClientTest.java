/*
 * Exercises BackendClient over HTTP against one StandInServer, started with port 0 before the
 * first test and stopped after the last, whose baseUrl() gives each client its address. The tests
 * cover four areas: batch term lookup with cancellation polling, a patch check followed by an
 * md5-checked download, capture check and upload tied to an upload token, and a client built with
 * an empty URL. The server is shared by every test, so anything it records carries over between
 * them. For that reason the disabled-client test compares the report count before and after
 * instead of expecting zero.
 */
package com.gt.translate.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class BackendClientTest {
    private static StandInServer server;

    @BeforeClass public static void startServer() throws Exception { server = StandInServer.start(0); }
    @AfterClass public static void stopServer() { server.stop(); }

    /** Records the connection calls; cancelled once asked {@code cancelAfter} times. */
    private static final class Job implements BackendClient.RequestCancellation {
        /**
         * Holds the connection callbacks in the order they arrive, so a test can check that every
         * open is matched by a close.
         */
        final List<String> calls = new ArrayList<>();
        int asked;
        final int cancelAfter;

        Job(int cancelAfter) {
            this.cancelAfter = cancelAfter;
        }

        @Override public boolean isCancelled() {
            // asked is incremented before the comparison, so Job(n) answers false to the first n
            // polls and true from poll n+1 on; for n = 3, polls 1 to 3 pass and poll 4 cancels.
            return ++asked > cancelAfter;
        }

        @Override public void onConnectionOpened(HttpURLConnection c) {
            calls.add("opened");
        }

        @Override public void onConnectionClosed(HttpURLConnection c) {
            calls.add("closed");
        }
    }

    @Test
    public void batchGivesHitsMissesAndIgnoredKeyedBySource() {
        BackendClient client = new BackendClient(server.baseUrl() + "/api/translation/");
        // Allowing three polls lets this batch finish, so this path polls at most three times; the
        // Job(2) below cancels on the third poll instead.
        Job job = new Job(3);
        // The reply map is keyed by each source string exactly as it was sent. 第12关 comes back
        // with a target that keeps its {num} slot, and 勇士 is marked ignored, which does not count
        // as a hit.
        Map<String, BackendClient.BatchTranslation> rows = client.translateTermsBatch("p", "g", "UNKNOWN", "en",
                "fullscreen_ocr", Arrays.asList("领取", "第12关", "勇士", "未收录"), job);
        assertEquals("Claim", rows.get("领取").target);
        assertEquals("Stage {num}", rows.get("第12关").target);
        assertTrue(rows.get("第12关").isHit());
        assertTrue(rows.get("勇士").isIgnored());
        assertFalse(rows.get("勇士").isHit());
        assertFalse(rows.get("未收录").isHit());
        // There is exactly one open and one close for the whole batch, so all four terms go in a
        // single request.
        assertEquals(Arrays.asList("opened", "closed"), job.calls);
        // Cancelled after the reply came: no result.
        assertThrows(IllegalStateException.class, () -> client.translateTermsBatch("p", "g", "UNKNOWN", "en",
                "fullscreen_ocr", Arrays.asList("领取"), new Job(2)));
    }

    @Test
    public void downloadKeepsOnlyAFileWithTheGivenMd5() throws Exception {
        // This base URL has no trailing slash while the batch test's does, and both forms work.
        BackendClient client = new BackendClient(server.baseUrl() + "/api/translation");
        // Asking with current patch version 0 returns a downloadUrl and an md5. The same call with
        // version 1, further down, reports hasUpdate false.
        JSONObject check = client.checkPatch("p", "1.0.0", "zh-CN", "vi", 0, "UNKNOWN", 2, "1.0.2", "US", "g");
        File dest = new File(Files.createTempDirectory("patch").toFile(), "vi.json");
        // Given the constant digest, downloadPatch returns false instead of keeping the file.
        assertFalse(client.downloadPatch(check.getString("downloadUrl"), "00000000000000000000000000000000", dest));
        // A refused download leaves nothing at dest, not even a partial file.
        assertFalse(dest.exists());
        // With the md5 taken from the check reply, the same URL is accepted and the file is kept
        // at dest.
        assertTrue(client.downloadPatch(check.getString("downloadUrl"), check.getString("md5"), dest));
        // The kept file is read back as UTF-8 and holds the Vietnamese patch text.
        assertTrue(new String(Files.readAllBytes(dest.toPath()), "UTF-8").contains("Nhận"));
        assertFalse(client.checkPatch("p", "1.0.0", "zh-CN", "vi", 1, "UNKNOWN", 2, "1.0.2", "US", "g")
                .getBoolean("hasUpdate"));
    }

    @Test
    public void imageCapturesAreCheckedThenUploadedOnce() throws Exception {
        BackendClient client = new BackendClient(server.baseUrl() + "/api/translation");
        // imagePatches supplies the uploadToken that every later check and upload call must pass.
        String token = client.imagePatches("p", "g", "COCOS", "en", 2).getString("uploadToken");
        String fingerprint = "0123456789abcdef0123456789abcdef";
        List<String> fingerprints = Arrays.asList(fingerprint);
        // The same fingerprint goes in all three lists, along with a map from that fingerprint to
        // its resource path. Before any upload, the server lists it as missing.
        JSONObject check = client.checkImageCaptures("p", token, fingerprints, fingerprints, fingerprints,
                Collections.singletonMap(fingerprint, "res/a.png"));
        assertEquals(fingerprint, check.getJSONArray("missing").getString(0));
        // The zip has one entry, raw/<fingerprint>.gttex, holding 16 zero bytes; the server
        // reports results by that fingerprint.
        File zip = File.createTempFile("captures", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("raw/" + fingerprint + ".gttex"));
            out.write(new byte[16]);
        }
        // Uploading the same zip twice lists the fingerprint first as accepted and then as
        // duplicate, so the server remembers uploads across calls.
        assertEquals(fingerprint, client.uploadImageCaptures("p", "COCOS", 2, token, zip).getJSONArray("accepted").getString(0));
        assertEquals(fingerprint, client.uploadImageCaptures("p", "COCOS", 2, token, zip).getJSONArray("duplicate").getString(0));
        // After the upload, the check reports the fingerprint as known, even with an empty path
        // map.
        assertEquals(fingerprint, client.checkImageCaptures("p", token, fingerprints, fingerprints, fingerprints,
                Collections.emptyMap()).getJSONArray("known").getString(0));
        // A token the server never issued comes back as a JSON body with code 401 rather than as a
        // thrown exception.
        assertEquals(401, client.checkImageCaptures("p", "bad", fingerprints, fingerprints, fingerprints,
                Collections.emptyMap()).getInt("code"));
    }

    @Test
    public void disabledClientDoesNothing() throws Exception {
        // An empty base URL turns the client off. Lookups return null and reports never reach the
        // server.
        BackendClient client = new BackendClient("");
        assertFalse(client.isEnabled());
        assertNull(client.captureConfig("p", "UNITY", "g"));
        assertNull(client.fetchLanguages());
        // The count is read before the call and compared after it, because earlier tests on the
        // shared server may already have added reports.
        int reports = server.translation.termReports.size();
        client.reportRuntimeTerms(new JSONObject());
        assertEquals(reports, server.translation.termReports.size());
    }
}
