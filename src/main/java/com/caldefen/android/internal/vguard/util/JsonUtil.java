package com.caldefen.android.internal.vguard.util;

import com.google.gson.Gson;
import com.google.gson.e;

public class JsonUtil {

    private static Gson gson;

    static {
        e builder = new e();
        builder.c();
        gson = builder.b();
    }

    private JsonUtil() {}

    public static <T> String toJsonString(T object) {
        return gson.r(object);
    }
}
