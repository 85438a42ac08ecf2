package com.selroza.sdk.domain;

import android.content.Context;

import org.json.JSONObject;

/** A server reply that can build its request and parse its answer. */
public interface JsonParseInterface {
    JSONObject buildJson(Context context);

    void parseJson(JSONObject json);

    String getShotName();
}
