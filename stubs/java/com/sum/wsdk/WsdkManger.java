package com.sum.wsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.selroza.sdk.view.login.ViewLoginQuickRegister;
import com.selroza.sdk.view.login.ViewLoginTrumpet;

import com.sum.wsdk.domain.PayInfor;
import com.sum.wsdk.domain.RoleInfo;
import com.sum.wsdk.domain.UserInfo;

/**
 * Stand-in for the channel SDK's sign-in and billing manager (outside code). One instance; its
 * listeners fire on the main thread. Sign-in shows the project's account pages; billing answers unpaid.
 */
public class WsdkManger {
    private static WsdkManger instance;

    LoginLinstener loginLinstener;
    PayLinstener payLinstener;
    InitLinstener initLinstener;
    LoginOutLinstener loginOutLinstener;
    SwitchUserLinstener switchUserLinstener;
    ExitLinstener exitLinstener;
    PayInfor lastPay;
    RoleInfo lastRole;
    String lastLifecycle;

    private static final String PAGE = "wsdk_login_page";
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized WsdkManger getInstance(Activity activity) {
        if (instance == null) {
            instance = new WsdkManger();
        }
        return instance;
    }

    public void onCreate(Activity activity) {
    }

    public void init(Activity activity) {
        handler.post(() -> initLinstener.onSuccess());
    }

    /**
     * The host's part: shows the account pages over the activity, quick register then the
     * sub-account page, and signs the player in with the sub-account chosen there.
     */
    public void login(Activity activity) {
        View register = ViewLoginQuickRegister.getInstance(activity, (username, password) -> {
            show(activity, ViewLoginTrumpet.getInstance(activity, new ViewLoginTrumpet.LoginTrumpetListener() {
                @Override
                public void backToLogin(View view, String name, long time, String sign) {
                    remove(view);
                    loginLinstener.onSuccess(new UserInfo(name, String.valueOf(time), sign));
                }

                @Override
                public void back(View view) {
                    remove(view);
                    loginLinstener.onFailed("取消登录");
                }
            }).containerView);
        }).containerView;
        show(activity, register);
    }

    private void show(Activity activity, View page) {
        remove(activity.findViewById(android.R.id.content).findViewWithTag(PAGE));
        page.setTag(PAGE);
        activity.addContentView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static void remove(View page) {
        if (page != null && page.getParent() != null) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
    }

    /** Records the request and answers unpaid. */
    public void pay(Activity activity, PayInfor payInfor) {
        lastPay = payInfor;
        handler.post(() -> payLinstener.onFailed(payInfor.cpOrderID));
    }

    public void setRoleInfo(RoleInfo roleInfo) {
        lastRole = roleInfo;
    }

    public void onResume(Activity activity) {
        lastLifecycle = "onResume";
    }

    public void onStart(Activity activity) {
        lastLifecycle = "onStart";
    }

    public void onRestart(Activity activity) {
        lastLifecycle = "onRestart";
    }

    public void onPause(Activity activity) {
        lastLifecycle = "onPause";
    }

    public void onStop(Activity activity) {
        lastLifecycle = "onStop";
    }

    public void onDestroy(Activity activity) {
        lastLifecycle = "onDestroy";
    }

    public void onNewIntent(Intent intent) {
        lastLifecycle = "onNewIntent";
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        lastLifecycle = "onActivityResult";
    }

    public void setLoginLinstener(LoginLinstener listener) {
        loginLinstener = listener;
    }

    public void setPayLinstener(PayLinstener listener) {
        payLinstener = listener;
    }

    public void setInitLinstener(InitLinstener listener) {
        initLinstener = listener;
    }

    public void setLoginOutLinstener(LoginOutLinstener listener) {
        loginOutLinstener = listener;
    }

    public void setSwitchUserLinstener(SwitchUserLinstener listener) {
        switchUserLinstener = listener;
    }

    public void setExitLinstener(ExitLinstener listener) {
        exitLinstener = listener;
    }

    public interface LoginLinstener {
        void onSuccess(UserInfo userInfo);

        void onFailed(String message);
    }

    public interface PayLinstener {
        void onSuccess(String cpOrderId);

        void onCancel(String cpOrderId);

        void onFailed(String cpOrderId);
    }

    public interface InitLinstener {
        void onSuccess();

        void onFailed();
    }

    public interface LoginOutLinstener {
        void onSuccess();

        void onFailed();
    }

    public interface SwitchUserLinstener {
        void onSuccess(UserInfo userInfo);

        void onFailed();
    }

    public interface ExitLinstener {
        void onSuccess();

        void onFailed();
    }
}
