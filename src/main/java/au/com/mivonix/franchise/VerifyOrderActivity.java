/*
 * Reads the store and the cart from NoQ by EXTRA_STORE_ID and fills one table row per cart product
 * with its size's name and its price. NoQ's cart total is shown beneath the rows. The place-order
 * button hands the member's PIN and the store id to PinVerificationActivity. This screen sends
 * nothing itself and is not finished, so it stays on the back stack.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.objects.AppOptionalExtra;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppSize;
import au.com.mivonix.franchise.webservices.objects.AppStore;

/**
 * Confirms the store's cart before ordering: the store, each item with its price and the total.
 * Confirming asks for the member's PIN, and PinVerificationActivity goes on to FinalOrder.
 */
public class VerifyOrderActivity extends NoQMenu {

	private int storeId;
	private NoQ noq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_order);

		noq = (NoQ) getApplication();
		storeId = getIntent().getIntExtra(EXTRA_STORE_ID, 0);

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
		viewDescription.setText("Confirm Order");

		AppStore store = noq.getStoreById(storeId);
		if (store == null)
			store = noq.getTempStore();
		// With no store, the name and details keep their layout text, and the cart is still
		// listed.
		if (store != null) {
			((TextView) findViewById(R.id.storeName)).setText(store.getName());
			((TextView) findViewById(R.id.storeDetails)).setText(store.getAddress() + "\n" + store.getSuburb() + " " + store.getState() + " " + store.getPostcode());
		}

		TableLayout table = (TableLayout) findViewById(R.id.tableLayout1);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (AppProduct product : noq.getCart(storeId)) {
			// The price starts from the size Util.getDefaultSize picks: the flagged size, or else
			// the first one.
			AppSize size = Util.getDefaultSize(product.getSizes());
			float price = size.getPrice();
			// Each selected extra adds its price. A 4.50 size with extras of 0.50 and 1.00
			// selected shows $6.00.
			for (AppOptionalExtra extra : product.getOptionalExtras()) {
				if (extra.isSelected())
					price += extra.getPrice();
			}
			TableRow row = (TableRow) inflater.inflate(R.layout.table_row_order_view, table, false);
			((TextView) row.findViewById(R.id.itemDescriptionTextView)).setText(product.getName() + " (" + size.getName() + ")");
			((TextView) row.findViewById(R.id.itemPriceTextView)).setText(product.isMakeItFree() ? "FREE" : Util.formatCurrency(price));
			table.addView(row);
		}
		((TextView) findViewById(R.id.order_total)).setText(Util.formatCurrency((float) noq.getCartTotal(storeId)));

		findViewById(R.id.button_place_order).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(VerifyOrderActivity.this, PinVerificationActivity.class);
				// saved_pin carries the member's PIN to the next screen's check.
				intent.putExtra("saved_pin", noq.getAuthenticateUserResponse().getMember().getPin());
				intent.putExtra(EXTRA_STORE_ID, storeId);
				startActivity(intent);
			}
		});
	}
}
