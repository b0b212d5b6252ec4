/*
 * Shows one order: its due time or status, an itemised table with delivery charge, GST and total,
 * and a way to reorder it. onCreate renders a cached order directly when its status is past
 * "Ordered". Otherwise it fetches the order through AsyncJsonGetTask, and
 * onBackgroundTaskCompleted receives the reply, fetching the store too when it is not cached,
 * before calling showOrder. While an order is "Ordered", showOrder starts a Timer that polls
 * GetOrder every minute off the UI thread. Once the status moves on, the activity relaunches
 * itself, and onPause cancels the polling. Reordering rebuilds cart products from the order items
 * and opens OrderActivity.
 */
package au.com.mivonix.franchise;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.franchise.helper.VirtualVisitor;
import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppOrder;
import au.com.mivonix.franchise.webservices.objects.AppOrderItem;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppSize;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ShowOrderActivity extends NoQMenu{
	/**
	 * Request codes passed to AsyncJsonGetTask and handed back to onBackgroundTaskCompleted, which
	 * uses them to tell the order reply from the store reply.
	 */
	private static final int REQUEST_CODE_GET_ORDER = 0;
	private static final int REQUEST_CODE_GET_STORE = 1;
	private static final String TAG = "ShowOrderActivity";
	/**
	 * Polling period in milliseconds for the timers started by showOrder and onResume; 60000 gives
	 * one check per minute.
	 */
	private static final int ORDER_STATUS_REFRESH_INTERVAL = 60000*1; //1 minutes to miliseconds
	protected static final String EXTRA_ORDER_ID = "orderId";
	protected static final String EXTRA_PAST_ORDER = "pastOrder";
	protected static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	protected static final String EXTRA_RETURN_TO_ACTIVITY = "returnToActivity";
	private int orderId;
	private AppOrder order;
	private AppStore currentStore;
	/**
	 * Set only when an order or store arrives from the server, so showOrder offers the
	 * DeclinedAltTime dialog for fetched orders and never for one taken from the cache in
	 * onCreate.
	 */
	private boolean statusChanged = false;
	private NoQ noq;
	/**
	 * Created on demand by showOrder or onResume; onPause cancels it but leaves the reference set.
	 */
	private Timer mOrderStatusTimer;
	/**
	 * True between onPause and onResume; showOrder reads it so that no polling timer starts while
	 * the screen is not in front.
	 */
	private boolean paused = false;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_view);
		// Defaults to 0 when the extra is absent; the polling task later sends this same id.
		orderId = getIntent().getIntExtra(EXTRA_ORDER_ID, 0);

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		TextView viewDescription = (TextView) findViewById( R.id.viewDescription);
		viewDescription.setText("Order");

		if(getIntent().getBooleanExtra(EXTRA_PAST_ORDER, false)){
			Log.i(TAG, "Order status is complete");
		}

		noq = (NoQ) getApplication();
		// This local variable shadows the field until it is copied into this.order below.
		AppOrder order = noq.getOrderById(orderId);
		// The cache is used only for an order whose status is past Ordered (compared ignoring
		// case) and only when the screen was not opened from a notification; every other case
		// fetches the order from the server.
		if(order != null && !order.getStatus().equalsIgnoreCase("Ordered")
				&& !getIntent().getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)){
			currentStore = noq.getStoreById(order.getStoreId());
			this.order = order;
			showOrder();
		}else{
			if(noq.isLoggedIn()){
				// PIN and email are sent wrapped in double quotes while orderId is sent bare; the
				// reply comes back to onBackgroundTaskCompleted under REQUEST_CODE_GET_ORDER.
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userPin", "\"" + 
						noq.getAuthenticateUserResponse().getMember().getPin() + "\""));
				params.add(new BasicNameValuePair("email", "\"" + 
						noq.getAuthenticateUserResponse().getMember().getEmail() + "\""));
				params.add(new BasicNameValuePair("orderId", orderId + ""));
				new AsyncJsonGetTask(this, REQUEST_CODE_GET_ORDER)
				.execute(NoQ.GET_ORDER, params, AppOrder.class);
			}else{
				// Without a login there are no credentials to send, so the screen shows a message
				// and closes.
				Toast.makeText(
						this,
						"You must be logged in to view orders. Please log in",
						Toast.LENGTH_SHORT).show();
				finish();
			}			
		}
	}

	/**
	 * Results of GetOrder, AcceptOrderAltTime and CancelOrder all arrive under REQUEST_CODE_GET_ORDER. Any
	 * other code is treated as a GetStore result. Setting statusChanged on every arrival lets
	 * showOrder raise the alert for fetched orders.
	 */
	public void onBackgroundTaskCompleted(int requestCode, Object anyobject) {
		if(requestCode == REQUEST_CODE_GET_ORDER){
			AppOrder recentOrder = (AppOrder)anyobject;
			// The order is stored before the store lookup so the GetStore branch can render it
			// when that reply arrives.
			order = recentOrder;
			// When the store is not cached, rendering waits for GetStore, and the REQUEST_CODE_GET_STORE branch
			// then calls showOrder.
			AppStore store = noq.getStoreById(recentOrder.getStoreId());
			if(store == null){
				Log.d(TAG, "Store not in memory, loading again. StoreId: " + order.getStoreId());
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("storeId", recentOrder.getStoreId()+""));
				new AsyncJsonGetTask(this, REQUEST_CODE_GET_STORE)
				.execute(NoQ.GET_STORE, params, AppStore.class);
			}else{
				currentStore = store;
				statusChanged = true;
				showOrder();
			}		
		}else{
			// The order field was already set by the GetOrder reply that triggered this fetch, so
			// showOrder has both the order and its store.
			currentStore = (AppStore)anyobject;
			statusChanged = true;
			showOrder();
		}
	}
	
	/**
	 * Acts only when the status is exactly "DeclinedAltTime" (case-sensitive); for any other
	 * status nothing is shown. Both buttons reply under REQUEST_CODE_GET_ORDER, so the returned order
	 * re-renders the screen.
	 */
	private void displayAlert(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		if(order.getStatus().equals("DeclinedAltTime")){
			alert.setTitle("Order time change request");
			alert.setMessage(order.getStatusDescription());
			alert.setPositiveButton("Accept",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("email", "\"" + 
									noq.getAuthenticateUserResponse().getMember().getEmail() + "\""));
							params.add(new BasicNameValuePair("userPin", "\"" + 
									noq.getAuthenticateUserResponse().getMember().getPin() + "\""));
							// Here orderId is quoted, unlike in GetOrder; the AppOrder reply is
							// rendered again by onBackgroundTaskCompleted.
							params.add(new BasicNameValuePair("orderId", "\"" + order.getId() + "\""));
							new AsyncJsonGetTask(ShowOrderActivity.this, REQUEST_CODE_GET_ORDER)
							.execute(NoQ.ACCEPT_ORDER_ALT_TIME, params, AppOrder.class);
						}
					});
			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("email", "\"" + 
									noq.getAuthenticateUserResponse().getMember().getEmail() + "\""));
							params.add(new BasicNameValuePair("userPin", "\"" +
									noq.getAuthenticateUserResponse().getMember().getPin() + "\""));
							params.add(new BasicNameValuePair("orderId", "\"" +  order.getId() + "\""));
							// The Cancel button sends CancelOrder with the same parameters, so
							// pressing it cancels the order rather than only closing the dialog.
							new AsyncJsonGetTask(ShowOrderActivity.this, REQUEST_CODE_GET_ORDER)
							.execute(NoQ.CANCEL_ORDER, params, AppOrder.class);
						}
					});
			alert.show();
		}
	}

	private void showOrder(){
		// Gives e.g. "Tue 5, Mar at 3:30 PM". The placed date below has its own formatter, so a
		// Today/Tomorrow pattern applied here does not change that line.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("E d, MMM 'at' h:mm a");
		TextView time = (TextView)findViewById(R.id.order_available_time);
		TextView prompt = (TextView)findViewById(R.id.order_available_prompt);
		// Sets the label in front of the due time, giving e.g. "Delivery Today at 3:30 PM".
		String type = "Pickup";
		if(order.isIsDelivery())
			type = "Delivery";
		// This is an exact, case-sensitive match, unlike the equalsIgnoreCase check in onCreate;
		// any other status shows "Order <status>" instead of a time.
		if(order.getStatus().equals("Ordered")){
			Date orderDueDate = Util.jsonDateToDate(order.getDateDue());	
			Calendar dueDate = Calendar.getInstance();
			dueDate.setTime(orderDueDate);
			Calendar today = Calendar.getInstance();
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DAY_OF_YEAR, 1);
			// The year is compared with the day of year, so an order due on 1 January seen on 31
			// December gets Tomorrow.
			if(today.get(Calendar.YEAR) == dueDate.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == dueDate.get(Calendar.DAY_OF_YEAR)){
				//order is today
				dateFormatter.applyPattern("'Today at' h:mm a");
			}else if(tomorrow.get(Calendar.YEAR) == dueDate.get(Calendar.YEAR) && tomorrow.get(Calendar.DAY_OF_YEAR) == dueDate.get(Calendar.DAY_OF_YEAR)){
				//order is tomorrow
				dateFormatter.applyPattern("'Tomorrow at' h:mm a");
			}
			// When neither day test matched, the original pattern is kept, so an order due later
			// shows its weekday and date.
			String dueDateString = dateFormatter.format(orderDueDate);	
			time.setText(type + " " + dueDateString);
			prompt.setText("Your order will be ready for pickup at:");
		}else{
			prompt.setText("The status of the order is:");
			time.setText("Order " + order.getStatus());
		}		
		TextView placed = (TextView)findViewById(R.id.orderDatePlacedTextView);
		placed.setText("Order placed " + new SimpleDateFormat("E d, MMM 'at' h:mm a").format(Util.jsonDateToDate(order.getDateOrdered())));		
		TableLayout table = (TableLayout)findViewById(R.id.tableLayout1);
		// Cleared first because showOrder runs again for each server reply; without this, rows
		// would pile up.
		table.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		AppOrderItem[] items = order.getItems();
		for(AppOrderItem item : items){
			String description = "";
			// An item is marked Customized when it has any optional extra or removed ingredient;
			// its size object is joined into the text by string concatenation, so its toString
			// decides what appears.
			if(item.getOptionalExtras().length > 0 || item.getRemovableIngredients().length > 0)
				description = " - Customized";
			// The row is inflated with the table as parent but not attached, so the table's layout
			// params apply, and it is then added explicitly; each item row is followed by a
			// divider.
			TableRow row = (TableRow) inflater.inflate(R.layout.table_row_order_view, table, false);
			assert (row != null);
			TextView itemDescription = (TextView) row.findViewById(R.id.itemDescriptionTextView);
			TextView itemPrice = (TextView) row.findViewById(R.id.itemPriceTextView);
			itemDescription.setText(item.getItemName() + " "+ "( " +
					item.getItemSize() + description + ")");
			itemPrice.setText(Util.formatCurrency(item.getItemPrice()));
			table.addView(row);
			View divider = getLineDivider();
			table.addView(divider);
		}
		
		// The delivery charge row appears only for delivery orders and has no divider after it.
		if(order.isIsDelivery()){
			TableRow shippingRow = (TableRow) inflater.inflate(R.layout.table_row_order_view, table, false);
			assert (shippingRow != null);
			TextView itemDescription = (TextView) shippingRow.findViewById(R.id.itemDescriptionTextView);
			TextView itemPrice = (TextView) shippingRow.findViewById(R.id.itemPriceTextView);
			itemDescription.setText("Delivery charge");
			itemPrice.setText(Util.formatCurrency(order.getDeliveryCharge()));
			table.addView(shippingRow);
		}
		// The total below comes from order.getAmount() rather than being summed from the rows, so
		// this GST row is for information only.
		TableRow includedTaxRow = (TableRow) inflater.inflate(R.layout.table_row_order_view, table, false);
		assert (includedTaxRow != null);
		TextView itemDescription = (TextView) includedTaxRow.findViewById(R.id.itemDescriptionTextView);
		TextView itemPrice = (TextView) includedTaxRow.findViewById(R.id.itemPriceTextView);
		itemDescription.setTypeface(null, Typeface.BOLD_ITALIC);
		itemDescription.setText("GST included");
		itemPrice.setText(Util.formatCurrency(order.getGstAmount()));
		table.addView(includedTaxRow);

		TableRow totalRow = (TableRow) inflater.inflate(R.layout.table_row_order_view, table, false);
		TextView totalDescription = (TextView) totalRow.findViewById(R.id.itemDescriptionTextView);
		totalDescription.setText("Total");
		totalDescription.setTypeface(null, Typeface.BOLD);
		TextView totalPrice = (TextView) totalRow.findViewById(R.id.itemPriceTextView);
		totalPrice.setText(Util.formatCurrency(order.getAmount()));
		totalPrice.setTypeface(null, Typeface.BOLD);
		table.addView(totalRow);
		// Runs after the table is built, so the dialog sits over the refreshed screen.
		if(statusChanged)
			displayAlert();
		// A reply that arrives while the screen is paused leaves the polling to onResume.
		if(order.getStatus().equals("Ordered") && !paused){
			Log.i(TAG, "Order status is \"Ordered\". Starting task to check status");
			// Timer(true) runs its thread as a daemon; a delay of 0 makes the first check
			// immediate, followed by one check every ORDER_STATUS_REFRESH_INTERVAL.
			mOrderStatusTimer = new Timer(true);
			mOrderStatusTimer.scheduleAtFixedRate(mOrderStatusTask, 0, ORDER_STATUS_REFRESH_INTERVAL);
		}
	}
	
	/**
	 * Runs on the Timer's thread, so it may block on WebServices.httpGet, and it reaches the UI
	 * only through runOnUiThread; this single instance is the one scheduled by both showOrder and
	 * onResume.
	 */
	private TimerTask mOrderStatusTask = new TimerTask() {
		@Override
		public void run() {
			Log.d(TAG, "Checking order status from store");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userPin", "\"" + 
					noq.getAuthenticateUserResponse().getMember().getPin() + "\""));
			params.add(new BasicNameValuePair("email", "\"" + 
					noq.getAuthenticateUserResponse().getMember().getEmail() + "\""));
			// Uses the orderId field read from the intent, not order.getId().
			params.add(new BasicNameValuePair("orderId", orderId + ""));
			String result = null;
			try {
				result = (String)WebServices
						.httpGet(NoQ.GET_ORDER, params);
			} catch (IOException e) {
				Log.e(TAG, "Exception getting order status", e);
			}
			Log.i(TAG, String.valueOf(result));
			if(result != null){
				// The reply is a JSON object whose "d" member holds the order, which Gson maps to
				// AppOrder.
				JsonObject wrapper = (JsonObject) (new JsonParser())
						.parse(result);
				final AppOrder mAppOrder = new Gson().fromJson(wrapper.get("d"), AppOrder.class);
				// Only a status other than Ordered (ignoring case) acts; while the order is still
				// Ordered nothing happens and polling continues.
				if(!mAppOrder.getStatus().equalsIgnoreCase("Ordered")){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							setOrder(mAppOrder);
							
						}
					});					
				}				
			}    				
		}
	};

	/**
	 * Builds a fresh ImageView on each call, since a view can have only one parent.
	 */
	private View getLineDivider() {
		ImageView item_divider = new ImageView(this);
		item_divider.setImageResource(R.drawable.list_item_divider);
		return item_divider;
	}
	
	/**
	 * Button handler; passing true empties this store's cart before the reordered items are added.
	 */
	public void onOrderAgainClicked(View view){
		createOrderCart(true);
	}

	private void createOrderCart(boolean overwrite){
		// These are final locals so the anonymous AsyncTask can read them on its worker thread.
		final AppOrderItem[] items = order.getItems();
		final int storeId = order.getStoreId();
		if(overwrite)
			noq.removeCart(storeId);
		final Dialog dialog = new NoQProgressDialog(this, R.drawable.loading_logo);
		new AsyncTask<Void, Void, AppProduct[]>() {

			@Override
			protected void onPreExecute() {
				dialog.show();
			}
			@Override
			protected AppProduct[] doInBackground(Void... arg0) {
				// products[i] corresponds to items[i], and makeOrder relies on this index pairing.
				AppProduct[] products = new AppProduct[items.length];
				for(int i=0;i<items.length;i++)
				{
					// Each product is looked up by store and item id on the background thread,
					// keeping this work off the UI thread.
					products[i] = VirtualVisitor.getProductById(storeId, items[i].getId(), 
							(NoQ)ShowOrderActivity.this.getApplication(), ShowOrderActivity.this);
					Log.d(TAG, "Product : "+i+" is "+ products[i].getName());
				}
				return products;
			}
			@Override
			protected void onPostExecute(AppProduct[] result) {
				// A failure while closing the dialog is only logged, so makeOrder still runs.
				try{
					dialog.cancel();
				}catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
				makeOrder(result, items, storeId);
			}
		}.execute();
	}
	
	private void makeOrder(AppProduct[] products, AppOrderItem[] items, int storeId){
		// For each item, the product size whose id equals the ordered size id becomes the only
		// default; e.g. sizes 3, 4 and 5 with ordered size 4 leave only 4 flagged, and if none
		// matches, no size is default.
		for(int i=0;i<items.length;i++)
		{
			for(AppSize size : products[i].getSizes())
			{
				if(size.getId() == items[i].getItemSize().getId())
				size.setIsDefault(true);
				else
					size.setIsDefault(false);
			}
			// The ordered extras, removed ingredients and notes replace whatever the fetched
			// product carried.
			products[i].setOptionalExtras(items[i].getOptionalExtras());
			products[i].setRemovableIngredients(items[i].getRemovableIngredients());
			products[i].setOrderNotes(items[i].getOrderNotes());
		}
		// All products are added before OrderActivity opens for the same store, so that screen
		// sees the full cart.
		for(AppProduct product : products)
			noq.addToCart(storeId, product);
		Intent intent = new Intent(this, OrderActivity.class);
		intent.putExtra(EXTRA_STORE_ID, storeId);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// super finishes this screen; unless the caller set EXTRA_RETURN_TO_ACTIVITY, NoQActivity
		// is then started with FLAG_ACTIVITY_CLEAR_TOP, which clears any activities stacked above
		// an existing instance of it.
		super.onBackPressed();
		if(!getIntent().getBooleanExtra(EXTRA_RETURN_TO_ACTIVITY	, false)){
			Intent intent = new Intent(this, NoQActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		
	}
	
	private void setOrder(AppOrder mAppOrder){
		Log.i(TAG, "Order status changed from \"Ordered\"");
		// Assigning the field affects only this instance; the relaunched instance loads the order
		// again in onCreate.
		order = mAppOrder;
		// Relaunching with the same intent reruns onCreate with the same extras; finish then
		// removes this instance, and its onPause cancels the timer.
		startActivity(getIntent());
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// Starts only the polling that showOrder left to this point; polling stopped in onPause
		// is not restarted.
		if(mOrderStatusTimer == null && order != null && order.getStatus().equals("Ordered")){
			mOrderStatusTimer = new Timer(true);
			mOrderStatusTimer.scheduleAtFixedRate(mOrderStatusTask, 0, ORDER_STATUS_REFRESH_INTERVAL);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Set before the timer is cancelled, so a reply that arrives while paused does not start a
		// new timer.
		paused = true;
		if(mOrderStatusTimer != null){
			Log.i(TAG, "Stopping the order status polling task");
			mOrderStatusTimer.cancel();
		}		
	}

}
