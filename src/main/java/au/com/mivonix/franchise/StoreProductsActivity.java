/*
 * Shows the products of one store category, or the store's recommended "Specials", as a list with
 * a cart button that sums up the store's cart. Products come from the NoQ application object's
 * cache when it has them. Otherwise an AsyncJsonGetTask fetches them, and
 * onBackgroundTaskCompleted caches the result in NoQ and hands it to the adapter. storeId and
 * categoryName, read from the intent extras in onCreate, key both the cache and the requests. The
 * specialsView flag decides the adapter's row layout and how each row is drawn, so it is set
 * before the adapter is built.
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
import android.text.TextUtils;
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
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppSize;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StoreProductsActivity extends NoQMenu {
	/**
	 * Marks the recommended-products fetch so that onBackgroundTaskCompleted caches its result as
	 * recommended products rather than under the category.
	 */
	private static final int REQUEST_CODE_SPECIALS = 2;
	Typeface generalFont;
	private boolean specialsView = false;

	@Override
	protected void onResume() {
		super.onResume();

		// Redraws the rows and the cart total whenever the screen comes back, since other screens
		// such as OrderActivity may have changed this store's cart.
		listAdapter.notifyDataSetChanged();
		updateCart();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Loaded once here; every row the adapter draws reuses this font for its title, price and
		// size.
		generalFont = Typeface.createFromAsset(getAssets(), NoQ.FONT_GENERAL);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_products);

		// NoQ is the application object that holds the stores, the product caches and the
		// per-store carts this screen reads and writes.
		noq = (NoQ) this.getApplicationContext();
		final Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				finish();
			}
		});

		// This runs before storeId is read from the extras below, so it still sees the field's
		// default of 0. onResume, which follows onCreate, calls it again with the real store.
		updateCart();

		// get category
		if (getIntent().getExtras() != null)
		{
			bundle = getIntent().getExtras();
			storeId = bundle.getInt(EXTRA_STORE_ID);
			categoryName = bundle.getString(EXTRA_CATEGORY_NAME);
		}

		store = noq.getStoreById(storeId);

		final TextView categoryNameTextView = (TextView) findViewById(R.id.viewDescription);
		categoryNameTextView.setText(categoryName);

		cart = (Button) findViewById(R.id.cart_total);
		cart.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View arg0)
			{
				// Opens the order screen for this store only; carts are looked up by store id.
				final Intent intent = new Intent();
				intent.setClass(StoreProductsActivity.this, OrderActivity.class);
				final Bundle bundle = new Bundle();
				bundle.putInt(EXTRA_STORE_ID, storeId);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// Must be set before the adapter is constructed, because the constructor picks its row
		// layout from this flag.
		specialsView = categoryName.equals("Specials");
		listAdapter = new SingleCategoryAdapter(this);
		if (specialsView)
		{
			// repopulate the listview with this activity
			final AppProduct[] recommendedProducts = noq.getRecommendedProducts(storeId);
			// Null means the specials are not cached yet. The fetch result arrives in
			// onBackgroundTaskCompleted with REQUEST_CODE_SPECIALS.
			if (recommendedProducts == null)
			{
				final List<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair("storeId", "" + storeId));
				new AsyncJsonGetTask(this, REQUEST_CODE_SPECIALS).execute(NoQ.GET_RECOMMENDED_PRODUCTS, param, AppProduct[].class);
			}
			else
			{
				listAdapter.setProducts(noq.getRecommendedProducts(storeId));
				listAdapter.notifyDataSetChanged();
			}
		}
		else if (noq.getStoreCategoriesProducts(storeId, categoryName) != null)
		{
			// repopulate the listview with this activity
			listAdapter.setProducts(noq.getStoreCategoriesProducts(storeId, categoryName));
			listAdapter.notifyDataSetChanged();
		}
		else
		{
			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("storeId", "" + storeId));
			// The category is sent inside double quotes, so Coffee is sent as "Coffee". The
			// request asks for at most 100 products, starting at index 0.
			params.add(new BasicNameValuePair("category", "\"" + categoryName + "\""));
			params.add(new BasicNameValuePair("startIndex", "0"));
			params.add(new BasicNameValuePair("maxCount", "100"));
			// Any request code other than REQUEST_CODE_SPECIALS makes onBackgroundTaskCompleted
			// cache the result under this store and category.
			new AsyncJsonGetTask(this).execute(NoQ.GET_STORE_PRODUCTS, params, AppProduct[].class);
		}

		lstImages = (ListView) findViewById(R.id.list_view_products);
		lstImages.setAdapter(listAdapter);
		lstImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// id is the product id that the adapter's getItemId gives, not the row index. position
			// is passed on only in the specials workflow, as EXTRA_SPECIALS_NUM.
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final Intent intent = new Intent();
				final Bundle bundle = new Bundle();
				if (specialsView)
				{
					if (getIntent().getBooleanExtra(EXTRA_SPECIALS_WORKFLOW, false))
					{
						intent.setClass(StoreProductsActivity.this, StoresTabActivity.class);
						bundle.putInt(EXTRA_SPECIALS_NUM, position);
					}
					else
						intent.setClass(StoreProductsActivity.this, ProductActivity.class);
				}
				else
				{
					intent.setClass(StoreProductsActivity.this, ProductActivity.class);
				}

				bundle.putInt("productId", (int) id);
				bundle.putInt(EXTRA_STORE_ID, storeId);
				bundle.putString(EXTRA_CATEGORY_NAME, categoryName);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onBackgroundTaskCompleted(final int requestCode, final Object productsArrayObject) {
		// Handles both fetches. The cast relies on the task delivering the AppProduct[] class it
		// was given in execute.
		final AppProduct[] productsResult = (AppProduct[]) productsArrayObject;
		// An empty result closes this screen and shows a toast instead of leaving an empty list.
		if (productsResult.length < 1)
		{
			onBackPressed();
			Toast.makeText(this, "Category " + categoryName + " not found for this store", Toast.LENGTH_LONG).show();
		}
		else
		{
			// Caching means the next onCreate for the same store and category fills the list
			// without a network call.
			if (requestCode == REQUEST_CODE_SPECIALS)
				noq.addRecommendedProducts(storeId, productsResult);
			else
				noq.setProductsByStoreIdAndCategory(storeId, categoryName, productsResult);
			listAdapter.setProducts(productsResult);
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hides the cart button when the store has no cart or an empty one. Otherwise it shows the
	 * count and the total, for example one product gives "1 item" and three give "3 items", each
	 * followed by the formatted cart total on a second line.
	 */
	private void updateCart() {
		final Button cart = (Button) findViewById(R.id.cart_total);
		if (noq.getCart(storeId) == null || noq.getCart(storeId).size() == 0)
		{
			cart.setVisibility(View.INVISIBLE);
		}
		else
		{

			final TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
			// The title is set to ellipsize at its end only while the cart button is visible.
			viewDescription.setEllipsize(TextUtils.TruncateAt.END);
			cart.setVisibility(View.VISIBLE);

			if (this.noq.getCart(storeId).size() == 1)
			{
				cart.setText(this.noq.getCart(storeId).size() + " item\n" + Util.formatCurrency((float) noq.getCartTotal(storeId)));
			}
			else
			{
				cart.setText(this.noq.getCart(storeId).size() + " items\n" + Util.formatCurrency((float) noq.getCartTotal(storeId)));
			}
		}
	}

	private static final String TAG = "StoresActivityCategoriesProducts";

	private int storeId;

	private String categoryName;

	ListView lstImages;

	SingleCategoryAdapter listAdapter;

	Bundle bundle;

	AppStore store;

	NoQ noq;

	Button cart;

	/**
	 * Wraps an array of products. It starts out empty, so the list shows no rows until setProducts
	 * is called. Reused rows still look up their child views on every call.
	 */
	class SingleCategoryAdapter extends BaseAdapter {
		AppProduct[] products = new AppProduct[] {};
		Context ctx;
		int listItemToLoad;

		public SingleCategoryAdapter(final Context ctx) {
			// The layout is fixed at construction, so specialsView must already hold its final
			// value.
			this.listItemToLoad = specialsView ? R.layout.list_item_specials : R.layout.list_item_store_products;
			this.ctx = ctx;
		}

		public void setProducts(final AppProduct[] products) {
			this.products = products;
		}

		public int getCount() {
			return products.length;
		}

		public AppProduct getItem(final int i) {
			return products[i];
		}

		public long getItemId(final int i) {
			// Returning the product id here is what the item click listener receives as id.
			return products[i].getId();
		}

		public View getView(final int position, View convertedView, final ViewGroup viewGroup) {
			final AppProduct product = getItem(position);

			TextView txtTitle;
			if (convertedView == null) {

				final LayoutInflater inflater = LayoutInflater.from(ctx);
				convertedView = inflater.inflate(listItemToLoad, null);
			}
			((ViewGroup) convertedView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			final ImageView imageView = (ImageView) convertedView.findViewById(R.id.image_product);
			txtTitle = (TextView) convertedView.findViewById(R.id.text_product_title);
			txtTitle.setPaintFlags(txtTitle.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			if (specialsView)
			{

				txtTitle.setTypeface(generalFont);
			}
			else
				txtTitle.setTypeface(generalFont);

			txtTitle.setText(product.getName());
			convertedView.findViewById(R.id.list_item_pointer).setVisibility(View.VISIBLE);

			final TextView txtPrice = (TextView) convertedView.findViewById(R.id.text_product_price);
			txtPrice.setPaintFlags(txtPrice.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			// The price shown is that of the size Util.getDefaultSize picks from the product's
			// sizes.
			final String priceString = Util.formatCurrency(Util.getDefaultSize(product.getSizes()).getPrice());

			if (specialsView)
			{
				setFont(txtPrice, NoQ.FONT_GENERAL);
				// For a price such as "$12.50", this gives "$12", and the next part gives ".50".
				txtPrice.setText(priceString.substring(0, priceString.length() - 3));
				final TextView txtPriceCents = (TextView) convertedView.findViewById(R.id.text_product_price_cents);
				setFont(txtPriceCents, NoQ.FONT_GENERAL);
				txtPriceCents.setText(priceString.substring(priceString.length() - 3));
			}
			else
				txtPrice.setTypeface(generalFont);

			// Outside specials the full price string is shown and the add button is hidden.
			if (!specialsView) {
				txtPrice.setText(priceString);
				convertedView.findViewById(R.id.button_product_add).setVisibility(View.GONE);
			}

			final TextView txtSize = (TextView) convertedView.findViewById(R.id.text_product_size);
			txtSize.setTypeface(generalFont);
			txtSize.setPaintFlags(txtSize.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
			// When several sizes are marked default, the last one's name is shown. When none is
			// marked, the text is left as it was.
			for (final AppSize s : product.getSizes())
				if (s.isIsDefault())
					txtSize.setText(s.getName());

			final String imageUrl = product.getThumbnailUrl();
			// No image request is made when the product has no thumbnail URL.
			if (imageUrl != null) {
				ImageLoader.getInstance().displayImage(imageUrl, imageView);
			}
			return convertedView;
		}

	}

	/**
	 * Plays the default notification sound once, on the alarm stream. It plays only when the alarm
	 * volume is above zero and the ringer is neither silent nor on vibrate.
	 */
	public void playSound() {
		final Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		final MediaPlayer mMediaPlayer = new MediaPlayer();

		try {
			mMediaPlayer.setDataSource(this, soundUri);
			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			// check if any phone is not in silent mode and vibrate option is not
			// active
			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {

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
					return;
				}
			}

		} catch (final Exception e) {
			// Any failure while setting up the player is logged, and control falls through to the
			// release below.
			Log.e(TAG, e.getMessage(), e);

			e.printStackTrace();
		}
		// Not started: the player is released at once.
		mMediaPlayer.release();
	}
}
