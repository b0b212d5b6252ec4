/*
 * Checks the store menu, store hours, closed sign, store map and product list screens. Helpers
 * open a screen with a storeId extra and turn its list or hours table into comma-terminated text
 * for comparison. The closed-sign test moves the default time zone so that local time is 01:00,
 * then replaces the store list with one store built from JSON hours. restoreZone puts the original
 * zone back after every test. Store 104 is not in the loaded list, and its screens get it from the
 * service.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.objects.AppProductCategory;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class StoreMenuTest extends NoQTestCase {

	/**
	 * Captured when the test instance is built, before any test changes the zone, so that
	 * restoreZone can undo the change.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private Intent open(Class<?> screen, int storeId) {
		return new Intent(noq(), screen).putExtra("storeId", storeId);
	}

	private StoreProductCategoriesActivity menu(int storeId) {
		return start(StoreProductCategoriesActivity.class, open(StoreProductCategoriesActivity.class, storeId));
	}

	private static String rows(StoreProductCategoriesActivity menu) {
		ListView l = (ListView) menu.findViewById(R.id.listView1);
		String s = "";
		for (int i = 0; i < l.getCount(); i++)
			s += ((AppProductCategory) l.getItemAtPosition(i)).getTitle() + ",";
		return s;
	}

	/**
	 * Clicks the view and returns the intent it started, taking that intent off the queue.
	 */
	private Intent tap(Activity a, View v) {
		v.performClick();
		return nextStarted(a);
	}

	private static String hours(Activity a) {
		TableLayout t = (TableLayout) a.findViewById(R.id.tablelayout_store_hours);
		String s = "";
		for (int i = 0; i < t.getChildCount(); i++)
			s += ((TextView) t.getChildAt(i).findViewById(R.id.textview_day_of_week)).getText() + " "
					+ ((TextView) t.getChildAt(i).findViewById(R.id.textview_opening_hours)).getText() + ",";
		return s;
	}

	private String marker(Intent mapIntent) {
		SingleStoreMapActivity map = start(SingleStoreMapActivity.class, mapIntent);
		return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers()
				.get(0).getTitle();
	}

	@Test
	public void menuShowsBannerRowsCartHoursAndMap() throws Exception {
		start(NoQActivity.class);
		signIn();
		StoreProductCategoriesActivity menu = menu(101);
		assertEquals("Martin Place Espresso", text(menu, R.id.storeName));
		// When a member is signed in, Previous Orders comes first, ahead of Specials and the
		// store's categories.
		assertEquals("Previous Orders,Specials,Coffee,Food,Sides,", rows(menu));
		// With an empty cart the cart total is invisible.
		assertEquals(View.INVISIBLE, menu.findViewById(R.id.cart_total).getVisibility());
		ListView l = (ListView) menu.findViewById(R.id.listView1);
		// Position 3 is Food in the row order above.
		l.performItemClick(null, 3, l.getItemIdAtPosition(3));
		Intent next = nextStarted(menu);
		assertEquals(StoreProductsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Food", next.getStringExtra("categoryName"));
		assertEquals(101, next.getIntExtra("storeId", 0));
		l.performItemClick(null, 0, l.getItemIdAtPosition(0));
		assertEquals(ShowOrdersListActivity.class.getName(), nextStarted(menu).getComponent().getClassName());

		noq().addToCart(101, noq().getRecommendedProducts(101)[0]);
		menu = menu(101);
		assertEquals("1 item", text(menu, R.id.cart_total));
		next = tap(menu, menu.findViewById(R.id.cart_total));
		assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
		// Tapping the parent of the store name opens the hours for the same store.
		next = tap(menu, (View) menu.findViewById(R.id.storeName).getParent());
		assertEquals(StoreHoursActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(101, next.getIntExtra("storeId", 0));
		// The third child of the list's parent holds the action buttons, and only the map button
		// is present.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) menu.findViewById(R.id.listView1).getParent()).getChildAt(2);
		assertEquals(1, buttons.getChildCount());
		assertEquals("Martin Place Espresso", marker(tap(menu, buttons.getChildAt(0))));
	}

	private void assertClosedSign(int visibility, String hours) {
		noq().setStores(new ArrayList<AppStore>());
		// Gson's default lenient parsing accepts the unquoted names and single quotes. Day 0 is
		// Sunday and times are HHMM integers.
		noq().getStores().add(new Gson().fromJson("{Id:101,Name:'Late',OperationTimes:[" + hours + "]}", AppStore.class));
		// The hours text is the assertion message, so a failure shows which case broke.
		assertEquals(hours, visibility, menu(101).findViewById(R.id.closed_sign).getVisibility());
	}

	@Test
	public void closedSignFollowsHoursAcrossMidnight() {
		// off is the zone offset that makes now fall at 01:00 local time. For example, at 13:00
		// UTC now is 46,800,000 ms into the day, so (3,600,000 - 46,800,000) mod 86,400,000 is
		// 43,200,000, which is +12 h. Anything above half a day is shifted by minus one day to
		// keep the offset between -12 h and +12 h.
		long day = 86400000L, off = Math.floorMod(3600000L - Calendar.getInstance().getTimeInMillis(), day);
		TimeZone.setDefault(new SimpleTimeZone((int) (off > day / 2 ? off - day : off), "01:00"));
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one matches the JSON Day value.
		// Yesterday wraps around, so 0 becomes 6.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1, yesterday = (today + 6) % 7;
		String y = "{Day:" + yesterday + ",Open:{Start:1800,End:", t = "{Day:" + today + ",Open:{Start:";
		// At 01:00 the store is open if yesterday's 18:00 to 02:00 period still covers that time,
		// and closed if yesterday ended at 00:30 and today opens at 11:00.
		assertClosedSign(View.GONE, y + "200}}," + t + "1100,End:2200}}");
		assertClosedSign(View.VISIBLE, y + "30}}," + t + "1100,End:2200}}");
		assertClosedSign(View.GONE, y + "200}}");
		// Today's 11:00 to 02:00 period does not cover 01:00 today, so the store is closed. A
		// period from 00:30 to 22:00 covers it, and one ending at 00:59 has already closed.
		assertClosedSign(View.VISIBLE, t + "1100,End:200}}");
		assertClosedSign(View.GONE, t + "30,End:2200}}");
		assertClosedSign(View.VISIBLE, t + "30,End:59}}");
	}

	@Test
	public void hoursTableAndStoreMap() {
		start(NoQActivity.class);
		StoreHoursActivity a = start(StoreHoursActivity.class, open(StoreHoursActivity.class, 101));
		assertEquals("Martin Place Espresso", text(a, R.id.storeName));
		assertEquals("Sunday Closed,Monday 6:30 am - 4:00 pm,Tuesday 6:30 am - 4:00 pm,Wednesday 6:30 am - 4:00 pm,"
				+ "Thursday 6:30 am - 4:00 pm,Friday 6:30 am - 4:00 pm,Saturday 8:00 am - 2:00 pm,", hours(a));
		assertEquals("Martin Place Espresso", marker(tap(a, a.findViewById(R.id.btn_map))));
		a = start(StoreHoursActivity.class, open(StoreHoursActivity.class, 102));
		// Store 102's hours end after midnight and are printed with am.
		assertTrue(hours(a).contains("Friday 11:00 am - 2:00 am,Saturday 11:00 am - 2:00 am,"));
		noq().getStores().add(new Gson().fromJson("{Id:9,Name:'All day',OperationTimes:[{Day:0,Open:{Start:0,End:2359}}]}", AppStore.class));
		// Start 0 and End 2359 print as 12:00 am - 11:59 pm.
		assertTrue(hours(start(StoreHoursActivity.class, open(StoreHoursActivity.class, 9))).startsWith("Sunday 12:00 am - 11:59 pm,"));
	}

	@Test
	public void storeOutsideTheListIsFetchedEachTime() {
		// Store 104 is not in the loaded list, so the menu, the hours screen and the map each get
		// it from the service.
		assertEquals("Bondi Beach Beans", text(menu(104), R.id.storeName));
		StoreHoursActivity a = start(StoreHoursActivity.class, open(StoreHoursActivity.class, 104));
		assertEquals("Sunday 6:00 am - 3:00 pm,Monday Closed,Tuesday Closed,Wednesday Closed,Thursday Closed,"
				+ "Friday Closed,Saturday 6:00 am - 3:00 pm,", hours(a));
		assertEquals("Bondi Beach Beans", marker(open(SingleStoreMapActivity.class, 104)));
		StoreProductCategoriesActivity again = menu(104);
		assertEquals("Bondi Beach Beans", text(again, R.id.storeName));
		// No member is signed in here, so there is no Previous Orders row.
		assertEquals("Specials,Coffee,Food,Sides,", rows(again));
		assertEquals("Circular Quay Burgers", text(menu(102), R.id.storeName));
		assertEquals("George Street Beans", text(start(StoreHoursActivity.class, open(StoreHoursActivity.class, 103)), R.id.storeName));
		// A do-nothing executor drops all background work, so these screens never receive store
		// 104. The map and hours taps still start screens carrying storeId 104.
		ShadowPausedAsyncTask.overrideExecutor(r -> {});
		a = start(StoreHoursActivity.class, open(StoreHoursActivity.class, 104));
		Intent map = tap(a, a.findViewById(R.id.btn_map));
		again = menu(104);
		Intent hours = tap(again, (View) again.findViewById(R.id.storeName).getParent());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		assertEquals(SingleStoreMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(104, map.getIntExtra("storeId", 0));
		assertEquals(104, hours.getIntExtra("storeId", 0));
	}

	@Test
	public void menuWithNoCategoriesStillShowsPreviousOrders() throws Exception {
		// Empties the cafe data's Specials and Categories, and keeps the JSON valid by moving the
		// original category array under Old.
		serveDataWith("\"cafe\": {\"Specials\": [4, 6], \"Categories\": [", "\"cafe\": {\"Specials\": [], \"Categories\": [], \"Old\": [");
		signIn();
		assertEquals("Previous Orders,", rows(menu(101)));
	}

	private ListView products(int storeId, String category) {
		Intent i = open(StoreProductsActivity.class, storeId).putExtra("categoryName", category);
		return (ListView) start(StoreProductsActivity.class, i).findViewById(R.id.list_view_products);
	}

	private static String row(ListView l, int position, int id) {
		// Builds a row straight from the adapter instead of reading laid-out children.
		return ((TextView) l.getAdapter().getView(position, null, l).findViewById(id)).getText().toString();
	}

	@Test
	public void specialsSplitThePriceAndOpenTheProduct() {
		ListView l = products(102, "Specials");
		assertEquals("Chicken Burger", row(l, 0, R.id.text_product_title));
		// Specials split the price into a dollar view and a cents view, for example $11 and .50.
		assertEquals("$11", row(l, 0, R.id.text_product_price));
		assertEquals(".50", row(l, 0, R.id.text_product_price_cents));
		ListView cafe = products(101, "Specials");
		assertEquals("$4", row(cafe, 0, R.id.text_product_price));
		assertEquals(".50", row(cafe, 0, R.id.text_product_price_cents));
		l.performItemClick(null, 1, l.getItemIdAtPosition(1));
		Intent next = nextStarted((Activity) l.getContext());
		assertEquals(ProductActivity.class.getName(), next.getComponent().getClassName());
		// Position 1 of the specials list opens product 74 with the category name kept.
		assertEquals(74, next.getIntExtra("productId", 0));
		assertEquals("Specials", next.getStringExtra("categoryName"));
	}

	@Test
	public void categoryShowsWholePricesAndAnEmptyOneLeaves() {
		ListView l = products(102, "Burgers");
		assertEquals("$9.90", row(l, 0, R.id.text_product_price));
		assertEquals("Single", row(l, 0, R.id.text_product_size));
		// Category rows hide the add button.
		assertEquals(View.GONE, l.getAdapter().getView(0, null, l).findViewById(R.id.button_product_add).getVisibility());
		Activity catering = (Activity) products(102, "Catering").getContext();
		// A category the store does not have finishes the screen and shows a toast naming it.
		assertTrue(catering.isFinishing());
		assertEquals("Category Catering not found for this store", ShadowToast.getTextOfLatestToast());
	}
}
