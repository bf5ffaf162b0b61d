/*
 * Parses server answers into lists of string maps, one map per item of the "result" array, holding
 * only the keys the caller names. parseExchanges names the exchange fields, and parseRows is
 * static so other parsers, such as the sales one, reuse it. Any failure is caught and logged, so
 * callers always get a list back and never an exception.
 */
package com.framework.app.api.data.helper;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/** Turns the server's {"status":"true","result":[...]} answers into rows for the lists. */
public class ResponseParser {

    public ResponseParser(Context context) {
    }

    public ArrayList<HashMap<String, String>> parseExchanges(String response) {
        return parseRows(response, "type", "status", "mitem_name", "eitem_name", "mitem_image",
                "eitem_image", "exchanger_name", "exchanger_image", "exchange_time");
    }

    /**
     * One map a row, holding the given keys. Empty when the text isn't JSON, has no "result"
     * array, or its "status" isn't "true"; a row that fails ends the list there.
     */
    public static ArrayList<HashMap<String, String>> parseRows(String response, String... keys) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(response);
            // This is read before the status check, so an answer without the array throws and
            // returns the empty list even when its status is "true".
            JSONArray result = json.getJSONArray("result");
            // The top-level status is compared ignoring case; each item's own "status" key is
            // separate and simply lands in its row.
            if (JsonHelper.getString(json, "status").equalsIgnoreCase("true")) {
                for (int i = 0; i < result.length(); i++) {
                    JSONObject item = result.getJSONObject(i);
                    HashMap<String, String> row = new HashMap<>();
                    // Every named key is put even when the item lacks it: keys itemname and status
                    // over {"itemname":"Lamp"} give {itemname=Lamp, status=""}.
                    for (String key : keys) {
                        row.put(key, JsonHelper.getString(item, key));
                    }
                    rows.add(row);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rows;
    }
}
