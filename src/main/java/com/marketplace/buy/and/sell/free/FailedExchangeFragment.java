/*
 * Loads the user's failed exchanges from the backend with a POST request and shows them in a
 * swipe-to-refresh list. onActivityCreated binds the views, empties the static exchanges list,
 * sets the loading state and sends the first request. It then attaches an adapter that reads that
 * same list. The response listener parses rows into the list, hides the spinners and notifies the
 * adapter. The loading and loaded flags keep a swipe from sending a second request while one is
 * still pending.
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

public class FailedExchangeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
	public static Context context;
	ListView listView;
	public static FailedExchangeAdapter adapter;
	public static ArrayList<HashMap<String, String>> exchanges = new ArrayList<HashMap<String, String>>();
	AVLoadingIndicatorView progressView;
	LinearLayout emptyLayout;
	SwipeRefreshLayout refreshLayout;
	boolean loading = false,loaded = false;

	public static String exchangeType = "failed";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.exchangefragment, container,
				false);
	}

	@Override
	public void onRefresh()
	{
		// A refresh starts only when no request is pending and the last one has finished with a
		// response or an error. Otherwise the swipe spinner is stopped at once.
		if(!loading && loaded) {
			// Setting loading before updateVisibility keeps the current list on screen with the
			// progress view hidden. It also makes the response listener empty the cache before
			// adding the new rows.
			loading = true;
			updateVisibility();
			loadFailedExchanges();
		} else {
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		listView = (ListView) getView().findViewById(R.id.listView);
		progressView = (AVLoadingIndicatorView) getView().findViewById(R.id.progress);
		emptyLayout = (LinearLayout) getView().findViewById(R.id.nullLay);
		refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeLayout);

		context = getActivity();

		refreshLayout.setColorSchemeColors(getResources().getColor(R.color.swipeColor));
		refreshLayout.setOnRefreshListener(this);

		// The list is static, so it outlives this fragment instance. Clearing it here makes
		// updateVisibility see zero rows and show the full progress view.
		exchanges.clear();
		updateVisibility();
		loadFailedExchanges();

		// The adapter holds the same list instance that the response listener fills, so
		// notifyDataSetChanged picks up rows added later.
		adapter = new FailedExchangeAdapter(getActivity(), exchanges);
		listView.setAdapter(adapter);
	}

	private void loadFailedExchanges()
	{
		StringRequest failedExchangeRequest = new StringRequest(Request.Method.POST, "https://backend.example/api/myexchanges", new Response.Listener<String>(){

			@Override
			public void onResponse(final String response)
			{
				Log.v("FailedExchange", "getFailedExchangesRes=" + response);

				// On a refresh the old rows are dropped first, so a repeated response does not
				// double the list.
				if(loading) {
					exchanges.clear();
				}
				((Activity)context).runOnUiThread(new Runnable(){
						@Override
						public void run()
						{
							ArrayList<HashMap<String, String>> parsedExchanges = new ArrayList<HashMap<String, String>>();
							ResponseParser responseParser = new ResponseParser(context);

							parsedExchanges.addAll(responseParser.parseExchanges(response));

							// If every parsed row already equals a row in the list, nothing is
							// added. For example, with 3 cached rows and the same 3 returned, the
							// list stays at 3. If any one row differs, all parsed rows are
							// appended.
							if(!exchanges.containsAll(parsedExchanges))
								exchanges.addAll(parsedExchanges);
						}});

				progressView.setVisibility(View.GONE);
				if(loading) {
					loading = false;
				}
				refreshLayout.setRefreshing(false);
				listView.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();

				// The empty layout is toggled only while exchangeType equals "failed". The check
				// uses the list size after parsing.
				if(exchangeType.equals("failed")) {
					if (exchanges.size() == 0) {
						emptyLayout.setVisibility(View.VISIBLE);
					} else {
						emptyLayout.setVisibility(View.INVISIBLE);
					}
				}

				// Setting loaded lets onRefresh accept the next swipe.
				loaded = true;
			}
		},new Response.ErrorListener(){
            // The error callback stops the spinners and marks the load finished, so the next swipe
            // sends a new request.
            @Override
            public void onErrorResponse(VolleyError error)
            {
                error.printStackTrace();
                progressView.setVisibility(View.GONE);
                loading = false;
                refreshLayout.setRefreshing(false);
                loaded = true;
            }
        }){

            // These fields form the POST body. The user id comes from the session, and type is
            // fixed to "failed" whatever exchangeType holds.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("api_username", "marketplace");
                params.put("api_password", "YOUR_API_PASSWORD");
                params.put("user_id", UserSession.getUserId());
                params.put("type", "failed");

                return params;
            }
        };

		// The request joins the application-wide queue, and its result arrives through the two
		// listeners above.
		JoysaleApplication.getInstance().addToRequestQueue(failedExchangeRequest);
	}

	/**
	 * Clearing loaded makes onRefresh ignore further swipes until a response or an error sets it
	 * again. With cached rows, the list stays up and the swipe spinner shows. With no rows, the
	 * progress view covers the list.
	 */
	private void updateVisibility() {
		loaded = false;
		emptyLayout.setVisibility(View.INVISIBLE);
		if(loading) {
			listView.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
		} else {
			if (exchanges.size() > 0) {
				listView.setVisibility(View.VISIBLE);
				progressView.setVisibility(View.GONE);
				showRefreshing();
			} else {
				listView.setVisibility(View.INVISIBLE);
				progressView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Posting defers setRefreshing to the view's message queue, so the spinner is set after the
	 * current pass rather than during it.
	 */
	private void showRefreshing() {
		refreshLayout.post(new Runnable() {
			@Override public void run() {
				refreshLayout.setRefreshing(true);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	/**
	 * Binds one row per entry of the list it was given. getItemId uses the position itself as the
	 * id.
	 */
	public class FailedExchangeAdapter extends BaseAdapter {
		private Context context;
		ArrayList<HashMap<String, String>> exchanges;

		public FailedExchangeAdapter(Context context, ArrayList<HashMap<String, String>> exchanges) {
			this.context = context;
			this.exchanges = exchanges;
		}

		@Override
		public int getCount() {
			return exchanges.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		class ViewHolder {
			ImageView myItemImage;
			ImageView exItemImage;
			ImageView userImage;
			TextView exItemName;
			TextView myItemName;
			TextView viewButton;
			TextView statusText;
			TextView timeText;
			TextView userName;
		}

		/**
		 * A single holder field is shared by all getView calls and is reassigned on each call from
		 * either a new inflate or the view's tag.
		 */
		ViewHolder holder = null;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Only a fresh view is inflated and has its children looked up. Recycled views reuse
			// the holder stored in their tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)
						context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.exchange_list_item, parent, false);
				holder = new ViewHolder();
				holder.myItemImage = (ImageView) convertView.findViewById(R.id.myitemImage);
				holder.exItemImage = (ImageView) convertView.findViewById(R.id.exitemImage);
				holder.exItemName = (TextView) convertView.findViewById(R.id.exitemName);
				holder.myItemName = (TextView) convertView.findViewById(R.id.myitemName);
				holder.viewButton = (TextView) convertView.findViewById(R.id.view);
				holder.statusText = (TextView) convertView.findViewById(R.id.status2);
				holder.timeText = (TextView) convertView.findViewById(R.id.time);
				holder.userImage = (ImageView) convertView.findViewById(R.id.userImage);
				holder.userName = (TextView) convertView.findViewById(R.id.userName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A row map missing a key such as "type" or "status" makes the calls below throw. The
			// exception is caught and logged, and the view is returned with only the fields set
			// before the throw.
			try {
				final HashMap<String, String> item = exchanges.get(position);
				// The view button shows only for rows whose type is not "failed".
				if(!item.get("type").equals("failed") && !item.get("type").equals("failed")){
					holder.viewButton.setVisibility(View.VISIBLE);
				} else {
					holder.viewButton.setVisibility(View.GONE);
				}

				Picasso.get().load(item.get("eitem_image")).into(holder.exItemImage);
				Picasso.get().load(item.get("mitem_image")).into(holder.myItemImage);

				// The exchanger's avatar falls back to the app icon both while loading and when
				// loading fails. The item images have no such fallback.
				Picasso.get().load(item.get("exchanger_image"))
						.placeholder(R.drawable.appicon)
						.error(R.drawable.appicon)
						.into(holder.userImage);

				holder.myItemName.setText(item.get("mitem_name"));
				holder.exItemName.setText(item.get("eitem_name"));
				holder.userName.setText(item.get("exchanger_name"));
				holder.timeText.setText(item.get("exchange_time"));
				holder.statusText.setVisibility(View.VISIBLE);

				// Status is matched without regard to case, so "CANCELLED" maps to the cancelled
				// string. Any other value leaves the text as it was.
				if(item.get("status").equalsIgnoreCase("Failed")) {
					holder.statusText.setText(getString(R.string.failed));
				} else if(item.get("status").equalsIgnoreCase("Cancelled")) {
					holder.statusText.setText(getString(R.string.cancelled));
				} else if(item.get("status").equalsIgnoreCase("Declined")) {
					holder.statusText.setText(getString(R.string.declined));
				}

				// The listener is set on every bind, so a recycled row opens the exchange at its
				// current position. The row map, position and type are passed to ExchangeView.
				holder.viewButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(getActivity(), ExchangeView.class);
						intent.putExtra("data", exchanges.get(position));
						intent.putExtra("position", position);
						intent.putExtra("type", item.get("type"));
						startActivity(intent);
					}
				});

			} catch(NullPointerException ne) {
				ne.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}
}
