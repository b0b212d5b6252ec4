/*
 * Lists the store's coupons and redeems one in two server steps. Every request goes through
 * AsyncJsonGetTask with a request code, and onBackgroundTaskCompleted switches on that code. The
 * coupon list fills the ListView, a true verify reply starts the redeem request, and the redeem
 * reply ends as a toast. couponId carries the tapped coupon from the tap to the redeem request,
 * which rebuilds its parameters from that field.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppCoupon;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The store's coupons for the member. Tapping one verifies it and, when it is still valid,
 * redeems it.
 */
public class RewardsActivity extends NoQMenu {

	/**
	 * Request codes handed to AsyncJsonGetTask and given back to onBackgroundTaskCompleted, to
	 * tell the three replies apart.
	 */
	private static final int GET_COUPONS = 1, VERIFY_COUPON = 2, REDEEM_COUPON = 3;
	private NoQ noq;
	private int storeId;
	private int couponId;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_rewards);

		noq = (NoQ) getApplication();
		storeId = getIntent().getIntExtra(EXTRA_STORE_ID, 0);

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
		viewDescription.setText("Rewards");

		listView = (ListView) findViewById(R.id.rewards_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's item is the AppCoupon itself. Its id is kept in the field because
				// the verify reply arrives later and the redeem call reads it again.
				couponId = ((AppCoupon) parent.getItemAtPosition(position)).getId();
				new AsyncJsonGetTask(RewardsActivity.this, VERIFY_COUPON).execute(NoQ.VERIFY_REDEEM_COUPON, couponParams(), Boolean.class);
			}
		});

		// memberParams reads the signed-in member, so the list request is sent only after this
		// check. Without a member the screen closes at once.
		if (noq.isLoggedIn()) {
			new AsyncJsonGetTask(this, GET_COUPONS).execute(NoQ.GET_COUPONS_FOR_STORE, memberParams(), AppCoupon[].class);
		} else {
			Toast.makeText(this, "Please log-in to access rewards", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Uses the same quoting as the order request, so store 12 is sent as "12". A fresh list is
	 * built on each call, so couponParams can append to it without affecting any other request.
	 */
	private List<NameValuePair> memberParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", "\"" + storeId + "\""));
		params.add(new BasicNameValuePair("email", "\"" + noq.getAuthenticateUserResponse().getMember().getEmail() + "\""));
		params.add(new BasicNameValuePair("userPin", "\"" + noq.getAuthenticateUserResponse().getMember().getPin() + "\""));
		return params;
	}

	private List<NameValuePair> couponParams() {
		List<NameValuePair> params = memberParams();
		// The coupon id becomes the fourth pair, named by EXTRA_COUPON_ID, and is read from the
		// field at the moment of the call.
		params.add(new BasicNameValuePair(EXTRA_COUPON_ID, "\"" + couponId + "\""));
		return params;
	}

	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object anyobject) {
		// Any code other than the three constants is ignored.
		switch (requestCode) {
		case GET_COUPONS:
			listView.setAdapter(new CouponsAdapter(this, (AppCoupon[]) anyobject));
			break;
		case VERIFY_COUPON:
			// Only a true verify reply leads to the redeem call, so this screen never redeems a
			// coupon that has not been verified first.
			if ((Boolean) anyobject)
				new AsyncJsonGetTask(this, REDEEM_COUPON).execute(NoQ.PROCESS_REDEEM_COUPON, couponParams(), Boolean.class);
			else
				Toast.makeText(this, "This coupon has already been used or is no longer available", Toast.LENGTH_LONG).show();
			break;
		case REDEEM_COUPON:
			Toast.makeText(this, (Boolean) anyobject ? "Coupon redeemed" : "The coupon could not be redeemed", Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * Each row shows a coupon's name and description. A recycled row is reused, and a row is
	 * inflated only when none is given.
	 */
	class CouponsAdapter extends ArrayAdapter<AppCoupon> {

		CouponsAdapter(Context ctx, AppCoupon[] coupons) {
			super(ctx, R.layout.list_item_rewards_redeem, coupons);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_rewards_redeem, parent, false);
			AppCoupon coupon = getItem(position);
			((TextView) convertView.findViewById(R.id.rewards_name)).setText(coupon.getName());
			((TextView) convertView.findViewById(R.id.rewards_product_description)).setText(coupon.getDescription());
			return convertView;
		}
	}
}
