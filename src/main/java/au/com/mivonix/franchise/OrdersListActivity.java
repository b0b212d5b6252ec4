/*
 * Shows the signed-in member's current or past orders as rows of store details. Each header button
 * sends an async order request tagged with a list code. onBackgroundTaskCompleted keeps only the
 * reply whose code matches requestedList, records whether it was the past list, and hands the
 * orders to StoreEntriesListAdapter. For each row the adapter looks up the store in noq, then in
 * its own cache, then by a waited-for GetStore call. Tapping a row opens ShowOrderActivity. A
 * logged-out tap on current orders opens LoginActivity, whose result either reloads current orders
 * or closes this screen.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppOrder;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrdersListActivity extends NoQMenu {
	
	private static final String TAG = "OrdersListActivity";
	
	/**
	 * Request codes passed to AsyncJsonGetTask and handed back to onBackgroundTaskCompleted, so a
	 * reply can be matched to the button that asked for it.
	 */
	private static final int CURRENT_ORDERS = 1, PAST_ORDERS = 2;
	/**
	 * Static, so it is shared by every instance of this activity. It is set from the latest
	 * accepted reply and read when a row is tapped, telling ShowOrderActivity which list the order
	 * came from.
	 */
	private static boolean isPastOrder = false;
	/**
	 * The list whose button was tapped last; a reply for the other list is dropped.
	 */
	private int requestedList = CURRENT_ORDERS;

	private TextView currentOrdersTextView;
	StoreEntriesListAdapter listAdapter;
	ListView lstImages;
	ArrayList<AppOrder> orders;
	NoQ noq;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders_list);

		// noq supplies the login state, member credentials, store lookup and current location used
		// throughout this screen.
		noq = (NoQ) getApplicationContext();

		currentOrdersTextView = (TextView) findViewById(R.id.currentOrdersButton);
		TextView pastOrdersTextView = (TextView) findViewById(R.id.pastOrdersButton);
		
		
		TextView myBackTextView = (TextView) findViewById(R.id.back);
		
		myBackTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		
		TextView descTextView = (TextView)findViewById(R.id.viewDescription);
		descTextView.setText("Orders");

		currentOrdersTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) findViewById(R.id.orderTypeHeader)).setText("Current Orders");
				if (!noq.isLoggedIn()) {
					Toast.makeText(OrdersListActivity.this, "You must be logged in to view orders. Please log in", Toast.LENGTH_SHORT).show();
					Intent loginIntent = new Intent(OrdersListActivity.this, LoginActivity.class);
					startActivityForResult(loginIntent, 0);
				} else {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// Email and PIN are sent wrapped in literal double quotes; originId is sent as
					// is.
					params.add(new BasicNameValuePair("email", "\"" + noq.getAuthenticateUserResponse().getMember().getEmail() + "\""));
					params.add(new BasicNameValuePair("userPin", "\"" + noq.getAuthenticateUserResponse().getMember().getPin() + "\""));
					params.add(new BasicNameValuePair("originId", NoQ.ORIGIN));
					// Set before the task starts so that its reply passes the check in
					// onBackgroundTaskCompleted, while a still-pending past-orders reply is
					// dropped.
					requestedList = CURRENT_ORDERS;
					new AsyncJsonGetTask(OrdersListActivity.this, CURRENT_ORDERS).execute(NoQ.GET_CURRENT_ORDERS, params, AppOrder[].class);
				}
			}
		});
		// Loads current orders as soon as the screen opens, so a logged-out member is sent to
		// LoginActivity straight away.
		currentOrdersTextView.performClick();
		
		pastOrdersTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView) findViewById(R.id.orderTypeHeader)).setText("Past Orders");
				// Unlike the current-orders button, a logged-out tap here only shows the toast and
				// does not open login.
				if (!noq.isLoggedIn()) {
					Toast.makeText(OrdersListActivity.this, "You must be logged in to view orders. Please log in", Toast.LENGTH_SHORT).show();
				} else {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("email", "\"" + noq.getAuthenticateUserResponse().getMember().getEmail() + "\""));
					params.add(new BasicNameValuePair("userPin", "\"" + noq.getAuthenticateUserResponse().getMember().getPin() + "\""));
					params.add(new BasicNameValuePair("originId", NoQ.ORIGIN));
					requestedList = PAST_ORDERS;
					new AsyncJsonGetTask(OrdersListActivity.this, PAST_ORDERS).execute(NoQ.GET_PAST_ORDERS, params, AppOrder[].class);
				}
			}
		});

		lstImages = (ListView) findViewById(R.id.listView1);
		listAdapter = new StoreEntriesListAdapter(this);
		lstImages.setAdapter(listAdapter);
		lstImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent showOrderIntent = new Intent(OrdersListActivity.this, ShowOrderActivity.class);
				showOrderIntent.putExtra(ShowOrderActivity.EXTRA_PAST_ORDER, isPastOrder);
				// id comes from getItemId, which is the order's own id, here narrowed to int.
				showOrderIntent.putExtra(ShowOrderActivity.EXTRA_ORDER_ID, (int)id);
				showOrderIntent.putExtra(ShowOrderActivity.EXTRA_RETURN_TO_ACTIVITY, true);
				startActivity(showOrderIntent);
			}
		});
		
		// setEmptyView only toggles visibility, so the inflated view has to be added to the
		// ListView's parent to be shown when there are no orders.
		View emptyOrdersListView = LayoutInflater.from(this).inflate(R.layout.listview_empty_view, null);
		((ViewGroup)lstImages.getParent()).addView(emptyOrdersListView);
		lstImages.setEmptyView(emptyOrdersListView);
	}

	/*
	 * Background tasks
	 */
	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object responseBody) {
		Log.i(TAG, "Request code : " + requestCode);
		// Example: tap Current, then Past before the first reply arrives. requestedList is now
		// PAST_ORDERS, so the reply with code 1 returns here and only past orders are shown.
		if (requestCode != requestedList) return;
		// Taken from the request code of the reply that arrived, which is the list tapped last.
		isPastOrder = (requestCode == PAST_ORDERS);
		// The cast relies on the task having been asked for AppOrder[]; the orders are wrapped in
		// a new ArrayList before going to the adapter.
		orders = new ArrayList<AppOrder>(Arrays.asList((AppOrder[]) responseBody));
		for (AppOrder o : orders) {
			// Looks up each order's store in noq; the results are not kept here, and getView looks
			// them up again.
			noq.getStoreById(o.getStoreId());
		}
		listAdapter.setOrders(orders);
		// Makes the ListView call getView again for the new orders.
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reached on return from LoginActivity (request 0). A successful login reloads current
		// orders; any other result, back included, closes this screen.
		if (resultCode == RESULT_OK) {
			currentOrdersTextView.performClick();
		} else {
			finish();
		}
	}

	/*
	 * List adapter
	 */
	class StoreEntriesListAdapter extends BaseAdapter {
		Context ctx;
		ArrayList<AppOrder> orders = new ArrayList<AppOrder>();
		HashMap<Integer, AppStore> fetchedStores = new HashMap<Integer, AppStore>();

		StoreEntriesListAdapter(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public AppOrder getItem(int i) {
			return orders.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The item id is the order id, which the row click listener passes on as
			// EXTRA_ORDER_ID.
			return (orders.get(i).getId());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppOrder order = getItem(position);
			AppStore entry = noq.getStoreById(order.getStoreId());
			// Lookup order: noq first, then the stores this adapter fetched earlier.
			if (entry == null) entry = fetchedStores.get(order.getStoreId());

			// When neither noq nor fetchedStores holds the store, it is fetched with GetStore,
			// waited for before the row is built and kept in fetchedStores. An IO error, a null
			// response or an interrupted wait leaves entry null.
			if (entry == null) {
				Log.i(TAG, "Store not in memory. Reloading");
				try {
					// get() makes getView wait for the fetch result, so the row is built with the
					// store already in hand.
					entry = new AsyncTask<Void, Void, AppStore>() {
						@Override
						protected AppStore doInBackground(Void... params) {
							List<NameValuePair> param = new ArrayList<NameValuePair>();
							param.add(new BasicNameValuePair("storeId", ""+order.getStoreId()));
							String response;
							try {
								response = (String) WebServices.httpGet(NoQ.GET_STORE, param);
								if (response == null) return null;
							} catch (IOException e) {
								Log.e(TAG, e.getMessage(), e);
								return null;
							}
							// The store object is carried under the reply's "d" member.
							JsonObject jsobj = (JsonObject) new JsonParser().parse(response);
							Gson gson = new Gson();
							return gson.fromJson(jsobj.get("d"), AppStore.class);
						};
					}.execute().get();
				} catch (InterruptedException e) {
					Log.e(TAG, e.getMessage(), e);
				} catch (ExecutionException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				// A failed fetch stores null, and get() returns null for it, so the next row with
				// that store id tries the fetch again.
				fetchedStores.put(order.getStoreId(), entry);
			}
			
			ViewHolder holder;
			// Fonts and paint flags are set only when a row view is first inflated. Recycled rows
			// take their ViewHolder back from the view's tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(R.layout.list_item_stores, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.ic_store);
				holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
				holder.txtTitle.setTypeface(Typeface.createFromAsset(getAssets(), NoQ.FONT_GENERAL));
				holder.txtTitle.setPaintFlags(holder.txtTitle.getPaintFlags()|Paint.SUBPIXEL_TEXT_FLAG);
				holder.txtAddress = (TextView) convertView.findViewById(R.id.address);
				holder.txtAddress.setTypeface(Typeface.createFromAsset(getAssets(), NoQ.FONT_GENERAL));
				holder.txtAddress.setVisibility(View.VISIBLE);
				holder.txtAddress.setPaintFlags(holder.txtAddress.getPaintFlags()|Paint.SUBPIXEL_TEXT_FLAG);
				holder.txtCity = (TextView) convertView.findViewById(R.id.city);
				holder.txtCity.setTypeface(Typeface.createFromAsset(getAssets(), NoQ.FONT_GENERAL));
				holder.txtCity.setPaintFlags(holder.txtCity.getPaintFlags()|Paint.SUBPIXEL_TEXT_FLAG);
				holder.txtDistance = (TextView) convertView.findViewById(R.id.distance);
				holder.txtDistance.setTypeface(Typeface.createFromAsset(getAssets(), NoQ.FONT_GENERAL));
				holder.txtDistance.setPaintFlags(holder.txtDistance.getPaintFlags()|Paint.SUBPIXEL_TEXT_FLAG);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// When every lookup has failed, the row shows whatever noq returns for store id 86.
			if (entry == null) entry = noq.getStoreById(86);
			holder.txtTitle.setText(entry.getName());
			holder.txtTitle.setSelected(true);

			holder.txtAddress.setText(entry.getAddress());

			// Example: suburb "Carlton", state "VIC" and postcode "3053" give "Carlton VIC 3053".
			holder.txtCity.setText(entry.getSuburb() + " " + entry.getState() + " " + entry.getPostcode());

			// distanceTo gives metres, so dividing by 1000 and formatting to one decimal turns
			// 12480 m into "12.5km".
			holder.txtDistance.setText(String.format("%.1f", noq.getMyLocation().distanceTo(entry.getLocation()) / 1000) + "km");

			String url = null;

			try {
				// Passing the string through URL only checks that it is well formed. A malformed
				// logo URL leaves url null, and no image is requested.
				url = new URL(entry.getLogoListingUrl()).toString();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			Log.i("URLEncode", String.valueOf(url));
			if (url != null)
				ImageLoader.getInstance().displayImage(url, holder.imageView);

			return convertView;
		}
		
		/**
		 * Swaps the list reference only. The caller must then call notifyDataSetChanged, as
		 * onBackgroundTaskCompleted does.
		 */
		public void setOrders(ArrayList<AppOrder> orders) {
			this.orders = orders;
		}
	}

	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip the findViewById calls.
	 */
	static private class ViewHolder {
		ImageView imageView;
		TextView txtTitle;
		TextView txtAddress;
		TextView txtCity;
		TextView txtDistance;
		TextView sectionHeader;
	}
}
