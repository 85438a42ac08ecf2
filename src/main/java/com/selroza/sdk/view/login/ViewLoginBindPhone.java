/*
 * Each getInstance call inflates the bind-phone layout anew and wires four buttons. Back and skip
 * hand the view straight to the listener. Don't-remind stores its flag first and then continues.
 * Confirm sends the typed number to the server. Adding containerView to the screen and removing it
 * is left to the listener's owner.
 */
package com.selroza.sdk.view.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;
import com.selroza.sdk.util.SaveUserInfoManager;
import com.selroza.sdk.util.SharedPrefs;

/**
 * The prompt to bind a phone to the account, shown over the sub-account page. Showing it stamps
 * "login_bind_phone_time" (asked again after a day); "don't remind again" sets "bind_no_tip".
 */
public class ViewLoginBindPhone {
    public View containerView;

    private ViewLoginBindPhone(Activity activity, LoginBindPhoneListener listener) {
        containerView = activity.getLayoutInflater().inflate(MResource.getIdByName(activity, "layout", "view_login_bind_phone"), null);
        // A view inflated with no parent has no layout params, so full-screen params are set here
        // before the host adds it.
        containerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The stamp is written when the prompt is built, not when it is answered, as milliseconds
        // in a String.
        SharedPrefs.putValue(activity, "login_bind_phone_time", String.valueOf(System.currentTimeMillis()));
        // The field is read only when confirm is tapped, so the number sent is whatever was typed
        // at that moment.
        EditText phone = containerView.findViewById(MResource.getIdByName(activity, "id", "et_bind_phone"));
        view(activity, "tv_bind_back").setOnClickListener(v -> listener.back(containerView));
        view(activity, "tv_bind_skip").setOnClickListener(v -> listener.goGame(containerView));
        view(activity, "tv_bind_no_tip").setOnClickListener(v -> {
            // The flag is saved as "1" through SaveUserInfoManager, so it lands in the same
            // SharedPrefs file as the timestamp.
            SaveUserInfoManager.getInstance(activity).save("bind_no_tip", "1");
            listener.goGame(containerView);
        });
        // The typed text is passed on unchanged, even when empty; any rejection comes back as the
        // server's message.
        view(activity, "tv_bind_confirm").setOnClickListener(v -> bind(activity, listener, phone.getText().toString()));
    }

    public static ViewLoginBindPhone getInstance(Activity activity, LoginBindPhoneListener listener) {
        return new ViewLoginBindPhone(activity, listener);
    }

    private View view(Activity activity, String id) {
        return containerView.findViewById(MResource.getIdByName(activity, "id", id));
    }

    /** Binds the phone on the server; on success the account carries it and the player goes on. */
    private void bind(Activity activity, LoginBindPhoneListener listener, String phone) {
        // The loading view goes up before the task starts. It comes down first thing in
        // onPostExecute, on the main thread, whatever the result.
        WindowLogin.getInstance(activity).showLoadSelf();
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... params) {
                // bindPhone blocks on the network, so it runs on the task's background thread.
                return GetDataImpl.getInstance(activity).bindPhone(phone);
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                WindowLogin.getInstance(activity).hideLoadSelf();
                // Only code 1 counts as bound. The number is then copied onto the shared user
                // info, so later pages see it without another fetch.
                if (result.code == 1) {
                    WancmsSDKAppService.userinfo.phone = phone;
                    listener.goGame(containerView);
                } else {
                    // Any other code shows the server's message, or a fixed bind-failed text when
                    // there is none, and leaves the prompt open for another try.
                    Toast.makeText(activity, result.msg == null ? "绑定失败" : result.msg, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    public interface LoginBindPhoneListener {
        void back(View view);

        void goGame(View view);
    }
}
