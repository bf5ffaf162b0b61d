/*
 * Reads the signed-in user's id from shared preferences, reached through the Application instance,
 * which must already be created.
 */
package com.framework.app.api.data.helper;

import android.content.Context;

import com.marketplace.buy.and.sell.free.JoysaleApplication;

/**
 * The signed-in user, as the sign-in flow leaves it in the preference file "user_session": a
 * stored "user_id" means signed in.
 */
public class UserSession {

    public static String getUserId() {
        return JoysaleApplication.getInstance()
                .getSharedPreferences("user_session", Context.MODE_PRIVATE)
                .getString("user_id", "");
    }

    public static boolean isLoggedIn() {
        // An empty id, whether stored or the default for a missing key, means signed out.
        return !getUserId().isEmpty();
    }
}
