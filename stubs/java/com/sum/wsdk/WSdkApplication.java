package com.sum.wsdk;

import android.app.Application;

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
                getPackageName(), String.valueOf(getApplicationInfo().loadLabel(getPackageManager())), ""));
        AndroidToolbox.setSpeed(Float.parseFloat(setting("speed_default")));
        AndroidToolbox.setEnabled(Boolean.parseBoolean(setting("speed_enabled")));
    }

    private String setting(String name) {
        return getString(getResources().getIdentifier(name, "string", getPackageName()));
    }
}
