/*
 * Activity that only shows the sign_in string as plain text; the tests expect it to open when a
 * signed-out user taps follow on a profile.
 */
package com.marketplace.buy.and.sell.free;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the sign-in screen: signing in is a service this project does not rebuild, so
 * this only shows a line of text.
 */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.sign_in);
        setContentView(text);
    }
}
