/*
 * Lists the signed-in user's incoming exchange requests in a ListView backed by the static
 * incomingList, with pull-to-refresh. onActivityCreated finds the views, clears the list, queues
 * the first POST and attaches the adapter. Each response is parsed by ResponseParser and appended,
 * then the spinner, the indicator, the empty view and the list are updated. loading marks a
 * refresh in flight and loaded marks that the last request has finished, so onRefresh sends a new
 * request only between requests. Tapping a row or its view button opens ExchangeView with that
 * row's map, position and type.
 */
package com.marketplace.buy.and.sell.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.framework.app.api.data.helper.ResponseParser;
import com.framework.app.api.data.helper.UserSession;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IncomeExchangeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    ListView listView;
    LinearLayout emptyLayout;
    AVLoadingIndicatorView loadingIndicator;
    /**
     * loaded stays false until the first response or error, so pulls made before then only stop
     * the spinner.
     */
    boolean loading = false, loaded = false;
    /**
     * The empty view is updated only while this equals "incoming"; getParams always sends the
     * literal "incoming".
     */
    public static String type = "incoming";
    SwipeRefreshLayout swipeRefresh;
    /**
     * Static and shared with the adapter, which holds this same list object; onActivityCreated
     * clears it before each first load.
     */
    public static ArrayList<HashMap<String,String>> incomingList = new ArrayList<>();
    public static ExchangeAdapter exchangeAdapter;


    /**
     * Static activity reference set in onActivityCreated. The response handler casts it to
     * Activity, and the click handlers build intents from it.
     */
    public static Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v("IncomeExchange", "onCreateView");
        View view = inflater.inflate(R.layout.exchangefragment, container, false);

        return view;
    }

    @Override
    public void onRefresh() {
        if(!loading && loaded){
            // loading is set before updateViews, so the list stays visible and the indicator stays
            // hidden. The response then clears the old rows before appending.
            loading = true;
            updateViews();
            loadIncomeExchanges();
        }else {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = (ListView) getView().findViewById(R.id.listView);
        loadingIndicator = (AVLoadingIndicatorView) getView().findViewById(R.id.progress);
        emptyLayout = (LinearLayout) getView().findViewById(R.id.nullLay);
        swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeLayout);

        Log.v("IncomeExchange", "onActivityCreated");
        context = getActivity();
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.swipeColor));
        swipeRefresh.setOnRefreshListener(this);
        // The list is static, so rows left from an earlier instance are removed before the first
        // request.
        incomingList.clear();
        // loading is false here, so an empty list shows the centred indicator instead of the list.
        updateViews();
        loadIncomeExchanges();

        // Responses are delivered after this method returns, so the adapter is in place before any
        // response calls notifyDataSetChanged.
        exchangeAdapter = new ExchangeAdapter(getActivity(), incomingList);
        listView.setAdapter(exchangeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Guards against a tap while the list is empty, since get(position) would
                // otherwise fail.
                if(incomingList.size()>0)
                {
                    Intent intent = new Intent(context, ExchangeView.class);
                    intent.putExtra("data", incomingList.get(position));
                    intent.putExtra("position", position);
                    intent.putExtra("type", incomingList.get(position).get("type"));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Clears loaded so refreshes are refused until the pending request finishes. INVISIBLE keeps
     * the empty view's space in the layout. The pull spinner is shown only when rows exist and no
     * refresh is running.
     */
    private void updateViews() {
        loaded = false;
        emptyLayout.setVisibility(View.INVISIBLE);
        if (loading) {
            listView.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
        } else {
            if (incomingList.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
                showRefreshing();
            } else {

                listView.setVisibility(View.INVISIBLE);
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadIncomeExchanges() {

        StringRequest exchangeRequest = new StringRequest(Request.Method.POST, "https://shop.example/api/myexchanges",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(final String response) {
                        Log.v("IncomeExchange", "getIncomeExchangesRes=" + response);

                        // A refresh replaces the list: the old rows are dropped before the new
                        // ones are added.
                        if (loading)
                            incomingList.clear();

                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                ArrayList<HashMap<String, String>> contentList = new ArrayList<>();
                                contentList.addAll(new ResponseParser(context).parseExchanges(response));
                                // The parsed page is skipped only when every one of its maps
                                // already equals a row in the list. An empty parse counts as
                                // contained, so it adds nothing.
                                if (!incomingList.containsAll(contentList)) {
                                    incomingList.addAll(contentList);
                                    Log.v("IncomeExchange", "incomingAry=" + incomingList);
                                }
                            }
                        });


                        loadingIndicator.setVisibility(View.GONE);

                        if (loading)
                            loading = false;
                        swipeRefresh.setRefreshing(false);
                        listView.setVisibility(View.VISIBLE);
                        exchangeAdapter.notifyDataSetChanged();



                        // The empty view appears only when no rows remain after this response.
                        if (type.equals("incoming")) {


                            if (incomingList.size() == 0) {

                                emptyLayout.setVisibility(View.VISIBLE);
                            } else {
                                emptyLayout.setVisibility(View.INVISIBLE);
                            }
                        }

                        // Re-enables pull-to-refresh now that the request has finished.
                        loaded = true;


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The empty view and the list keep their current visibility. loaded is set
                        // so the user can pull to try again.
                        error.printStackTrace();
                        loadingIndicator.setVisibility(View.GONE);
                        loading = false;
                        swipeRefresh.setRefreshing(false);
                        loaded = true;
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Cleared again when Volley builds the body, so a refresh cannot overlap this
                // request.
                loaded = false;
                params.put("api_username", "marketplace");
                params.put("api_password", "YOUR_API_PASSWORD");
                params.put("user_id", UserSession.getUserId());
                params.put("type", "incoming");
                Log.v("IncomeExchange", "getIncomeExchangesParams=" + params);
                return params;
            }
        };

        JoysaleApplication.getInstance().addToRequestQueue(exchangeRequest);
    }

    public class ExchangeAdapter extends BaseAdapter {

        private Context context;
        ArrayList<HashMap<String,String>> items;

        /**
         * A single holder field, reassigned on every getView call from the new or recycled row.
         */
        ExchangeViewHolder holder = null;

        public ExchangeAdapter(Context c, ArrayList<HashMap<String,String>> items) {
            this.context = c;
            this.items = items;
        }
        class ExchangeViewHolder {
            ImageView myItemImage, exItemImage, userImage;
            TextView myItemName,exItemName,userName,viewButton, status, status2, time;

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled row keeps its holder in the view tag, so the findViewById lookups run
            // only once per inflated row.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.exchange_list_item, parent,
                        false);
                holder = new ExchangeViewHolder();

                holder.myItemImage = (ImageView) convertView.findViewById(R.id.myitemImage);
                holder.exItemImage=(ImageView) convertView.findViewById(R.id.exitemImage);
                holder.exItemName=(TextView) convertView.findViewById(R.id.exitemName);
                holder.myItemName=(TextView) convertView.findViewById(R.id.myitemName);
                holder.viewButton=(TextView) convertView.findViewById(R.id.view);
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.status2 = (TextView) convertView.findViewById(R.id.status2);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.userImage = (ImageView) convertView.findViewById(R.id.userImage);
                holder.userName = (TextView) convertView.findViewById(R.id.userName);

                convertView.setTag(holder);
            }else{

                holder = (ExchangeViewHolder) convertView.getTag();
            }
            try {
                // Exchanges typed "success" or "failed" have no view button; all other types show
                // it.
                if(this.items.get(position).get("type").equals("success") || this.items.get(position).get("type").equals("failed")){
                    holder.viewButton.setVisibility(View.GONE);
                } else {
                    holder.viewButton.setVisibility(View.VISIBLE);
                }
                Picasso.get().load(this.items.get(position).get("eitem_image")).into(holder.exItemImage);
                Picasso.get().load(this.items.get(position).get("mitem_image")).into(holder.myItemImage);
                Picasso.get().load(this.items.get(position).get("exchanger_image"))
                        .placeholder(R.drawable.appicon)
                        .error(R.drawable.appicon)
                        .into(holder.userImage);
                holder.myItemName.setText(this.items.get(position).get("mitem_name"));
                holder.exItemName.setText(this.items.get(position).get("eitem_name"));
                holder.userName.setText(this.items.get(position).get("exchanger_name"));
                holder.time.setText(this.items.get(position).get("exchange_time"));
                // Only the exact status "Pending" shows the pending label; any other status shows
                // the accepted label.
                if (this.items.get(position).get("status").equals("Pending")) {
                    holder.status2.setVisibility(View.VISIBLE);
                    holder.status.setVisibility(View.GONE);
                    holder.status2.setText(IncomeExchangeFragment.this.getString(R.string.pending));

                }else {
                    holder.status.setVisibility(View.VISIBLE);
                    holder.status2.setVisibility(View.GONE);
                    holder.status.setText(IncomeExchangeFragment.this.getString(R.string.accepted));
                }

                // The listener is set again on each bind, so it captures the position this row now
                // shows.
                holder.viewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(IncomeExchangeFragment.context, ExchangeView.class);
                        intent.putExtra("data", items.get(position));
                        intent.putExtra("position", position);
                        intent.putExtra("type", items.get(position).get("type"));
                        IncomeExchangeFragment.this.startActivity(intent);
                    }
                });


            } catch(NullPointerException e){
                        e.printStackTrace();
                    }catch(Exception e){
                        e.printStackTrace();
                    }

            return convertView;
        }
    }

    private void showRefreshing() {

        // Posting defers setRefreshing to the view's message queue, so it runs after the current
        // work on that thread.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
    }
}
