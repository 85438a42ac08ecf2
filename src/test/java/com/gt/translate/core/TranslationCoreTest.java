/*
 * Checks TranslationCore lookups against a patch file written straight into PatchManager's English
 * cache file, so no download takes part. The first test covers exact entries, matches made after
 * normalization, templates with {num} and {item} slots, ignored entries, colour tags, and the
 * warmed cache. The second test reads the GameTranslation log tag to show that a patch-only lookup
 * does not suppress the later miss record. The last test checks TextNormalizer on its own. Each
 * core gets a MissingReporter on a BackendClient built with an empty URL.
 */
package com.gt.translate.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.gt.translate.backend.BackendClient;
import com.gt.translate.missing.MissingReporter;
import com.gt.translate.patch.PatchManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Patch lookups as LanguagePatch and TranslationCore write them, from a downloaded patch file. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class TranslationCoreTest {
    @Test
    public void exactNormalizedTemplateAndIgnoredEntries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PatchManager patches = new PatchManager(app, app.getPackageName(), "zh-CN");
        // The file is written before TranslationCore is built from this PatchManager. It holds
        // version 3, four translated entries and one ignored entry.
        Files.write(patches.cacheFile("en").toPath(), ("{\"version\":3,\"entries\":["
                + "{\"source\":\"开始游戏\",\"target\":\"Start\"},"
                + "{\"source\":\"第3关\",\"target\":\"Stage {num}\"},"
                + "{\"source\":\"获得{item}x{num}\",\"target\":\"Got {item} x{num}\"},"
                + "{\"source\":\"金币\",\"target\":\"Gold\"},"
                + "{\"source\":\"客服\",\"target\":\"客服\",\"status\":\"ignored\"}]}").getBytes(StandardCharsets.UTF_8));
        TranslationCore core = new TranslationCore(patches, new MissingReporter(app, new BackendClient("")), "en");

        assertEquals("Start", core.translate("开始游戏", null).target);
        // 第7关 has no exact entry. It matches 第3关 once digits become {num}, and {num} in the target
        // is filled with the input's own number, 7.
        assertEquals("Stage 7", core.translate("第7关", null).target);
        // The full-width ８ is folded to 8 before matching, so the same template gives Stage 8.
        assertEquals("Stage 8", core.translate("第８关", null).target);
        // 获得{item}x{num} captures 金币 into {item} and 20 into {num}. The captured item goes into
        // the target as written, even though 金币 has its own entry, Gold.
        assertEquals("Got 金币 x20", core.translate("获得金币x20", null).target);
        // An ignored entry returns the source unchanged.
        assertEquals("客服", core.translate("客服", null).target);
        // The ignored entry is also not counted as a hit.
        assertFalse(core.translate("客服", null).isHit());
        // currentPatchVersion reports the version field of the cached file.
        assertEquals(3, core.currentPatchVersion());
        // A color tag closed right before a full-width comma stays closed.
        assertEquals("[FF0000]Gold[-], 100", core.translate("[FF0000]金币[-]，100", null).target);

        // The warmed cache gives what the live lookup gives.
        assertTrue(core.warmCurrentPatchCache() > 0);
        // After warming, the exact source 第3关 still fills {num} from its input, giving Stage 3.
        assertEquals("Stage 3", core.translate("第3关", null).target);
    }

    @Test
    public void aPatchOnlyLookupLeavesTheMissToTranslate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PatchManager patches = new PatchManager(app, app.getPackageName(), "zh-CN");
        // An empty entry list makes every lookup a miss.
        Files.write(patches.cacheFile("en").toPath(), "{\"version\":1,\"entries\":[]}".getBytes(StandardCharsets.UTF_8));
        TranslationCore core = new TranslationCore(patches, new MissingReporter(app, new BackendClient("")), "en");

        // A patch-only lookup first does not keep the later translate from recording the miss.
        assertEquals("未收录", core.translatePatchOnly("未收录").target);
        core.translate("未收录", null);
        // The miss must have been logged while translate ran, since recorded reads only the
        // captured log.
        assertTrue(recorded("未收录"));
    }

    private static boolean recorded(String source) {
        // Matches messages under the GameTranslation tag that begin with term recorded followed by
        // the quoted source.
        return ShadowLog.getLogsForTag("GameTranslation").stream()
                .anyMatch(item -> item.msg.startsWith("term recorded: \"" + source + "\""));
    }

    @Test
    public void normalizerFoldsWidthSpacesAndNumbers() {
        // normalize trims the ends and folds full-width digits, letters and the ideographic space
        // to ASCII. It collapses runs of spaces to one and turns each digit run into {num}, so
        // 第１２关 becomes 第{num}关.
        assertEquals("第{num}关 A", TextNormalizer.normalize("  第１２关　 Ａ "));
        // normalizePreservingNumbers does the same folding but keeps the digits.
        assertEquals("第12关 A", TextNormalizer.normalizePreservingNumbers("  第１２关　 Ａ "));
        // normalizeOcrText also turns the line break and the space after it into one space.
        // Applying it a second time changes nothing.
        assertEquals("第12关 A", TextNormalizer.normalizeOcrText(TextNormalizer.normalizeOcrText("第１２关\n Ａ")));
        // null gives the empty string rather than an exception.
        assertEquals("", TextNormalizer.normalize(null));
        // ASCII letters and digits alone are not taken as likely OCR source, while Chinese text
        // is.
        assertFalse(TextNormalizer.isLikelyOcrSource("ABC 123"));
        assertTrue(TextNormalizer.isLikelyOcrSource("领取"));
    }
}
