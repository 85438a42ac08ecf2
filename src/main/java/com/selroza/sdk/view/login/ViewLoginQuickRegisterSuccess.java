/*
 * Inflates the success layout and fills the name and password labels, each behind a fixed prefix.
 * It wires the continue button to hand containerView back through CallBack; the caller adds the
 * view and removes it. setType returns this, so it can follow getInstance in one chain.
 */
package com.selroza.sdk.view.login;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selroza.sdk.util.MResource;

/** Shows a new account's name and password over the page; continue hands its view back. */
public class ViewLoginQuickRegisterSuccess {
    public View containerView;
    private Type type;

    private ViewLoginQuickRegisterSuccess(Activity activity, CallBack callBack, String username, String password) {
        containerView = activity.getLayoutInflater().inflate(MResource.getIdByName(activity, "layout", "view_login_quick_register_success"), null);
        // The view is inflated with no parent and so has no layout params; full-screen params are
        // set so it covers the page.
        containerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((TextView) containerView.findViewById(MResource.getIdByName(activity, "id", "tv_success_username"))).setText("账号：" + username);
        ((TextView) containerView.findViewById(MResource.getIdByName(activity, "id", "tv_success_password"))).setText("密码：" + password);
        // Continue is the only button wired here. The callback receives the same view its owner
        // must take off the screen.
        containerView.findViewById(MResource.getIdByName(activity, "id", "tv_success_continue"))
                .setOnClickListener(v -> callBack.back(containerView));
    }

    public static ViewLoginQuickRegisterSuccess getInstance(Activity activity, CallBack callBack, String username, String password) {
        return new ViewLoginQuickRegisterSuccess(activity, callBack, username, password);
    }

    /**
     * The type is only stored; returning this keeps the builder-style chain going.
     */
    public ViewLoginQuickRegisterSuccess setType(Type type) {
        this.type = type;
        return this;
    }

    public enum Type {
        REGISTER_NORMAL
    }

    public interface CallBack {
        void back(View view);
    }
}
