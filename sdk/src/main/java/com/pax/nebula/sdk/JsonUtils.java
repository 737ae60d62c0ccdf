package com.pax.nebula.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers around one shared Gson. No method throws: failures are logged through LogWrapper
 * and turned into "" or null.
 */
public class JsonUtils {

    // Use Gson to parse json
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private JsonUtils() {
    }

    /**
     * 将对象转成json字符串
     * @param o 对象
     * @return json字符串
     */
    @NotNull
    public static String toJson(@Nullable Object o) {
        // A null object gives "" rather than the text "null", so callers never receive a null
        // string.
        if (o == null) {
            return "";
        }
        try {
            return GSON.toJson(o);
        } catch (Exception e) {
            LogWrapper.e("Convert to json error", e);
            return "";
        }
    }

    /**
     * 解释json字符串
     * @param json json字符串
     * @param clazz 解释类
     * @param <T> 要解释的类型
     * @return 返回解释后的对象
     */
    @Nullable
    public static <T> T fromJson(@Nullable String json, @Nullable Class<T> clazz) {
        // A null argument or any parse failure returns null, and the whole input json is written
        // to the error log.
        if (json == null || clazz == null) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            LogWrapper.e("Convert from json error: " + json, e);
            return null;
        }
    }

    /**
     * 解释json字符串
     * @param json json字符串
     * @param type 解释类
     * @param <T> 要解释的类型
     * @return 返回解释后的对象
     */
    @Nullable
    public static <T> T fromJson(@Nullable String json, @Nullable Type type) {
        // Same contract as the Class overload. Use this one for generic types such as lists.
        if (json == null || type == null) {
            return null;
        }

        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            LogWrapper.e("Convert from json error: " + json, e);
            return null;
        }
    }
}
