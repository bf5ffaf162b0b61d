/*
 * Activity that shows one exchange row, passed in as a map, as three lines of plain text.
 */
package com.marketplace.buy.and.sell.free;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Map;

/** Shows the exchange in extra "data": both items, the exchanger and its status. */
public class ExchangeView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects a row map with the exchange parser's keys in "data", as the exchange lists send
        // it; an absent key prints as the text null.
        Map<?, ?> exchange = (Map<?, ?>) getIntent().getSerializableExtra("data");
        TextView text = new TextView(this);
        text.setText(exchange.get("mitem_name") + " / " + exchange.get("eitem_name") + "\n"
                + exchange.get("exchanger_name") + "\n" + exchange.get("status"));
        setContentView(text);
    }
}
