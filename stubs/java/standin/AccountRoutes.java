package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in server's account routes (the sign-in server's, POST JSON under /api/account):
 * accounts, phones and each account's sub-accounts per game, kept in memory.
 */
public final class AccountRoutes {
    static final int MAX_SUB_ACCOUNTS = 10;

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> phones = new HashMap<>();
    /** Sub-accounts by account and game id. */
    private final Map<String, List<JSONObject>> subAccounts = new HashMap<>();
    private int nextName = 100000 + new SecureRandom().nextInt(800000);
    private int nextUid = 1;

    void register(HttpServer http) {
        http.createContext("/api/account/", exchange -> {
            try {
                String route = exchange.getRequestURI().getPath().substring("/api/account/".length());
                JSONObject reply = answer(route, new JSONObject(StandInServer.body(exchange)), exchange);
                if (reply == null) {
                    StandInServer.reply(exchange, 404, "text/plain", new byte[0]);
                } else {
                    StandInServer.json(exchange, reply);
                }
            } catch (JSONException e) {
                StandInServer.reply(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private synchronized JSONObject answer(String route, JSONObject request, HttpExchange exchange) throws JSONException {
        String user = request.optString("z");
        long now = System.currentTimeMillis() / 1000;
        switch (route) {
            case "onekeyregister":
                String name;
                do {
                    name = "u" + nextName++;
                } while (passwords.containsKey(name));
                return new JSONObject().put("z", 1).put("b", name).put("c", "ok");
            case "register":
                String password = request.optString("p");
                if (user.isEmpty() || password.isEmpty()) {
                    return new JSONObject().put("z", 0).put("d", "用户名或密码不能为空");
                }
                if (passwords.containsKey(user)) {
                    return new JSONObject().put("z", 0).put("d", "用户名已存在");
                }
                passwords.put(user, password);
                return new JSONObject().put("z", 1).put("b", user).put("c", password)
                        .put("d", sign(user + ":" + now)).put("e", String.valueOf(now));
            case "bindphone":
                String phone = request.optString("m");
                if (!passwords.containsKey(user)) {
                    return new JSONObject().put("z", 0).put("b", "账号不存在");
                }
                if (!phone.matches("1\\d{10}")) {
                    return new JSONObject().put("z", 0).put("b", "请输入正确的手机号");
                }
                phones.put(user, phone);
                return new JSONObject().put("z", 1).put("b", "绑定成功");
            case "gettrumpet":
            case "addtrumpet":
                if (!passwords.containsKey(user)) {
                    return new JSONObject().put("code", "0").put("msg", "账号不存在");
                }
                List<JSONObject> subs = subAccounts.computeIfAbsent(user + "/" + request.optString("c"), k -> new ArrayList<>());
                if (route.equals("addtrumpet")) {
                    String nickname = request.optString("x").trim();
                    if (nickname.isEmpty()) {
                        return new JSONObject().put("code", "0").put("msg", "昵称不能为空");
                    }
                    if (subs.size() >= MAX_SUB_ACCOUNTS) {
                        return new JSONObject().put("code", "0").put("msg", "每个游戏最多可创建" + MAX_SUB_ACCOUNTS + "个小号");
                    }
                    String subName = user + "_" + (subs.size() + 1);
                    subs.add(new JSONObject().put("username", subName).put("nickname", nickname)
                            .put("sign", sign(subName + ":" + now)).put("login_time", String.valueOf(now))
                            .put("uid", String.valueOf(nextUid++)));
                }
                return new JSONObject().put("code", "1").put("msg", "ok").put("data", new JSONArray(subs));
            case "groupinfo":
                String share = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/api/account/share/" + request.optString("c");
                return new JSONObject().put("a", "1").put("b", "")
                        .put("c", new JSONObject().put("gameurl", share).put("qrcode", share + "/qrcode.png"));
            default:
                return null;
        }
    }

    private static String sign(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 32);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
