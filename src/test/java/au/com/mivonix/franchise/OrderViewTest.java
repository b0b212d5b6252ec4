/*
 * Exercises the order detail, orders list and store previous-orders screens against the stub.
 * Tests sign in, set an order's status on the stub, open screens with an orderId extra and compare
 * the visible text. The first test keeps AsyncTask runnables in a list so it decides when each
 * background fetch runs. It shows that the order screen fetches again only when resumed and
 * replaces itself once the order is complete, and that reordering copies the completed order into
 * the cart.
 */
package au.com.mivonix.franchise;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.objects.AppProduct;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class OrderViewTest extends NoQTestCase {

	private Intent order(int id) {
		return new Intent(noq(), ShowOrderActivity.class).putExtra("orderId", id);
	}

	/**
	 * Each TableRow becomes "description price", and children that are not TableRows, such as
	 * dividers, are skipped.
	 */
	private List<String> rows(Activity a) {
		TableLayout table = (TableLayout) a.findViewById(R.id.tableLayout1);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < table.getChildCount(); i++)
			if (table.getChildAt(i) instanceof TableRow)
				rows.add(((TextView) table.getChildAt(i).findViewById(R.id.itemDescriptionTextView)).getText() + " "
						+ ((TextView) table.getChildAt(i).findViewById(R.id.itemPriceTextView)).getText());
		return rows;
	}

	/**
	 * Reads only the first laid-out row.
	 */
	private String title(ListView list) {
		return ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void orderViewRefreshesWhileOrderedAndOrdersAgain() throws Exception {
		signIn();
		service.setOrderStatus(1001, "Ordered", null, 0);
		// Holding the queued runnables lets the first status fetch run while the stub still says
		// Ordered, so the status can be changed before any later fetch.
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<ShowOrderActivity> shown = Robolectric.buildActivity(ShowOrderActivity.class, order(1001)).setup();
		// Runs the screen's first queued task, which fetches the Ordered status. Its result stays
		// on the main looper until idle.
		held.get(0).run();
		service.setOrderStatus(1001, "Completed", null, 0);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Restores the synchronous executor before pausing, so idle delivers the held task's
		// result into a paused screen.
		shown.pause();
		idle();
		ShowOrderActivity view = shown.get();
		assertEquals("Your order will be ready for pickup at:", text(view, R.id.order_available_prompt));
		assertTrue(text(view, R.id.order_available_time).startsWith("Pickup "));
		assertEquals(asList("Flat White ( Regular - Customized) $5.00", "Banana Bread ( Slice - Customized) $4.50",
				"GST included $0.86", "Total $9.50"), rows(view));
		// Half a second of paused idling starts no new screen, even though the stub now reports
		// Completed.
		Thread.sleep(500);
		idle();
		assertNull(nextStarted(view));
		shown.resume();
		// On resume the screen fetches again, sees Completed, starts a fresh copy of itself and
		// finishes. idleUntil waits up to five seconds for that intent.
		Intent again = idleUntil(() -> nextStarted(shown.get()));
		assertTrue(view.isFinishing());
		shown.pause();
		view = start(ShowOrderActivity.class, again);
		assertEquals("Order Completed", text(view, R.id.order_available_time));

		// The reorder button is reached as the last child of the content root, not by id.
		ViewGroup root = (ViewGroup) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
		root.getChildAt(root.getChildCount() - 1).performClick();
		idle();
		Intent review = nextStarted(view);
		assertEquals(OrderActivity.class.getName(), review.getComponent().getClassName());
		// 9.5 is the $5.00 Flat White plus the $4.50 Banana Bread shown in the table above, now in
		// store 101's cart with their sizes, notes and removed ingredients.
		assertEquals(9.5, noq().getCartTotal(101), 0.001);
		AppProduct flatWhite = noq().getCart(101).get(0);
		assertEquals("Regular", Util.getDefaultSize(flatWhite.getSizes()).getName());
		// The order note is read through Gson's JSON tree of the cart product.
		assertEquals("Extra hot", new Gson().toJsonTree(flatWhite).getAsJsonObject().get("OrderNotes").getAsString());
		assertTrue(noq().getCart(101).get(1).getRemovableIngredients()[0].isRemoved());

		// The cart screen's tasks are queued again so their order can be forced. The second runs
		// first, then a side is added before the first runs.
		held.clear();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		OrderActivity cart = start(OrderActivity.class, review);
		held.get(1).run();
		idle();
		((ViewGroup) cart.findViewById(R.id.order_sides)).getChildAt(0).findViewById(R.id.side_btn_add).performClick();
		held.get(0).run();
		idle();
		// $12.00 is the $9.50 reorder plus a $2.50 side, and the list then shows three groups.
		assertEquals("$12.00", text(cart, R.id.order_total));
		assertEquals(3, ((ExpandableListView) cart.findViewById(R.id.order_expandable_list)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void proposedTimeCanBeAcceptedOrCancelled() throws Exception {
		signIn();
		// Runs once pressing the negative button and once pressing the positive one. The
		// alternative-time status is reset each pass because the previous answer changed it.
		for (String answer : new String[] { "Cancelled", "Accepted" }) {
			// The proposed time is 3,600,000 ms, one hour, after now.
			service.setOrderStatus(1001, "DeclinedAltTime", "Ready at 5 PM. Accept?", System.currentTimeMillis() + 3600000);
			ShowOrderActivity view = start(ShowOrderActivity.class, order(1001));
			AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Ready at 5 PM. Accept?", shadowOf(alert).getMessage());
			alert.getButton(answer.equals("Accepted") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
			assertEquals("Order " + answer, text(view, R.id.order_available_time));
		}
	}

	@Test
	public void ordersListNeedsLoginThenShowsPastOrders() throws Exception {
		OrdersListActivity list = start(OrdersListActivity.class);
		// Returning RESULT_CANCELED from the login request finishes the list screen.
		shadowOf(list).receiveResult(nextStarted(list), Activity.RESULT_CANCELED, null);
		assertTrue(list.isFinishing());
		list = start(OrdersListActivity.class);
		assertEquals("You must be logged in to view orders. Please log in", ShadowToast.getTextOfLatestToast());
		Intent login = nextStarted(list);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		signIn();
		shadowOf(list).receiveResult(login, Activity.RESULT_OK, null);
		idle();
		ListView orders = (ListView) list.findViewById(R.id.listView1);
		// No current orders are listed for this member, and the past orders button switches the
		// same list to past orders.
		assertEquals(0, orders.getAdapter().getCount());
		list.findViewById(R.id.pastOrdersButton).performClick();
		idle();
		assertEquals("Past Orders", text(list, R.id.orderTypeHeader));
		assertEquals("Martin Place Espresso", title(orders));
		// Counts executor submissions to show that redrawing the list reuses the data already
		// loaded and starts no fetch.
		int[] fetches = { 0 };
		ShadowPausedAsyncTask.overrideExecutor(r -> { fetches[0]++; r.run(); });
		((BaseAdapter) orders.getAdapter()).notifyDataSetChanged();
		idle();
		assertEquals("Martin Place Espresso", title(orders));
		assertEquals(0, fetches[0]);
		// Clicking a past order passes its id and the pastOrder flag to the order screen.
		orders.performItemClick(orders.getChildAt(0), 0, orders.getAdapter().getItemId(0));
		Intent show = nextStarted(list);
		assertEquals(1001, show.getIntExtra("orderId", 0));
		assertTrue(show.getBooleanExtra("pastOrder", false));
	}

	@Test
	public void storePreviousOrdersOpenTheOrder() throws Exception {
		signIn();
		StoreProductCategoriesActivity menu = start(StoreProductCategoriesActivity.class,
				new Intent(noq(), StoreProductCategoriesActivity.class).putExtra("storeId", 101));
		ListView rows = (ListView) menu.findViewById(R.id.listView1);
		// Position 0 is the Previous Orders row, which leads to ShowOrdersListActivity.
		rows.performItemClick(null, 0, rows.getAdapter().getItemId(0));
		ShowOrdersListActivity previous = start(ShowOrdersListActivity.class, nextStarted(menu));
		ListView orders = (ListView) previous.findViewById(R.id.listView1);
		assertEquals(1, orders.getAdapter().getCount());
		assertEquals("Martin Place Espresso", title(orders));
		orders.performItemClick(orders.getChildAt(0), 0, orders.getAdapter().getItemId(0));
		ShowOrderActivity view = start(ShowOrderActivity.class, nextStarted(previous));
		assertEquals("Order Completed", text(view, R.id.order_available_time));
	}
}
