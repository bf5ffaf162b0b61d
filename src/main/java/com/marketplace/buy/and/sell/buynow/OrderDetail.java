/*
 * Activity that shows one sale row, passed in as a map, as two lines of plain text.
 */
package com.marketplace.buy.and.sell.buynow;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Map;

/** Shows the sale in extra "data": its item name and status. */
public class OrderDetail extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must be a Map, like the HashMap row the sales list sends; a key absent from it
        // prints as the text null.
        Map<?, ?> order = (Map<?, ?>) getIntent().getSerializableExtra("data");
        TextView text = new TextView(this);
        text.setText(order.get("itemname") + "\n" + order.get("status"));
        setContentView(text);
    }
}
