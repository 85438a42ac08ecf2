package com.telnorel.publishsdk.internal.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Stand-in for the publisher framework's splash (outside code): hands over to the game. */
public class YGSplashActivity extends Activity {
    public static final String GAME_ACTIVITY = "com.sydador.bsqb01zhf.game.GameActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent().setClassName(this, GAME_ACTIVITY));
        finish();
    }
}
