/*
 * Parses JSON text into a given class with one shared Gson, turning parse failures into null
 * instead of an exception.
 */
package com.norvarel.framework.core.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JSONUtils {
    private static final Gson GSON = new Gson();

    /**
     * Returns null when the text does not parse into clazz.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
