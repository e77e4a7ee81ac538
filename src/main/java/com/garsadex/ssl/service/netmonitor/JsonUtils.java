/*
 * Offers lookups of a string or a nested object by key, in JSON text or an already parsed
 * JSONObject, that do not throw JSONException. Each text overload parses the text and delegates to
 * the matching object overload. Any JSONException is logged and turned into the fallback value.
 */
package com.garsadex.ssl.service.netmonitor;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json串解析工具类
 */
public class JsonUtils {

    private static final String TAG = "JsonUtils";

    /**
     * 从json串中解析出key对应的value
     *
     * @param json 被解析的json串
     * @param key 查询的键值
     * @param defaultValue 默认值
     *
     * @return key值对应的value，如果解析过程中发生异常或json串
     * 为空，则返回defaultValue
     */
    public static String getString(String json, String key, String defaultValue) {

        // Empty text or a null key returns defaultValue without parsing; an empty key passes this
        // check, but the object overload then returns defaultValue.
        if (TextUtils.isEmpty(json)) {
            return defaultValue;
        }
        if (key == null) {
            return defaultValue;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            return getString(jsonObject, key, defaultValue);

        } catch (JSONException e) {
            Log.error(TAG, "Error,", e);

            return defaultValue;
        }
    }

    public static String getString(JSONObject jsonObject, String key, String defaultValue) {
        if (jsonObject == null) {
            return defaultValue;
        }
        if (TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        // A missing key makes getString throw JSONException, so an absent key logs an error and
        // returns defaultValue.
        try {
            return jsonObject.getString(key);
        } catch (JSONException e) {
            Log.error(TAG, "Error,", e);
        }

        return defaultValue;
    }

    public static JSONObject getJSONObject(String json, String key) {

        if (TextUtils.isEmpty(json)) {
            return null;
        }
        if (key == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            return getJSONObject(jsonObject, key);

        } catch (JSONException e) {
            Log.error(TAG, "Error,", e);

            return null;
        }
    }

    public static JSONObject getJSONObject(JSONObject jsonObject, String key) {
        if (jsonObject == null) {
            return null;
        }
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        // Returns null when the key is absent or its value is not a JSON object, because
        // getJSONObject throws in both cases.
        try {
            return jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            Log.error(TAG, "Error,", e);
        }

        return null;
    }
}
