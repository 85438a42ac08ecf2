package com.selroza.sdk.util;

import android.content.Context;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.domain.GroupInfoResult;
import com.selroza.sdk.domain.ResultCode;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The account server's client: POSTs a JSON request, parses the JSON reply. Blocking: call it off
 * the main thread. The server's address is the app's setting {@code account_server_url}.
 */
public class GetDataImpl {
    private final Context context;
    private final String baseUrl;

    private GetDataImpl(Context context) {
        this.context = context;
        baseUrl = setting(context, "account_server_url");
        WancmsSDKAppService.agentid = setting(context, "account_agentid");
        WancmsSDKAppService.appid = setting(context, "account_appid");
    }

    public static GetDataImpl getInstance(Context context) {
        return new GetDataImpl(context);
    }

    private static String setting(Context context, String name) {
        int id = MResource.getIdByName(context, "string", name);
        return id == 0 ? "" : context.getString(id);
    }

    /** Asks for a free account name; null when the server cannot be reached. */
    public ResultCode UserOneKeyRegister() {
        JSONObject reply = post("/onekeyregister", request("d", AppUtil.getUniqueId(context)).toString());
        if (reply == null) {
            return null;
        }
        ResultCode result = new ResultCode();
        result.oneregJson(reply);
        return result;
    }

    public ResultCode register(String user, String pwd, String uniqueId) {
        ResultCode result = new ResultCode();
        JSONObject reply = post("/register", request("z", user, "p", pwd, "d", uniqueId).toString());
        if (reply != null) {
            result.regJson(reply);
        }
        return result;
    }

    /** The account's sub-accounts in this game; {@code json}: {"z":username,"c","e","f"}. */
    public ResultCode gettrumpet(String json) {
        return trumpet("/gettrumpet", json);
    }

    /** Adds a sub-account and answers the whole list; {@code json} as gettrumpet's plus "x": nickname. */
    public ResultCode addtrumpet(String json) {
        return trumpet("/addtrumpet", json);
    }

    /** Binds a phone to the signed-in account (status "z", message "b"). */
    public ResultCode bindPhone(String phone) {
        ResultCode result = new ResultCode();
        JSONObject reply = post("/bindphone", request("z", WancmsSDKAppService.userinfo.username, "m", phone).toString());
        if (reply != null) {
            result.loginoutJson(reply);
        }
        return result;
    }

    /** The game's share info; null when the server cannot be reached. */
    public GroupInfoResult getGroupInfo() {
        JSONObject reply = post("/groupinfo", request().toString());
        return reply == null ? null : new GroupInfoResult(reply);
    }

    private ResultCode trumpet(String path, String json) {
        ResultCode result = new ResultCode();
        JSONObject reply = post(path, json);
        if (reply != null) {
            result.parseTrumpetJson(reply);
        }
        return result;
    }

    /** The game's ids ("c" game, "e" agent, "f" app) plus the given keys and values. */
    private static JSONObject request(String... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        map.put("c", WancmsSDKAppService.gameid);
        map.put("e", WancmsSDKAppService.agentid);
        map.put("f", WancmsSDKAppService.appid);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(map);
    }

    /** The reply as JSON; null on an I/O failure, an HTTP error or a reply that is not JSON. */
    private JSONObject post(String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            return new JSONObject(reply.toString(StandardCharsets.UTF_8.name()));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
