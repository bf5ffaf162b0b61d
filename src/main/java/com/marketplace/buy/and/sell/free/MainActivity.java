/*
 * Launcher activity that fills the four containers of its main layout with the sales, incoming
 * exchanges, failed exchanges and followings screens.
 */
package com.marketplace.buy.and.sell.free;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.framework.app.api.data.helper.UserSession;
import com.marketplace.buy.and.sell.buynow.OrderListFragment;

/** The launcher: the signed-in user's sales, incoming and failed exchanges, and followings. */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // On recreation the fragment manager restores the four fragments by itself, and adding
        // them again would put two fragments in each container.
        if (savedInstanceState == null) {
            // The followings screen gets the session id as it is read now; when signed out, that
            // id is the empty string.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.salesScreen, new OrderListFragment())
                    .add(R.id.incomingScreen, new IncomeExchangeFragment())
                    .add(R.id.failedScreen, new FailedExchangeFragment())
                    .add(R.id.followingsScreen,
                            FollowingsFragment.newInstance(0, UserSession.getUserId()))
                    .commit();
        }
    }
}
