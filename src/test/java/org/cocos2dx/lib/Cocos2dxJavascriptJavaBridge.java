package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

/** Test stand-in for the Cocos engine's JS bridge: records the scripts handed to it. */
public final class Cocos2dxJavascriptJavaBridge {
    public static final List<String> evaluated = new ArrayList<>();

    public static void evalString(String script) {
        evaluated.add(script);
    }
}
