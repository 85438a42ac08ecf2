/*
 * Wraps one title-less Dialog, and every setter returns the wrapper so calls can chain.
 * setContentView both sets the layout and shows the dialog. It must therefore come before setText,
 * setVisibility and setOnClickListener, which look views up in the window's content. setGravity
 * and setSoftInputMode act on the window and can go either side.
 */
package com.selroza.sdk.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/** A plain dialog set up by chained calls; it shows once its content is set. */
public class CommonDialog {
    private final Dialog dialog;
    public Window window;

    private CommonDialog(Activity activity) {
        dialog = new Dialog(activity);
        // requestWindowFeature has to run before any content is set, which is why it sits in the
        // constructor.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window = dialog.getWindow();
    }

    public static CommonDialog with(Activity activity) {
        return new CommonDialog(activity);
    }

    public CommonDialog setContentView(int layout) {
        dialog.setContentView(layout);
        dialog.show();
        return this;
    }

    public CommonDialog setSoftInputMode(int mode) {
        window.setSoftInputMode(mode);
        return this;
    }

    public CommonDialog setGravity(int gravity) {
        window.setGravity(gravity);
        return this;
    }

    public CommonDialog setOnClickListener(int id, OnClickListener listener) {
        // The listener gets this wrapper along with the clicked view, so it can call cancel to
        // close the dialog.
        window.findViewById(id).setOnClickListener(view -> listener.onClick(this, view));
        return this;
    }

    public CommonDialog setText(int id, String text) {
        ((TextView) window.findViewById(id)).setText(text);
        return this;
    }

    public CommonDialog setVisibility(int id, int visibility) {
        window.findViewById(id).setVisibility(visibility);
        return this;
    }

    public void cancel() {
        dialog.cancel();
    }

    public interface OnClickListener {
        void onClick(CommonDialog dialog, View view);
    }
}
