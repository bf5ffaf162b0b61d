/*
 * Robolectric tests that run the real screens against a local ShopServer whose content is the JSON
 * object data. Each test adds sales, exchanges and follows to data, starts MainActivity or
 * Profile, and then waits in rounds that idle the main looper and sleep, so the server and
 * Volley's network thread can answer. The checks read rows, the request parameters the server
 * recorded in received, and the intents the screens started. setUp points every request at the
 * server through api.base and resets the static state that outlives a test.
 */
package com.marketplace.buy.and.sell.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.framework.app.api.data.helper.ResponseParser;
import com.marketplace.buy.and.sell.buynow.OrderDetail;
import com.squareup.picasso.PicassoProvider;

import app.common.helper.SaleParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import shop.ShopServer;

/** The screens' jobs, run against the shop stand-in with each test's own data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class AppTest {

    /**
     * A resource URI of the app's own drawable, so every image load resolves inside the app.
     */
    static final String IMAGE = "android.resource://com.marketplace.buy.and.sell.free/drawable/appicon";
    /**
     * Passed to the server, so anything a test adds between steps shows up in the next answer; the
     * rotation test also locks it.
     */
    JSONObject data;
    ShopServer shop;
    /**
     * Kept so whileShopIsDown can restart the server on the same port that api.base already names.
     */
    int port;

    @Before
    public void setUp() throws Exception {
        data = new JSONObject("{users: [], sales: [], exchanges: [], follows: []}");
        // The ids come from the array length before each put, so Ana is 1, Ben 2, Chloe 3 and Dev
        // 4; user_name is the lower-case name.
        for (String name : new String[] {"Ana", "Ben", "Chloe", "Dev"}) {
            data.getJSONArray("users").put(new JSONObject().put("user_id", "" + (data.getJSONArray("users").length() + 1))
                    .put("user_name", name.toLowerCase()).put("full_name", name).put("user_image", IMAGE));
        }
        shop = new ShopServer(data);
        // Starting with port 0 leaves the choice to start, and the number it returns is the one
        // that api.base then uses.
        port = shop.start(0);
        // The Application's URL rewriter reads this on every request, so all app traffic goes to
        // this server.
        System.setProperty("api.base", "http://127.0.0.1:" + port);
        // User 1 (Ana) is signed in, so the main screens ask for her data.
        signIn("1");
        // This runs Picasso's provider so Picasso has a context for the image loads.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Both fields are static and would carry one test's state into the next.
        Profile.followingIds.clear();
        FollowingsFragment.isFirstLoad = true;
    }

    @After
    public void tearDown() {
        // Each test starts its own server, so this one must stop.
        shop.stop();
    }

    // ---- the start ----

    @Test
    public void startShowsTheFourScreensOfTheSignedInUser() {
        FragmentActivity main = Robolectric.setupActivity(MainActivity.class);
        // One request per screen: the sales, both exchange lists and the followings.
        waitUntil(() -> shop.received.size() == 4);
        assertEquals(4, main.getSupportFragmentManager().getFragments().size());
        // Sorting removes the dependence on which answer arrives first; upper-case F sorts before
        // the lower-case paths.
        assertEquals(Arrays.asList("Followingdetails", "myexchanges", "myexchanges", "mysales"),
                shop.received.stream().map(r -> r.get("path")).sorted().collect(Collectors.toList()));
        // Every screen sends the id of the signed-in user from setUp.
        assertTrue(shop.received.stream().allMatch(r -> r.get("user_id").equals("1")));
    }

    @Test
    public void rotatingWhileTheListsLoadShowsEachRowOnce() throws Exception {
        sale("Oak desk", "paid");
        exchange("2", "1", "incoming", "Pending", "Records", "Turntable");
        exchange("3", "1", "failed", "Failed", "Phones", "Speaker");
        MainActivity main;
        // With the server answers held back, the first and the recreated instance both send their
        // loads before any answer arrives.
        synchronized (data) { // the shop answers once the screen has turned
            main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        }
        // At least two sales requests and four exchange requests mean both instances loaded; the
        // check is that one row still shows in each list.
        waitUntil(() -> sent("mysales", "offset").size() >= 2 && sent("myexchanges", "type").size() == 4);
        settle();
        for (int screen : new int[] {R.id.salesScreen, R.id.incomingScreen, R.id.failedScreen}) {
            assertEquals(1, list(main, screen, 1).getCount());
        }
    }

    // ---- sales ----

    @Test
    public void salesListShowsARowPerSale() throws Exception {
        // A single shipped sale of user 1 with the shared image and date.
        sale("Oak desk", "shipped");
        ListView list = list(Robolectric.setupActivity(MainActivity.class), R.id.salesScreen, 1);
        View row = row(list, 0);
        assertEquals("Oak desk", text(row, R.id.itemname));
        assertEquals("Shipped", text(row, R.id.orderstatus));
        // The expected text comes from the fixed saledate every test sale gets.
        assertEquals("Order on 11/24/25", text(row, R.id.time));
        assertImagesShown(row, R.id.myitemImage);
        // The first page is asked for at offset 0 with a limit of 20.
        assertEquals("0", sent("mysales", "offset").get(0));
        assertEquals("20", sent("mysales", "limit").get(0));
    }

    @Test
    public void saleStatusPicksTheBadgeTextAndColourAndAnUnknownOneHidesIt() throws Exception {
        // Each pair is a server status and the badge text expected for it; null means the badge is
        // hidden.
        String[][] badges = {{"shipped", "Shipped"}, {"delivered", "Delivered"}, {"claimed", "Claimed"},
                {"paid", "Paid"}, {"cancelled", "Cancelled"}, {"processing", "Processing"},
                {"pending", "Pending"}, {"returned", null}};
        // The colours line up with the first seven statuses; "returned" has none because its badge
        // is hidden.
        int[] colours = {R.drawable.orang_round_corner, R.drawable.blue_round_corner, R.drawable.blue_round_corner,
                R.drawable.blue_round_corner, R.drawable.red_round_corner, R.drawable.dark_round_corner,
                R.drawable.dark_round_corner};
        for (String[] badge : badges) {
            // The rows come back in the order they are added, so index i matches badges[i].
            sale("Item", badge[0]);
        }
        ListView list = list(Robolectric.setupActivity(MainActivity.class), R.id.salesScreen, badges.length);
        for (int i = 0; i < badges.length; i++) {
            View row = row(list, i);
            assertEquals(badges[i][1], text(row, R.id.orderstatus));
            if (i < colours.length) {
                // getCreatedFromResId gives the drawable resource the badge background was built
                // from.
                assertEquals(colours[i], shadowOf(row.findViewById(R.id.orderstatus).getBackground()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void reachingTheEndOfTheSalesAsksForTheNextPageUntilOneIsEmpty() throws Exception {
        // 45 sales with a page size of 20 give pages of 20, 20 and 5.
        for (int i = 0; i < 45; i++) {
            sale("Item " + i, "paid");
        }
        ListView list = list(Robolectric.setupActivity(MainActivity.class), R.id.salesScreen, 20);
        // Selecting the last loaded row is what asks for the next page.
        list.setSelection(19);
        waitUntil(() -> list.getCount() == 40);
        list.setSelection(39);
        waitUntil(() -> list.getCount() == 45);
        list.setSelection(44);
        // The fourth request, at offset 60, returns an empty page.
        waitUntil(() -> sent("mysales", "offset").size() == 4);
        list.setSelection(0);
        settle();
        // After that empty page, going back to the top and down to the end again must send nothing
        // more; the assertion lists exactly four offsets.
        list.setSelection(44);
        settle();
        assertEquals(Arrays.asList("0", "20", "40", "60"), sent("mysales", "offset"));
        // getView builds row 44 fresh, even though it lies outside the laid-out area.
        assertEquals("Item 44", text(row(list, 44), R.id.itemname));
    }

    @Test
    public void pullingTheSalesReloadsThemAndWithoutNetworkOrShopOnlyStopsTheSpinner() throws Exception {
        sale("Oak desk", "paid");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = list(main, R.id.salesScreen, 1);
        // Added after the first load, so only a reload can show it, as the second row.
        sale("Lamp", "paid");
        refresh(main, R.id.salesScreen);
        waitUntil(() -> list.getCount() == 2);
        assertEquals("Lamp", text(row(list, 1), R.id.itemname));
        settle();
        // The request count is taken after settling, so the offline pull can be checked for
        // sending nothing.
        int sent = shop.received.size();

        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network the app's network check returns false.
        shadowOf(network).setActiveNetworkInfo(null);
        SwipeRefreshLayout swipe = main.findViewById(R.id.salesScreen).findViewById(R.id.swipeLayout);
        swipe.setRefreshing(true);
        refresh(main, R.id.salesScreen);
        // This is checked before any idling, so the spinner must stop inside the pull itself.
        assertEquals(false, swipe.isRefreshing());
        settle();
        assertEquals(sent, shop.received.size());

        shadowOf(network).setActiveNetworkInfo(connected);
        // With the network back but the server stopped, the request fails and the spinner must
        // still stop.
        pullWhileShopIsDown(main, R.id.salesScreen);
        sale("Rug", "paid");
        // A later pull still loads normally, so neither the offline pull nor the failed one left
        // the screen stuck.
        refresh(main, R.id.salesScreen);
        waitUntil(() -> list.getCount() == 3);
    }

    @Test
    public void tappingASaleOpensItsDetail() throws Exception {
        sale("Oak desk", "paid");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = list(main, R.id.salesScreen, 1);
        // A click on row 0 of the sales list.
        list.performItemClick(row(list, 0), 0, 0);
        Intent intent = started(main, OrderDetail.class);
        assertEquals("Oak desk", ((Map<?, ?>) intent.getSerializableExtra("data")).get("itemname"));
        // The detail is told where it was opened from and at which position.
        assertEquals("sale", intent.getStringExtra("from"));
        assertEquals(0, intent.getIntExtra("position", -1));
    }

    // ---- exchanges ----

    @Test
    public void incomingExchangesShowBothItemsTheExchangerAndTheirState() throws Exception {
        // Arguments are sender, receiver, type, status, sender's item and receiver's item; Ben
        // sends Records to Ana for her Turntable.
        exchange("2", "1", "incoming", "Pending", "Records", "Turntable");
        exchange("3", "1", "success", "Accepted", "Tent", "Rope");
        ListView list = list(Robolectric.setupActivity(MainActivity.class), R.id.incomingScreen, 2);
        View pending = row(list, 0), accepted = row(list, 1);
        // For the receiving user, the own item is Turntable, the other item is Records, the name
        // is the sender's, and "time 2" is the sender's time. A pending exchange shows its state
        // in status2 with a View button and hides status.
        assertEquals(Arrays.asList("Turntable", "Records", "Ben", "time 2", "Pending", null, "View"),
                texts(pending, R.id.myitemName, R.id.exitemName, R.id.userName, R.id.time, R.id.status2, R.id.status, R.id.view));
        // An accepted one shows its state in status instead, with status2 and View hidden.
        assertEquals(Arrays.asList("Chloe", null, "Accepted", null),
                texts(accepted, R.id.userName, R.id.status2, R.id.status, R.id.view));
        assertImagesShown(pending, R.id.myitemImage, R.id.exitemImage);
        assertTrue(sent("myexchanges", "type").contains("incoming"));
    }

    @Test
    public void pullingIncomingExchangesReplacesTheRowsOnlyOnceTheLastLoadArrived() throws Exception {
        // The same checks run for both exchange screens, each with a status that keeps its row on
        // that screen.
        assertPullReplacesRowsOnceLoaded(R.id.incomingScreen, "incoming", "Pending");
    }

    @Test
    public void tappingAnIncomingExchangeOrItsViewButtonOpensIt() throws Exception {
        exchange("2", "1", "incoming", "Pending", "Records", "Turntable");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = list(main, R.id.incomingScreen, 1);
        list.performItemClick(row(list, 0), 0, 0);
        // The row click and the View button must both start ExchangeView with the same extras;
        // started consumes one intent per call.
        assertOpensExchange(started(main, ExchangeView.class), "Turntable", 0, "incoming");
        row(list, 0).findViewById(R.id.view).performClick();
        assertOpensExchange(started(main, ExchangeView.class), "Turntable", 0, "incoming");
    }

    @Test
    public void failedExchangesShowWhyTheyFailed() throws Exception {
        // Here Ana is the sender, so her own item is Drone and the named user is the receiver,
        // Dev.
        exchange("1", "4", "outgoing", "Declined", "Drone", "Skates");
        exchange("2", "1", "failed", "Cancelled", "Games", "Chess");
        exchange("3", "1", "failed", "Failed", "Phones", "Speaker");
        ListView list = list(Robolectric.setupActivity(MainActivity.class), R.id.failedScreen, 3);
        assertEquals(Arrays.asList("Drone", "Skates", "Dev", "Declined", "View"),
                texts(row(list, 0), R.id.myitemName, R.id.exitemName, R.id.userName, R.id.status2, R.id.view));
        // Only the declined exchange offers a View button; the cancelled and failed ones show just
        // their state.
        assertEquals(Arrays.asList("Cancelled", null), texts(row(list, 1), R.id.status2, R.id.view));
        assertEquals(Arrays.asList("Failed", null), texts(row(list, 2), R.id.status2, R.id.view));
        assertTrue(sent("myexchanges", "type").contains("failed"));
    }

    @Test
    public void pullingFailedExchangesReplacesTheRowsOnlyOnceTheLastLoadArrived() throws Exception {
        assertPullReplacesRowsOnceLoaded(R.id.failedScreen, "failed", "Declined");
    }

    @Test
    public void theViewButtonOfAFailedExchangeOpensIt() throws Exception {
        exchange("1", "4", "outgoing", "Declined", "Drone", "Skates");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = list(main, R.id.failedScreen, 1);
        row(list, 0).findViewById(R.id.view).performClick();
        // The type extra is the exchange's own type, outgoing here, and not the screen's.
        assertOpensExchange(started(main, ExchangeView.class), "Drone", 0, "outgoing");
    }

    @Test
    public void emptyResultsShowTheEmptyLayouts() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        int[] screens = {R.id.salesScreen, R.id.incomingScreen, R.id.failedScreen, R.id.followingsScreen};
        // With no data, each screen must end up showing its empty layout; isShown also needs every
        // parent to be visible.
        waitUntil(() -> Arrays.stream(screens).allMatch(s -> main.findViewById(s).findViewById(R.id.nullLay).isShown()));
    }

    // ---- followings ----

    @Test
    public void followingsShowEachAccountWithItsFollowButton() throws Exception {
        // User 2 follows Ana herself, Chloe and Dev, and the signed-in Ana already follows Dev.
        follow("2", "1");
        follow("2", "3");
        follow("2", "4");
        Profile.followingIds.add("4");
        Profile profile = profile("2");
        RecyclerView list = recycler(profile, 3);
        // Ana's own row has no follow button, and location shows the user_name.
        assertEquals(Arrays.asList("Ana", "ana", null), texts(holder(list, 0), R.id.userName, R.id.location, R.id.followStatus));
        assertEquals(Arrays.asList("Chloe", "chloe"), texts(holder(list, 1), R.id.userName, R.id.location));
        // Chloe is not followed by Ana, so she shows follow; Dev shows unfollow.
        assertEquals(R.drawable.follow, followImage(list, 1));
        assertEquals(R.drawable.unfollow, followImage(list, 2));
        // The profile asks for user 2's followings, not for the signed-in user's.
        assertTrue(sent("Followingdetails", "user_id").stream().allMatch("2"::equals));
    }

    @Test
    public void scrollingFollowingsLoadsTheNextPageAndPullingReloadsTheFirst() throws Exception {
        for (int i = 0; i < 25; i++) {
            // Extra users u0 to u24 are all followed by Ana, making 25 followings in her list.
            data.getJSONArray("users").put(new JSONObject().put("user_id", "u" + i).put("full_name", "U" + i).put("user_image", IMAGE));
            follow("1", "u" + i);
        }
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = recycler(main, 20);
        for (int i = 0; i < 40; i++) {
            // Small steps with a settle after each give the scroll listener its chance to ask for
            // the next page.
            list.scrollBy(0, 30);
            settleOnce();
        }
        waitUntil(() -> list.getAdapter().getItemCount() == 25);
        list.scrollToPosition(0);
        settle();
        Profile other = profile("2");
        // User 2 follows nobody, so the other profile shows its empty layout; its request is the
        // "0 2" entry.
        waitUntil(() -> other.findViewById(R.id.nullLay).isShown());
        // A pull while the server is down never reaches it, so nothing is recorded.
        pullWhileShopIsDown(main, R.id.followingsScreen);
        refresh(main, R.id.followingsScreen);
        waitUntil(() -> sent("Followingdetails", "offset").size() == 5 && list.getAdapter().getItemCount() == 20);
        // Pages go 0, 20 and 40 for Ana, and the final pull asks for offset 0 again, bringing the
        // list back from 25 rows to 20.
        assertEquals(Arrays.asList("0 1", "20 1", "40 1", "0 2", "0 1"), shop.received.stream()
                .filter(r -> r.get("path").equals("Followingdetails")).map(r -> r.get("offset") + " " + r.get("user_id"))
                .collect(Collectors.toList()));
    }

    @Test
    public void followAndUnfollowToggleTheIdAndTellTheServer() throws Exception {
        follow("2", "3");
        Profile profile = profile("2");
        RecyclerView list = recycler(profile, 1);
        // The signed-in Ana taps follow on Chloe in user 2's list.
        holder(list, 0).findViewById(R.id.followStatus).performClick();
        // The id is added at the tap, before any answer arrives.
        assertEquals("[3]", Profile.followingIds.toString());
        // The server adds the follow pair to data when the request arrives.
        waitUntil(() -> data.toString().contains("{\"user_id\":\"1\",\"follow_id\":\"3\"}"));
        settle();
        assertEquals("[3]", Profile.followingIds.toString());
        assertEquals(R.drawable.unfollow, followImage(list, 0));

        // A second tap unfollows, removing the id and the pair.
        holder(list, 0).findViewById(R.id.followStatus).performClick();
        waitUntil(() -> !data.toString().contains("{\"user_id\":\"1\",\"follow_id\":\"3\"}"));
        settle();
        assertEquals("[]", Profile.followingIds.toString());
        assertEquals(Arrays.asList("Followuser", "Unfollowuser"), shop.received.stream().map(r -> r.get("path"))
                .filter(p -> p.endsWith("user")).collect(Collectors.toList()));

        // A follow while the server is down adds the id at once; the wait ends only when the
        // failed request has taken it out again.
        whileShopIsDown(() -> holder(list, 0).findViewById(R.id.followStatus).performClick(),
                () -> Profile.followingIds.isEmpty());
        settle();
        // After the rollback the button is back to follow.
        assertEquals(R.drawable.follow, followImage(list, 0));
    }

    @Test
    public void followingWhenSignedOutOpensTheWelcomeScreen() throws Exception {
        follow("2", "3");
        // An empty id signs Ana out.
        signIn("");
        Profile profile = profile("2");
        holder(recycler(profile, 1), 0).findViewById(R.id.followStatus).performClick();
        started(profile, WelcomeActivity.class);
        // A signed-out tap opens the welcome screen and leaves the set unchanged.
        assertTrue(Profile.followingIds.isEmpty());
    }

    @Test
    public void tappingAUserImageOpensTheProfile() throws Exception {
        follow("1", "2");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Ana follows Ben, so her only followings row opens Ben's profile.
        holder(recycler(main, 1), 0).findViewById(R.id.userImage).performClick();
        assertEquals("2", started(main, Profile.class).getStringExtra("userId"));
    }

    // ---- the parsers ----

    @Test
    public void parsersGiveNoRowsForTextThatIsNotJsonHasNoResultOrIsNotTrue() {
        // The constructors ignore their context, so null is enough.
        ResponseParser exchanges = new ResponseParser(null);
        SaleParser sales = new SaleParser(null);
        // The three inputs are text that is not JSON, an answer without result, and a status of
        // false.
        for (String text : new String[] {"<html>", "{\"status\":\"true\"}", "{\"status\":\"false\",\"result\":[{}]}"}) {
            assertTrue(exchanges.parseExchanges(text).isEmpty());
            assertTrue(sales.parse(text).isEmpty());
        }
        assertEquals("Lamp", sales.parse("{\"status\":\"true\",\"result\":[{\"itemname\":\"Lamp\"}]}").get(0).get("itemname"));
        // A JSON null becomes an empty string, not the text null.
        assertEquals("", exchanges.parseExchanges("{\"status\":\"true\",\"result\":[{\"type\":null}]}").get(0).get("type"));
    }

    // ---- helpers ----

    private void assertPullReplacesRowsOnceLoaded(int screen, String type, String status) throws Exception {
        // The sender is user 2 and the receiver is Ana, with the given type and status.
        exchange("2", "1", type, status, "Theirs", "Mine");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = list(main, screen, 1);
        exchange("3", "1", type, status, "Theirs 2", "Mine 2");
        // Two pulls in a row add just one request of this type, two with the first load, and the
        // list ends with two rows, not duplicates.
        refresh(main, screen);
        refresh(main, screen);
        waitUntil(() -> list.getCount() == 2);
        settle();
        assertEquals(2, sent("myexchanges", "type").stream().filter(type::equals).count());

        pullWhileShopIsDown(main, screen);
        // A pull after the failed one must still load the new row.
        exchange("4", "1", type, status, "Theirs 3", "Mine 3");
        refresh(main, screen);
        waitUntil(() -> list.getCount() == 3);
    }

    /** Pulls the screen while the shop can't be reached: the spinner stops. */
    private void pullWhileShopIsDown(FragmentActivity activity, int screen) throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(screen).findViewById(R.id.swipeLayout);
        // The spinner is turned on first, so its stopping can be seen.
        swipe.setRefreshing(true);
        whileShopIsDown(() -> refresh(activity, screen), () -> !swipe.isRefreshing());
    }

    /** Takes the step while the shop can't be reached and waits until it is done. The shop is back after. */
    private void whileShopIsDown(Runnable step, BooleanSupplier done) throws Exception {
        // The step runs while the server is stopped; afterwards it is started again on the same
        // port, since api.base still points there.
        shop.stop();
        step.run();
        waitUntil(done);
        shop.start(port);
    }

    private static void assertImagesShown(View row, int... ids) {
        // Image loads are asynchronous, so the test waits until each view has a drawable.
        waitUntil(() -> Arrays.stream(ids).allMatch(id -> ((ImageView) row.findViewById(id)).getDrawable() != null));
    }

    private void assertOpensExchange(Intent intent, String myItem, int position, String type) {
        assertEquals(myItem, ((Map<?, ?>) intent.getSerializableExtra("data")).get("mitem_name"));
        assertEquals(position, intent.getIntExtra("position", -1));
        assertEquals(type, intent.getStringExtra("type"));
    }

    /**
     * All test sales belong to Ana and share one image and one saledate.
     */
    private void sale(String item, String status) throws Exception {
        data.getJSONArray("sales").put(new JSONObject().put("user_id", "1").put("itemname", item)
                .put("orderImage", IMAGE).put("status", status).put("saledate", "1764000000"));
    }

    private void exchange(String from, String to, String type, String status, String fromItem, String toItem) throws Exception {
        // time is "time " plus the sender's id, which the incoming test checks as "time 2".
        data.getJSONArray("exchanges").put(new JSONObject().put("from", from).put("to", to).put("type", type)
                .put("status", status).put("from_item", fromItem).put("from_image", IMAGE).put("to_item", toItem)
                .put("to_image", IMAGE).put("time", "time " + from));
    }

    private void follow(String user, String followed) throws Exception {
        data.getJSONArray("follows").put(new JSONObject().put("user_id", user).put("follow_id", followed));
    }

    private void signIn(String userId) {
        // This is the same preference file and key that UserSession reads; mode 0 is MODE_PRIVATE,
        // and commit writes at once, so the next screen sees the id.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_session", 0).edit()
                .putString("user_id", userId).commit();
    }

    private Profile profile(String userId) {
        // setup takes the activity through create, start and resume, with the id as its extra.
        return Robolectric.buildActivity(Profile.class, new Intent().putExtra("userId", userId)).setup().get();
    }

    private ListView list(Activity activity, int screen, int rows) {
        // Each screen container has its own listView, so the search starts from the container.
        ListView list = activity.findViewById(screen).findViewById(R.id.listView);
        waitUntil(() -> list.getCount() == rows);
        return list;
    }

    private RecyclerView recycler(Activity activity, int rows) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The first holder must be laid out as well, since holder only reads positions that have
        // one.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    private static View row(ListView list, int position) {
        // With no convertView, the adapter builds a fresh row for any position, laid out or not.
        return list.getAdapter().getView(position, null, list);
    }

    private static View holder(RecyclerView list, int position) {
        // Works only for positions the RecyclerView has laid out; for others the holder is null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int followImage(RecyclerView list, int position) {
        // The resource id the follow button's image was built from.
        return shadowOf(((ImageView) holder(list, position).findViewById(R.id.followStatus))
                .getDrawable()).getCreatedFromResId();
    }

    /** The text of each view, or null where it is hidden. */
    private static List<String> texts(View row, int... ids) {
        return Arrays.stream(ids).mapToObj(id -> text(row, id)).collect(Collectors.toList());
    }

    private static String text(View row, int id) {
        View view = row.findViewById(id);
        // INVISIBLE and GONE both count as hidden.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A visible view without text, such as an image, gives "shown".
        return view instanceof TextView ? ((TextView) view).getText().toString() : "shown";
    }

    /**
     * The fragment in a screen container also listens for refreshes, so calling onRefresh stands
     * for a pull gesture.
     */
    private static void refresh(FragmentActivity activity, int screen) {
        ((SwipeRefreshLayout.OnRefreshListener) activity.getSupportFragmentManager().findFragmentById(screen)).onRefresh();
    }

    private static Intent started(Activity activity, Class<?> target) {
        // Each call takes the next started intent off Robolectric's queue, so two calls check two
        // separate starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private List<String> sent(String path, String key) {
        // The lock is held on received while the matching values are copied out.
        synchronized (shop.received) {
            return shop.received.stream().filter(r -> r.get("path").equals(path)).map(r -> r.get(key))
                    .collect(Collectors.toList());
        }
    }

    private static void waitUntil(BooleanSupplier done) {
        // At most 200 rounds, about 10 s of looper time and 4 s of real sleep, before giving up.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            settleOnce();
        }
        // Fails with "timed out" if the condition still does not hold.
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void settle() {
        // Runs ten rounds whatever happens, so a check after it shows that nothing more arrived.
        for (int i = 0; i < 10; i++) {
            settleOnce();
        }
    }

    private static void settleOnce() {
        // idleFor moves the paused main looper's clock 50 ms forward and runs what falls due,
        // delivering Volley answers and posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            // The real sleep gives the server and network threads time to answer.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
