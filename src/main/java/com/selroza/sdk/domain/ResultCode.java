/*
 * Holds the fields decoded from one server JSON reply and fills them through a family of parse
 * methods, each tied to one reply shape. Most shapes use single-letter keys with "z" as the
 * status, a few use "code", "data" and "msg", and parseABCJson takes its status from "a". Each
 * method overwrites only the fields its shape carries, so reusing one instance keeps values from
 * earlier parses. A missing or null key gives 0, "" or -1 instead of an error, while a value of
 * the wrong type throws and the catch leaves the rest of that call's fields unassigned.
 */
package com.selroza.sdk.domain;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are public and mutable; a parse call assigns them in place and returns nothing.
 */
public class ResultCode implements JsonParseInterface {
    public int code;
    public String data;   // 返回数据 文本格式
    public String username;
    public String password;
    public String sign;
    public String phone;
    public long logintime;
    /**
     * msg comes from a different key per method: "x" at login, "c" in oneregJson and
     * parseTTBTwoJson, "d" in regJson and parseVisitorBindingJson, "b" in the error, logout and
     * box parsers, "f" in parseJson.
     */
    public String msg,severid;
    /**
     * age stays -1 when the reply has no age; parseLoginJson reads it from "age", parseIdCheckJson
     * from "c".
     */
    public int age;
    public boolean isRz;
    public String url,token;

    public TrumpetResult datas=new TrumpetResult();//小喇叭历史消息数据
    /**
     * parseTrumpetJson appends one entry per element of the "data" array and nothing here clears
     * the list, so a second call adds to the first call's entries.
     */
    public List<TrumpetResult.DataBean> mdatas=new ArrayList<TrumpetResult.DataBean>();
    public String avatar;//头像地址


    /**
     * Returns null; this class only decodes replies and builds no request body.
     */
    @Override
    public JSONObject buildJson(Context context) {
        return null;
    }

    //a.用户登录
    public void parseLoginJson(JSONObject json) {
        try {
            // isNull is true both for an absent key and for JSON null, so either gives status 0;
            // getInt still throws if "z" holds text that is not a number.
            code = json.isNull("z") ? 0 : json.getInt("z");
            username = json.isNull("b") ? "" : json.getString("b");
            password = json.isNull("c") ? "" : json.getString("c");
            // When "c" is missing or empty the password falls back to the token, e.g.
            // {"c":"","token":"t1"} leaves both password and token as "t1".
            if (TextUtils.isEmpty(password)) {
                password = json.isNull("token") ? "" : json.getString("token");
            }
            token = json.isNull("token") ? "" : json.getString("token");
            sign = json.isNull("d") ? "" : json.getString("d");
            // -1 marks an unknown age, kept apart from a real age of 0.
            age = json.isNull("age") ? -1 : json.getInt("age");
            isRz = json.isNull("isRz") ? false : json.getBoolean("isRz");
            severid=json.isNull("sid") ?"":json.getString("sid");
            phone=json.isNull("mobile") ?"":json.getString("mobile");
            avatar=json.isNull("avatar") ?"":json.getString("avatar");
            // An empty "e" string is mapped to 0 here because getLong would throw on it and abort
            // the parse before msg is read.
            logintime = json.isNull("e") || "".equals(json.getString("e")) ? 0 : json.getLong("e");
            msg = json.isNull("x") ? "" : json.getString("x");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //b.全匹配区服注册一步注册
    public void oneregJson(JSONObject json) {
        try {
            // In this shape "c" carries the message, not a password as in parseLoginJson.
            code = json.isNull("z") ? 0 : json.getInt("z");
            username = json.isNull("b") ? "" : json.getString("b");
            msg = json.isNull("c") ? "" : json.getString("c");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //c.用户注册
    public void regJson(JSONObject json) {
        try {
            code = json.isNull("z") ? 0 : json.getInt("z");
            username = json.isNull("b") ? "" : json.getString("b");
            password = json.isNull("c") ? "" : json.getString("c");
            msg = json.isNull("d") ? "" : json.getString("d");
            sign = json.isNull("d") ? "" : json.getString("d");
            logintime = json.isNull("e") || "".equals(json.getString("e")) ? 0 : json.getLong("e");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //d.试玩转正
    public void parseVisitorBindingJson(JSONObject json) {
        try {
            code = json.isNull("z") ? 0 : json.getInt("z");
            username = json.isNull("b") ? "" : json.getString("b");
            password = json.isNull("c") ? "" : json.getString("c");
            msg = json.isNull("d") ? "" : json.getString("d");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //e.登录出错统一解析
    public void parseIdCheckJson(JSONObject json) {
        try {
            // Here "b" is the message and "c" the age, unlike the login shape.
            code = json.isNull("z") ? 0 : json.getInt("z");
            msg = json.isNull("b") ? "" : json.getString("b");
            age = json.isNull("c") ? -1 : json.getInt("c");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //f.登出,解绑接口解析
    public void loginoutJson(JSONObject json) {
        try {
            code = json.isNull("z") ? 0 : json.getInt("z");
            msg = json.isNull("b") ? "" : json.getString("b");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Uses the word keys "code", "data" and "msg" instead of letters; data is read with getString,
     * so a nested object or array comes back as its JSON text.
     */
    public void parseCodeDataMsgJson(JSONObject json) {
        try {
            code = json.isNull("code") ? 0 : json.getInt("code");
            data = json.isNull("data") ? "" : json.getString("data");
            msg = json.isNull("msg") ? "" : json.getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //h.公告
    public void parseNoticeBoardJson(JSONObject json) {
        // Reads the same keys into the same fields as parseCodeDataMsgJson, so both leave the
        // object in the same state for a given reply.
        try {
            code = json.isNull("code") ? 0 : json.getInt("code");
            data = json.isNull("data") ? "" : json.getString("data");
            msg = json.isNull("msg") ? "" : json.getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //理赔白宝箱
    public void parseABCJson(JSONObject json) {
        try {
            // Only this shape takes its status from "a"; a reply that carries "z" instead gives
            // code 0.
            code = json.isNull("a") ? 0 : json.getInt("a");
            msg = json.isNull("b") ? "" : json.getString("b");
            data = json.isNull("c") ? "" : json.getString("c");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //整合宝箱
    public void parseZBCJson(JSONObject json) {
        try {
            code = json.isNull("z") ? 0 : json.getInt("z");
            msg = json.isNull("b") ? "" : json.getString("b");
            data = json.isNull("c") ? "" : json.getString("c");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //托管宝箱
    public void parseTTBTwoJson(JSONObject json) {
        try {
            // The key order is swapped against parseZBCJson: "b" holds data and "c" holds msg.
            code = json.isNull("z") ? 0 : json.getInt("z");
            data = json.isNull("b") ? "" : json.getString("b");
            msg = json.isNull("c") ? "" : json.getString("c");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //小喇叭历史记录
    public void parseTrumpetJson(JSONObject json) {
        try {
            // Unlike the other parsers, every key but "uid" is required. The first missing key throws
            // and ends parsing, but entries already added stay in mdatas. The status goes into
            // datas as a string, not into code.
            datas.setCode( json.getString("code"));
            datas.setMsg(json.getString("msg"));
            JSONArray jdata=json.getJSONArray("data");
            for (int i = 0; i < jdata.length(); i++) {
                JSONObject jb=jdata.getJSONObject(i);
                TrumpetResult.DataBean tr=new TrumpetResult.DataBean();
                tr.setUsername(jb.getString("username"));
                tr.setNickname(jb.getString("nickname"));
                tr.setSign(jb.getString("sign"));
                tr.setLogin_time(jb.getString("login_time"));
                // uid uses optString, so a missing uid gives an empty string instead of throwing.
                tr.setUid(jb.optString("uid"));
                mdatas.add(tr);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The generic shape: like parseLoginJson but without token, age, phone or avatar, and with the
     * message under "f".
     */
    @Override
    public void parseJson(JSONObject json) {
        try {
            code = json.isNull("z") ? 0 : json.getInt("z");
            username = json.isNull("b") ? "" : json.getString("b");
            password = json.isNull("c") ? "" : json.getString("c");
            sign = json.isNull("d") ? "" : json.getString("d");
            logintime = json.isNull("e") || "".equals(json.getString("e")) ? 0 : json.getLong("e");
            msg = json.isNull("f") ? "" : json.getString("f");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getShotName() {
        return null;
    }

    /**
     * Prints every field except avatar; mdatas is rendered through the list's toString, which
     * calls each entry's own toString.
     */
    @Override
    public String toString() {
        return "ResultCode{" +
                "code=" + code +
                ", data='" + data + '\'' +
                ", username='" + username + '\'' +
                ", password='" + password + '\'' +
                ", sign='" + sign + '\'' +
                ", phone='" + phone + '\'' +
                ", logintime=" + logintime +
                ", msg='" + msg + '\'' +
                ", severid='" + severid + '\'' +
                ", age=" + age +
                ", isRz=" + isRz +
                ", url='" + url + '\'' +
                ", datas=" + datas +
                ", mdatas=" + mdatas +
                ", token=" + token +
                '}';
    }
}
