package com.selroza.sdk.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.Map;
import java.util.WeakHashMap;

/** The login window of one activity: its loading view and the page asked for. */
public class WindowLogin {
    private static final Map<Activity, WindowLogin> windows = new WeakHashMap<>();
    private final Activity activity;
    private ProgressBar loading;
    /** The page last asked for; the project has no ordinary or phone login page to show. */
    public Type navigation;

    private WindowLogin(Activity activity) {
        this.activity = activity;
    }

    public static synchronized WindowLogin getInstance(Activity activity) {
        WindowLogin window = windows.get(activity);
        if (window == null) {
            window = new WindowLogin(activity);
            windows.put(activity, window);
        }
        return window;
    }

    /** Shows the loading view over the activity's content. */
    public void showLoadSelf() {
        if (loading == null) {
            loading = new ProgressBar(activity);
            activity.addContentView(loading, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    public void hideLoadSelf() {
        if (loading != null) {
            ((ViewGroup) loading.getParent()).removeView(loading);
            loading = null;
        }
    }

    public void setNavigation(Type type) {
        navigation = type;
    }

    public enum Type {
        VIEW_LOGIN_ORDINARY, VIEW_LOGIN_PHONE
    }

    public interface LoginLinener {
        void SumbitLogin(String username, String password);
    }
}
