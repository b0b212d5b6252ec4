/*
 * Lists one store's products that belong to one loyalty group and lets the member add them to that
 * store's cart, paid or as a free redemption. onCreate reads the store id, wires the back and cart
 * buttons and requests the store's products. onBackgroundTaskCompleted caches them, keeps those
 * whose loyalty group id matches the intent's, and passes them with the member's matching
 * AppMemberLoyaltyGroup to SingleCategoryAdapter. A row's add button offers a pay-or-redeem dialog
 * while the group has redemptions left, and each add ends in onAddToCart, which refreshes the cart
 * button and gives shake, vibration and sound feedback.
 */
package au.com.mivonix.franchise;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppMemberLoyaltyGroup;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppSize;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoyaltyProductsActivity extends NoQMenu {
	private static final String TAG = "StoresActivityCategoriesProducts";
	ListView lstImages;
	NoQ noq;
	/**
	 * Created in onCreate with no products; filled once the product request completes.
	 */
	SingleCategoryAdapter listAdapter;
	Button cart;
	private int storeId;
	AppStore store;
	private boolean specialsView = false;

	/**
	 * Redraws the rows and the cart label each time the screen returns to the foreground.
	 */
	protected void onResume() {
		super.onResume();
		listAdapter.notifyDataSetChanged();
		updateCart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_products);

		noq = (NoQ) getApplicationContext();

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}

		});

		// add cart info to menu
		updateCart();

		Bundle b = getIntent().getExtras();
		// storeId stays 0 when the intent carries no extras.
		if (b != null) {
			storeId = getIntent().getIntExtra(EXTRA_STORE_ID, 0);// get store id
															// from last
															// activity.
		}

		this.store = noq.getStoreById(storeId);

		((TextView) findViewById(R.id.viewDescription)).setText("Loyalty");

		cart = (Button) findViewById(R.id.cart_total);

		cart.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.setClass(LoyaltyProductsActivity.this,
						OrderActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt(EXTRA_STORE_ID, storeId);

				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		lstImages = (ListView) findViewById(R.id.list_view_products);

		// Built before the request starts, so getCount is 0 and the list is empty until results
		// arrive.
		listAdapter = new SingleCategoryAdapter(this);

		lstImages.setAdapter(listAdapter);

		lstImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.setClass(LoyaltyProductsActivity.this,
						ProductActivity.class);
				// The row id is the product's own id, from SingleCategoryAdapter.getItemId.
				bundle.putInt("productId", (int) id);
				bundle.putInt(EXTRA_STORE_ID, storeId);
				bundle.putString(EXTRA_CATEGORY_NAME, "Loyalty");

				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		// Define the parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", "" + storeId));

		// setting category for product list to "null" so we get all products.
		params.add(new BasicNameValuePair("category", "null"));
		params.add(new BasicNameValuePair("startIndex", "0"));
		// Only the first 100 products from index 0 are requested, so the loyalty filter only sees
		// those.
		params.add(new BasicNameValuePair("maxCount", "100"));

		new AsyncJsonGetTask(this).execute(NoQ.GET_STORE_PRODUCTS, params,
				AppProduct[].class);
	}

	@Override
	public void onBackgroundTaskCompleted(int requestCode,
			Object productsArrayObject) {
		AppProduct[] productsResult = (AppProduct[]) productsArrayObject;
		List<AppProduct> loyaltyProducts = new ArrayList<AppProduct>();
		// Both extras come from the card screen, possibly passed on through the store list; the
		// index selects the group among the member's saved groups and defaults to 0.
		int loyaltyGroupId = getIntent().getIntExtra(EXTRA_LOYALTY_ID, 0);
		int loyaltyGroupIndex = getIntent().getIntExtra(EXTRA_LOYALTY_INDEX, 0);

		// Caches the full, unfiltered array under "Loyalty", the same name given as
		// EXTRA_CATEGORY_NAME when a row is opened.
		noq.setProductsByStoreIdAndCategory(storeId, "Loyalty", productsResult);

		for (int i = 0; i < productsResult.length; i++) {
			if (productsResult[i].getLoyaltyGroupId() == loyaltyGroupId) {
				loyaltyProducts.add(productsResult[i]);
			}
		}

		// The group passed is the member's saved object, so redemptions used here change that same
		// object.
		listAdapter
				.setProducts(

						loyaltyProducts
								.toArray(new AppProduct[loyaltyProducts.size()]),
						noq.getAuthenticateUserResponse().getMember()
								.getAppMemberLoyalty().getGroups()[loyaltyGroupIndex]);
		listAdapter.notifyDataSetChanged();
	}

	private void updateCart() {
		Button cart = (Button) findViewById(R.id.cart_total);
		// The button is hidden for a missing or empty cart; otherwise one item reads "1 item" and
		// any other count reads "N items".
		if (noq.getCart(storeId) == null || noq.getCart(storeId).size() == 0) {
			cart.setVisibility(View.INVISIBLE);
		} else {
			((TextView) findViewById(R.id.viewDescription))
					.setEllipsize(TextUtils.TruncateAt.END);
			cart.setVisibility(View.VISIBLE);
			if (noq.getCart(storeId).size() == 1) {
				cart.setText(noq.getCart(storeId).size() + " item");
			} else {
				cart.setText(noq.getCart(storeId).size() + " items");
			}
		}
	}

	/**
	 * Plays the default notification sound on the alarm stream. The player is released when the
	 * sound completes, when it is skipped, or on any exception.
	 */
	public void playSound() {
		Uri soundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		MediaPlayer mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(this, soundUri);
			final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Sound is skipped when alarm volume is 0 or the ringer is in vibrate or silent mode.
			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0
					&& audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE
					&& audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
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
			} else {
				mMediaPlayer.release();
			}
		} catch (Exception e) {
			mMediaPlayer.release();
			Log.e(TAG, e.getMessage(), e);
			e.printStackTrace();
		}
	}

	/**
	 * Shows the filtered loyalty products; products starts as an empty array, so getCount is 0
	 * before setProducts.
	 */
	class SingleCategoryAdapter extends BaseAdapter {

		AppProduct[] products = new AppProduct[0];
		int listItemToLoad = R.layout.list_item_store_products;
		Context ctx;

		private AppMemberLoyaltyGroup loyaltyGroup;

		public SingleCategoryAdapter(Context ctx) {
			this.ctx = ctx;

		}

		/**
		 * Replaces the rows and group without redrawing; callers follow it with
		 * notifyDataSetChanged.
		 */
		public void setProducts(AppProduct[] products,
				final AppMemberLoyaltyGroup appMemberLoyaltyGroup) {
			this.products = products;

			this.loyaltyGroup = appMemberLoyaltyGroup;
		}

		@Override
		public int getCount() {
			return products.length;
		}

		@Override
		public AppProduct getItem(int position) {
			return products[position];
		}

		@Override
		public long getItemId(int position) {
			return products[position].getId();
		}

		@Override
		public View getView(int position, View convertedView, ViewGroup viewGroup) {
			final AppProduct product = getItem(position);
			// Recycled rows are reused, so every field below is reset for the current product.
			if (convertedView == null) {
				convertedView = LayoutInflater.from(ctx).inflate(
						listItemToLoad, null);
			}
			((ViewGroup) convertedView)
					.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

			// product's image
			ImageView imageView = ((ImageView) convertedView
					.findViewById(R.id.image_product));

			// product's name
			TextView txtTitle = (TextView) convertedView
					.findViewById(R.id.text_product_title);
			txtTitle.setText(product.getName());

			// product's description
			TextView txtDescription = (TextView) convertedView
					.findViewById(R.id.text_product_description);

			// The row's pointer view is shown for every product.
			convertedView.findViewById(R.id.list_item_pointer)
					.setVisibility(View.VISIBLE);

			// Builds HTML: selected extras go on a green "Add:" line and removed ingredients on a
			// red "Remove:" line. With Cheese and Bacon selected this adds "<br /><font
			// color='green'><strong>Add: </strong>Cheese,Bacon</font>".
			String description = product.getDescription() != null ? product.getDescription() : "";
			boolean first = true;
			int i;
			for (i = 0; i < product.getOptionalExtras().length; i++) {
				if (product.getOptionalExtras()[i].isSelected()) {
					if (first) {
						description = description
								.concat("<br /><font color='green'><strong>Add: </strong>");
						first = false;
					}
					description = description.concat(product.getOptionalExtras()[i].getName() + ",");
				}
			}
			// Runs only when at least one name was added; the substring drops the trailing comma
			// before the font tag is closed.
			if (!first) {
				description = description.substring(0, description.length() - 1)
						.concat("</font>");
			}
			first = true;
			txtDescription.append("\nRemoved: ");
			for (i = 0; i < product.getRemovableIngredients().length; i++) {
				if (product.getRemovableIngredients()[i].isRemoved()) {
					if (first) {
						description = description
								.concat("<br /><font color='red'><strong>Remove: </strong>");
						first = false;
					}
					description = description.concat(product.getRemovableIngredients()[i].getName() + ",");
				}
			}
			if (!first) {
				description = description.substring(0, description.length() - 1)
						.concat("</font>");
			}
			txtDescription.setText(Html.fromHtml(description));
			// set price
			TextView txtPrice = ((TextView) convertedView
					.findViewById(R.id.text_product_price));

			// The price shown is that of the size picked by Util.getDefaultSize.
			txtPrice.setText(Util
					.formatCurrency(Util.getDefaultSize(product.getSizes())
							.getPrice()));

			TextView txtSize = ((TextView) convertedView
					.findViewById(R.id.text_product_size));
			// If several sizes are flagged default, the last one's name is shown.
			for (AppSize s : product.getSizes()) {
				if (s.isIsDefault()) {
					txtSize.setText(s.getName());
				}
			}
			Button add = (Button) convertedView
					.findViewById(R.id.button_product_add);
			// Set on each getView call so a recycled button acts on the product now in its row.
			add.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The dialog appears only for a logged-in member whose group still has whole
					// redemptions; otherwise the product is added as paid at once.
					if (noq.isLoggedIn()
							&& loyaltyGroup.redemptionsAvailable > 0) {
						final Dialog dialog = new Dialog(
								LoyaltyProductsActivity.this,
								android.R.style.Theme_Dialog);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

						dialog.setContentView(R.layout.alert_payment_method);
						dialog.setCancelable(true);

						// Cancel
						ImageView cancel = (ImageView) dialog
								.findViewById(R.id.image_dialog_payment_cancel);
						cancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
							}
						});

						// Payment
						ImageView payment = (ImageView) dialog
								.findViewById(R.id.image_dialog_payment_payment);
						payment.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
								// Paid add: the product is not free and the redemption count is
								// unchanged.
								product.setMakeItFree(false);
								noq.addToCart(storeId, product);
								onAddToCart();
							}
						});

						// Redeem
						ImageView redeem = (ImageView) dialog
								.findViewById(R.id.image_dialog_payment_redeem);
						redeem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
								// Free add uses up one redemption. With 1 left it drops to 0, so
								// the next add skips the dialog and is paid.
								product.setMakeItFree(true);
								loyaltyGroup.redemptionsAvailable--;
								noq.addToCart(storeId, product);
								onAddToCart();
							}
						});

						dialog.show();
					} else {
						product.setMakeItFree(false);
						noq.addToCart(storeId, product);
						onAddToCart();
					}
				}
			});

			String imageUrl = product.getThumbnailUrl();
			// A product without a thumbnail URL loads nothing, so the image view keeps whatever it
			// showed before.
			if (imageUrl != null) {
				ImageLoader.getInstance().displayImage(imageUrl, imageView);
			}

			return convertedView;
		}
	}

	/**
	 * Called after each add so the cart label and feedback follow every change to the cart.
	 */
	private void onAddToCart() {
		updateCart();
		// animation & vibration & sound
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		findViewById(R.id.cart_total).startAnimation(shake);

		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Duration comes from NoQ.VIBRATE_DURATION.
		v.vibrate(NoQ.VIBRATE_DURATION);

		playSound();
	}
}
