/*
 * Reads JSON fields as text for the response parsers.
 */
package com.framework.app.api.data.helper;

import org.json.JSONObject;

public class JsonHelper {

    /** The value as text, or "" where the key is missing or null. */
    public static String getString(JSONObject json, String key) {
        // isNull is true both for a missing key and for a JSON null, so either one gives an empty
        // string.
        return json.isNull(key) ? "" : json.optString(key);
    }
}
