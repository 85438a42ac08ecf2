package com.telnorel.publishsdk.model;

/** Stand-in for the publisher framework's error model (outside code). 22 is a cancelled pay. */
public class YGPlatformError {
    public static final int INIT_FAILURE = 10;
    public static final int LOGIN_FAILURE = 20;
    public static final int PAY_FAILURE = 21;
    public static final int PAY_CANCEL = 22;
    public static final int ACCOUNT_SWITCH_FAILURE = 30;

    private final int code;
    private final String message;

    public YGPlatformError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static YGPlatformError initFailure(String message) {
        return new YGPlatformError(INIT_FAILURE, message);
    }

    public static YGPlatformError loginFailure() {
        return new YGPlatformError(LOGIN_FAILURE, "login failed");
    }

    public static YGPlatformError payFailure() {
        return new YGPlatformError(PAY_FAILURE, "pay failed");
    }

    public static YGPlatformError accountSwitchFailure() {
        return new YGPlatformError(ACCOUNT_SWITCH_FAILURE, "account switch failed");
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
