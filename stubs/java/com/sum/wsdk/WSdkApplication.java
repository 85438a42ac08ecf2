package com.sum.wsdk;

import android.app.Application;

/**
 * Stand-in for the channel SDK's Application (outside code). The channel SDK is the host of the
 * account pages, the translation SDK and the speed toolbox: this stand-in does the host's part.
 */
public class WSdkApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
