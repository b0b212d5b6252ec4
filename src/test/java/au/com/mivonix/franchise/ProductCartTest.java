/*
 * Covers product customisation and the cart review screen. openGroup finds an option group by its
 * label in two rows of tiles and returns the dialog it opens, pick selects items and confirms the
 * dialog if it is still open, and rows turns the cart's expandable list into text. The first test
 * builds a product on screen and checks the price, the cart count and that the menu's copy is
 * unchanged. The second loads the cart directly and checks totals, sides, removal through the
 * context menu with its notification sounds, the login step before ordering, and that emptying the
 * cart closes the screen.
 */
package au.com.mivonix.franchise;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppOptionalExtra;
import au.com.mivonix.franchise.webservices.objects.AppProduct;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ProductCartTest extends NoQTestCase {

	private AlertDialog openGroup(Activity a, String name) {
		for (int row : new int[] { R.id.product_groups_row1, R.id.product_groups_row2 }) {
			ViewGroup r = (ViewGroup) a.findViewById(row);
			for (int i = 0; i < r.getChildCount(); i++) {
				TextView label = (TextView) r.getChildAt(i).findViewById(R.id.textview_product_group_name);
				if (label.getText().toString().equals(name)) {
					(label.hasOnClickListeners() ? label : r.getChildAt(i)).performClick();
					idle();
					return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
				}
			}
		}
		// An unknown group name fails the test with that name as the message.
		throw new AssertionError(name);
	}

	private void pick(AlertDialog d, int... items) {
		for (int i : items)
			d.getListView().performItemClick(null, i, i);
		// A dialog that closed on an item click is left as it is, and one still showing is
		// confirmed with its positive button.
		if (d.isShowing())
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String selected(AppProduct p) {
		String s = "";
		for (AppOptionalExtra e : p.getOptionalExtras())
			s += e.isSelected() ? e.getName() + " " : "";
		return s;
	}

	@Test
	public void productChoicesAndNotesGoIntoCartAsAdded() {
		StoreProductsActivity list = start(StoreProductsActivity.class, new Intent(noq(), StoreProductsActivity.class)
				.putExtra("storeId", 102).putExtra("categoryName", "Burgers"));
		ListView products = (ListView) list.findViewById(R.id.list_view_products);
		products.performItemClick(null, 0, products.getAdapter().getItemId(0));
		ProductActivity p = start(ProductActivity.class, nextStarted(list));
		// $9.90 is the starting price, before any option is chosen.
		assertEquals("$9.90", text(p, R.id.product_price));
		pick(openGroup(p, "SIZES"), 1);
		pick(openGroup(p, "CHEESE"), 1);
		pick(openGroup(p, "CUSTOMIZE"), 0, 1);
		pick(openGroup(p, "REMOVABLES"), 2);
		assertEquals("Double", text(p, R.id.product_size));
		assertEquals("$18.60", text(p, R.id.product_price));
		((EditText) p.findViewById(R.id.order_notes_field)).setText("No sauce");
		p.findViewById(R.id.button_add_product).performClick();
		// The cart line shows the item count and total on two lines.
		assertEquals("1 item\n$18.60", text(p, R.id.cart_total));

		// Switching the cheese after adding lowers the price by $0.20 to $18.40. The item already
		// in the cart keeps Swiss.
		pick(openGroup(p, "CHEESE"), 0);
		assertEquals("$18.40", text(p, R.id.product_price));
		p.findViewById(R.id.button_add_product).performClick();
		// $37.00 is $18.60 plus $18.40.
		assertEquals("2 items\n$37.00", text(p, R.id.cart_total));
		List<AppProduct> cart = noq().getCart(102);
		assertEquals("Swiss Bacon Egg ", selected(cart.get(0)));
		assertEquals("Cheddar Bacon Egg ", selected(cart.get(1)));
		assertTrue(cart.get(0).getRemovableIngredients()[2].isRemoved());
		// Product 71 on the menu still has the Single default size and no selected extras. The
		// assertion only holds when selected() returns an empty string.
		AppProduct onMenu = noq().getProductById(102, "Burgers", 71);
		assertEquals("Single " + selected(onMenu), Util.getDefaultSize(onMenu.getSizes()).getName() + " ");
		assertEquals("No sauce", new Gson().toJsonTree(cart.get(0)).getAsJsonObject().get("OrderNotes").getAsString());
		// Without the product extras, the screen finishes at once.
		assertTrue(start(ProductActivity.class).isFinishing());
	}

	private AppProduct product(String category, int index) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("storeId", "101"));
		params.add(new BasicNameValuePair("category", "\"" + category + "\""));
		return ((AppProduct[]) WebServices.httpGet("GetStoreProducts", params, AppProduct[].class))[index];
	}

	/**
	 * Rows that are plain TextViews are read whole, and other rows give "title price". Only
	 * laid-out children are visited.
	 */
	private List<String> rows(ExpandableListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(row instanceof TextView ? ((TextView) row).getText().toString()
					: ((TextView) row.findViewById(R.id.text_product_title)).getText() + " "
							+ ((TextView) row.findViewById(R.id.text_product_price)).getText());
		}
		return rows;
	}

	/**
	 * Under Robolectric the context menu shows as an AlertDialog, and item selects its entry by
	 * position.
	 */
	private void contextMenu(ExpandableListView list, int row, int item) {
		list.showContextMenuForChild(list.getChildAt(row));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, item, item);
		idle();
	}

	@Test
	@Config(qualifiers = "h1200dp")
	public void cartReviewTotalsRemovesAndNeedsLoginToOrder() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every MediaPlayer created is recorded so the test can count the sounds played and check
		// that each was released.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Gives the notification ringtone a 300 ms duration and no preparation delay so that
		// players can prepare and complete.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(noq(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(300, 0));
		AudioManager audio = (AudioManager) noq().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		AppProduct croissant = product("Food", 0), free = product("Coffee", 0);
		croissant.getOptionalExtras()[0].setSelected(true);
		croissant.getRemovableIngredients()[1].setRemoved(true);
		noq().addToCart(101, croissant);
		free.getOptionalExtras()[1].setSelected(true);
		free.setMakeItFree(true);
		noq().addToCart(101, free);
		StoreProductCategoriesActivity menu = start(StoreProductCategoriesActivity.class,
				new Intent(noq(), StoreProductCategoriesActivity.class).putExtra("storeId", 101));
		menu.findViewById(R.id.cart_total).performClick();
		OrderActivity order = start(OrderActivity.class, nextStarted(menu));
		ExpandableListView list = (ExpandableListView) order.findViewById(R.id.order_expandable_list);
		list.expandGroup(0);
		list.expandGroup(1);
		idle();
		// The croissant group lists its extra and a removed ingredient. The free coffee shows FREE
		// and adds nothing to the $8.00 total.
		assertEquals(asList("Ham and Cheese Croissant $8.00", "Avocado", "Tomato - Removed", "Flat White FREE", "Soy"), rows(list));
		assertEquals("$8.00", text(order, R.id.order_total));

		ViewGroup sides = (ViewGroup) order.findViewById(R.id.order_sides);
		assertEquals(2, sides.getChildCount());
		sides.getChildAt(0).findViewById(R.id.side_btn_add).performClick();
		idle();
		// Adding the first side raises the total by $2.50.
		assertEquals("$10.50", text(order, R.id.order_total));
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// Item 0 of the context menu on a row of the croissant group removes the whole product,
		// leaving the $2.50 side.
		contextMenu(list, 2, 0);
		assertEquals(asList("Flat White FREE", "Soy", "Choc Chip Cookie $2.50"), rows(list));
		assertEquals("$2.50", text(order, R.id.order_total));
		// One second of looper time lets the sounds finish. Three players were created and all
		// reached END.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(3, players.size());
		for (ShadowMediaPlayer player : players)
			assertEquals(ShadowMediaPlayer.State.END, player.getState());

		order.findViewById(R.id.button_place_order).performClick();
		// Ordering without a member shows a toast and asks for login. A RESULT_OK from that
		// request goes straight on to VerifyOrderActivity for store 101.
		assertEquals("Please login to place order", ShadowToast.getTextOfLatestToast());
		Intent login = nextStarted(order);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		signIn();
		shadowOf(order).receiveResult(login, Activity.RESULT_OK, null);
		Intent verify = nextStarted(order);
		assertEquals(VerifyOrderActivity.class.getName(), verify.getComponent().getClassName());
		assertEquals(101, verify.getIntExtra("storeId", 0));

		// Item 1 of the context menu on the first row empties the cart, which finishes the screen.
		contextMenu(list, 0, 1);
		assertEquals(0, noq().getCart(101).size());
		assertTrue(order.isFinishing());
	}
}
