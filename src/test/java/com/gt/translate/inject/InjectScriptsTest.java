/*
 * Runs each injected JavaScript asset under Node.js with a harness script loaded from the test
 * classpath; the harness makes the real assertions. A test passes only when Node exits with status
 * 0, and Node's combined output becomes the failure message.
 */
package com.gt.translate.inject;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The injected scripts run in Node.js against the harnesses in test resources (their assertions). */
public class InjectScriptsTest {

    private static void runNode(String harness, String script) throws Exception {
        File file = new File(InjectScriptsTest.class.getResource("/gt_translation/" + harness).toURI());
        // The script path is relative, so the tests must run from the module directory.
        Process node = new ProcessBuilder("node", file.getPath(),
                "src/main/assets/gt_translation/" + script).redirectErrorStream(true).start();
        // All output is read before waiting, which drains the pipe so Node cannot stall on a full
        // buffer; stderr is merged into the same stream.
        String out = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        node.waitFor(30, TimeUnit.SECONDS);
        assertEquals(out, 0, node.exitValue());
    }

    @Test
    public void pageScriptTranslatesTextNodesAndInstallsFont() throws Exception {
        runNode("gt_inject_test.js", "gt_inject.js");
    }

    @Test
    public void cocosScriptHooksLabelsAndImages() throws Exception {
        runNode("gt_cocos_inject_test.js", "gt_cocos_inject.js");
    }
}
