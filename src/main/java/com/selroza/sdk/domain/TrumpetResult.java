/*
 * Holds a sub-account reply's status code and message, and defines DataBean for the fields of one
 * sub-account. Both are plain mutable beans filled through setters; neither parses anything
 * itself.
 */
package com.selroza.sdk.domain;

/** The status of a sub-account ("trumpet") reply; its entries are {@link DataBean}s. */
public class TrumpetResult {
    /**
     * The status code is kept as text, so callers compare it as a string, not as a number.
     */
    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /** One sub-account. */
    public static class DataBean {
        private String username;
        private String nickname;
        private String sign;
        /**
         * The login time is held as the raw string, with no conversion to a date or number.
         */
        private String login_time;
        /**
         * The uid is a string as well, so ids are compared as text.
         */
        private String uid;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getSign() {
            return sign;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public String getLogin_time() {
            return login_time;
        }

        public void setLogin_time(String login_time) {
            this.login_time = login_time;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }
    }
}
