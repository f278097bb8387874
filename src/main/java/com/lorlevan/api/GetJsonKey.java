package com.lorlevan.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;


public class GetJsonKey {
    /**
     * 尝试获得key对应的<String>值
     *
     * @param jsonobj
     * @param key
     * @return {@code null} if fail / 或者返回json中key对应的string value
     */
    public static String getJsonKeyAsString(JsonObject jsonobj,
                                            final String key) {
        // Errors are printed and swallowed, and the method returns null. A null jsonobj also ends
        // up here as a caught exception.
        String jsonkey = null;

        try {
            if (jsonobj.has(key)
                && !jsonobj.get(key)
                           .isJsonNull()) {
                // getAsString on an object or on an array with more than one element throws, which
                // yields null.
                jsonkey = jsonobj.get(key)
                                 .getAsString();
            }// if
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonkey;
    }

    /**
     * 尝试获得key对应的<int>值
     *
     * @param jsonobj
     * @param key
     * @return {@code -1} if fail / 或者返回json中key对应的int value
     */
    public static int getJsonKeyAsInt(JsonObject jsonobj,
                                      final String key) {
        // -1 cannot be told apart from a real stored -1 value.
        int jsonkey = -1;
        try {
            if (jsonobj.has(key) && !jsonobj.get(key).isJsonNull()) {
                // Non-numeric strings throw NumberFormatException, which is caught and gives -1.
                jsonkey = jsonobj.get(key).getAsInt();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonkey;
    }

    /**
     * 尝试获得key对应的<JsonArray>值
     *
     * @param jsonobj
     * @param key
     * @return {@code null} if fail / 或者返回json中key对应的jsonarray value
     */
    public static JsonArray getJsonKeyAsJsonArray(JsonObject jsonobj,
                                                  final String key) {
        JsonArray jsonarray = null;
        try {
            if (jsonobj.has(key) && !jsonobj.get(key).isJsonNull()) {
                // A value that is not an array throws and yields null.
                jsonarray = jsonobj.get(key).getAsJsonArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonarray;
    }
}
