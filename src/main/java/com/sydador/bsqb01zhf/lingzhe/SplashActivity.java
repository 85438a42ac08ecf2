package com.sydador.bsqb01zhf.lingzhe;

import android.content.Intent;
import android.graphics.Color;

import com.sum.wsdk.WanSplashActivity;
import com.telnorel.publishsdk.internal.splash.YGSplashActivity;

public class SplashActivity extends WanSplashActivity {

    public int getBackgroundColor() {
        return Color.WHITE;
    }

    // Hands over to the publisher's splash screen once this one ends.
    @Override
    public void onSplashStop() {
        // Starts the next splash first, then finishes this one so back does not return to it.
        Intent intent = new Intent(this, YGSplashActivity.class);
        startActivity(intent);
        finish();
    }
}
