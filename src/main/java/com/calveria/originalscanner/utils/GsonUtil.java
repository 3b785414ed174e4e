/*
 * Parses JSON into a given class with one shared Gson instance; an empty string gives null and
 * malformed JSON throws.
 */
package com.calveria.originalscanner.utils;

import com.google.gson.Gson;

public class GsonUtil {

    private static final Gson gson = new Gson();

    public static <T> T json2Bean(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }
}
