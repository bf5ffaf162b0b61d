/*
 * Activity that shows the followings screen for the user id in its "userId" extra. It also holds
 * the static set of ids the signed-in user follows, which every screen shares.
 */
package com.marketplace.buy.and.sell.free;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.HashSet;
import java.util.Set;

/** A user's profile: the accounts the user in extra "userId" follows. */
public class Profile extends FragmentActivity {

    /** The ids of the accounts the signed-in user follows. */
    public static Set<String> followingIds = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is skipped on recreation because the restored fragment is already in the content
        // view.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content,
                            FollowingsFragment.newInstance(0, getIntent().getStringExtra("userId")))
                    .commit();
        }
    }
}
