package com.selroza.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;

/** The account pages' dialogs. */
public class DialogUtil {
    /** Asks the player to agree to the user agreement and privacy policy. */
    public static void popLoginAgreementView(Activity activity, ICallBack callBack) {
        new AlertDialog.Builder(activity)
                .setTitle("用户协议与隐私政策")
                .setMessage("请阅读并同意《用户协议》和《隐私政策》后再进行注册登录。")
                .setCancelable(false)
                .setPositiveButton("同意", (dialog, which) -> callBack.onOkClick())
                .setNegativeButton("不同意", (dialog, which) -> callBack.onCancel())
                .show();
    }

    public interface ICallBack {
        void onCancel();

        void onOkClick();
    }
}
