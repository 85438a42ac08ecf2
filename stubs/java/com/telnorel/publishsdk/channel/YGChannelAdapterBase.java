package com.telnorel.publishsdk.channel;

import android.app.Activity;
import android.content.Intent;

import com.telnorel.publishsdk.model.YGAntiAddictionStatus;
import com.telnorel.publishsdk.model.YGPayInfo;
import com.telnorel.publishsdk.model.YGPayOrder;
import com.telnorel.publishsdk.model.YGPlatformError;
import com.telnorel.publishsdk.model.YGRoleAction;
import com.telnorel.publishsdk.model.YGRoleInfo;

import java.util.Map;

/**
 * Stand-in for the publisher framework's channel adapter base (outside code). The framework loads
 * the channel's adapter by name ({@link #load}), hands it the game's activity and parameters, and
 * passes each do*Success / do*Failure result on to the game's {@link Callback}.
 */
public abstract class YGChannelAdapterBase {
    public static final String ADAPTER_CLASS = "com.telnorel.channeladapter.YGChannelAdapter";

    /** What the framework tells the game: an event name and its data (an error, a map, a status). */
    public interface Callback {
        void onEvent(String event, Object data);
    }

    private Activity activity;
    private Map<String, Object> params;
    private YGPayInfo payInfo;
    private boolean sdkInitialized;
    private Callback callback = (event, data) -> { };

    /** Loads the channel adapter and starts its init. */
    public static YGChannelAdapterBase load(Activity activity, Map<String, Object> params, Callback callback) {
        try {
            YGChannelAdapterBase adapter = (YGChannelAdapterBase) Class.forName(ADAPTER_CLASS).getDeclaredConstructor().newInstance();
            adapter.setActivity(activity);
            adapter.setPlatformSDKParams(params);
            adapter.setCallback(callback);
            adapter.initSDK();
            return adapter;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public abstract String getPlatformKey();

    protected abstract void initSDK();

    protected abstract void doPayByOrder(YGPayOrder order);

    protected abstract void doUpdateRoleInfo(YGRoleInfo role, YGRoleAction action);

    protected abstract void doPlatformAntiAddiction();

    public abstract String getPlatformSDKVersion();

    public void pay(YGPayInfo payInfo, YGPayOrder order) {
        this.payInfo = payInfo;
        doPayByOrder(order);
    }

    public void updateRoleInfo(YGRoleInfo role, YGRoleAction action) {
        doUpdateRoleInfo(role, action);
    }

    public void queryAntiAddiction() {
        doPlatformAntiAddiction();
    }

    public void doLogin() {
        callback.onEvent("login", null);
    }

    public void doAccountSwitch() {
    }

    public void onResume() {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void doInitSDKSuccess() {
        sdkInitialized = true;
        callback.onEvent("initSuccess", null);
    }

    protected void doInitSDKFailure(YGPlatformError error) {
        callback.onEvent("initFailure", error);
    }

    protected void doLoginVerify(Map<String, String> loginParams) {
        callback.onEvent("loginVerify", loginParams);
    }

    protected void doLoginFailure(YGPlatformError error) {
        callback.onEvent("loginFailure", error);
    }

    protected void doPaySuccess() {
        callback.onEvent("paySuccess", null);
    }

    protected void doPayFailure(YGPlatformError error) {
        callback.onEvent("payFailure", error);
    }

    protected void doAccountSwitchLogoutSuccess() {
        callback.onEvent("accountSwitchLogout", null);
    }

    protected void doAccountSwitchFailure(YGPlatformError error) {
        callback.onEvent("accountSwitchFailure", error);
    }

    protected void doAntiAddictionQuerySuccess(YGAntiAddictionStatus status) {
        callback.onEvent("antiAddiction", status);
    }

    protected void doGameExit() {
        callback.onEvent("gameExit", null);
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Map<String, Object> getPlatformSDKParams() {
        return params;
    }

    public void setPlatformSDKParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isSDKInitialized() {
        return sdkInitialized;
    }

    public YGPayInfo getPayInfo() {
        return payInfo;
    }
}
