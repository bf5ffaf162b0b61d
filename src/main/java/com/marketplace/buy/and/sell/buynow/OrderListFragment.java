/*
 * Shows the signed-in user's sales as a paged list that loads more when scrolled to the bottom and
 * reloads on a pull-to-refresh. onActivityCreated binds the views, clears the shared static order
 * list and requests page 0. onScroll and onRefresh ask for later or fresh pages through
 * loadOrders, which posts to the sales endpoint, parses the reply with SaleParser and appends to
 * that same list. OrderAdapter renders each order map as a row with a coloured status badge. The
 * flags isRefreshing, canLoadMore, lastTotalCount and page are shared by the scroll, refresh and
 * response callbacks, so each callback relies on the others having set them.
 */
package com.marketplace.buy.and.sell.buynow;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import app.common.helper.SaleParser;
import com.framework.app.api.data.helper.UserSession;

import com.marketplace.buy.and.sell.free.JoysaleApplication;
import com.marketplace.buy.and.sell.free.R;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OrderListFragment extends Fragment implements
        AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static, so the adapter reads these pixel sizes computed in onActivityCreated; every instance
     * of the fragment overwrites the same values.
     */
    public static int verticalPadding, horizontalPadding;
    /**
     * One list shared by every instance and by the adapter, which holds the same reference; each
     * entry is one order's fields keyed by name, such as "status", "saledate", "itemname" and
     * "orderImage".
     */
    public static ArrayList<HashMap<String, String>> orders = new ArrayList<>();
    public static OrderAdapter adapter;
    public static Context context;
    public static int dividerHeight;
    ListView listView;
    LinearLayout emptyLayout;
    /**
     * True from a pull-to-refresh until its response or error arrives; while set, the next
     * response replaces the list instead of appending to it.
     */
    boolean isRefreshing = false;
    /**
     * Paging latch. onScroll clears it once the list grows and sets it again once the next page is
     * requested, so each growth of the list allows at most one further request.
     */
    boolean canLoadMore = true;
    /**
     * Rows before the end at which the next page is requested; with 0, the request waits until the
     * last row is on screen.
     */
    int scrollThreshold = 0;
    /**
     * Row count seen when the latch was last cleared; the list must grow past it before page
     * advances again.
     */
    int lastTotalCount = 0;
    /**
     * Index of the next page to request; each page holds 20 orders, so page 2 starts at offset 40.
     */
    int page = 0;
    AVLoadingIndicatorView progressIndicator;
    SwipeRefreshLayout refreshLayout;

    public OrderListFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.v("MySale", "order");
        return inflater.inflate(R.layout.exchangefragment, container, false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        listView = (ListView) getView().findViewById(R.id.listView);
        progressIndicator = (AVLoadingIndicatorView)getView().findViewById(R.id.progress);
        emptyLayout = (LinearLayout) getView().findViewById(R.id.nullLay);
        refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeLayout);

        // Kept in a static field so the response listener can hand it to SaleParser.
        context = getActivity();

        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.swipeColor));
        refreshLayout.setOnRefreshListener(this);
        dividerHeight = JoysaleApplication.dpToPx(getActivity(), 10);
        verticalPadding = JoysaleApplication.dpToPx(getActivity(), 10);
        horizontalPadding = JoysaleApplication.dpToPx(getActivity(), 15);

        listView.setDivider(null);
        listView.setDividerHeight(dividerHeight);
        // The list is static, so rows left by an earlier instance are removed before the first
        // page is requested.
        orders.clear();

        showLoadingState();

        // Requested before the adapter exists; Volley delivers the response later on the main
        // thread, by which point the adapter is set.
        loadOrders(0);

        adapter = new OrderAdapter(getActivity(), orders);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent detailInt = new Intent(getActivity(), OrderDetail.class);
                Log.v("MySale", "saleAry=" + String.valueOf(orders.get(position)));
                // The whole order map is passed on together with the fixed source tag "sale" and
                // the row index.
                detailInt.putExtra("data", orders.get(position));
                detailInt.putExtra("from", "sale");
                detailInt.putExtra("position", position);
                startActivity(detailInt);
            }
        });
        listView.setOnScrollListener(this);
    }


    @Override
    public void onRefresh() {
        // A refresh already in flight is ignored and only the spinner is cleared, so two reloads
        // never run at once.
        if (!isRefreshing) {
            if (JoysaleApplication.isNetworkAvailable(getActivity())) {
                // Set before the request so the response clears the old rows; page goes back to 0
                // so later scroll paging restarts from the first offset.
                isRefreshing = true;
                page = 0;
                showLoadingState();
                loadOrders(0);
            } else {
                // Without a network nothing is requested and the pull spinner is dismissed at
                // once.
                refreshLayout.setRefreshing(false);
            }


        } else {
            refreshLayout.setRefreshing(false);
        }
    }


    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }


    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // lazy loading features
        if (canLoadMore && totalItemCount > lastTotalCount) {
            canLoadMore = false;
            lastTotalCount = totalItemCount;
            page++;
        }

        // Fires once the last row is visible. Example: 20 rows, 6 visible, first visible 14 gives
        // 20 - 6 = 14 <= 14 + 0, so page 1 is requested at offset 20. If that page adds no rows,
        // the total stays 20, the latch stays open and paging stops.
        if (!canLoadMore && (totalItemCount - visibleItemCount) <= (firstVisibleItem + scrollThreshold)) {
            // page is 0 only after a refresh has reset it and before its response reopens the
            // latch; no request is sent then, so the refresh is not duplicated.
            if (page == 0) {

            } else {
                showLoadingState();
                loadOrders(page);
                // Reopened immediately, but the first block only closes it again once
                // totalItemCount exceeds lastTotalCount, which holds repeat calls back until new
                // rows arrive.
                canLoadMore = true;
            }

        }
    }

    /**
     * Chooses what is visible while a request runs. A pull-refresh keeps the list and its own
     * spinner. A list that already has rows keeps them and shows the swipe spinner. An empty list
     * is hidden behind the centre progress indicator.
     */
    private void showLoadingState(){
        emptyLayout.setVisibility(View.INVISIBLE);
        if (isRefreshing) {
            listView.setVisibility(View.VISIBLE);
            progressIndicator.setVisibility(View.GONE);
        } else if(orders.size() > 0){
            listView.setVisibility(View.VISIBLE);
            progressIndicator.setVisibility(View.GONE);
            showRefreshIndicator();
        }else {
            listView.setVisibility(View.INVISIBLE);
            progressIndicator.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Queued with post so the swipe spinner is turned on from the view's message queue after the
     * current UI work, rather than inside the layout pass that is underway.
     */
    private void showRefreshIndicator() {
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
    }


    /**
     * The page argument shadows the field, so getParams computes the offset from the value
     * captured when this request was built, not from later changes to the field.
     */
    private void loadOrders(final int page) {

        StringRequest saleReq = new StringRequest(
                Request.Method.POST,
                "https://shop.example/api/mysales",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String respString) {

                        Log.v("MySale","getSaleResp="+respString);
                        // A refresh response replaces the old rows; a paging response is added
                        // after them.
                        if (isRefreshing)
                            orders.clear();
                        ArrayList<HashMap<String, String>> saleAry = new ArrayList<HashMap<String, String>>();
                        SaleParser saleParser = new SaleParser(context);
                        saleAry.addAll(saleParser
                                .parse(respString));
                        // HashMap equality compares contents, so a page whose every order is
                        // already listed is not added again. An empty parse result also adds
                        // nothing, because a list always contains all of an empty one.
                        if(!orders.containsAll(saleAry)) {
                            orders.addAll(saleAry);
                            Log.v("MySale", "Saleary=" + orders);
                        }
                        progressIndicator.setVisibility(View.GONE);
                        // Ending a refresh reopens paging from scratch. With lastTotalCount at 0,
                        // the next onScroll with rows present advances page from 0 to 1.
                        if (isRefreshing) {
                            canLoadMore = true;
                            isRefreshing = false;
                            lastTotalCount = 0;
                        }
                        refreshLayout.setRefreshing(false);
                        listView.setVisibility(View.VISIBLE);
                        // The adapter holds the same list object, so this redraw shows the rows
                        // just added.
                        adapter.notifyDataSetChanged();

                        // The empty-state layout is shown only when nothing has been loaded at
                        // all, including after a refresh that returned no orders.
                        if (orders.size() == 0) {
                            emptyLayout.setVisibility(View.VISIBLE);
                        } else {
                            emptyLayout.setVisibility(View.INVISIBLE);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the spinners stop and the refresh flag clears. orders, page and
                // canLoadMore keep their values, so the rows already shown remain.
                error.printStackTrace();
                progressIndicator.setVisibility(View.GONE);
                isRefreshing = false;
                refreshLayout.setRefreshing(false);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> saleParams = new HashMap<String, String>();

                // Offset in orders, 20 per page: page 0 gives 0, page 3 gives 60; limit matches
                // the same 20.
                int start = page * 20;

                saleParams.put("api_username", "YOUR_API_USERNAME");
                saleParams.put("api_password", "YOUR_API_PASSWORD");
                saleParams.put("user_id", UserSession.getUserId());
                saleParams.put("offset", String.valueOf(start));
                saleParams.put("limit", String.valueOf(20));

                // the password is kept out of the log
                Map<String, String> logMap = new HashMap<String, String>(saleParams);
                logMap.remove("api_password");
                Log.v("MySale", "getSalaryMap=" + logMap);
                return saleParams;
            }

        };
        JoysaleApplication.getInstance().addToRequestQueue(saleReq);

    }



    /**
     * Inner (non-static) class, so getString, getResources and getActivity resolve against the
     * fragment, which must still be attached when rows are drawn.
     */
    public class OrderAdapter extends BaseAdapter {

        /**
         * Same list object as the fragment's static orders, so additions made in the response are
         * seen without handing the adapter a new list.
         */
        ArrayList<HashMap<String, String>> orders;
        Context context;
        OrderViewHolder holder = null;
        String orderDate;

        public OrderAdapter(Context c, ArrayList<HashMap<String, String>> orders) {
            super();

            context = c;
            this.orders = orders;
        }

        @Override
        public int getCount() {

            return orders.size();
        }



        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as its id, so ids change whenever rows are inserted or removed
            // ahead of it.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their holder in the view tag, so the child views are looked up
            // only when a row is first inflated.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.orderitem, parent, false);
                holder = new OrderViewHolder();
                holder.image = (ImageView) row.findViewById(R.id.myitemImage);
                holder.itemName = (TextView) row.findViewById(R.id.itemname);
                holder.dateView = (TextView) row.findViewById(R.id.time);
                holder.statusView = (TextView) row.findViewById(R.id.orderstatus);
                row.setTag(holder);
            } else {
                holder = (OrderViewHolder) row.getTag();
            }

            try {
                HashMap<String, String> order = orders.get(position);
                orderDate = "";
                // Each known status, matched ignoring case, sets its own label and badge drawable.
                // shipped is orange; delivered, claimed and paid are blue; cancelled is red;
                // processing and pending are dark. Every known status also shows the sale date.
                if (order.get("status").equalsIgnoreCase("shipped")) {
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setText(getString(R.string.item_shipped));
                    // setBackground exists only from API 16 (Jelly Bean); older devices use the
                    // deprecated setBackgroundDrawable with the same drawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.statusView.setBackground(getResources().getDrawable(
                                R.drawable.orang_round_corner));
                    } else {
                        holder.statusView.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.orang_round_corner));
                    }

                    // A missing or empty saledate leaves orderDate as "", so the line reads the
                    // "order on" text followed by a space and nothing after it.
                    if(order.get("saledate") != null && !order.get("saledate").equals("")) {
                        // saledate is parsed as a long number before formatting; text that is not
                        // a number throws NumberFormatException and is caught below.
                        long saleDate = Long.parseLong(order.get("saledate"));
                        orderDate = JoysaleApplication.formatDate(getActivity(), saleDate);
                    }
                    holder.dateView.setText(getString(R.string.order_on) + " "+orderDate);


                } else if (order.get("status").equalsIgnoreCase("delivered")) {
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setText(getString(R.string.item_delivered));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.statusView.setBackground(getResources().getDrawable(
                                R.drawable.blue_round_corner));
                    } else {
                        holder.statusView.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.blue_round_corner));
                    }
                    if(order.get("saledate") != null && !order.get("saledate").equals("")) {
                        long saleDate = Long.parseLong(order.get("saledate"));
                        orderDate = JoysaleApplication.formatDate(getActivity(), saleDate);
                    }
                    holder.dateView.setText(getString(R.string.order_on) + " "+orderDate);
                } else if (order.get("status").equalsIgnoreCase("claimed")) {
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setText(getString(R.string.claimed));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.statusView.setBackground(getResources().getDrawable(
                                R.drawable.blue_round_corner));
                    } else {
                        holder.statusView.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.blue_round_corner));
                    }
                    if(order.get("saledate") != null && !order.get("saledate").equals("")) {
                        long saleDate = Long.parseLong(order.get("saledate"));
                        orderDate = JoysaleApplication.formatDate(getActivity(), saleDate);
                    }
                    holder.dateView.setText(getString(R.string.order_on) + " "+orderDate);
                } else if (order.get("status").equalsIgnoreCase("paid")) {
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setText(getString(R.string.paid));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.statusView.setBackground(getResources().getDrawable(
                                R.drawable.blue_round_corner));
                    } else {
                        holder.statusView.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.blue_round_corner));
                    }
                    if(order.get("saledate") != null && !order.get("saledate").equals("")) {
                        long saleDate = Long.parseLong(order.get("saledate"));
                        orderDate = JoysaleApplication.formatDate(getActivity(), saleDate);
                    }
                    holder.dateView.setText(getString(R.string.order_on) + " "+orderDate);
                } else if (order.get("status").equalsIgnoreCase("cancelled")) {
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setText(getString(R.string.order_canceled));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.statusView.setBackground(getResources().getDrawable(
                                R.drawable.red_round_corner));
                    } else {
                        holder.statusView.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.red_round_corner));
                    }
                    if(order.get("saledate") != null && !order.get("saledate").equals("")) {
                        long saleDate = Long.parseLong(order.get("saledate"));
                        orderDate = JoysaleApplication.formatDate(getActivity(), saleDate);
                    }
                    holder.dateView.setText(getString(R.string.order_on) + " "+orderDate);

                } else if (order.get("status").equalsIgnoreCase("processing")) {
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setText(getString(R.string.under_processing));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.statusView.setBackground(getResources().getDrawable(
                                R.drawable.dark_round_corner));
                    } else {
                        holder.statusView.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.dark_round_corner));
                    }
                    if(order.get("saledate") != null && !order.get("saledate").equals("")) {
                        long saleDate = Long.parseLong(order.get("saledate"));
                        orderDate = JoysaleApplication.formatDate(getActivity(), saleDate);
                    }
                    holder.dateView.setText(getString(R.string.order_on) + " "+orderDate);
                } else if (order.get("status").equalsIgnoreCase("pending")) {
                    holder.statusView.setVisibility(View.VISIBLE);
                    holder.statusView.setText(getString(R.string.pending));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.statusView.setBackground(getResources().getDrawable(
                                R.drawable.dark_round_corner));
                    } else {
                        holder.statusView.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.dark_round_corner));
                    }
                    if(order.get("saledate") != null && !order.get("saledate").equals("")) {
                        long saleDate = Long.parseLong(order.get("saledate"));
                        orderDate = JoysaleApplication.formatDate(getActivity(), saleDate);
                    }
                    holder.dateView.setText(getString(R.string.order_on) + " "+orderDate);
                } else {
                    // An unrecognised status hides the badge and clears the date text.
                    holder.statusView.setVisibility(View.GONE);
                    holder.dateView.setText("");

                }


                // Padding is reapplied on every bind, because setting a background drawable can
                // replace the view's padding with the drawable's own.
                holder.statusView.setPadding(horizontalPadding, verticalPadding,
                        horizontalPadding, verticalPadding);

                holder.itemName.setText(order.get("itemname"));
                // Picasso loads the image asynchronously into the recycled ImageView, replacing
                // any image bound to it from an earlier position.
                Picasso.get().load(order.get("orderImage")).into(holder.image);


            } catch (NullPointerException ne) {
                ne.printStackTrace();
            } catch (NumberFormatException ne) {
                ne.printStackTrace();
            } catch (Exception ue) {
                ue.printStackTrace();

            }

            return row;
        }

        /**
         * Caches one row's child views in the row's tag, so a recycled row is rebound without
         * repeating findViewById.
         */
        class OrderViewHolder {

            ImageView image;
            TextView itemName;
            TextView statusView;
            TextView dateView;

        }

    }


}
