/*
 * Maps a mysales answer to one row per sale, keyed itemname, orderImage, status and saledate,
 * through the shared row parser.
 */
package app.common.helper;

import android.content.Context;

import com.framework.app.api.data.helper.ResponseParser;

import java.util.ArrayList;
import java.util.HashMap;

/** Turns the server's mysales answer into rows for the sales list. */
public class SaleParser {

    public SaleParser(Context context) {
    }

    public ArrayList<HashMap<String, String>> parse(String response) {
        return ResponseParser.parseRows(response, "itemname", "orderImage", "status", "saledate");
    }
}
