/*
 * Shows the logged-in member's loyalty cards as swipeable pages and sends a chosen card on to
 * product selection. onCreate checks login through the application object NoQ and starts one
 * AsyncJsonGetTask. The result arrives in onBackgroundTaskCompleted, which saves the first
 * returned AppMemberLoyalty on the member, builds the pager from its groups and wires the page
 * indicator. Each page, built by LoyaltyCardPagerAdapter, shows one group's background image and a
 * row of ticks. Tapping a card or the shared bottom button works out the group's whole redemptions
 * and opens LoyaltyProductsActivity when exactly one store is known, otherwise
 * LoyaltyListActivity.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppMemberLoyalty;
import au.com.mivonix.franchise.webservices.objects.AppMemberLoyaltyGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoyaltyCardActivity extends NoQMenu {
	private static final String TAG = "LoyaltyCardActivity";

	/**
	 * Passed to AsyncJsonGetTask; onBackgroundTaskCompleted does not check it, since onCreate
	 * starts only this one request.
	 */
	private static final int REQUEST_CODE_GET_MEMBER_LOYALTY_FOR_FRANCHISE = 1;

	/**
	 * Application-wide state (login, member, stores), set in onCreate and read later by the click
	 * listeners.
	 */
	private NoQ noq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_loyalty_cards);
		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((TextView) findViewById(R.id.viewDescription)).setText("Loyalty");
		noq = (NoQ) getApplication();
		// When not logged in, no request is started and onBackPressed leaves the screen, so
		// onBackgroundTaskCompleted is not reached from here.
		if (noq.isLoggedIn()) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Email and PIN are each wrapped in literal double quotes before being sent;
			// franchiseId is sent the same way.
			params.add(new BasicNameValuePair("email", "\""
					+ noq.getAuthenticateUserResponse().getMember().getEmail()
					+ "\""));
			params.add(new BasicNameValuePair("userPin", "\""
					+ noq.getAuthenticateUserResponse().getMember().getPin()
					+ "\""));
			params.add(new BasicNameValuePair("franchiseId", "\"202\""));
			// Arguments are the endpoint, the parameter list and the array class the JSON reply is
			// parsed into; the parsed AppMemberLoyalty[] comes back as anyobject.
			new AsyncJsonGetTask(this,
					REQUEST_CODE_GET_MEMBER_LOYALTY_FOR_FRANCHISE).execute(
					NoQ.GET_MEMBER_LOYALTY_FOR_FRANCHISE, params,
					AppMemberLoyalty[].class);
		} else {
			Toast.makeText(this, "Please log in to view Loyalty",
					Toast.LENGTH_LONG).show();
			onBackPressed();
		}
	}

	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object anyobject) {
		// Only the first element of the reply is used; it is saved on the member so
		// LoyaltyProductsActivity can find the same group objects by index.
		final AppMemberLoyalty[] loyalty = (AppMemberLoyalty[]) anyobject;
		noq.getAuthenticateUserResponse().getMember()
				.setAppMemberLoyalty(loyalty[0]);

		ViewPager mPager = (ViewPager) findViewById(R.id.pager);

		CirclePageIndicator mPagerIndicator = (CirclePageIndicator) findViewById(R.id.pager_indicator);

		mPagerIndicator.setFillColor(getResources().getColor(R.color.dark_blue));
		mPagerIndicator.setStrokeColor(getResources().getColor(
				R.color.dark_blue));
		mPagerIndicator.setPadding(0, 1, 0, 0);

		// Keeps up to four pages on each side of the current one alive, so cards already built
		// keep their loaded background images while swiping.
		mPager.setOffscreenPageLimit(4);
		LoyaltyCardPagerAdapter mAdapter = new LoyaltyCardPagerAdapter(
				loyalty[0].getGroups());
		mPager.setAdapter(mAdapter);

		final Button loyaltyOrderRedeem = (Button) findViewById(R.id.loyalty_redeem_order);

		mPagerIndicator.setViewPager(mPager);
		// The listener is set on the indicator rather than the pager because the indicator, once
		// attached, relays the pager's page events.
		mPagerIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(final int position) {
						final AppMemberLoyaltyGroup group = loyalty[0]
								.getGroups()[position];
						loyaltyOrderRedeem.setBackgroundResource(R.drawable.btn_std);
						// Integer division gives whole redemptions: 7 points available with 5
						// required gives 7 / 5 = 1, so REDEEM; 4 of 5 gives 0, so ORDER.
						if ((group.getPointsAvailableToRedeem() / group
								.getPointsRequiredToRedeem()) > 0) {
							// redeemable entries exist so show redeem button
							loyaltyOrderRedeem.setText("REDEEM");
						} else {
							loyaltyOrderRedeem.setText("ORDER");
						}
						loyaltyOrderRedeem
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										// Stored on the group object saved on the member above,
										// which LoyaltyProductsActivity reads and decrements as
										// free items are added.
										group.redemptionsAvailable = group.getPointsAvailableToRedeem() / group.getPointsRequiredToRedeem();
										// With exactly one store the store list is skipped; the
										// loyalty index lets the products screen find this group
										// among the member's saved groups.
										if (noq.getStores().size() == 1) {
											int theStoreID = noq.getStores()
													.get(0).getId();
											Intent intent = new Intent(
													LoyaltyCardActivity.this,
													LoyaltyProductsActivity.class);
											intent.putExtra(EXTRA_STORE_ID,
													theStoreID);
											intent.putExtra(EXTRA_LOYALTY_ID,
													group.getId());
											intent.putExtra(EXTRA_LOYALTY_INDEX, position);
											startActivity(intent);
										} else {
											Intent intent = new Intent(
													LoyaltyCardActivity.this,
													LoyaltyListActivity.class);
											intent.putExtra(EXTRA_LOYALTY_ID,
													group.getId());
											intent.putExtra(EXTRA_LOYALTY_INDEX, position);
											startActivity(intent);
										}
									}
								});
					}

					@Override
					public void onPageScrollStateChanged(int state) {
					}
				});
		// Called by hand so the button gets its label and click action for the first card without
		// waiting for a swipe.
		mPagerIndicator.onPageSelected(0);
	}

	/**
	 * Builds one card view per loyalty group; each page object is the card View itself.
	 */
	private class LoyaltyCardPagerAdapter extends PagerAdapter {
		private final AppMemberLoyaltyGroup[] groups;

		public LoyaltyCardPagerAdapter(final AppMemberLoyaltyGroup[] groups) {
			this.groups = groups;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Inflated without a parent; it is added to the container below before being returned.
			final View card = getLayoutInflater().inflate(
					R.layout.loyalty_card, null);

			LinearLayout cardTickLayout = (LinearLayout) card
					.findViewById(R.id.layout_card_ticks);

			final AppMemberLoyaltyGroup group = groups[position];
			// Loads asynchronously; the card's background is replaced only on success, so failure
			// or cancel leaves the layout's own background.
			ImageLoader.getInstance().loadImage(group.getGroupImageUrl(),
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							Drawable cardBackground = new BitmapDrawable(
									getResources(), loadedImage);
							card.setBackground(cardBackground);
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});

			// now add tick images to layout
			int ticks = group.getPointsAvailableToRedeem()
					% group.getPointsRequiredToRedeem();
			// 25 dp converted to pixels, used as each tick's width and height.
			int imageSize = Util.dpToPixels(LoyaltyCardActivity.this, 25);
			// One tick per point required, with the first ones set: 7 available and 5 required
			// gives ticks = 7 % 5 = 2, so two set and three unset images.
			for (int i = 0; i < group.getPointsRequiredToRedeem(); i++) {
				if (ticks > 0) {
					ImageView tickOn = new ImageView(LoyaltyCardActivity.this);
					// The tick drawable is looked up by name at run time through getIdentifier.
					int drawableResourceId = getResources()
							.getIdentifier("drawable/btn_bg_set",
									null, getPackageName());
					tickOn.setImageResource(drawableResourceId);
					tickOn.setLayoutParams(new LinearLayout.LayoutParams(
							imageSize, imageSize));
					tickOn.setPadding(5, 5, 5, 5);
					cardTickLayout.addView(tickOn);
					ticks--;
				} else {
					ImageView tickOff = new ImageView(LoyaltyCardActivity.this);
					int drawableResourceId = getResources()
							.getIdentifier("drawable/btn_bg_unset",
									null, getPackageName());
					tickOff.setImageResource(drawableResourceId);
					tickOff.setLayoutParams(new LinearLayout.LayoutParams(
							imageSize, imageSize));
					tickOff.setPadding(5, 5, 5, 5);
					cardTickLayout.addView(tickOff);
				}
			}

			// PagerAdapter expects instantiateItem to add the page to the container itself.
			container.addView(card);

			// add click listener for a card
			card.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// As for the button: whole redemptions left on this card.
					group.redemptionsAvailable = group.getPointsAvailableToRedeem() / group.getPointsRequiredToRedeem();
					if (noq.getStores().size() == 1) {
						int theStoreID = noq.getStores().get(0).getId();
						Intent intent = new Intent(LoyaltyCardActivity.this,
								LoyaltyProductsActivity.class);
						intent.putExtra(EXTRA_STORE_ID, theStoreID);
						intent.putExtra(EXTRA_LOYALTY_ID, group.getId());
						intent.putExtra(EXTRA_LOYALTY_INDEX, position);
						startActivity(intent);
					} else {
						Intent intent = new Intent(LoyaltyCardActivity.this,
								LoyaltyListActivity.class);
						intent.putExtra(EXTRA_LOYALTY_ID, group.getId());
						intent.putExtra(EXTRA_LOYALTY_INDEX, position);
						startActivity(intent);
					}
				}
			});

			return card;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view added in instantiateItem, which is also the page object.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return groups.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// Holds because instantiateItem returns the card view itself as the page object.
			return view == o;
		}

	}
}
