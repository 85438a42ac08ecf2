/*
 * Drives the quick-register and sub-account pages inside a Robolectric activity against a
 * StandInServer started fresh for each test on its fixed port. setUp runs AsyncTasks inline and
 * resets the SDK's static user info, game info, channel type and click throttle, so each test
 * starts signed out and its first click is not swallowed. Pages report sign-ins through listeners
 * that append to signedIn, and the tests count those entries. Dialogs and toasts are read through
 * Robolectric shadows after the main looper is idled.
 */
package com.selroza.sdk.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;
import com.selroza.sdk.util.SaveUserInfoManager;
import com.selroza.sdk.util.SharedPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The quick register and sub-account pages against the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginPagesTest {
    private StandInServer server;
    private Activity activity;
    private final List<String> signedIn = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
        // Running AsyncTask work on the calling thread makes the pages' background requests finish
        // inside the click that started them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        WancmsSDKAppService.userinfo = new WancmsSDKAppService.UserInfo();
        WancmsSDKAppService.gameInfo = new WancmsSDKAppService.GameInfo();
        AppUtil.mChannelType = null;
        // Zeroing lastClickTime resets the double-click guard, so the first click in a test is not
        // dropped as a repeat.
        ReflectionHelpers.setStaticField(AppUtil.class, "lastClickTime", 0L);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T find(View root, String id) {
        // Ids are looked up by name through MResource. A view that is gone gives null, which the
        // tests use to check that a panel has closed.
        return root.findViewById(MResource.getIdByName(activity, "id", id));
    }

    private String text(View root, String id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    private View quickRegister() {
        // Each sign-in from this page is recorded as user/password.
        View page = ViewLoginQuickRegister.getInstance(activity, (u, p) -> signedIn.add(u + "/" + p)).containerView;
        activity.setContentView(page);
        idle();
        return page;
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void quickRegisterProposesNameAndSignsInAfterConsent() {
        View page = quickRegister();
        String proposed = text(page, "et_username");
        // The page proposes a user name of u plus six digits, along with a six-digit password,
        // before any input.
        assertTrue(proposed.matches("u\\d{6}"));
        assertTrue(text(page, "et_password").matches("\\d{6}"));
        // tv_generate replaces the proposed name with a different one.
        find(page, "tv_generate").performClick();
        idle();
        String name = text(page, "et_username");
        String password = text(page, "et_password");
        assertNotEquals(proposed, name);

        // Submitting before consent brings up the privacy dialog. Accepting it stores
        // isAgreePrivacy, registers the account, and shows the success panel with the entered
        // credentials.
        find(page, "sumbit").performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(SharedPrefs.getValue(activity, "isAgreePrivacy", false));
        assertEquals("账号：" + name, text(page, "tv_success_username"));
        assertEquals("密码：" + password, text(page, "tv_success_password"));
        // Continue signs in once with those credentials and takes the success panel away.
        find(page, "tv_success_continue").performClick();
        assertEquals(List.of(name + "/" + password), signedIn);
        assertNull(find(page, "tv_success_continue"));
    }

    @Test
    public void quickRegisterRefusals() {
        View page = quickRegister();
        EditText name = find(page, "et_username");
        EditText password = find(page, "et_password");
        // Declining the privacy dialog only shows a toast, and no account is created.
        find(page, "sumbit").performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("请同意隐私政策后再进行登录", ShadowToast.getTextOfLatestToast());
        assertNull(find(page, "tv_success_continue"));

        // With consent stored and both fields empty, the password is checked first and then the
        // user name.
        SharedPrefs.putValue(activity, "isAgreePrivacy", true);
        password.setText("");
        name.setText("");
        find(page, "sumbit").performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        password.setText("123456");
        find(page, "sumbit").performClick();
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());

        // taken1 is registered directly through the API, so the page's attempt with the same name
        // is refused with the server's message.
        GetDataImpl.getInstance(activity).register("taken1", "654321", "other");
        name.setText("taken1");
        find(page, "sumbit").performClick();
        idle();
        assertEquals("用户名已存在", ShadowToast.getTextOfLatestToast());
        assertTrue(signedIn.isEmpty());
    }

    @Test
    public void eyeSwapsIconAndMasking() {
        View page = quickRegister();
        ImageView eye = find(page, "iv_pwdishow");
        EditText password = find(page, "et_password");
        int open = MResource.getIdByName(activity, "drawable", "wancms_login_eyes_open");
        // The eye starts open with the password shown. Each click swaps the icon and switches
        // between masked and visible input.
        assertEquals(open, shadowOf(eye.getDrawable()).getCreatedFromResId());
        eye.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertEquals(MResource.getIdByName(activity, "drawable", "wancms_login_eyes_close"),
                shadowOf(eye.getDrawable()).getCreatedFromResId());
        eye.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        assertEquals(open, shadowOf(eye.getDrawable()).getCreatedFromResId());
    }

    /** An account with {@code subs} sub-accounts on the server, signed in on the pages. */
    private String account(int subs) throws Exception {
        // Creates a user through one-key register and registers it with password 123456. It then
        // adds subs sub-accounts named 小号0, 小号1 and so on for the current game, and sets the user
        // as signed in.
        GetDataImpl api = GetDataImpl.getInstance(activity);
        String name = api.UserOneKeyRegister().username;
        api.register(name, "123456", "device");
        for (int i = 0; i < subs; i++) {
            // The request JSON carries the user name under z, the game id under c and the nickname
            // under x.
            api.addtrumpet(new JSONObject().put("z", name).put("c", WancmsSDKAppService.gameid).put("x", "小号" + i).toString());
        }
        WancmsSDKAppService.userinfo.username = name;
        return name;
    }

    private View trumpet() {
        View page = ViewLoginTrumpet.getInstance(activity, new ViewLoginTrumpet.LoginTrumpetListener() {
            @Override
            public void backToLogin(View view, String name, long time, String sign) {
                // Records each sign-in as name/time/sign; back records the word back.
                signedIn.add(name + "/" + time + "/" + sign);
            }

            @Override
            public void back(View view) {
                signedIn.add("back");
            }
        }).containerView;
        activity.setContentView(page);
        idle();
        return page;
    }

    private String row(ListView list, int i, String id) {
        // Builds a fresh row view for position i from the adapter, with no recycled view, and
        // reads one text from it.
        return text(list.getAdapter().getView(i, null, list), id);
    }

    @Test
    public void trumpetPageListsSubAccountsAndSignsInWithTheChosenOne() throws Exception {
        String name = account(2);
        WancmsSDKAppService.userinfo.phone = "13812345678";
        // Saving 小号1 as the last used sub-account makes its row show [上次使用].
        SaveUserInfoManager.getInstance(activity).save("last_login_small_account", "小号1");
        View page = trumpet();
        assertEquals("账号：" + name, text(page, "trumpet_username"));
        // The phone is masked to its first three and last four digits.
        assertEquals("手机：138****5678", text(page, "trumpet_phone"));
        ListView list = find(page, "trumpet_listview");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("小号0", row(list, 0, "lv_trumpet_username"));
        assertEquals("", row(list, 0, "tv_flag"));
        assertEquals("[上次使用]", row(list, 1, "tv_flag"));
        assertTrue(WancmsSDKAppService.gameInfo.shareGameUrl.endsWith("/share/2"));

        // Picking row 0, 小号0, signs in as the user name plus _1, with a numeric time and a
        // 32-character hex sign. It also sets uid to 1, the login flag and the last used
        // sub-account.
        list.performItemClick(null, 0, 0);
        assertEquals(1, signedIn.size());
        assertTrue(signedIn.get(0).matches(name + "_1/\\d+/[0-9a-f]{32}"));
        assertEquals("1", WancmsSDKAppService.userinfo.uid);
        assertTrue(WancmsSDKAppService.isLogin);
        assertEquals("小号0", SaveUserInfoManager.getInstance(activity).get("last_login_small_account"));
        // Picking another row straight after does not add a second sign-in.
        list.performItemClick(null, 1, 1);
        assertEquals(1, signedIn.size());
    }

    @Test
    public void bindPromptAtMostOnceADayAndNotAfterDontRemind() throws Exception {
        // With no phone on record, picking a row first shows the bind-phone prompt and stamps
        // login_bind_phone_time. The sign-in happens only when the prompt is left.
        account(1);
        View page = trumpet();
        ListView list = find(page, "trumpet_listview");
        list.performItemClick(null, 0, 0);
        // The stamp is in milliseconds and falls within the last minute.
        long stamped = Long.parseLong(SharedPrefs.getValue(activity, "login_bind_phone_time", "0"));
        assertTrue(System.currentTimeMillis() - stamped < 60_000);
        find(page, "tv_bind_skip").performClick();
        assertEquals(1, signedIn.size());
        assertNull(find(page, "tv_bind_skip"));
        // Within a day of the stamp the prompt is skipped, so the pick signs in directly.
        list.performItemClick(null, 0, 0);
        assertEquals(2, signedIn.size());

        // Clearing the stamp brings the prompt back. tv_bind_back closes it without signing in.
        SharedPrefs.putValue(activity, "login_bind_phone_time", "0");
        list.performItemClick(null, 0, 0);
        find(page, "tv_bind_back").performClick();
        assertNull(find(page, "tv_bind_skip"));
        assertEquals(2, signedIn.size());

        SharedPrefs.putValue(activity, "login_bind_phone_time", "0");
        list.performItemClick(null, 0, 0);
        ((EditText) find(page, "et_bind_phone")).setText("12345");
        find(page, "tv_bind_confirm").performClick();
        idle();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) find(page, "et_bind_phone")).setText("13912345678");
        find(page, "tv_bind_confirm").performClick();
        idle();
        assertEquals("13912345678", WancmsSDKAppService.userinfo.phone);
        assertEquals("手机：13912345678", text(page, "trumpet_phone"));
        assertEquals(3, signedIn.size());

        // tv_bind_no_tip signs in as well.
        WancmsSDKAppService.userinfo.phone = "";
        SharedPrefs.putValue(activity, "login_bind_phone_time", "0");
        list.performItemClick(null, 0, 0);
        find(page, "tv_bind_no_tip").performClick();
        assertEquals(4, signedIn.size());
        SharedPrefs.putValue(activity, "login_bind_phone_time", "0");
        // With don't remind set, the prompt stays away even after the stamp is cleared. The click
        // guard is reset first so this pick is not dropped as a quick repeat.
        ReflectionHelpers.setStaticField(AppUtil.class, "lastClickTime", 0L);
        list.performItemClick(null, 0, 0);
        assertNull(find(page, "tv_bind_skip"));
        assertEquals(5, signedIn.size());
    }

    @Test
    public void addSubAccountsUpToTenAndExplainAndLeave() throws Exception {
        // Nine sub-accounts leave room for exactly one more under the limit of ten.
        account(9);
        View page = trumpet();
        ListView list = find(page, "trumpet_listview");
        assertEquals(9, list.getAdapter().getCount());
        find(page, "trumpet_add").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty nickname is refused with a toast and the dialog stays open.
        find(dialog.getWindow().getDecorView(), "tv_confirm").performClick();
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) find(dialog.getWindow().getDecorView(), "et_nick")).setText("新号");
        // A valid nickname closes the dialog and appends the new sub-account as the tenth row.
        find(dialog.getWindow().getDecorView(), "tv_confirm").performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("新号", row(list, 9, "lv_trumpet_username"));

        find(page, "trumpet_add").performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), "et_nick")).setText("再一个");
        // The eleventh is refused with the server's message and the list keeps ten rows.
        find(dialog.getWindow().getDecorView(), "tv_confirm").performClick();
        idle();
        assertEquals("每个游戏最多可创建10个小号", ShadowToast.getTextOfLatestToast());
        assertEquals(10, list.getAdapter().getCount());

        find(page, "trumpet_introduce").performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("小号说明", text(dialog.getWindow().getDecorView(), "tv_title"));
        // The explanation dialog shows only its confirm button; cancel is hidden.
        assertEquals(View.GONE, find(dialog.getWindow().getDecorView(), "tv_cancel").getVisibility());
        find(dialog.getWindow().getDecorView(), "tv_confirm").performClick();
        assertFalse(dialog.isShowing());

        // Finish leaves through back, and it is the only event recorded in this test.
        find(page, "trumpet_finish").performClick();
        assertEquals(List.of("back"), signedIn);
    }
}
