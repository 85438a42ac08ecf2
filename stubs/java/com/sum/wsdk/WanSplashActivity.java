package com.sum.wsdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the channel SDK's splash (outside code): shows {@link #getBackgroundColor()} for a
 * short while, then calls {@link #onSplashStop()}.
 */
public abstract class WanSplashActivity extends Activity {
    public static final long SPLASH_MILLIS = 1500;

    public int getBackgroundColor() {
        return Color.BLACK;
    }

    public abstract void onSplashStop();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        view.setBackgroundColor(getBackgroundColor());
        setContentView(view);
        new Handler(Looper.getMainLooper()).postDelayed(this::onSplashStop, SPLASH_MILLIS);
    }
}
