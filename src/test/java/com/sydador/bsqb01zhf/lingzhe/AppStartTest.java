/*
 * Checks the app's start chain: the Application is both the publisher's and the channel SDK's
 * Application class. SplashActivity shows white content, then after
 * WanSplashActivity.SPLASH_MILLIS it starts YGSplashActivity and finishes. That activity in turn
 * starts GAME_ACTIVITY and finishes.
 */
package com.sydador.bsqb01zhf.lingzhe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;

import com.sum.wsdk.WSdkApplication;
import com.sum.wsdk.WanSplashActivity;
import com.telnorel.channeladapter.YGChannelApplication;
import com.telnorel.publishsdk.internal.splash.YGSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void splashHandsOverToPublisherSplashThenGame() {
        // One Application object must pass both checks, since Robolectric builds only the
        // manifest's Application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof YGChannelApplication);
        assertTrue(RuntimeEnvironment.getApplication() instanceof WSdkApplication);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        // The splash's first content child has a plain white background.
        assertEquals(Color.WHITE, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());

        // Advancing the clock by exactly the splash delay is enough for the handover to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WanSplashActivity.SPLASH_MILLIS));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(YGSplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building the publisher splash from the captured intent keeps any extras the first splash
        // put on it.
        YGSplashActivity publisher = Robolectric.buildActivity(YGSplashActivity.class, next).setup().get();
        assertEquals(YGSplashActivity.GAME_ACTIVITY, shadowOf(publisher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(publisher.isFinishing());
    }
}
