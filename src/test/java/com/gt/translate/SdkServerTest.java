package com.gt.translate;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.StandInServer;

/** SDK tests against the local stand-in server, one per test class on a free port. */
abstract class SdkServerTest {
    static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        GameTranslationSdk.stopAutoTranslate();
        server.stop();
    }
}
