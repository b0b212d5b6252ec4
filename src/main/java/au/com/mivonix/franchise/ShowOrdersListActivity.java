/*
 * Shows the previous orders NoQ already holds for the store named by EXTRA_STORE_ID, using
 * OrdersListAdapter in the stores-list layout. It makes no request of its own. Tapping a row opens
 * that order in ShowOrderActivity, flagged as a past order.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import au.com.mivonix.franchise.adapters.OrdersListAdapter;
import au.com.mivonix.franchise.webservices.objects.AppOrder;

import java.util.ArrayList;

/**
 * The member's previous orders at one store; tapping one opens it in ShowOrderActivity.
 */
public class ShowOrdersListActivity extends NoQMenu {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_stores_list);

		NoQ noq = (NoQ) getApplication();

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
		viewDescription.setText("Previous Orders");

		OrdersListAdapter listAdapter = new OrdersListAdapter(this, noq);
		// Already fetched by the store menu, which shows this row only when there are orders.
		ArrayList<AppOrder> orders = noq.getPreviousOrders(getIntent().getIntExtra(EXTRA_STORE_ID, 0));
		// A null list is never handed to the adapter; setOrders is simply skipped.
		if (orders != null)
			listAdapter.setOrders(orders);

		ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent showOrderIntent = new Intent(ShowOrdersListActivity.this, ShowOrderActivity.class);
				// The row id is used as the order id, so OrdersListAdapter's getItemId must return
				// the order's id. The cast assumes that id fits in an int.
				showOrderIntent.putExtra(ShowOrderActivity.EXTRA_ORDER_ID, (int) id);
				showOrderIntent.putExtra(ShowOrderActivity.EXTRA_PAST_ORDER, true);
				showOrderIntent.putExtra(ShowOrderActivity.EXTRA_RETURN_TO_ACTIVITY, true);
				startActivity(showOrderIntent);
			}
		});
	}
}
