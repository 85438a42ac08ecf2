/*
 * Drives the sign-in flow through the adapter class that YGChannelAdapterBase.load finds by name,
 * under Robolectric. The test's callback stores each event by name. The account pages are clicked
 * through by resource id name, and the stored loginVerify data is then checked. After the steps
 * that post work to the main thread, idle() runs that work, so the next lookup sees the page it
 * produced.
 */
package com.telnorel.channeladapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;
import com.selroza.sdk.util.SharedPrefs;
import com.telnorel.publishsdk.channel.YGChannelAdapterBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

/** The channel SDK's login shows the account pages; the chosen sub-account reaches login verification. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginVerifyTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
        // AsyncTask work then runs at once on the calling thread, so anything a click starts this
        // way is finished before the following idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // userinfo is static, so a fresh object keeps sign-in state from one test out of the next.
        WancmsSDKAppService.userinfo = new WancmsSDKAppService.UserInfo();
    }

    @After
    public void tearDown() {
        // Stopping the server frees the fixed port before the next setUp starts it on that port
        // again.
        server.stop();
    }

    @Test
    public void chosenSubAccountReachesLoginVerify() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, Object> events = new HashMap<>();
        // events::put serves as the Callback: each event's data is kept under its name, and a
        // later event with the same name replaces the earlier one.
        YGChannelAdapterBase adapter = YGChannelAdapterBase.load(activity, new HashMap<>(), events::put);
        idle();
        adapter.doLogin();
        idle();
        SharedPrefs.putValue(activity, "isAgreePrivacy", true);
        // The username is read from the field as the page shows it; the test types nothing.
        String name = ((TextView) find(activity, "et_username")).getText().toString();
        find(activity, "sumbit").performClick();
        idle();
        // This adds an entry for this username and game before continuing, so the list clicked
        // below has a row at position 0.
        GetDataImpl.getInstance(activity).addtrumpet(new JSONObject().put("z", name)
                .put("c", WancmsSDKAppService.gameid).put("x", "战神").toString());
        find(activity, "tv_success_continue").performClick();
        idle();
        ((ListView) find(activity, "trumpet_listview")).performItemClick(null, 0, 0);
        find(activity, "tv_bind_skip").performClick();

        @SuppressWarnings("unchecked")
        Map<String, String> verify = (Map<String, String>) events.get("loginVerify");
        // The chosen row's username is the registered name with the suffix _1, so a name of ab123
        // gives ab123_1.
        assertEquals(name + "_1", verify.get("username"));
        assertTrue(verify.get("logintime").matches("\\d+"));
        assertTrue(verify.get("token").matches("[0-9a-f]{32}"));
        // findViewById gives null once the list is detached, so this checks that the list left the
        // hierarchy after the choice.
        assertNull(find(activity, "trumpet_listview"));
    }

    private static void idle() {
        // With the main looper paused, posted tasks run only when it is idled, which this does for
        // all tasks due so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.view.View find(Activity activity, String id) {
        // Views are named by their resource name and turned into an id through MResource; a view
        // that is not in the current hierarchy gives null.
        return activity.findViewById(MResource.getIdByName(activity, "id", id));
    }
}
