/*
 * Loads a JS script from the app's assets, wraps it, and evaluates it inside the Cocos runtime by
 * reflection. Injection first tries to post the evaluation to the game thread through known Cocos
 * helper classes. If none of them accepts the task, it evaluates on the calling thread. The loaded
 * text is cached per instance, and a failed asset read is logged only the first time.
 */
package com.gt.translate.inject;

import android.content.Context;

import com.gt.translate.util.GtLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Injects gt_cocos_inject.js into Cocos JS runtimes through
 * CocosJavascriptJavaBridge.evalString().
 */
public final class CocosJsInjector {
    private static final String ASSET_PATH = "gt_translation/gt_cocos_inject.js";

    /**
     * Set only after a successful read, so after a failure every later call tries the asset again.
     */
    private String script;
    private boolean missingAssetLogged;

    /**
     * Returns true once an eval was posted or invoked; true from posting only means the Runnable
     * was queued, not that the script ran.
     */
    public boolean tryInject(Context context) {
        String source = loadScript(context);
        if (source == null || source.isEmpty()) {
            return false;
        }
        // The try/catch keeps a script exception from leaving evalString and logs it through
        // console.log instead. The newline before the catch ends any trailing line comment in the
        // script, which would otherwise swallow the closing braces.
        String wrapped = "(function(){try{" + source + "\n}catch(e){try{console.log('gt cocos aar inject failed: '+(e&&e.message?e.message:e));}catch(_e){}}})();";
        if (postEvalOnCocosThread(wrapped)) {
            return true;
        }
        // Fallback used when no helper class or method was found, or every post attempt threw.
        return evalOnCurrentThread(wrapped);
    }

    private String loadScript(Context context) {
        if (script != null) {
            return script;
        }
        // A null context yields "" and caches nothing, so a later call with a context can still
        // load the script.
        if (context == null) {
            return "";
        }
        try (InputStream stream = context.getAssets().open(ASSET_PATH);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            script = out.toString("UTF-8");
            return script;
        } catch (Throwable t) {
            if (!missingAssetLogged) {
                missingAssetLogged = true;
                GtLog.w("Cocos JS hook asset not available: " + t.getMessage());
            }
            return "";
        }
    }

    /**
     * Tries helper classes in order, and within each tries runOnGameThread before runOnGLThread;
     * the first static method taking a Runnable that invokes without throwing wins. A missing
     * class or method is skipped silently, while other failures are logged and the next candidate
     * is tried. The posted Runnable discards evalOnCurrentThread's result, so a failed eval there
     * is only logged.
     */
    private boolean postEvalOnCocosThread(String source) {
        String[] helpers = new String[]{
                "com.cocos.lib.CocosHelper",
                "org.cocos2dx.lib.CocosHelper",
                "org.cocos2dx.lib.Cocos2dxHelper"
        };
        String[] methods = new String[]{"runOnGameThread", "runOnGLThread"};
        for (String helperName : helpers) {
            Class<?> helper;
            try {
                helper = Class.forName(helperName);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (String methodName : methods) {
                try {
                    Method post = helper.getMethod(methodName, Runnable.class);
                    post.invoke(null, (Runnable) () -> evalOnCurrentThread(source));
                    GtLog.i("Cocos JS hook eval posted via " + helperName + "." + methodName);
                    return true;
                } catch (NoSuchMethodException ignored) {
                } catch (Throwable t) {
                    GtLog.w("Cocos JS hook post failed via " + helperName + "." + methodName + ": " + t.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * Bridge classes are tried in order, and the first whose static evalString(String) returns
     * without throwing wins. An exception thrown inside evalString arrives wrapped by reflection,
     * is logged, and the next bridge is tried.
     */
    private boolean evalOnCurrentThread(String source) {
        String[] bridges = new String[]{
                "com.cocos.lib.CocosJavascriptJavaBridge",
                "org.cocos2dx.lib.CocosJavascriptJavaBridge",
                "org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge"
        };
        for (String bridgeName : bridges) {
            try {
                Class<?> bridge = Class.forName(bridgeName);
                Method evalString = bridge.getMethod("evalString", String.class);
                evalString.invoke(null, source);
                GtLog.i("Cocos JS hook eval invoked via " + bridgeName);
                return true;
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            } catch (Throwable t) {
                GtLog.w("Cocos JS hook eval failed via " + bridgeName + ": " + t.getMessage());
            }
        }
        return false;
    }
}
