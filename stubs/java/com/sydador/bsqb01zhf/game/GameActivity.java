package com.sydador.bsqb01zhf.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnorel.publishsdk.channel.YGChannelAdapterBase;
import com.telnorel.publishsdk.model.YGPayInfo;
import com.telnorel.publishsdk.model.YGPayOrder;
import com.telnorel.publishsdk.model.YGRoleAction;
import com.telnorel.publishsdk.model.YGRoleInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game (outside code): a few Chinese labels and buttons and a WebView page. It does
 * what a game does with the publisher framework: init the channel, log in, report its role, pay and
 * forward its lifecycle.
 */
public class GameActivity extends Activity implements YGChannelAdapterBase.Callback {
    YGChannelAdapterBase adapter;
    TextView status;
    private int orders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("欢迎来到游戏");
        title.setTextSize(24);
        root.addView(title);
        status = new TextView(this);
        status.setText("正在初始化");
        root.addView(status);
        root.addView(button("登录", () -> adapter.doLogin()));
        root.addView(button("充值", this::pay));
        root.addView(button("切换账号", () -> adapter.doAccountSwitch()));
        WebView web = new WebView(this);
        web.loadUrl("file:///android_asset/game/index.html");
        root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        adapter = YGChannelAdapterBase.load(this, new HashMap<>(), this);
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private YGRoleInfo role(YGRoleInfo role) {
        role.roleId = "10001";
        role.roleName = "勇士";
        role.roleLevel = 12;
        role.roleVipLevel = 1;
        role.balance = 300;
        role.partyName = "无";
        role.zoneId = "1";
        role.zoneName = "一区";
        return role;
    }

    void pay() {
        YGPayInfo info = (YGPayInfo) role(new YGPayInfo());
        info.productId = "gem60";
        info.productName = "60钻石";
        info.productDesc = "60钻石";
        info.productPriceValue = 6f;
        adapter.pay(info, new YGPayOrder("order" + (++orders)));
    }

    @Override
    public void onEvent(String event, Object data) {
        status.setText(event + (data instanceof Map ? " " + ((Map<?, ?>) data).get("username") : ""));
        if ("initSuccess".equals(event)) {
            adapter.doLogin();
        } else if ("loginVerify".equals(event)) {
            adapter.updateRoleInfo(role(new YGRoleInfo()), YGRoleAction.ENTER_GAME);
            adapter.queryAntiAddiction();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        adapter.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        adapter.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adapter.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        adapter.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        adapter.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        adapter.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        adapter.onActivityResult(requestCode, resultCode, data);
    }
}
