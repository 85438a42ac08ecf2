package com.selroza.toolbox;

import android.app.Application;

/** One way of applying the game speed; SpeedEngineManager holds one per configured mode. */
interface SpeedEngine {
    void initialize(Application application, SpeedConfig config);

    void setSpeed(float speed);

    void setEnabled(boolean enabled);

    void destroy();
}
