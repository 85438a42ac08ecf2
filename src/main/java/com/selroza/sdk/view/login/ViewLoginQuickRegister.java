/*
 * Builds the quick-registration panel of the login window, where a server-generated username and a
 * random six-digit password are pre-filled and the user can submit them to create an account. The
 * constructor inflates the layout, wires every button and editor action, and immediately requests
 * a generated username. Submitting goes through a stored privacy-consent check, then field
 * validation in checkRegister, then the background register call in RegisterSuApi. On success the
 * entered credentials are written into the shared WancmsSDKAppService.userinfo and saved, and
 * login is handed to the supplied LoginLinener, either directly or after a success panel is
 * dismissed.
 */
package com.selroza.sdk.view.login;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.DialogUtil;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;
import com.selroza.sdk.util.SharedPrefs;

import java.security.SecureRandom;

/**
 * Network calls run in AsyncTask instances whose results are applied to the fields and container
 * on the UI thread.
 */
public class ViewLoginQuickRegister {
    private static ViewLoginQuickRegister instance;
    public View containerView;
    private Activity activity;
    private EditText et_password;
    private EditText et_username;
    private TextView sumbit;
    private TextView tv_generate;
    private RelativeLayout rl_container;
    private TextView tv_login_ordinary;
    private TextView tv_login_phone;
    private ImageView iv_pwdishow;
    /**
     * Tracks the state the eye icon toggles from; starts true, so the first tap switches the field
     * to masked input with the closed-eye icon.
     */
    private boolean is_pwdshow = true;
    private WindowLogin.LoginLinener loginLinener;

    public ViewLoginQuickRegister(final Activity activity, WindowLogin.LoginLinener loginLinener) {
        this.activity = activity;
        this.loginLinener = loginLinener;
        containerView = activity.getLayoutInflater().inflate(MResource.getIdByName(activity, "layout", "view_login_quick_register"), null);
        rl_container = containerView.findViewById(MResource.getIdByName(activity, "id", "rl_container"));
        iv_pwdishow = containerView.findViewById(MResource.getIdByName(activity, "id", "iv_pwdishow"));
        iv_pwdishow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (is_pwdshow) {
                    is_pwdshow = false;
                    iv_pwdishow.setImageResource(MResource.getIdByName(activity, "drawable", "wancms_login_eyes_close"));
                    et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    iv_pwdishow.setImageResource(MResource.getIdByName(activity, "drawable", "wancms_login_eyes_open"));
                    is_pwdshow = true;
                    et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                // Puts the caret back at the end of the text after the input type change.
                Editable etable = et_password.getText();
                Selection.setSelection(etable, etable.length());
            }
        });
        et_password = containerView.findViewById(MResource.getIdByName(activity, "id", "et_password"));
        et_username = containerView.findViewById(MResource.getIdByName(activity, "id", "et_username"));
        sumbit = containerView.findViewById(MResource.getIdByName(activity, "id", "sumbit"));
        sumbit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consent is remembered under "isAgreePrivacy", so the agreement dialog appears
                // only until the user accepts once; cancelling shows a toast and does not
                // register.
                if (!SharedPrefs.getValue(activity, "isAgreePrivacy", false)){
                    DialogUtil.popLoginAgreementView(activity, new DialogUtil.ICallBack() {
                        @Override
                        public void onCancel() {
                            Toast.makeText(activity, "请同意隐私政策后再进行登录", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onOkClick() {
                            SharedPrefs.putValue(activity, "isAgreePrivacy", true);
                            checkRegister();
                        }
                    });
                }else {
                    checkRegister();
                }
            }
        });
        tv_generate = containerView.findViewById(MResource.getIdByName(activity, "id", "tv_generate"));
        tv_generate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getUsername();
            }
        });
        // Fills the fields as soon as the panel is built; if the request fails, the fields keep
        // whatever the layout or the user provided.
        getUsername();
        et_username.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next on the username keyboard moves focus to the password; returning true
                // consumes the action so the default handling does not also run.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    et_password.requestFocus();
                    return true;
                }
                return false;
            }
        });
        et_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done only hides the keyboard, it does not submit the form.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(et_password);
                    return true;
                }
                return false;
            }
        });
        tv_login_ordinary = containerView.findViewById(MResource.getIdByName(activity, "id", "tv_login_ordinary"));
        tv_login_ordinary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowLogin.getInstance(activity).setNavigation(WindowLogin.Type.VIEW_LOGIN_ORDINARY);
            }
        });
        tv_login_phone = containerView.findViewById(MResource.getIdByName(activity, "id", "tv_login_phone"));
        tv_login_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowLogin.getInstance(activity).setNavigation(WindowLogin.Type.VIEW_LOGIN_PHONE);
            }
        });
        setFocus();
    }

    /**
     * Shows the window's loading indicator before the request and hides it in onPostExecute, so
     * the two calls bracket every registration attempt.
     */
    private void RegisterSuApi() {
        WindowLogin.getInstance(activity).showLoadSelf();
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... params) {
                // Sends the current field text together with the device identifier from
                // AppUtil.getUniqueId; this runs off the UI thread.
                return GetDataImpl.getInstance(activity).register(et_username.getText().toString(), et_password.getText().toString(), AppUtil.getUniqueId(activity));
            }

            @Override
            protected void onPostExecute(final ResultCode result) {
                super.onPostExecute(result);
                WindowLogin.getInstance(activity).hideLoadSelf();
                // A result code of 1 means success; any other code falls through to the error
                // toast.
                if (result.code == 1) {
                    WancmsSDKAppService.userinfo.username = et_username.getText().toString();
                    // Phone is cleared because this account was created from a username and
                    // password only.
                    WancmsSDKAppService.userinfo.phone = "";
                    WancmsSDKAppService.userinfo.password = et_password.getText().toString();
                    AppUtil.saveUserInfo(activity, et_username.getText().toString(), new AppUtil.SaveCallBack() {
                        @Override
                        public void success(String userName, String userPwd) {
                        }
                    });
                    // For the DouYin channel the success panel is skipped and login starts
                    // immediately with the server-returned credentials.
                    if (AppUtil.mChannelType == AppUtil.ChannelType.DouYin) {
                        loginLinener.SumbitLogin(result.username, result.password);
                        return;
                    }
                    // The success panel is overlaid in rl_container; its back callback removes it
                    // and then logs in, so login waits until the user dismisses it.
                    ViewLoginQuickRegisterSuccess vs = ViewLoginQuickRegisterSuccess.getInstance(activity, new ViewLoginQuickRegisterSuccess.CallBack() {
                        @Override
                        public void back(View view) {
                            rl_container.removeView(view);
                            loginLinener.SumbitLogin(result.username, result.password);
                        }
                    }, result.username, result.password).setType(ViewLoginQuickRegisterSuccess.Type.REGISTER_NORMAL);
                    rl_container.addView(vs.containerView);
                } else {
                    // Falls back to a fixed parameter-error message when the server result carries
                    // no message.
                    Toast.makeText(activity, result.msg == null ? "参数错误" : result.msg, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Each call constructs a fresh panel, inflating a new layout and starting a new username
     * request, and replaces the static reference.
     */
    public static ViewLoginQuickRegister getInstance(Activity activity, WindowLogin.LoginLinener loginLinener) {
        instance = new ViewLoginQuickRegister(activity, loginLinener);
        return instance;
    }

    /**
     * Below Android M there are no runtime permissions, so the check returns true without querying
     * the activity.
     */
    protected boolean checkPermission(String permission) {
        return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Password is checked before username, so when both are empty only the password prompt is
     * shown; the request is sent only when both are non-empty.
     */
    public void checkRegister() {
        String msg = "";
        if (et_password.getText().toString().equals("")) {
            msg = "请输入密码";
        } else if (et_username.getText().toString().equals("")) {
            msg = "请输入用户名";
        } else {
            RegisterSuApi();
            return;
        }
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    public void getUsername() {
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... params) {
                return GetDataImpl.getInstance(activity).UserOneKeyRegister();
            }

            // nextInt(900000) yields 0 to 899999, and adding 100000 gives 100000 to 999999; for
            // example a draw of 0 becomes "100000".
            @Override
            protected void onPostExecute(ResultCode code) {
                super.onPostExecute(code);
                // six-digit generated password
                if (null != code && code.code == 1)
                    setUsername(code.username, (new SecureRandom().nextInt(900000) + 100000) + "");
            }
        }.execute();
    }

    /**
     * The input method service lookup is null-checked before hiding, so a missing service leaves
     * the keyboard as it is.
     */
    public void hideKeyboard(EditText v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the username field and places the caret after any existing text, for example after a
     * generated name.
     */
    public void setFocus() {
        et_username.requestFocus();
        et_username.setSelection(et_username.getText().length());
    }

    /**
     * Overwrites both fields at once, so a fresh generate replaces anything the user had typed.
     */
    public void setUsername(String username, String psd) {
        et_username.setText(username);
        et_password.setText(psd);
    }
}
