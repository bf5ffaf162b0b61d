/*
 * Application object shared by every screen. onCreate stores the instance, so static code such as
 * UserSession can reach preferences through getInstance. All network requests go through one
 * Volley queue, built on first use, whose URLs can be redirected to another host through a system
 * property. The static helpers convert dp to pixels, check for a connected network and format
 * server dates.
 */
package com.marketplace.buy.and.sell.free;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.util.Date;

/**
 * The app's Application: holds the one Volley queue every screen sends its requests through, and
 * small helpers the screens share.
 */
public class JoysaleApplication extends Application {

    /**
     * Set only in onCreate, so getInstance returns null until the Application has been created.
     */
    private static JoysaleApplication instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static JoysaleApplication getInstance() {
        return instance;
    }

    /**
     * The queue is made on first use. When the system property api.base is set (for example
     * http://127.0.0.1:8080), the scheme and host of every request URL are replaced by it.
     */
    public <T> void addToRequestQueue(Request<T> request) {
        // Built on the first request and kept, so there is one queue and one rewriter per
        // Application.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this, new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String url) {
                    // Read on every request rather than once, so a base set after the queue exists
                    // still takes effect for the next request.
                    String base = System.getProperty("api.base");
                    // Replaces a lowercase scheme and everything up to the first slash after it,
                    // port included, while keeping the path and query; a URL without a lowercase
                    // scheme passes unchanged.
                    return base == null ? url : url.replaceFirst("^[a-z]+://[^/]+", base);
                }
            }));
        }
        requestQueue.add(request);
    }

    public static int dpToPx(Context context, int dp) {
        // For example, 16 dp at density 1.5 gives 24 px, and 3 dp gives 4.5, which rounds to 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network the manager returns null, which counts as offline.
        return network != null && network.isConnected();
    }

    /** seconds: whole seconds since 1970, as the server sends a sale's date. */
    public static String formatDate(Context context, long seconds) {
        // The seconds are multiplied to milliseconds in long arithmetic and shown in the device's
        // date format.
        return DateFormat.getDateFormat(context).format(new Date(seconds * 1000));
    }
}
