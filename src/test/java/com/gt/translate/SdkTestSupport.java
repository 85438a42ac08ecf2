package com.gt.translate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The SDK is a singleton kept between tests: each test starts it anew; background work is polled. */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    public static void reinit(android.content.Context context, GtConfig config) {
        GameTranslationSdk.stopAutoTranslate();
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(GameTranslationSdk.class, "INSTANCE"), "initialized", false);
        GameTranslationSdk.init(context, config);
    }

    public static <T> T sdkField(String name) {
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(GameTranslationSdk.class, "INSTANCE"), name);
    }

    /** Idles the main looper in steps and gives background threads time until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
