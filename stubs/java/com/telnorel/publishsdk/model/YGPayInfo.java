package com.telnorel.publishsdk.model;

/** Stand-in for the publisher framework's pay request (outside code): the product and the role. */
public class YGPayInfo extends YGRoleInfo {
    public float productPriceValue;
    public String productDesc;
    public String productId;
    public String productName;

    public float getProductPriceValue() {
        return productPriceValue;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }
}
