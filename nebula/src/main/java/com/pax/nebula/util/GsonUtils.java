package com.pax.nebula.util;

import com.google.gson.Gson;

/**
 * Gson helpers. Unlike the SDK's JsonUtils, fromJson lets a JsonSyntaxException through, so that
 * callers can answer a malformed body with their own code.
 */
public class GsonUtils {

    private static final Gson GSON = new Gson();

    private GsonUtils() {
    }

    public static String toJson(Object o) {
        return GSON.toJson(o);
    }

    /**
     * Gives null for null or empty input.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return GSON.fromJson(json, clazz);
    }
}
