/*
 * Drives AiquTranslateBridge the way the host Application does, against a StandInServer on its
 * fixed port. The flow is init with the build's SDK name, an activity attached through lifecycle
 * callbacks, the floating ball switched on and off through the bridge's setting and host-float
 * calls, and finally the target-language settings. The bridge's static flags and the SDK
 * singleton's initialized flag are reset by reflection first, so the outcome does not depend on
 * whether init already ran in this JVM. Auto translate is stopped again after each test.
 */
package com.selroza.sdk.translate;

import static com.gt.translate.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.gt.translate.GameTranslationSdk;
import com.gt.translate.SdkTestSupport;
import com.sydador.bsqb01zhf.BuildConfig;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** The bridge as the channel SDK host (the app's Application) drives it, on the app's settings. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AiquTranslateBridgeTest {
    private static StandInServer server;

    @BeforeClass public static void startServer() throws Exception { server = StandInServer.start(StandInServer.PORT); }
    @AfterClass public static void stopServer() { server.stop(); }

    @After
    public void stopAuto() {
        GameTranslationSdk.stopAutoTranslate();
    }

    /**
     * Reads, by reflection through SdkTestSupport, the floating tool's ball field, which is
     * non-null while the ball is on screen.
     */
    private static boolean ballShown() {
        return ReflectionHelpers.getField(SdkTestSupport.sdkField("floatingTool"), "ball") != null;
    }

    @Test
    public void hostStartsTheSdkOnTheSettingsBackendAndDrivesTheBall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameTranslationSdk.stopAutoTranslate();
        ReflectionHelpers.setStaticField(AiquTranslateBridge.class, "initialized", false);
        ReflectionHelpers.setStaticField(AiquTranslateBridge.class, "hostFloatShown", false);
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(GameTranslationSdk.class, "INSTANCE"), "initialized", false);
        // Before init, the setter has no effect. The getter stays empty and there are no language
        // options.
        AiquTranslateBridge.setAutoTranslateTargetLanguage("vi");
        assertEquals("", AiquTranslateBridge.getAutoTranslateTargetLanguage());
        assertTrue(AiquTranslateBridge.getLanguageOptions().isEmpty());

        // The init of the channel SDK's Application; its lifecycle callbacks attach the activity.
        AiquTranslateBridge.init(app, BuildConfig.SDK_NAME);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Proof that init reached the backend is a patch check on the server whose gameName is the
        // SDK name. await polls until it appears.
        await(() -> server.translation.patchChecks.stream().anyMatch(c -> BuildConfig.SDK_NAME.equals(c.optString("gameName"))));
        await(AiquTranslateBridgeTest::ballShown);
        // The SDK holds the current activity in a weak reference, and it must be the activity just
        // built.
        assertEquals(activity, ReflectionHelpers.<java.lang.ref.WeakReference<?>>getField(
                ReflectionHelpers.getStaticField(GameTranslationSdk.class, "INSTANCE"), "currentActivity").get());

        // Turning the floating tool off is reflected by the getter and removes the ball.
        AiquTranslateBridge.setFloatingToolEnabled(activity, false);
        assertFalse(AiquTranslateBridge.isFloatingToolEnabled(activity));
        await(() -> !ballShown());
        // With the host float hidden and the tool enabled again, the ball comes back only once
        // onHostFloatShown is called, and goes away when the host float is hidden.
        AiquTranslateBridge.onHostFloatHidden();
        AiquTranslateBridge.setFloatingToolEnabled(activity, true);
        AiquTranslateBridge.onHostFloatShown(activity);
        await(AiquTranslateBridgeTest::ballShown);
        AiquTranslateBridge.onHostFloatHidden();
        await(() -> !ballShown());

        // After init, the auto and screen target languages are kept separately, and zh-CN is the
        // first language option.
        AiquTranslateBridge.setAutoTranslateTargetLanguage("vi");
        AiquTranslateBridge.setScreenTranslateTargetLanguage("ja");
        assertEquals("vi", AiquTranslateBridge.getAutoTranslateTargetLanguage());
        assertEquals("ja", AiquTranslateBridge.getScreenTranslateTargetLanguage());
        assertEquals("zh-CN", AiquTranslateBridge.getLanguageOptions().get(0).code);
    }
}
