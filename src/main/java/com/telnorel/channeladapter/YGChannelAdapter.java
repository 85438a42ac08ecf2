/*
 * Connects the publisher's channel base class to the WsdkManger SDK. initSDK registers the login,
 * pay, init, logout, switch-user and exit listeners, then starts SDK init; each listener reports
 * results back through the base class's success and failure calls. Login, payment and role updates
 * go to the SDK only when an Activity exists; otherwise they fail or return. Logout, switch-user
 * and doAccountSwitch all route through handleSwitchAccount, which reopens login or restarts the
 * process, as a platform parameter decides.
 */
package com.telnorel.channeladapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sum.wsdk.WsdkManger;
import com.sum.wsdk.domain.PayInfor;
import com.sum.wsdk.domain.RoleInfo;
import com.sum.wsdk.domain.UserInfo;
import com.telnorel.publishsdk.channel.YGChannelAdapterBase;
import com.telnorel.publishsdk.model.YGAntiAddictionStatus;
import com.telnorel.publishsdk.model.YGPayInfo;
import com.telnorel.publishsdk.model.YGPayOrder;
import com.telnorel.publishsdk.model.YGPlatformError;
import com.telnorel.publishsdk.model.YGRoleAction;
import com.telnorel.publishsdk.model.YGRoleInfo;

import java.util.HashMap;
import java.util.Map;

public final class YGChannelAdapter extends YGChannelAdapterBase {
    private static final long RESTART_DELAY_MILLIS = 1000;
    private static final String PLATFORM_SDK_VERSION = "1.0";
    private static final String DEFAULT_PLATFORM_KEY = "yangkang";
    /**
     * Set only in initSDK; doLogin uses it, while most other calls fetch WsdkManger.getInstance
     * again.
     */
    private WsdkManger wsdkManger;

    @Override
    public String getPlatformKey() {
        // Tries "channel_key" first, then "channelKey", then the fixed default. If neither key is
        // present, the default is returned.
        return stringParam(getPlatformSDKParams(), "channel_key", stringParam(getPlatformSDKParams(), "channelKey", DEFAULT_PLATFORM_KEY));
    }

    @Override
    protected void initSDK() {
        final Activity activity = getActivity();
        // Without an Activity, init failure is reported and no SDK call is made, so wsdkManger
        // stays null.
        if (activity == null) {
            doInitSDKFailure(YGPlatformError.initFailure("扬康初始化失败：Activity为空"));
            return;
        }
        this.wsdkManger = WsdkManger.getInstance(activity);
        this.wsdkManger.onCreate(activity);
        this.wsdkManger.setLoginLinstener(new WsdkManger.LoginLinstener() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                Map<String, String> map = new HashMap<>();
                // A null userInfo still leads to login verification, just with empty username,
                // login time and token.
                map.put("username", userInfo == null ? "" : userInfo.getUsername());
                map.put("logintime", userInfo == null ? "" : userInfo.getLogin_time());
                map.put("token", userInfo == null ? "" : userInfo.getToken());
                YGChannelAdapter.this.doLoginVerify(map);
            }

            @Override
            public void onFailed(String message) {
                // The SDK's failure message is dropped; only a generic login failure is reported.
                YGChannelAdapter.this.doLoginFailure(YGPlatformError.loginFailure());
            }
        });
        this.wsdkManger.setPayLinstener(new WsdkManger.PayLinstener() {
            @Override
            public void onSuccess(String cpOrderId) {
                YGChannelAdapter.this.doPaySuccess();
            }

            @Override
            public void onCancel(String cpOrderId) {
                // Cancelling is reported with the PAY_CANCEL code, apart from generic failure; the
                // order id given by the SDK is not used in any of these cases.
                YGChannelAdapter.this.doPayFailure(new YGPlatformError(YGPlatformError.PAY_CANCEL, "扬康支付取消"));
            }

            @Override
            public void onFailed(String cpOrderId) {
                YGChannelAdapter.this.doPayFailure(YGPlatformError.payFailure());
            }
        });
        this.wsdkManger.setInitLinstener(new WsdkManger.InitLinstener() {
            @Override
            public void onSuccess() {
                YGChannelAdapter.this.doInitSDKSuccess();
            }

            @Override
            public void onFailed() {
                YGChannelAdapter.this.doInitSDKFailure(YGPlatformError.initFailure("SDK init fail"));
            }
        });
        this.wsdkManger.setLoginOutLinstener(new WsdkManger.LoginOutLinstener() {
            @Override
            public void onSuccess() {
                // Logout passes true so login is reopened; a successful user switch passes false
                // and only reports logout.
                YGChannelAdapter.this.handleSwitchAccount(true);
            }

            @Override
            public void onFailed() {
                YGChannelAdapter.this.doAccountSwitchFailure(YGPlatformError.accountSwitchFailure());
            }
        });
        this.wsdkManger.setSwitchUserLinstener(new WsdkManger.SwitchUserLinstener() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                YGChannelAdapter.this.handleSwitchAccount(false);
            }

            @Override
            public void onFailed() {
                YGChannelAdapter.this.doAccountSwitchFailure(YGPlatformError.accountSwitchFailure());
            }
        });
        // Exit results are received but ignored.
        this.wsdkManger.setExitLinstener(new WsdkManger.ExitLinstener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed() {
            }
        });
        // Init is called only after every listener is set, so an init result delivered at once
        // still reaches the init listener.
        this.wsdkManger.init(activity);
    }

    @Override
    public void doLogin() {
        super.doLogin();
        // If the SDK has not finished init, this returns without reporting any login result.
        if (!isSDKInitialized()) {
            return;
        }
        final Activity activity = getActivity();
        if (activity == null || this.wsdkManger == null) {
            doLoginFailure(YGPlatformError.loginFailure());
        } else {
            // The SDK login is posted to the main looper, so doLogin may be called from any
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    YGChannelAdapter.this.wsdkManger.login(activity);
                }
            });
        }
    }

    @Override
    public void doAccountSwitch() {
        super.doAccountSwitch();
        // The switch reuses handleSwitchAccount with login reopening, the same path as a logout
        // from the SDK.
        handleSwitchAccount(true);
    }

    @Override
    protected void doPayByOrder(YGPayOrder orderOrNull) {
        Activity activityOrNull = getActivity();
        YGPayInfo pendingPayInfo = getPayInfo();
        // Any one of activity, pending pay info or order being missing fails the payment before
        // any SDK call.
        if (activityOrNull == null || pendingPayInfo == null || orderOrNull == null) {
            doPayFailure(YGPlatformError.payFailure());
            return;
        }
        // Price rounded to two decimals.
        double price = Math.round(pendingPayInfo.getProductPriceValue() * 100.0F) / 100.0;
        // The rounded value is used as both amount and unit price with count 1. For example, 6.499
        // becomes 649.9, rounds to 650, and ends as 6.5.
        PayInfor payInfor = new PayInfor();
        payInfor.setAmount(price);
        payInfor.setCount(1);
        payInfor.setPrice(price);
        payInfor.setCpOrderID(orderOrNull.getOrderId());
        // The order id is sent both as the order ID and as the extras field.
        payInfor.setExtrasParams(orderOrNull.getOrderId());
        payInfor.setGameRoleBalance(String.valueOf(pendingPayInfo.getBalance()));
        payInfor.setGoodsdesc(pendingPayInfo.getProductDesc());
        payInfor.setGoodsID(pendingPayInfo.getProductId());
        payInfor.setGoodsName(pendingPayInfo.getProductName());
        payInfor.setPartyName(pendingPayInfo.getPartyName());
        payInfor.setRoleId(pendingPayInfo.getRoleId());
        payInfor.setRoleName(pendingPayInfo.getRoleName());
        payInfor.setServerId(pendingPayInfo.getZoneId());
        payInfor.setServerName(pendingPayInfo.getZoneName());
        payInfor.setUserLevel(String.valueOf(pendingPayInfo.getRoleLevel()));
        payInfor.setVipLevel(String.valueOf(pendingPayInfo.getRoleVipLevel()));
        WsdkManger.getInstance(activityOrNull).pay(activityOrNull, payInfor);
    }

    @Override
    protected void doUpdateRoleInfo(YGRoleInfo roleOrNull, YGRoleAction action) {
        // A null role or missing Activity skips the update silently, and the action type is never
        // looked at.
        if (roleOrNull == null || getActivity() == null) {
            return;
        }
        submitRoleData(roleOrNull);
    }

    @Override
    protected void doPlatformAntiAddiction() {
        // Reports ADULT at once without asking the SDK.
        doAntiAddictionQuerySuccess(YGAntiAddictionStatus.ADULT);
    }

    @Override
    public String getPlatformSDKVersion() {
        return PLATFORM_SDK_VERSION;
    }

    @Override
    public void onResume() {
        // Each lifecycle hook runs the base class first, then forwards to the SDK only when an
        // Activity is present.
        super.onResume();
        if (getActivity() != null) {
            WsdkManger.getInstance(getActivity()).onResume(getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            WsdkManger.getInstance(getActivity()).onStart(getActivity());
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (getActivity() != null) {
            WsdkManger.getInstance(getActivity()).onRestart(getActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null) {
            WsdkManger.getInstance(getActivity()).onPause(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            WsdkManger.getInstance(getActivity()).onStop(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            WsdkManger.getInstance(getActivity()).onDestroy(getActivity());
        }
    }

    @Override
    public void onNewIntent(Intent intentOrNull) {
        super.onNewIntent(intentOrNull);
        if (getActivity() != null) {
            // The intent is forwarded even when null; only the Activity is checked.
            WsdkManger.getInstance(getActivity()).onNewIntent(intentOrNull);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataOrNull) {
        super.onActivityResult(requestCode, resultCode, dataOrNull);
        if (getActivity() != null) {
            WsdkManger.getInstance(getActivity()).onActivityResult(requestCode, resultCode, dataOrNull);
        }
    }

    private void submitRoleData(YGRoleInfo role) {
        // Only balance, party name, role name, role id, level, zone and VIP level come from the
        // role. Gender, power, party id, party role name and profession are fixed strings, and the
        // friend list is empty.
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setFriendlist("");
        roleInfo.setGameRoleBalance(String.valueOf(role.getBalance()));
        roleInfo.setGameRoleGender("男");
        roleInfo.setGameRolePower("999");
        roleInfo.setPartyId("工会id无");
        roleInfo.setPartyName(role.getPartyName());
        roleInfo.setPartyRoleName("角色帮派id");
        roleInfo.setRoleName(role.getRoleName());
        roleInfo.setPartyRoleId(role.getRoleId());
        // Creation time is the current time in whole seconds at each submission, e.g. 12345 ms
        // gives 12, so repeat submissions send different values.
        roleInfo.setRoleCreateTime(String.valueOf(System.currentTimeMillis() / 1000));
        roleInfo.setProfession("职业名称");
        roleInfo.setProfessionId("职业ID");
        roleInfo.setRoleLevel(String.valueOf(role.getRoleLevel()));
        roleInfo.setRoleId(role.getRoleId());
        roleInfo.setServerId(role.getZoneId());
        roleInfo.setServerName(role.getZoneName());
        roleInfo.setVipLevel(String.valueOf(role.getRoleVipLevel()));
        WsdkManger.getInstance(getActivity()).setRoleInfo(roleInfo);
    }

    private void handleSwitchAccount(boolean reopenLogin) {
        // The parameter defaults to "1". Only an exact "1" keeps the in-game switch; any other
        // value restarts the game.
        if ("1".equals(stringParam(getPlatformSDKParams(), "is_switch_account", "1"))) {
            doAccountSwitchLogoutSuccess();
            if (reopenLogin) {
                // Login is reopened 2000 ms after logout success is reported.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        YGChannelAdapter.this.doLogin();
                    }
                }, 2000L);
                return;
            }
            return;
        }
        // With in-game switching turned off, the process is ended instead.
        restartGame();
    }

    private void restartGame() {
        final Activity activity = getActivity();
        if (activity == null) {
            // With no Activity to show a dialog on, the base class is asked to exit the game.
            doGameExit();
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity).setTitle("切换账号成功,请重新启动游戏").show();
                    // After RESTART_DELAY_MILLIS (1000 ms) the activity finishes and the process
                    // exits, so the dialog is visible only briefly.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.finish();
                            System.exit(0);
                        }
                    }, RESTART_DELAY_MILLIS);
                }
            });
        }
    }

    private String stringParam(Map<String, Object> paramsOrNull, String keyOrNull, String fallback) {
        // A null map or a missing or null value gives the fallback; anything else is turned into
        // text, e.g. Integer 1 becomes "1".
        return (paramsOrNull == null || paramsOrNull.get(keyOrNull) == null) ? fallback : String.valueOf(paramsOrNull.get(keyOrNull));
    }
}
