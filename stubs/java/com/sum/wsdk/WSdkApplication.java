package com.sum.wsdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.selroza.sdk.translate.AiquTranslateBridge;
import com.sydador.bsqb01zhf.BuildConfig;

/**
 * Stand-in for the channel SDK's Application (outside code). The channel SDK is the host of the
 * account pages, the translation SDK and the speed toolbox: this stand-in does the host's part.
 */
public class WSdkApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AiquTranslateBridge.init(this, BuildConfig.SDK_NAME);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                AiquTranslateBridge.attachActivity(activity);
                // The host's float shows over each resumed activity.
                AiquTranslateBridge.onHostFloatShown(activity);
            }

            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }
}
