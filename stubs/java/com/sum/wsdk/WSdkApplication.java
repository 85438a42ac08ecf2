package com.sum.wsdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.selroza.sdk.translate.AiquTranslateBridge;
import com.sydador.bsqb01zhf.BuildConfig;
import com.selroza.toolbox.AndroidToolbox;
import com.selroza.toolbox.SpeedConfig;
import com.selroza.toolbox.SpeedMode;

/**
 * Stand-in for the channel SDK's Application (outside code). The channel SDK is the host of the
 * account pages, the translation SDK and the speed toolbox: this stand-in does the host's part.
 */
public class WSdkApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidToolbox.configure(this, new SpeedConfig(SpeedMode.valueOf(setting("speed_mode")),
                Float.parseFloat(setting("speed_default")), null, "", setting("toolbox_backend_url"),
                getPackageName(), BuildConfig.SDK_NAME, ""));
        AndroidToolbox.setSpeed(Float.parseFloat(setting("speed_default")));
        AndroidToolbox.setEnabled(Boolean.parseBoolean(setting("speed_enabled")));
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

    private String setting(String name) {
        return getString(getResources().getIdentifier(name, "string", getPackageName()));
    }
}
