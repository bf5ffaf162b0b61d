/*
 * Starts the shop server from the seed file, then stores the signed-in user in preferences, before
 * MainActivity is created, so all of these are in place when its setup begins. It then steps the
 * paused main looper in small slices so replies from other threads reach the screens. Next it
 * walks four screens by id, printing the text of every shown row through read, and draws the
 * window into a PNG. The server is stopped last.
 */
package com.marketplace.buy.and.sell.free;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import shop.ShopServer;

/**
 * The app's start (README's run command), not a test: it asserts nothing and Surefire's default
 * run leaves it out. It serves stubs/seed.json from the shop stand-in, signs in seed user 1, does
 * the host's part Robolectric skips (Picasso's provider), opens the launcher, prints each screen's
 * rows as a person reads them and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h3000dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The seed path is relative to the working directory, so the run must start from the
        // project root; otherwise readString throws NoSuchFileException.
        ShopServer shop = new ShopServer(new JSONObject(Files.readString(Paths.get("stubs/seed.json"))));
        System.setProperty("api.base", "http://127.0.0.1:" + shop.start(0));
        // commit writes synchronously, so the user id is stored before setupActivity runs. Mode 0
        // is MODE_PRIVATE.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_session", 0).edit()
                .putString("user_id", "1").commit();
        // This is done before the activity is set up, so any image load the screens start finds
        // Picasso's context set.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // setupActivity runs the activity through create, start, resume and visible.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Each of the 40 rounds advances the looper clock by 50 ms and runs what was posted, about
        // 2 s in all. The 25 ms real sleep gives other threads time to post their results.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // titles and screens pair up by index, so a new screen needs an entry in both.
        String[] titles = {"My sales", "Incoming exchanges", "Failed exchanges", "Followings"};
        int[] screens = {R.id.salesScreen, R.id.incomingScreen, R.id.failedScreen, R.id.followingsScreen};
        for (int s = 0; s < screens.length; s++) {
            System.out.println("== " + titles[s]);
            View nullLay = activity.findViewById(screens[s]).findViewById(R.id.nullLay);
            // isShown is true only if this view and all its ancestors are visible and attached.
            if (nullLay.isShown()) {
                System.out.println("   " + read(nullLay));
            }
            // Only the fourth screen, Followings, uses recyclerView. Either way, getChildCount
            // counts only rows the list has laid out, so rows past the 3000dp height are not
            // printed.
            ViewGroup list = activity.findViewById(screens[s]).findViewById(
                    s == 3 ? R.id.recyclerView : R.id.listView);
            for (int r = 0; list.isShown() && r < list.getChildCount(); r++) {
                System.out.println(" - " + read(list.getChildAt(r)));
            }
        }
        // Any failure here, including a missing target folder or drawing that the host can't do,
        // only prints a message, so the run still reaches shop.stop.
        try {
            View root = activity.getWindow().getDecorView();
            // createBitmap throws if the decor view has zero width or height.
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality value of 100 is ignored.
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/screen.png");
        } catch (Throwable e) {
            System.out.println("No screen picture here: " + e);
        }
        shop.stop();
    }

    /** The visible texts of a row, and the word on its follow button. */
    private static String read(View view) {
        // A hidden view adds nothing, and neither does anything under it.
        if (!view.isShown()) {
            return "";
        }
        if (view instanceof TextView) {
            // Two spaces separate texts, so a row with "Bike" and "$20" reads "Bike  $20  ".
            return ((TextView) view).getText() + "  ";
        }
        // This check comes before the recursion below. The icon reads "[Unfollow]" only when its
        // drawable shares a ConstantState with R.drawable.unfollow.
        if (view.getId() == R.id.followStatus) {
            boolean unfollow = ((ImageView) view).getDrawable().getConstantState().equals(
                    view.getResources().getDrawable(R.drawable.unfollow).getConstantState());
            return unfollow ? "[Unfollow]" : "[Follow]";
        }
        // Children are read depth-first in child order. A view that is neither a text nor a group
        // gives "".
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(read(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
