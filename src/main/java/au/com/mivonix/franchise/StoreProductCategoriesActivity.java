/*
 * Shows one store's banner and a list of its product categories, and opens the products, previous
 * orders, cart, map or hours screen from it. onCreate takes the store from the app's cache or the
 * temporary store, or fetches it, and then showLayout builds the screen. Loading then runs as a
 * chain: previous orders on a background thread, then specials, then store categories. The
 * specials and categories steps each use cached data or fetch it, and replies return through
 * onBackgroundTaskCompleted by request code. Each step appends rows to the shared categories list,
 * so the adapter shows Previous Orders, then Specials, then the store's categories.
 */
package au.com.mivonix.franchise;

import android.app.Dialog;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppOpeningDay;
import au.com.mivonix.franchise.webservices.objects.AppOrder;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppProductCategory;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StoreProductCategoriesActivity extends NoQMenu {
	
	/**
	 * These negative ids are returned by getItemId for the synthetic rows, so the click handler
	 * can tell them apart from real rows, whose ids are list positions of zero or more.
	 */
	private static final int SPECIALS_CATEGORY_ID = -1;
	private static final int PREVIOUS_ORDERS_CATEGORY_ID = -2;
	/**
	 * Each request code tells onBackgroundTaskCompleted which fetch a reply belongs to.
	 */
	private static final int REQUEST_CODE_GET_STORE = 10; 
	private static final int REQUEST_CODE_GET_STORE_PRODUCT_CATEGORIES = 11;
	private static final int REQUEST_CODE_GET_RECOMMENDED_PRODUCTS = 12;
	
	private static final String TAG = "StoreProductCategoriesActivity";
	
	private SingleStoreProductCategoriesAdapter listAdapter;
	private ListView lstImages;
	private int storeId;
	private AppStore store;
	private NoQ noq;
	/**
	 * Counts the synthetic rows (zero to two) placed ahead of the store's categories. It is
	 * subtracted from a list position to index the cached category array.
	 */
	private int extraItemsAdjustment = 0;
	/**
	 * Backs the adapter directly, so rows added here only appear after notifyDataSetChanged.
	 */
	private ArrayList<AppProductCategory> categories = new ArrayList<AppProductCategory>(); 
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_categories);
		
		noq = (NoQ) getApplicationContext();
		
		// Defaults to 0 when the intent carries no store id.
		storeId = getIntent().getIntExtra(EXTRA_STORE_ID, 0);
		
		store = noq.getStoreById(storeId);
		
		if(store == null) {
			checkIfStoreAvailable();
		} else {
			showLayout();
		}
	}
	
	/**
	 * The temporary store is reused when it is this store; otherwise it is fetched, and the reply
	 * arrives as REQUEST_CODE_GET_STORE.
	 */
	private void checkIfStoreAvailable() {
		if(noq.getTempStore() != null && noq.getTempStore().getId() == storeId) {
			store = noq.getTempStore();
			showLayout();
		} else {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The id is sent wrapped in quote characters here, while the specials and
				// categories requests send it bare.
				params.add(new BasicNameValuePair("storeId", "\"" + storeId + "\""));
				new AsyncJsonGetTask(this, REQUEST_CODE_GET_STORE).execute(NoQ.GET_STORE, params, AppStore.class);
		}
	}
	
	/**
	 * Runs once the store is known, either from onCreate or after the store fetch returns. It
	 * wires the views and then starts the loading chain.
	 */
	private void showLayout() {
		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
			
		
		TextView menu = (TextView) findViewById(R.id.viewDescription);
		menu.setText("Menu");
		
		ImageView storeImage = (ImageView) findViewById(R.id.ic_store);
		// The banner is filled only when the layout contains the store image view.
		if(storeImage != null) {
			showStoreBannerDetails();
		}
		
		lstImages = (ListView) findViewById(R.id.listView1);
		listAdapter = new SingleStoreProductCategoriesAdapter(getBaseContext());
		
		lstImages.setAdapter(listAdapter);
		lstImages.setClickable(true);
		lstImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent();
				intent.setClass(StoreProductCategoriesActivity.this, StoreProductsActivity.class);
	            Bundle b = new Bundle();
	            b.putInt(EXTRA_STORE_ID, storeId);
	         
	            // The id comes from getItemId. Specials opens the products screen with the
	            // category name "Specials". Previous orders switches the target to the orders list
	            // and adds no category name.
	            if(id == SPECIALS_CATEGORY_ID) {
	            	b.putString(EXTRA_CATEGORY_NAME, "Specials");
	            } else if(id == PREVIOUS_ORDERS_CATEGORY_ID) {
	            	intent.setClass(StoreProductCategoriesActivity.this, ShowOrdersListActivity.class);
	            } else {
	            	// This works only because synthetic rows always come before store categories.
	            	// For example, with both extra rows present, list position 3 maps to cached
	            	// index 1.
	            	b.putString(EXTRA_CATEGORY_NAME, noq.getStoreCategories(storeId)[position-extraItemsAdjustment].getTitle());
	            }
	            
	            intent.putExtras(b);
	            startActivity(intent);
			}
			});
		
		updateCart();
		
		// Previous orders are read off the UI thread behind a progress dialog. onPostExecute runs
		// on the UI thread, so the rest of the chain and the list updates happen there.
		new AsyncTask<Void, Void, ArrayList<AppOrder>>() {
			Dialog dialog = new NoQProgressDialog(StoreProductCategoriesActivity.this, R.drawable.loading_logo);

			protected void onPreExecute() {
				dialog.show();
			}
			
			@Override
			protected ArrayList<AppOrder> doInBackground(Void... param) {
				return noq.getPreviousOrders(storeId);
			}
			
			protected void onPostExecute(ArrayList<AppOrder> previousOrders) {
				dialog.dismiss();
				onPreviousOrdersReceived(previousOrders);
			}
		}.execute();
	}
	
	private void showStoreBannerDetails() {
		ImageView storeImage = (ImageView) findViewById(R.id.ic_store);
		
		ImageLoader.getInstance().displayImage(store.getLogoDetailsUrl(), storeImage);
		
		TextView storeName = (TextView) findViewById(R.id.storeName);
		storeName.setTypeface(Typeface.createFromAsset(getAssets(), NoQ.FONT_GENERAL));
		storeName.setPaintFlags(storeName.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		storeName.setText(store.getName());
		
		TextView storeDetails = (TextView) findViewById(R.id.storeDetails);
		storeDetails.setTypeface(Typeface.createFromAsset(getAssets(), NoQ.FONT_GENERAL));
		storeDetails.setPaintFlags(storeDetails.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		// The address is shown on one line, with suburb, state and postcode on the next line
		// separated by spaces.
		storeDetails.setText(store.getAddress() 
								+ "\n"
								+ store.getSuburb()
								+ " "
								+ store.getState()
								+ " "
								+ store.getPostcode());
		
		// The closed sign is made visible only when isStoreOpen returns false.
		if(!isStoreOpen()) {
			Log.i(TAG, "Store close today. Showing the closed sign");
			ImageView closedSign = (ImageView) findViewById(R.id.closed_sign);
			closedSign.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * First step of the chain. A null or empty result adds no row and leaves the adjustment
	 * unchanged, and the chain still goes on to specials.
	 */
	private void onPreviousOrdersReceived(ArrayList<AppOrder> previousOrders) {
		if(previousOrders != null && previousOrders.size() > 0) {
			extraItemsAdjustment++;
			
			AppProductCategory previousOrdersCategory = new AppProductCategory();
			previousOrdersCategory.setTitle("Previous Orders");
			previousOrdersCategory.setTotalProducts(previousOrders.size());
			previousOrdersCategory.setImageUrl("drawable://" + R.drawable.specials_icon);
			
			categories.add(previousOrdersCategory);
		}
		
		AppProduct[] specials = noq.getRecommendedProducts(storeId);
		
		// A null cache entry means the specials were never fetched, so they are requested. The
		// reply resumes the chain in onSpecialsReceived.
		if(specials == null) {
			List<NameValuePair> param = new ArrayList<NameValuePair>();
        	param.add(new BasicNameValuePair("storeId", storeId + ""));
        	new AsyncJsonGetTask(this, REQUEST_CODE_GET_RECOMMENDED_PRODUCTS).execute(NoQ.GET_RECOMMENDED_PRODUCTS, param, AppProduct[].class);
        	
		} else {
			onSpecialsReceived(specials);
		}
	}
	
	/**
	 * Specials are cached and given a row only when the array is non-empty. In every case the
	 * chain then continues to the store categories.
	 */
	private void onSpecialsReceived(AppProduct[] specials) {
		if(specials != null && specials.length > 0){
			extraItemsAdjustment++;
			
			noq.addRecommendedProducts(storeId, specials);
			
			AppProductCategory specialsCategory = new AppProductCategory();
			specialsCategory.setTitle("Specials");
			specialsCategory.setTotalProducts(specials.length);
			specialsCategory.setImageUrl("drawable://" + R.drawable.specials_icon);
			
			categories.add(specialsCategory);
		}
		
		AppProductCategory[] productCategories = noq.getStoreCategories(storeId);
    	
    	// The same cache-or-fetch pattern as for specials. A fetched reply comes back through
    	// onCategoriesReceived.
    	if(productCategories == null) {
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("storeId", storeId + ""));
    		new AsyncJsonGetTask(this, REQUEST_CODE_GET_STORE_PRODUCT_CATEGORIES).execute(NoQ.GET_STORE_PRODUCT_CATEGORIES, params, AppProductCategory[].class);
    	} else {
    		onCategoriesReceived(productCategories);
    	}
    	
	}
	
	/**
	 * Last step of the chain. The adapter is notified even when no categories arrive, so rows
	 * added by earlier steps still appear.
	 */
	private void onCategoriesReceived(AppProductCategory[] productCategories) {
		if(productCategories != null && productCategories.length > 0) {
    		noq.setStoresCategories(storeId, productCategories);
    		categories.addAll(Arrays.asList(productCategories));
    	}
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Opening and closing times are HHMM integers: 930 becomes hour 9 (930/100) and minute 30
	 * (930%100). Only hour and minute are set, so seconds and milliseconds keep the values of the
	 * moment each Calendar was created.
	 */
	private boolean isStoreOpen() {
		Calendar rightNow = Calendar.getInstance();
		AppOpeningDay operationTimes = Util.getOperatingTimesForDay(store, rightNow);
		
		if(operationTimes != null) {
			
			int openingTimeHrs = operationTimes.getOpen().getStart();
			Calendar openingTime = Calendar.getInstance();
			openingTime.set(Calendar.HOUR_OF_DAY, openingTimeHrs/100);
			openingTime.set(Calendar.MINUTE, openingTimeHrs%100);
			
			int closingTimeHrs = operationTimes.getOpen().getEnd();
			Calendar closingTime = Calendar.getInstance();
			closingTime.set(Calendar.HOUR_OF_DAY, closingTimeHrs/100);
			closingTime.set(Calendar.MINUTE, closingTimeHrs%100);
			
			// A close at or before the open means the span crosses midnight. For example, 1800 to
			// 0200 moves the close to 02:00 tomorrow.
			if(closingTimeHrs <= openingTimeHrs) {
				closingTime.add(Calendar.DATE, 1);
			}
			
			// Both comparisons are strict, so the exact opening instant counts as closed.
			if(rightNow.after(openingTime) && rightNow.before(closingTime)) {
				return true;
			}
		}
		
		// Outside today's hours, or on a day without hours, the store may still be inside
		// yesterday's overnight hours, so yesterday's span is checked against now.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		
		operationTimes = Util.getOperatingTimesForDay(store, yesterday);
		
		if(operationTimes != null) {
			int openingTimeHrs = operationTimes.getOpen().getStart();
			Calendar openingTime = Calendar.getInstance();
			// Yesterday's opening time is always earlier than now, so only the closing time needs
			// checking below.
			openingTime.add(Calendar.DATE, -1);
			openingTime.set(Calendar.HOUR_OF_DAY, openingTimeHrs/100);
			openingTime.set(Calendar.MINUTE, openingTimeHrs%100);
			
			int closingTimeHrs = operationTimes.getOpen().getEnd();
			Calendar closingTime = Calendar.getInstance();
			closingTime.add(Calendar.DATE, -1);
			closingTime.set(Calendar.HOUR_OF_DAY, closingTimeHrs/100);
			closingTime.set(Calendar.MINUTE, closingTimeHrs%100);
			// Only an overnight span closes today. A span that ends yesterday has a close before
			// now, so it fails the check. For example, 2000 to 0300 yesterday, checked at 01:00
			// today, closes at 03:00 today and counts as open.
			if(closingTimeHrs <= openingTimeHrs) {
				closingTime.add(Calendar.DATE, 1);
			}
			
			if(rightNow.before(closingTime)) {
				return true;
			}
		}
		// Now outside every span counts as closed.
		return false;
	}
	
	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object responseObject) {
		switch(requestCode) {
		case REQUEST_CODE_GET_STORE:
			store = (AppStore) responseObject;
			noq.setTempStore(store);
			showLayout();
			break;
		case REQUEST_CODE_GET_STORE_PRODUCT_CATEGORIES:
			onCategoriesReceived((AppProductCategory[]) responseObject);
			break;
		case REQUEST_CODE_GET_RECOMMENDED_PRODUCTS:
			onSpecialsReceived((AppProduct[]) responseObject);
			break;
		}
	}
	
	/**
	 * Shows the cart count with singular or plural wording, for example "1 item" or "3 items".
	 * INVISIBLE keeps the button's space in the layout. It is called again from onResume, so the
	 * count refreshes after returning from other screens.
	 */
	private void updateCart() {
		Button cart = (Button) findViewById(R.id.cart_total);
		if(noq.getCart(storeId) != null && noq.getCart(storeId).size() != 0) {
			cart.setVisibility(View.VISIBLE);
			if(noq.getCart(storeId).size() > 1) {
				cart.setText(noq.getCart(storeId).size() + " items");
			} else {
				cart.setText(noq.getCart(storeId).size() + " item");
			}
			cart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(StoreProductCategoriesActivity.this, OrderActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt(EXTRA_STORE_ID, storeId);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			
		} else {
			cart.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateCart();
	}
	
	/**
	 * Holds one row's child views so a recycled row skips the findViewById lookups.
	 */
	private static class ViewHolder {
		ImageView imageView;
        TextView txtTitle;
        TextView txtItems;
    }

	/**
	 * The clicked view must be a TextView, because it is cast and given the general font before
	 * the map screen opens.
	 */
	public void onMapClicked(View view) {
		TextView mapTextView = (TextView) view;
		mapTextView.setTypeface(Typeface.createFromAsset(getAssets(), NoQ.FONT_GENERAL));
		
		Intent intent = new Intent(StoreProductCategoriesActivity.this, SingleStoreMapActivity.class);
		intent.putExtra(EXTRA_STORE_ID, storeId);
		startActivity(intent);
	}
	
	public void onCallClicked(View view) {
		
	}
	
	/**
	 * Opens the store hours screen for the same store id.
	 */
	public void onStoreBannerClicked(View relativeLayout) {
		Intent intent = new Intent(StoreProductCategoriesActivity.this, StoreHoursActivity.class);
		intent.putExtra(EXTRA_STORE_ID, storeId);
		startActivity(intent);
	}
	
	class SingleStoreProductCategoriesAdapter extends BaseAdapter {
		Context ctx;

		public SingleStoreProductCategoriesAdapter(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public AppProductCategory getItem(int i) {
			return categories.get(i);
		}

		@Override
		public long getItemId(int i) {
			
			// Rows are recognised by exact title, so any row titled "Specials" or "Previous
			// Orders" gets the matching negative id. Every other row gets its position.
			return categories.get(i).getTitle().equals("Specials")? SPECIALS_CATEGORY_ID : categories.get(i).getTitle().equals("Previous Orders")? PREVIOUS_ORDERS_CATEGORY_ID : i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			ViewHolder holder = null;
			AppProductCategory entry = getItem(position);
			// A new row view is inflated only when no recycled view is offered. Otherwise the
			// holder stored in its tag is reused.
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(R.layout.list_item_product_categories, null);

				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.ic_store);
				holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
				holder.txtItems = (TextView) convertView.findViewById(R.id.product_categories_items);
				
				// The font is set only when the row is created, and recycled rows keep it.
				setFont(holder.txtTitle, NoQ.FONT_GENERAL);
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.txtTitle.setText(entry.getTitle());
			// The count is turned into a String because TextView.setText(int) would treat the
			// number as a string resource id.
			holder.txtItems.setText("" + entry.getTotalProducts());
			
			// Spaces are encoded as %20 before loading. Drawable URIs contain none, so they pass
			// through unchanged.
			String imageUrl = entry.getImageUrl().replace(" ", "%20");
			ImageLoader.getInstance().displayImage(imageUrl, holder.imageView);
			
			return convertView;
		}
	}
}
