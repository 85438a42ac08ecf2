package com.sum.wsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.sum.wsdk.domain.UserInfo;
import com.telnorel.publishsdk.channel.YGChannelAdapterBase;
import com.telnorel.publishsdk.model.YGAntiAddictionStatus;
import com.telnorel.publishsdk.model.YGPayInfo;
import com.telnorel.publishsdk.model.YGPayOrder;
import com.telnorel.publishsdk.model.YGPlatformError;
import com.telnorel.publishsdk.model.YGRoleAction;
import com.telnorel.publishsdk.model.YGRoleInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The channel adapter as the publisher framework loads and drives it, against the channel SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChannelAdapterTest {
    /**
     * The value for events.get(i) is data.get(i); the two lists always grow together.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Object> data = new ArrayList<>();
    /**
     * The adapter reads this map again after loading, so changes a test makes later still take
     * effect, as the platform-key checks show.
     */
    private final Map<String, Object> params = new HashMap<>();
    private Activity activity;
    private WsdkManger sdk;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The adapter registers its listeners on this instance, which lets tests fire SDK answers
        // directly.
        sdk = WsdkManger.getInstance(activity);
    }

    private YGChannelAdapterBase load(Activity on) {
        YGChannelAdapterBase adapter = YGChannelAdapterBase.load(on, params, (event, value) -> {
            events.add(event);
            data.add(value);
        });
        // Runs the main-thread work posted during load, so init events are recorded before the
        // adapter is returned.
        idle();
        return adapter;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails with the whole event list when the event is absent; otherwise returns the value of its
     * latest occurrence.
     */
    private Object last(String event) {
        assertTrue(events + " lacks " + event, events.contains(event));
        return data.get(events.lastIndexOf(event));
    }

    @Test
    public void initSucceedsThroughTheSdkAndFailsWithoutActivity() {
        YGChannelAdapterBase adapter = load(activity);
        assertEquals("initSuccess", events.get(0));
        assertTrue(adapter.isSDKInitialized());

        events.clear();
        data.clear();
        // A null activity yields initFailure with a message instead of an exception.
        load(null);
        assertEquals("扬康初始化失败：Activity为空", ((YGPlatformError) last("initFailure")).getMessage());
    }

    @Test
    public void loginResultReachesVerificationOrFailure() {
        YGChannelAdapterBase adapter = load(activity);
        // The UserInfo fields become username, logintime and token in the verification map, and a
        // null user gives an empty username.
        sdk.loginLinstener.onSuccess(new UserInfo("u100", "1700000000", "sign1"));
        Map<?, ?> verify = (Map<?, ?>) last("loginVerify");
        assertEquals("u100", verify.get("username"));
        assertEquals("1700000000", verify.get("logintime"));
        assertEquals("sign1", verify.get("token"));
        sdk.loginLinstener.onSuccess(null);
        assertEquals("", ((Map<?, ?>) last("loginVerify")).get("username"));

        sdk.loginLinstener.onFailed("no");
        assertEquals(YGPlatformError.LOGIN_FAILURE, ((YGPlatformError) last("loginFailure")).getCode());

        // Without an activity, doLogin reports a second loginFailure.
        adapter.setActivity(null);
        adapter.doLogin();
        assertEquals(2, events.stream().filter("loginFailure"::equals).count());
    }

    @Test
    public void payBuildsTheRequestAndMapsEachAnswer() {
        YGChannelAdapterBase adapter = load(activity);
        YGPayInfo info = new YGPayInfo();
        // 6.005f rounds to two decimals as 6.01, and that value is used for both price and amount.
        info.productPriceValue = 6.005f;
        info.productId = "gem60";
        info.productName = "60钻石";
        info.roleId = "r1";
        info.roleLevel = 12;
        info.zoneId = "3";
        adapter.pay(info, new YGPayOrder("o-1"));
        idle();
        assertEquals(YGPlatformError.PAY_FAILURE, ((YGPlatformError) last("payFailure")).getCode());
        assertEquals(6.01, sdk.lastPay.price, 1e-9);
        assertEquals(6.01, sdk.lastPay.amount, 1e-9);
        assertEquals(1, sdk.lastPay.count);
        // The order id serves as both cpOrderID and the extras, and the integer role level 12
        // becomes the string "12".
        assertEquals("o-1", sdk.lastPay.cpOrderID);
        assertEquals("o-1", sdk.lastPay.extrasParams);
        assertEquals("gem60", sdk.lastPay.goodsID);
        assertEquals("3", sdk.lastPay.serverId);
        assertEquals("12", sdk.lastPay.userLevel);

        sdk.payLinstener.onCancel("o-1");
        // A cancel from the SDK maps to error code 22.
        assertEquals(22, ((YGPlatformError) last("payFailure")).getCode());
        sdk.payLinstener.onSuccess("o-1");
        assertTrue(events.contains("paySuccess"));

        events.clear();
        data.clear();
        sdk.lastPay = null;
        // A null order fails before any request reaches the SDK, so lastPay stays null.
        adapter.pay(info, null);
        assertEquals(YGPlatformError.PAY_FAILURE, ((YGPlatformError) last("payFailure")).getCode());
        assertEquals(null, sdk.lastPay);
    }

    @Test
    public void logoutReopensLoginAfterTwoSecondsAndSwitchDoesNot() {
        load(activity);
        events.clear();
        data.clear();
        // A logout emits accountSwitchLogout at once, and login follows two seconds later: not yet
        // at 1900 ms, but by 2100 ms it has.
        sdk.loginOutLinstener.onSuccess();
        assertEquals("accountSwitchLogout", events.get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(!events.contains("login"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(events.contains("login"));

        events.clear();
        data.clear();
        // A user switch emits accountSwitchLogout but never reopens login, even after three
        // seconds.
        sdk.switchUserLinstener.onSuccess(new UserInfo("u2", "1", "s"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("[accountSwitchLogout]", events.toString());
    }

    @Test
    public void switchWithoutInPlaceSwitchRestartsTheGame() {
        // With is_switch_account set to "0", a logout shows a restart dialog instead of emitting
        // accountSwitchLogout.
        params.put("is_switch_account", "0");
        YGChannelAdapterBase adapter = load(activity);
        sdk.loginOutLinstener.onSuccess();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("切换账号成功,请重新启动游戏", shadowOf(dialog).getTitle().toString());
        assertTrue(!events.contains("accountSwitchLogout"));

        adapter.setActivity(null);
        // A user switch with no activity reports gameExit.
        sdk.switchUserLinstener.onSuccess(null);
        assertTrue(events.contains("gameExit"));
    }

    @Test
    public void roleReportAntiAddictionKeyVersionAndLifecycle() {
        YGChannelAdapterBase adapter = load(activity);
        YGRoleInfo role = new YGRoleInfo();
        role.roleId = "r9";
        role.roleName = "勇士";
        role.roleLevel = 30;
        role.roleVipLevel = 2;
        role.balance = 88;
        role.zoneName = "一区";
        // Numeric role fields become strings, roleId also fills partyRoleId and the gender is
        // always "男".
        adapter.updateRoleInfo(role, YGRoleAction.LEVEL_UP);
        assertEquals("r9", sdk.lastRole.roleId);
        assertEquals("r9", sdk.lastRole.partyRoleId);
        assertEquals("30", sdk.lastRole.roleLevel);
        assertEquals("2", sdk.lastRole.vipLevel);
        assertEquals("88", sdk.lastRole.gameRoleBalance);
        assertEquals("一区", sdk.lastRole.serverName);
        assertEquals("男", sdk.lastRole.gameRoleGender);

        adapter.queryAntiAddiction();
        assertEquals(YGAntiAddictionStatus.ADULT, last("antiAddiction"));
        assertEquals("1.0", adapter.getPlatformSDKVersion());

        // The key defaults to "yangkang"; channelKey overrides it, and channel_key wins over both
        // but only when it is non-null.
        assertEquals("yangkang", adapter.getPlatformKey());
        params.put("channelKey", "b");
        assertEquals("b", adapter.getPlatformKey());
        params.put("channel_key", null);
        assertEquals("b", adapter.getPlatformKey());
        params.put("channel_key", "a");
        assertEquals("a", adapter.getPlatformKey());

        // Lifecycle calls are forwarded to the SDK only while an activity is set, so onResume
        // without one leaves the last recorded call unchanged.
        adapter.onPause();
        assertEquals("onPause", sdk.lastLifecycle);
        adapter.onActivityResult(1, 2, null);
        assertEquals("onActivityResult", sdk.lastLifecycle);
        adapter.setActivity(null);
        adapter.onResume();
        assertEquals("onActivityResult", sdk.lastLifecycle);
    }
}
