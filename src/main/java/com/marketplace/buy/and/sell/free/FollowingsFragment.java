/*
 * Shows a paged list of the users that a given user follows. The rows are fetched by POST in
 * blocks of 20 and shown in a RecyclerView with pull-to-refresh. onActivityCreated wires the
 * scroll and refresh listeners, then loadData sends the first request and builds the adapter over
 * the shared followings list; the scroll listener fetches later pages, and a refresh starts again
 * from page 0. Each response is parsed into maps with the keys user_id, user_name, full_name,
 * status and user_image, then appended to followings, which the adapter reads directly. Each row's
 * follow button changes Profile.followingIds at once, then sends a follow or unfollow request
 * whose outcome confirms or undoes that change.
 */
package com.marketplace.buy.and.sell.free;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.framework.app.api.data.helper.JsonHelper;
import com.framework.app.api.data.helper.UserSession;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowingsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    /**
     * Static, so the follow and unfollow callbacks can redraw the list through it; every
     * setupRecyclerView call replaces it.
     */
    public static FollowingsAdapter followingsAdapter;
    LinearLayoutManager layoutManager;

    /**
     * Index of the next page to request. The scroll listener raises it once per arrived block, so
     * after page 0 delivers 20 rows the next scroll-triggered request asks for page 1.
     */
    int page = 0;


    LinearLayout emptyLayout;

    int previousTotal = 0;
    /**
     * Example: with 20 items, 8 attached rows and the first visible at position 7, 20 - 8 = 12 <=
     * 7 + 5 = 12, so the next page is requested.
     */
    int visibleThreshold = 5;
    int firstVisibleItem, visibleItemCount, lastVisibleItem;

    /**
     * Backing list for the adapter, which holds this same list object, so rows added here appear
     * after notifyDataSetChanged.
     */
    ArrayList<HashMap<String, String>> followings = new ArrayList<>();
    /**
     * loading starts true, so the scroll listener does nothing until the first block lifts the
     * item count above previousTotal. refreshing makes the next response replace the list instead
     * of appending to it, and it ignores a second pull while set.
     */
    private boolean loading = true, refreshing = false;
    /**
     * Static guard. loadData sends a first request only while this is true. It is cleared when
     * that request is sent and set back to true after every page response or error.
     */
    public static boolean isFirstLoad = true;
    /**
     * Ten dp converted to pixels in onActivityCreated and applied to every follow button while
     * binding.
     */
    int padding;
    /**
     * The user whose followings this instance lists, read from the arguments in onCreate.
     */
    public String userId = "";

    /**
     * Static activity reference set in onActivityCreated. loadData's network check, the layout
     * manager and the row click intents read it.
     */
    public static Context context;


    /**
     * The position and the user id go into the arguments bundle.
     */
    public static FollowingsFragment newInstance(int page, String userId) {
        FollowingsFragment fragment = new FollowingsFragment();
        Bundle args = new Bundle();
        args.putInt("position", page);
        fragment.setArguments(args);

        args.putString("userId", userId);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int position = getArguments().getInt("position");
        userId = getArguments().getString("userId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout and finds the views; listeners and loading wait for
        // onActivityCreated, which runs after this.
        View view = inflater.inflate(R.layout.followings, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        emptyLayout = (LinearLayout) view.findViewById(R.id.nullLay);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        return view;
    }


    @Override
    public void onRefresh() {
        // While a refresh is in flight, another pull only stops the spinner, so a second request
        // cannot clear the list again.
        if(!refreshing){
            // Resetting page and previousTotal to 0 restarts the scroll bookkeeping, so after the
            // refreshed first block arrives the listener moves page to 1 again.
            page = 0;
            previousTotal = 0;
            refreshing = true;

            showLoading();
            loadFollowings(0);

        } else {
            swipeRefresh.setRefreshing(false);
        }
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hidden until a response shows that the whole list is empty.
        emptyLayout.setVisibility(View.GONE);

        // Scroll-driven paging. loading stays true until the item count grows past previousTotal.
        // Then page advances by one and the next block may be requested near the end.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // do nothing
            }


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Counts the attached child views, which can include rows that are only partly on
                // screen.
                visibleItemCount = FollowingsFragment.this.recyclerView.getChildCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                if (loading) {
                    // previousTotal records the item count at the last advance, so page is not
                    // advanced again until another block has arrived.
                    if (layoutManager.getItemCount() > previousTotal) {
                        loading = false;
                        previousTotal = layoutManager.getItemCount();
                        page++;
                    }

                }
                if (!loading && (layoutManager.getItemCount() - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    // loading is set right after sending, so further scroll events send no second
                    // request for the same page until the item count grows.
                    showLoading();
                    loadFollowings(page);
                    loading = true;
                }
            }
        });
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.swipeColor));

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int half = width / 2;
        int wid = width * 35 / 100;
        // Needed before any bind, because onBindViewHolder pads every follow button with it.
        padding = JoysaleApplication.dpToPx(getActivity(), 10);

        // Must be set before loadData, which checks the network with it and passes it to the
        // layout manager in setupRecyclerView.
        context = getActivity();
        loadData();
    }

    private void showRefreshing() {

        // Posting defers setRefreshing to the view's message queue, so the spinner can be shown
        // while the layout is still being set up.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
    }

    private void showLoading() {
        emptyLayout.setVisibility(View.GONE);
        showRefreshing();
    }

    /**
     * Sends a request only when followings is empty, the network is reachable and isFirstLoad is
     * true. Every path still calls setupRecyclerView, so the scroll listener always finds a
     * layoutManager. When rows are already present, they are shown again with no request.
     */
    private void loadData() {
        try {
            if (followings.size() == 0) {

                if (JoysaleApplication.isNetworkAvailable(context)) {

                    if(isFirstLoad) {
                        showLoading();
                        loadFollowings(0);
                        // isFirstLoad is static, so while this request is pending another
                        // instance's loadData sends no first request.
                        isFirstLoad = false;
                    }

                }

                // Runs even when offline, so the list has an adapter and layout manager before any
                // scroll event reads layoutManager.
                setupRecyclerView();

            } else {
                setupRecyclerView();
                emptyLayout.setVisibility(View.GONE);
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * pageIndex counts pages, not rows. With the fixed limit of 20, page 3 asks for rows 60
     * to 79.
     */
    private void loadFollowings(final int pageIndex) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://shop.example/api/Followingdetails",
                new Response.Listener<String>() {
                    @Override

                    public void onResponse(String response) {
                        Log.v("Followings", "getFollowingsRes=" + response);


                        // On a refresh the old rows are dropped, so this response replaces the
                        // list instead of extending it.
                        if(refreshing)
                            followings.clear();

                        ArrayList<HashMap<String, String>> followingsArr = new ArrayList<>();
                        followingsArr.addAll(parseFollowings(response));
                        if(!followings.contains(followingsArr)){
                            followings.addAll(followingsArr);

                        }

                        Log.v("Followings", "followingsArr"+followings);

                        // Ending a refresh sets loading to true with previousTotal at 0, so the
                        // next scroll sees the new rows, sets page to 1 and re-enables paging.
                        if(refreshing)
                        {
                            refreshing = false;
                            loading = true;
                        }
                        recyclerView.setVisibility(View.VISIBLE);
                        swipeRefresh.setRefreshing(false);
                        followingsAdapter.notifyDataSetChanged();
                        // Depends on the whole list, not this page: an empty later page keeps the
                        // rows already shown.
                        if (followings.size() == 0) {
                            emptyLayout.setVisibility(View.VISIBLE);

                        } else {
                            emptyLayout.setVisibility(View.GONE);
                        }
                        // Allows a later loadData on an empty list to send a first request again.
                        isFirstLoad = true;
                    }
                },
                new Response.ErrorListener() {

                    // On an error the spinner stops, pull-to-refresh reopens and a later loadData
                    // may send a first request again. loading is left as it is.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        swipeRefresh.setRefreshing(false);
                        refreshing = false;
                        isFirstLoad = true;
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                int rowOffset = pageIndex*20;
                params.put("api_username", "marketplace");
                params.put("api_password", "YOUR_API_PASSWORD");
                params.put("user_id", userId);
                params.put("offset", Integer.toString(rowOffset));
                params.put("limit", "20");

                Log.v("Followings", "getFollowingsParams=" + params);
                return params;
            }
        };

        JoysaleApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Returns an empty list when status is not "true" or any exception is thrown. "result" is read
     * before status, so a response with no result array also gives an empty list.
     */
    private ArrayList<HashMap<String,String>> parseFollowings(String response) {
        ArrayList<HashMap<String, String>> parsedFollowings = new ArrayList<HashMap<String, String>>();

        try {
            JSONObject jsonResponse = new JSONObject(response);
            JSONArray resultArray = jsonResponse.getJSONArray("result");

            String status = JsonHelper.getString(jsonResponse, "status");


            // The match ignores case, so "TRUE" is accepted too.
            if(status.equalsIgnoreCase("true")) {

                for (int i = 0; i < resultArray.length(); i++) {
                    JSONObject userObj = resultArray.getJSONObject(i);
                    // This local shadows the field userId. The field is not changed here.
                    String userId = JsonHelper.getString(userObj, "user_id");
                    String userName = JsonHelper.getString(userObj, "user_name");
                    String fullName = JsonHelper.getString(userObj, "full_name");
                    String userStatus = JsonHelper.getString(userObj, "status");
                    String userImage = JsonHelper.getString(userObj, "user_image");

                    HashMap<String, String> map = new HashMap<>();
                    map.put("user_id", userId);
                    map.put("user_name", userName);
                    map.put("full_name", fullName);
                    map.put("status", userStatus);
                    map.put("user_image", userImage);


                    parsedFollowings.add(map);
                }

            }
        } catch(JSONException e){
            e.printStackTrace();
        }catch(NullPointerException e){
           e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }

        return parsedFollowings;
    }



    /**
     * Each call makes a new layout manager and a new static adapter. The adapter wraps followings
     * itself, so earlier rows stay visible.
     */
    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        followingsAdapter = new FollowingsAdapter(followings);
        recyclerView.setAdapter(followingsAdapter);

    }


    /**
     * Binds each map in items to a row. The row shows the avatar, full name, user name and a
     * follow toggle based on Profile.followingIds.
     */
    public class FollowingsAdapter extends RecyclerView.Adapter<FollowingsAdapter.FollowingViewHolder>{

        /**
         * The same list object as followings, passed in by setupRecyclerView.
         */
        ArrayList<HashMap<String, String>> items;

        public class FollowingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ImageView userImage, followStatus;
            TextView userName, location;

            public FollowingViewHolder(View itemView) {
                super(itemView);
                userImage = (ImageView)itemView.findViewById(R.id.userImage);
                followStatus = (ImageView)itemView.findViewById(R.id.followStatus);
                userName = (TextView) itemView.findViewById(R.id.userName);
                location = (TextView) itemView.findViewById(R.id.location);

                // Only the avatar and the follow button respond to taps; the rest of the row does
                // not.
                followStatus.setOnClickListener(this);
                userImage.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                 int id = v.getId();
                 if (id == R.id.userImage) {
                     Intent intent = new Intent(context, Profile.class);
                     // Opens the tapped user's profile, passing that row's user_id.
                     intent.putExtra("userId", items.get(getAdapterPosition()).get("user_id"));
                     FollowingsFragment.this.startActivity(intent);
                 } else if (id == R.id.followStatus) {

                     // The toggle is applied locally and redrawn before the request is sent; the
                     // request's callbacks then confirm it or undo it.
                     if (UserSession.isLoggedIn()) {
                         String userId = items.get(getAdapterPosition()).get("user_id");
                         // Profile.followingIds is a shared set of followed ids. Its contents
                         // decide which icon each row shows in onBindViewHolder.
                         if (Profile.followingIds.contains(userId)) {
                             Profile.followingIds.remove(userId);
                             FollowingsAdapter.this.notifyDataSetChanged();
                             unfollowUser(userId);

                         } else {
                             Profile.followingIds.add(userId);
                             FollowingsAdapter.this.notifyDataSetChanged();
                             followUser(userId);
                         }
                     } else {
                         // A signed-out user is sent to WelcomeActivity, and the follow state is
                         // not changed.
                         Intent welcomeIntent = new Intent(context, WelcomeActivity.class);
                         FollowingsFragment.this.startActivity(welcomeIntent);
                     }
                 }
            }
        }

        public FollowingsAdapter(ArrayList<HashMap<String, String>> items) {
            this.items = items;
        }

        @Override
        public FollowingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.followers_list, parent, false);
            return new FollowingViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FollowingViewHolder holder, int position) {
            HashMap<String, String> item = items.get(position);
            // The app icon stands in both while the avatar loads and when it fails to load.
            Picasso.get().load(item.get("user_image"))
                    .placeholder(R.drawable.appicon)
                    .error(R.drawable.appicon)
                    .into(holder.userImage);

            holder.userName.setText(item.get("full_name"));
            // The view named location shows the user_name value.
            holder.location.setText(item.get("user_name"));

            // The signed-in user's own row hides the follow button, so nobody can follow
            // themselves from here.
            if (item.get("user_id").equals(UserSession.getUserId())) {
                holder.followStatus.setVisibility(View.GONE);
            } else {
                holder.followStatus.setVisibility(View.VISIBLE);
                // Users already followed get the unfollow icon and background; all others get the
                // follow pair.
                if (Profile.followingIds.contains(item.get("user_id"))) {
                    holder.followStatus.setImageResource(R.drawable.unfollow);
                    holder.followStatus.setBackgroundDrawable(FollowingsFragment.this.getResources().getDrawable(R.drawable.unfollow_bg));

                } else {
                    holder.followStatus.setBackgroundDrawable(FollowingsFragment.this.getResources().getDrawable(R.drawable.follow_bg));
                    holder.followStatus.setImageResource(R.drawable.follow);

                }
            }


            // Padding is set again on every bind, after the background change, because setting a
            // background drawable can replace a view's padding.
            holder.followStatus.setPadding(padding, padding, padding, padding);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Posts the signed-in user's id as user_id and the target as follow_id. On an error the local
     * toggle made in onClick is reverted.
     */
    private void unfollowUser(final String userId){
        // A "true" status removes the id again, which was already removed in onClick. Any other
        // status, or an unparsable body, leaves the local toggle in place.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://shop.example/api/Unfollowuser",
                new Response.Listener<String>() {
                    @Override

                    public void onResponse(String response) {
                        try {

                            JSONObject jsonResponse = new JSONObject(response);
                            String status = JsonHelper.getString(jsonResponse, "status");
                            if(status.equalsIgnoreCase("true")){
                                Log.v("Followings", "status true");
                                Profile.followingIds.remove(userId);
                                followingsAdapter.notifyDataSetChanged();
                                //unfollow
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Puts the id back into the set, undoing the removal made in onClick.
                        Profile.followingIds.add(userId);
                        followingsAdapter.notifyDataSetChanged();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("api_username", "marketplace");
                params.put("api_password", "YOUR_API_PASSWORD");
                params.put("user_id", UserSession.getUserId());
                params.put("follow_id", userId);


                return params;
            }
        };

        JoysaleApplication.getInstance().addToRequestQueue(stringRequest);

    }


    /**
     * Same request shape as unfollowUser, sent to the follow endpoint. On an error the local
     * toggle is reverted.
     */
    private void followUser(final String userId){
        // A "true" status adds the id again; any other status, or an unparsable body, leaves the
        // local toggle in place.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://shop.example/api/Followuser",
                new Response.Listener<String>() {
                    @Override

                    public void onResponse(String response) {
                        try {

                            JSONObject jsonResponse = new JSONObject(response);
                            String status = JsonHelper.getString(jsonResponse, "status");
                            if(status.equalsIgnoreCase("true")){
                                Log.v("Followings", "status true");
                                Profile.followingIds.add(userId);
                                followingsAdapter.notifyDataSetChanged();
                                //follow
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Removes the id again, undoing the addition made in onClick.
                        Profile.followingIds.remove(userId);
                        followingsAdapter.notifyDataSetChanged();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("api_username", "marketplace");
                params.put("api_password", "YOUR_API_PASSWORD");
                params.put("user_id", UserSession.getUserId());
                params.put("follow_id", userId);


                return params;
            }
        };

        JoysaleApplication.getInstance().addToRequestQueue(stringRequest);

    }
}
