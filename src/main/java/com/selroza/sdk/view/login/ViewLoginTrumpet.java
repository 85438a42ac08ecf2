/*
 * Builds an account-selection panel: it inflates a layout, fills a header with the main account's
 * name, masked phone and avatar, and lists trumpet entries fetched from the server. The
 * constructor starts two background requests, one for the trumpet list and one for group share
 * settings, whose results land on the main thread after it returns. Tapping a row copies that
 * entry's credentials into the shared WancmsSDKAppService.userinfo, may overlay a phone-binding
 * panel, then passes the username, login time and sign to LoginTrumpetListener. The adapter reads
 * mDatas by reference, so every change to that list is followed by notifyDataSetChanged.
 */
package com.selroza.sdk.view.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.domain.GroupInfoResult;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.domain.TrumpetResult;
import com.selroza.sdk.ui.WindowLogin;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.CommonDialog;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.MResource;
import com.selroza.sdk.util.SaveUserInfoManager;
import com.selroza.sdk.util.SharedPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewLoginTrumpet {
    /**
     * Holds the most recently built panel; getInstance replaces it on every call instead of
     * returning an existing one.
     */
    private static ViewLoginTrumpet instance;
    public View containerView;
    /**
     * Shared by reference with TrumpetAdapter, so it is mutated in place (clear/addAll) and never
     * reassigned.
     */
    private List<TrumpetResult.DataBean> mDatas;
    private Activity activity;
    private TextView btnAdd, trumpet_introduce, trumpet_finish;
    private TextView tvUsername, tvUserPhone;
    private ImageView iv_avatar;
    private ListView lvTrumpet;
    private LoginTrumpetListener loginTrumpetListener;
    private TrumpetAdapter adapter;
    private RelativeLayout rl_container;
    /**
     * mDatas must exist before initView, because the adapter created there keeps this same list
     * reference; the two fetches run afterwards and fill it asynchronously.
     */
    public ViewLoginTrumpet(Activity activity, LoginTrumpetListener loginTrumpetListener){
        this.activity = activity;
        this.loginTrumpetListener = loginTrumpetListener;
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent; the listener callbacks receive containerView so the caller can
        // attach or remove it.
        containerView = inflater.inflate(MResource.getIdByName(activity, "layout", "view_login_trumpet"), null);
        mDatas = new ArrayList<>();
        initView();
        getTrumpet();
        getGroupSetting();
    }

    /**
     * Long.parseLong throws NumberFormatException if the entry's login_time is not a plain integer
     * string.
     */
    private void backToLoginActivity(int position){
        String name = mDatas.get(position).getUsername();
        long time = Long.parseLong(mDatas.get(position).getLogin_time());
        String sign = mDatas.get(position).getSign();
        loginTrumpetListener.backToLogin(containerView,name,time,sign);
    }

    public static ViewLoginTrumpet getInstance(Activity activity, LoginTrumpetListener loginTrumpetListener){
        instance = new ViewLoginTrumpet(activity,loginTrumpetListener);
        return instance;
    }

    private void initView(){
        rl_container = containerView.findViewById(MResource.getIdByName(activity, "id", "rl_container"));
        tvUsername = containerView.findViewById(MResource.getIdByName(activity, "id", "trumpet_username"));
        // Reads the static userinfo, so the main account must already be logged in and populated
        // before this panel is built.
        tvUsername.setText("账号："+WancmsSDKAppService.userinfo.username);
        tvUserPhone = containerView.findViewById(MResource.getIdByName(activity, "id", "trumpet_phone"));
        String phone = WancmsSDKAppService.userinfo.phone;
        if (TextUtils.isEmpty(phone)){
            tvUserPhone.setText("手机：未绑定");
        }else tvUserPhone.setText("手机："+phone.substring(0,3)+"****"+phone.substring(phone.length()-4,phone.length()));
        iv_avatar = containerView.findViewById(MResource.getIdByName(activity, "id", "iv_avatar"));
        if (!TextUtils.isEmpty(WancmsSDKAppService.userinfo.avatar)){
            // With no avatar URL the bundled default icon is shown instead.
            AppUtil.loadImage(WancmsSDKAppService.userinfo.avatar,iv_avatar,1);
        }else iv_avatar.setImageResource(MResource.getIdByName(activity, "drawable", "aiqu_user_icon"));
        btnAdd = containerView.findViewById(MResource.getIdByName(activity, "id", "trumpet_add"));
        trumpet_finish = containerView.findViewById(MResource.getIdByName(activity, "id", "trumpet_finish"));
        trumpet_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginTrumpetListener.back(containerView);
            }
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonDialog.with(activity)
                        .setContentView(MResource.getIdByName(activity, "layout", "window_add_trumpet_dialog"))
                        .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                        .setGravity(Gravity.CENTER)
                        .setOnClickListener(MResource.getIdByName(activity, "id", "tv_cancel"),
                                (dialog, view) -> dialog.cancel())
                        .setOnClickListener(MResource.getIdByName(activity, "id", "tv_confirm"), new CommonDialog.OnClickListener() {
                            @Override
                            public void onClick(CommonDialog dialog, View view) {
                                TextView etNick =dialog.window.findViewById(MResource.getIdByName(activity,
                                        "id", "et_nick"));
                                Log.i("gmh","etNick = "+etNick.getText());
                                // An empty nickname leaves the dialog open with a toast; otherwise
                                // the request is started and the dialog closes at once without
                                // waiting for the server's answer.
                                if (etNick.getText().length() <= 0){
                                    Toast.makeText(activity, "昵称不能为空", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                addTrumpet(etNick.getText().toString());
                                dialog.cancel();
                            }
                        });
            }
        });
        lvTrumpet = containerView.findViewById(MResource.getIdByName(activity, "id", "trumpet_listview"));
        adapter = new TrumpetAdapter(activity, mDatas);
        lvTrumpet.setAdapter(adapter);
        lvTrumpet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row index doubles as the index into mDatas, since the adapter shows that
                // list in order.
                xiaohaoItemClick(i);
            }
        });
        trumpet_introduce = containerView.findViewById(MResource.getIdByName(activity, "id", "trumpet_introduce"));
        trumpet_introduce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Information-only dialog: the cancel button is hidden, so confirm is the only way
                // to close it.
                CommonDialog.with(activity)
                        .setContentView(MResource.getIdByName(activity, "layout", "window_common_tip"))
                        .setText(MResource.getIdByName(activity, "id", "tv_title"),"小号说明")
                        .setText(MResource.getIdByName(activity, "id", "tv_content"),"每个游戏最多可创建10个小号，不可删除；\n" +
                                "每个小号相互独立，小号出售，小号回收不影响其他小号；\n" +
                                "换区时建议创建新的小号。")
                        .setText(MResource.getIdByName(activity, "id", "tv_confirm"), "好的")
                        .setVisibility(MResource.getIdByName(activity, "id", "tv_cancel"), View.GONE)
                        .setOnClickListener(MResource.getIdByName(activity, "id", "tv_confirm"),
                                new CommonDialog.OnClickListener() {
                                    @Override
                                    public void onClick(CommonDialog dialog, View v) {
                                        dialog.cancel();
                                    }
                                });
            }
        });
    }

    private void showBindDialog(int position){
        // The stored value defaults to "0", so a device that has never saved a time always gets
        // the prompt on its first tap.
        String phoneTime = SharedPrefs.getValue(activity, "login_bind_phone_time", "0");
        long currentTime = System.currentTimeMillis();
        long lastTime = Long.parseLong(phoneTime);
        Log.e("ll","currentTime = "+currentTime+": lastTime = "+lastTime);
        // only prompt for phone binding if at least a day has passed since the last prompt
        if (currentTime - lastTime >= (1000*60*60*24)){
            // The binding panel is stacked inside rl_container over the list. back only removes
            // it, leaving the user on the list with the login not handed off; goGame removes it
            // and continues the login.
            ViewLoginBindPhone loginBindPhone = ViewLoginBindPhone.getInstance(activity, new ViewLoginBindPhone.LoginBindPhoneListener() {
                @Override
                public void back(View view) {
                    rl_container.removeView(view);
                }
                @Override
                public void goGame(View view) {
                    if (!TextUtils.isEmpty(WancmsSDKAppService.userinfo.phone)) {
                        // Shows the phone unmasked, unlike the header built in initView.
                        tvUserPhone.setText("手机："+WancmsSDKAppService.userinfo.phone);
                    }
                    rl_container.removeView(view);
                    backToLoginActivity(position);
                }
            });
            rl_container.addView(loginBindPhone.containerView);
        }else backToLoginActivity(position);
    }

    /**
     * Every branch first records the tapped entry as the last used one (marked in the list by the
     * adapter) and writes its username, login time, sign and uid into the shared userinfo with
     * isLogin set, before any binding prompt or handoff.
     */
    private void xiaohaoItemClick(int position) {
        SaveUserInfoManager.getInstance(activity).save("last_login_small_account", mDatas.get(position).getNickname());
            WancmsSDKAppService.userinfo.subUsername = mDatas.get(position).getUsername();
            WancmsSDKAppService.userinfo.logintime = Long.parseLong(mDatas.get(position).getLogin_time());
            WancmsSDKAppService.userinfo.sign = mDatas.get(position).getSign();
            WancmsSDKAppService.userinfo.uid = mDatas.get(position).getUid();
            Log.i("ll","uid=="+mDatas.get(position).getUid());
            WancmsSDKAppService.isLogin = true;
            // A binding prompt is considered only when "bind_no_tip" is unset and the account has
            // no phone; that path skips the frequent-click check. All other paths drop the tap
            // when AppUtil.isFrequentlyClick reports a rapid repeat, else hand off directly.
            if (TextUtils.isEmpty(SaveUserInfoManager.getInstance(activity).get("bind_no_tip"))){
                if (TextUtils.isEmpty(WancmsSDKAppService.userinfo.phone)) {
                    showBindDialog(position);
                }else if (AppUtil.isFrequentlyClick()){
                    return;
                }else backToLoginActivity(position);
            }else if (AppUtil.isFrequentlyClick()){
                return;
            }else {
                backToLoginActivity(position);
            }
    }

    /**
     * Shows the login window's loader, posts the account name, game, agent and app ids plus the
     * new nickname under short keys, and on success replaces the whole list with the server's
     * returned entries.
     */
    public void addTrumpet(String in) {
        WindowLogin.getInstance(activity).showLoadSelf();
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... p1) {
                JSONObject json = new JSONObject();
                try {
                    json.put("z", WancmsSDKAppService.userinfo.username);
                    json.put("c", WancmsSDKAppService.gameid);
                    json.put("e", WancmsSDKAppService.agentid);
                    json.put("f", WancmsSDKAppService.appid);
                    json.put("x", in);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return GetDataImpl.getInstance(activity).addtrumpet(json.toString());
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                // The loader is hidden before any result check, so it disappears on both success
                // and failure.
                WindowLogin.getInstance(activity).hideLoadSelf();
                // A null code ends silently with no toast; code "1" is success, and any other code
                // shows the server's message.
                if (result.datas.getCode() != null) {
                    if (result.datas.getCode().equals("1")) {
                        Toast.makeText(activity, "添加成功", Toast.LENGTH_SHORT).show();
                        // Clear then addAll keeps the adapter's list reference valid while
                        // swapping in the server's full list.
                        mDatas.clear();
                        mDatas.addAll(result.mdatas);
                        adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(activity, result.datas.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.execute();
    }

    /**
     * Fetches group info and stores the share game URL and QR code image in the shared gameInfo.
     */
    public void getGroupSetting() {
        new AsyncTask<Void, Void, GroupInfoResult>() {
            @Override
            protected GroupInfoResult doInBackground(Void... params) {
                return GetDataImpl.getInstance(activity).getGroupInfo();
            }

            @Override
            protected void onPostExecute(GroupInfoResult groupInfoResult) {
                // Success requires a non-null result, field A equal to "1" and a non-null C;
                // anything else resets both share fields to empty strings so earlier values do not
                // linger.
                if (groupInfoResult != null && groupInfoResult.getA() != null && groupInfoResult.getA().equals("1")
                        && groupInfoResult.getC() != null) {
                    WancmsSDKAppService.gameInfo.shareGameUrl = groupInfoResult.getC().getGameurl();
                    WancmsSDKAppService.gameInfo.shareGameImage = groupInfoResult.getC().getQrcode();
                } else {
                    WancmsSDKAppService.gameInfo.shareGameUrl = "";
                    WancmsSDKAppService.gameInfo.shareGameImage = "";
                }
            }
        }.execute();
    }

    /**
     * Sends the same account and game identifiers as addTrumpet, minus the nickname, to load the
     * existing entries.
     */
    public void getTrumpet() {
        new AsyncTask<Void, Void, ResultCode>() {
            @Override
            protected ResultCode doInBackground(Void... p1) {
                JSONObject json = new JSONObject();
                try {
                    json.put("z", WancmsSDKAppService.userinfo.username);
                    json.put("c",WancmsSDKAppService.gameid);
                    json.put("e",WancmsSDKAppService.agentid);
                    json.put("f",WancmsSDKAppService.appid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return GetDataImpl.getInstance(activity).gettrumpet(json.toString());
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                if (result.datas.getCode() != null) {
                    if (result.datas.getCode().equals("1")) {
                        // Appends without clearing, unlike addTrumpet, so it relies on mDatas
                        // being empty, as it is when the constructor calls it.
                        mDatas.addAll(result.mdatas);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }.execute();
    }

    /**
     * Renders one row per entry of the shared list, showing its nickname and a marker for the
     * entry last used.
     */
    class TrumpetAdapter extends BaseAdapter {
        public List<TrumpetResult.DataBean> mdatas;
        /**
         * Held weakly so the adapter does not keep the Activity alive on its own.
         */
        private WeakReference<Activity> activityWeakReference;

        public TrumpetAdapter(Activity activity, List<TrumpetResult.DataBean> datas) {
            this.mdatas = datas;
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public int getCount() {
            return mdatas.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the index rather than the entry; callers read mDatas directly by position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated and its holder cached in the tag only when no recycled view is
            // passed in; recycled rows reuse the cached holder.
            if (convertView == null && activityWeakReference.get() != null) {
                convertView = LayoutInflater.from(activityWeakReference.get()).inflate(
                        MResource.getIdByName(activityWeakReference.get(), "layout", "ttw_trumpet_list"), null);
                holder = new ViewHolder();
                holder.nickName = convertView.findViewById(
                        MResource.getIdByName(activityWeakReference.get(), "id", "lv_trumpet_username"));
                holder.tv_flag = convertView.findViewById(MResource.getIdByName(activityWeakReference.get(),
                        "id", "tv_flag"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Compares the nickname with the one saved by xiaohaoItemClick under
            // "last_login_small_account".
            if (mdatas.get(position).getNickname().equals(
                    SaveUserInfoManager.getInstance(activityWeakReference.get()).get("last_login_small_account"))) {
                holder.nickName.setText(mdatas.get(position).getNickname());
                holder.tv_flag.setText("[上次使用]");
            } else {
                holder.nickName.setText(mdatas.get(position).getNickname());
                // Clearing the marker is required because rows are recycled; without it a reused
                // row would keep the previous row's tag.
                holder.tv_flag.setText("");
            }
            return convertView;
        }

        class ViewHolder {
            TextView nickName;
            TextView tv_flag;
        }

    }

    /**
     * Callbacks to the hosting screen: backToLogin receives containerView with the selected
     * entry's username, login time and sign, and back is fired by the finish button.
     */
    public interface LoginTrumpetListener{
        void backToLogin(View view,String name,long time,String sign);
        void back(View view);
    }
}
