/*
 * Parses one share-info reply once, in the constructor, into fields that do not change afterwards.
 * Callers read the status with getA and the two links with getC.
 */
package com.selroza.sdk.domain;

import org.json.JSONObject;

/** The game's share info: status "a" ("1" = ok), message "b", the share links in "c". */
public class GroupInfoResult {
    private final String a;
    private final Info c;

    public GroupInfoResult(JSONObject json) {
        // The null fallback makes a reply with no "a" key give a null status rather than an empty
        // string.
        a = json.optString("a", null);
        JSONObject info = json.optJSONObject("c");
        // With no "c" object, getC is null. Inside it, a missing "gameurl" or "qrcode" reads as
        // "", since optString without a fallback answers "".
        c = info == null ? null : new Info(info.optString("gameurl"), info.optString("qrcode"));
    }

    public String getA() {
        return a;
    }

    public Info getC() {
        return c;
    }

    public static class Info {
        private final String gameurl;
        private final String qrcode;

        Info(String gameurl, String qrcode) {
            this.gameurl = gameurl;
            this.qrcode = qrcode;
        }

        public String getGameurl() {
            return gameurl;
        }

        public String getQrcode() {
            return qrcode;
        }
    }
}
