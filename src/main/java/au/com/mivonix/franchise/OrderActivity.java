/*
 * Shows one store's cart as an expandable list with a running total and a button to place the
 * order. Each cart product is a group, and its selected optional extras and removed ingredients
 * are its children. onCreate reads the store id, finds the store locally, from the temp store or
 * through a GET_STORE request, and separately requests the store's "Sides" products. Both web
 * replies return through onBackgroundTaskCompleted, matched by request code. The cart is held in
 * the NoQ application object by store id; adding a side or removing an item changes it there, then
 * refreshes the total and reloads the adapter's snapshot array.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppOptionalExtra;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppRemovableIngredient;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrderActivity extends NoQMenu  {

	private static final int REQUEST_CODE_GET_STORE = 10;
	private static final int REQUEST_CODE_GET_PRODUCTS = 11;
	Typeface generalFont;
	private static final String TAG = "OrderActivity";

	private int storeId;
	private AppStore store;

	private Bundle bundle;
	private NoQ noq;
	private SingleCategoryAdapter listAdapter; 
	private boolean selectingSize = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		generalFont = Typeface.createFromAsset(getAssets(),NoQ.FONT_GENERAL);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);

		noq = (NoQ) getApplicationContext();

		Button myBackButton = (Button)findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView txtDescription = (TextView) findViewById(R.id.viewDescription);
		txtDescription.setText("Order");

		// Without extras storeId keeps its default of 0, and the store and cart lookups below use
		// that id.
		if(getIntent().getExtras()!=null){
			bundle = getIntent().getExtras();
			storeId = bundle.getInt(EXTRA_STORE_ID); 
		}

		//get the store
		store = noq.getStoreById(storeId);
		
		// A missing cart and an empty cart are treated the same: the user is told and the activity
		// goes back.
		if(noq.getCart(storeId) == null || noq.getCart(storeId).size() == 0){
			Toast.makeText(this, "No items in cart", Toast.LENGTH_LONG).show();
			onBackPressed();
		}

		if(store == null){
			checkIfStoreAvailable();
		}
		else{
			showLayout();
		}
		
		
		// Sides are requested only when the layout has a sides container. The reply is capped at
		// 100 products from index 0 and arrives later as REQUEST_CODE_GET_PRODUCTS.
		LinearLayout orderSides = (LinearLayout) findViewById(R.id.order_sides);
		if(orderSides != null){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("storeId", storeId + ""));
			params.add(new BasicNameValuePair("category", "\"Sides\""));
			params.add(new BasicNameValuePair("startIndex", "0"));
			params.add(new BasicNameValuePair("maxCount", "100"));
			new AsyncJsonGetTask(OrderActivity.this, REQUEST_CODE_GET_PRODUCTS).execute(NoQ.GET_STORE_PRODUCTS, params,AppProduct[].class);
		}

	}
	/**
	 * The temp store is used first, so no request is sent. Only when it is null is the store
	 * fetched, with the id sent as a quoted string; the reply reaches showLayout through
	 * onBackgroundTaskCompleted.
	 */
	private void checkIfStoreAvailable() {
		if(noq.getTempStore() != null){
			store = noq.getTempStore(); 
			showLayout();
		}
		else{ 
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("storeId", "\"" + storeId +"\""));
			new AsyncJsonGetTask(OrderActivity.this, REQUEST_CODE_GET_STORE).execute(NoQ.GET_STORE, params,AppStore.class);
		}
	}
	private void showLayout(){
		updateCart();
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.order_expandable_list);
		registerForContextMenu(listView);
		// listAdapter is assigned only here. The context menu is registered just above; a side
		// added before this runs is in the cart this adapter loads.
		listAdapter = new SingleCategoryAdapter(this);
		// A logged-in user goes straight to VerifyOrderActivity with the store id. Otherwise
		// LoginActivity is opened for a result, and onActivityResult clicks this button again once
		// login succeeds.
		Button orderButton = (Button) findViewById(R.id.button_place_order);
		orderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(noq.isLoggedIn()){
					Intent intent = new Intent(OrderActivity.this, VerifyOrderActivity.class);
					intent.putExtra(EXTRA_STORE_ID, storeId);
					startActivity(intent);
				}
				else{
					Toast.makeText(getBaseContext(), "Please login to place order", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(OrderActivity.this, LoginActivity.class);
					startActivityForResult(intent, 0);
				}
			}

		});
		// Returning true reports a long press on the list view itself as handled.
		listView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}

		});

		listView.setAdapter(listAdapter);
	}
	/**
	 * Runs on first layout, after each side is added and after each item is removed, so each of
	 * these also plays the notification sound.
	 */
	private void updateCart() {
		double cartTotal = noq.getCartTotal(storeId);
		TextView orderTotal = (TextView) findViewById(R.id.order_total);
		orderTotal.setText(Util.formatCurrency((float)cartTotal));
		playSound();
	}
	/**
	 * Plays the default notification tone on the alarm stream. It plays only when alarm volume is
	 * non-zero and the ringer is in neither vibrate nor silent mode. Every path that does not
	 * start playback releases the player at once, and the completion listener releases it after
	 * playback.
	 */
	public void playSound() {
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		MediaPlayer mMediaPlayer = new MediaPlayer();

		try {
			mMediaPlayer.setDataSource(this, soundUri);
			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			// Alarm volume is checked because that is the stream the tone is played on.
			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {

				if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || 
						audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {	
					mMediaPlayer.release();
				} 
				else 
				{
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
					mMediaPlayer.setLooping(false);
					mMediaPlayer.prepare();
					// The player is released once the sound has played.
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					mMediaPlayer.start();
				}
			}         
			else
				mMediaPlayer.release();
		} catch (Exception e) {
			mMediaPlayer.release();
			Log.e(TAG, e.getMessage(), e);
			e.printStackTrace();
		}
	}
	/**
	 * Any RESULT_OK, whatever the request code, clicks the order button again, which now goes to
	 * verification if the login took effect.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			findViewById(R.id.button_place_order).performClick();
		}
	}
	
	/**
	 * Groups come from a snapshot array of cart products, not from the live cart. getChildrenCount
	 * and getAllExtras must count children the same way: selected extras first, then removed
	 * ingredients.
	 */
	class SingleCategoryAdapter extends BaseExpandableListAdapter{

		private final Context ctx;
		private AppProduct[] products; 

		public SingleCategoryAdapter(Context ctx){
			this.ctx = ctx;
			// If there is no cart, products stays null and getGroupCount reports 0 groups.
			if(noq.getCart(storeId)!= null){
				loadCart();
			}
		}
		/**
		 * Copies the cart list in order into a new array. It must run after every cart change and
		 * before notifyDataSetChanged, or the list shows stale rows.
		 */
		protected void loadCart() {
			products = noq.getCart(storeId).toArray(new AppProduct[noq.getCart(storeId).size()]);
		}
		@Override
		public int getGroupCount() {
			return products != null ? products.length : 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			// Example: 3 optional extras with 1 selected, and 2 ingredients with both removed,
			// give 3 children. Index 0 is the extra and indexes 1 and 2 are the ingredients.
			int childrenCount = 0;
			AppProduct product = products[groupPosition];
			for(int j=0; j<product.getOptionalExtras().length; j++){
				if(product.getOptionalExtras()[j].isSelected()){
					childrenCount++;
				}
			}
			for(int j=0; j<product.getRemovableIngredients().length; j++){
				if(product.getRemovableIngredients()[j].isRemoved()){
					childrenCount++;
				}
			}
			return childrenCount;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return products[groupPosition];
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			AppProduct product = products[groupPosition];
			// The full child list is rebuilt on each call, then indexed by childPosition.
			return getAllExtras(product).get(childPosition);
		}
		private ArrayList<Object> getAllExtras(AppProduct product) {
			ArrayList<Object> extras = new ArrayList<Object>();
			for(int i=0; i<product.getOptionalExtras().length; i++){
				if(product.getOptionalExtras()[i].isSelected()){
					extras.add(product.getOptionalExtras()[i]);
				}
			}
			for(int i=0; i<product.getRemovableIngredients().length; i++){
				if(product.getRemovableIngredients()[i].isRemoved()){
					extras.add(product.getRemovableIngredients()[i]);
				}
			}
			return extras;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return products[groupPosition].getId();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are only positions, matching hasStableIds returning false.
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override 
		public View getGroupView(final int position, boolean isExpanded, View convertView, final ViewGroup viewGroup) {
			final AppProduct product = (AppProduct)getGroup(position);

			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(R.layout.list_item_review_order, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.image_product);
				holder.txtTitle = (TextView) convertView.findViewById(R.id.text_product_title);
				holder.txtTitle.setTypeface(generalFont);
				holder.txtTitle.setPaintFlags(holder.txtTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
				holder.txtDescription = (TextView) convertView.findViewById(R.id.text_product_description);
				if(holder.txtDescription != null ){
					holder.txtDescription.setTypeface(generalFont);
					holder.txtDescription.setPaintFlags(holder.txtDescription.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
				}
				holder.txtProductPrice = (TextView) convertView.findViewById(R.id.text_product_price);
				holder.txtProductPrice.setTypeface(generalFont);
				holder.txtProductPrice.setPaintFlags(holder.txtProductPrice.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
				convertView.setTag(holder);

				((ViewGroup)convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.txtTitle.setText(product.getName());
			// A make-it-free product shows FREE. Otherwise the price is the default size plus
			// every selected extra; for example 8.50 + 1.00 + 0.50 shows 10.00. Removed
			// ingredients never change the price.
			if(product.isMakeItFree()){
				holder.txtProductPrice.setText("FREE");
			}
			else{
				float totalProductPriceIncludingAdditionals = Util.getDefaultSize(product.getSizes()).getPrice();
				for(int i=0; i<product.getOptionalExtras().length; i++){
					if(product.getOptionalExtras()[i].isSelected()){
						totalProductPriceIncludingAdditionals += product.getOptionalExtras()[i].getPrice();
					}
				}
				holder.txtProductPrice.setText(Util.formatCurrency(totalProductPriceIncludingAdditionals));
			}
			// The customize tag reflects selected extras only. INVISIBLE keeps its space so rows
			// stay aligned.
			if(hasSelectedExtras(product)){
				convertView.findViewById(R.id.order_customize_tag).setVisibility(View.VISIBLE);
			}
			else{
				convertView.findViewById(R.id.order_customize_tag).setVisibility(View.INVISIBLE);
			}

			return convertView;
		}
		
		private boolean hasSelectedExtras(AppProduct product) {
			// Null optional extras count as none selected here, unlike getChildrenCount, which
			// reads the arrays without a check.
			if(product.getOptionalExtras() != null){
				for(int i=0; i<product.getOptionalExtras().length; i++){
					if(product.getOptionalExtras()[i].isSelected()){
						return true;
					}
				}
			}
			return false;
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			// The inflated layout's root is used directly as the TextView. Any child that is not
			// an optional extra is treated as a removable ingredient and gets the " - Removed"
			// suffix.
			if (convertView == null) {
				convertView = LayoutInflater.from(ctx).inflate(R.layout.expandable_list_item_extras, null); 
			}
			Object option = getChild(groupPosition, childPosition);
			if (option instanceof AppOptionalExtra)
				((TextView)convertView).setText(((AppOptionalExtra)option).getName());
			else
				((TextView)convertView).setText(((AppRemovableIngredient)option).getName() + " - Removed");
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

	}
	/**
	 * The store reply builds the list through showLayout, which also updates the total. The sides
	 * reply only adds side rows and does not depend on the store reply arriving first.
	 */
	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object responseObject) {
		switch(requestCode){
		case REQUEST_CODE_GET_STORE:
			store = (AppStore)responseObject;
			showLayout();
			break;
		case REQUEST_CODE_GET_PRODUCTS:
			AppProduct[] sides = (AppProduct[]) responseObject;
			showSides(sides);
			break;
		}

	}
	/**
	 * Each side row shows its name, its default size price and its main image loaded through
	 * Universal Image Loader, and is appended to the sides container in reply order.
	 */
	private void showSides(AppProduct[] sides) {
		LinearLayout sidesLayout = (LinearLayout) findViewById(R.id.order_sides);
		LayoutInflater inflater = LayoutInflater.from(this);
		for(final AppProduct side : sides){
			final View sidesView = inflater.inflate(R.layout.list_item_side, null);
			TextView sideName = (TextView) sidesView.findViewById(R.id.side_name);
			final TextView sidePrice = (TextView) sidesView.findViewById(R.id.side_price);
			ImageView sideImage = (ImageView) sidesView.findViewById(R.id.side_image);
			sideName.setText(side.getName());
			sidePrice.setText(Util.formatCurrency(Util.getDefaultSize(side.getSizes()).getPrice())); 
			ImageLoader.getInstance().displayImage(side.getMainImageUrl(), sideImage);
			sidesLayout.addView(sidesView);
			sidesView.findViewById(R.id.side_btn_add).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					noq.addToCart(storeId, side);
					updateCart();
					// The adapter is null until showLayout has run, for example while the store
					// request is still pending. The added side is then picked up when the adapter
					// is built.
					if(listAdapter != null){
						listAdapter.loadCart();
						listAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}
	/**
	 * Opens on long press over the list view registered in showLayout, with the items from
	 * menu_order.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_order, menu);
	}
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        switch(item.getItemId()) {
            case R.id.remove_item:
                // The group position indexes the live cart list directly. This matches the row
                // only because loadCart copies the cart in the same order.
                AppProduct product = noq.getCart(storeId).get(ExpandableListView.getPackedPositionGroup(info.packedPosition));
                noq.removeFromCart(storeId, product);
                // Removing the last product closes the screen instead of showing an empty list.
                if(noq.getCart(storeId).size()>0){
                	updateCart();
                	listAdapter.loadCart();
                	listAdapter.notifyDataSetChanged();
                }
                else{
                	this.finish();
                }
                return true;
            case R.id.delete_order:
            	// Drops the whole cart for this store and closes the screen.
            	noq.removeCart(storeId);
            	this.finish();
                return true;
        }
        return false;
    }
	/**
	 * Holds a group row's views in the row's tag, so recycled rows skip the findViewById lookups.
	 * txtDescription can be null when the layout lacks that view.
	 */
	private static class ViewHolder{
		TextView txtTitle;
		TextView txtDescription;
		TextView txtProductPrice;
		ImageView imageView;
	}
	
}
