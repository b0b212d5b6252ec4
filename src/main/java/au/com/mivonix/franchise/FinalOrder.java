/*
 * Places the order for one store in two steps. onCreate sends the store id, the signed-in member's
 * email and PIN, and the store's cart as JSON through AsyncJsonGetTask. onBackgroundTaskCompleted
 * then reads the reply as an AppOrder. The screen has no layout of its own, and storeId is kept
 * between the two calls so that the cart removed on success is the one that was sent.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppMember;
import au.com.mivonix.franchise.webservices.objects.AppOrder;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends the store's cart as a RequestOrder once the PIN is verified. A placed order empties the
 * cart and is shown; a refusal or an error leaves the cart as it was.
 */
public class FinalOrder extends NoQMenu {

	private int storeId;
	private NoQ noq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		noq = (NoQ) getApplication();
		storeId = getIntent().getIntExtra(EXTRA_STORE_ID, 0);
		AppMember member = noq.getAuthenticateUserResponse().getMember();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Scalar values are sent wrapped in double quotes, so store 7 goes as "7". The order is
		// already JSON from Gson and is not quoted.
		params.add(new BasicNameValuePair("storeId", "\"" + storeId + "\""));
		params.add(new BasicNameValuePair("email", "\"" + member.getEmail() + "\""));
		params.add(new BasicNameValuePair("userPin", "\"" + member.getPin() + "\""));
		params.add(new BasicNameValuePair("order", new Gson().toJson(noq.getCart(storeId))));
		new AsyncJsonGetTask(this).execute(NoQ.REQUEST_ORDER, params, AppOrder.class);
	}

	/**
	 * An order with no id is a refusal; its status description gives the reason.
	 */
	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object anyobject) {
		AppOrder order = (AppOrder) anyobject;
		if (order.getId() == 0) {
			Toast.makeText(this, "Order not placed: " + order.getStatusDescription(), Toast.LENGTH_LONG).show();
		} else {
			// The order is recorded as current before the cart is dropped and the poller is set.
			// The poller therefore finds at least one current order to watch.
			noq.addCurrentOrder(order.getId(), order);
			noq.removeCart(storeId);
			// the poller stops itself when there are no current orders
			noq.setPoller(this);
			Intent intent = new Intent(this, ShowOrderActivity.class);
			intent.putExtra(ShowOrderActivity.EXTRA_ORDER_ID, order.getId());
			startActivity(intent);
		}
		// Runs on both branches, so the screen leaves the back stack whether or not the order was
		// placed.
		finish();
	}
}
