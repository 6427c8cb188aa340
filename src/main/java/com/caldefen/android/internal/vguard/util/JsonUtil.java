/*
 * Serializes any object to JSON with one shared Gson instance built to write null fields, so a
 * null field appears as "key": null instead of being left out.
 */
package com.caldefen.android.internal.vguard.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtil {

    private static Gson gson;

    static {
        GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();
        gson = builder.create();
    }

    private JsonUtil() {}

    public static <T> String toJsonString(T object) {
        return gson.toJson(object);
    }
}
