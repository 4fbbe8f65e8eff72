package com.obvifen.utils;

import com.google.gson.Gson;

/**
 * Gson in one place: request bodies out, response bodies in.
 */
public class Json {
    private static final Gson GSON = new Gson();

    public static String toJson(Object src) {
        return GSON.toJson(src);
    }

    /** Throws Gson's JsonSyntaxException on text that is not JSON of that shape. */
    public static <T> T fromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }
}
