package com.telnorel.publishsdk.model;

/** Stand-in for the publisher framework's order (outside code). */
public class YGPayOrder {
    private final String orderId;

    public YGPayOrder(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }
}
