/*
 * Robolectric tests for the store screens: the three-tab host, the store list under different
 * extras, the A–Z section headers and the map screen. Each test starts activities through the
 * inherited start helper and drives views directly, by switching tabs, clicking list rows or
 * calling the map's info-window listener. It then reads the next started Intent through
 * nextStarted and checks the target class and extras. Every test except the header test starts
 * NoQActivity first, and the store names and ids it expects come from data this file does not set
 * up.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Tabs, Spec, TabAct and Group add nothing to their Robolectric base classes, so only the base
 * shadow behaviour applies to TabHost, TabSpec, TabActivity and ActivityGroup. Sandbox is the only
 * shadow here that changes a result.
 */
@Config(shadows = { StoresTest.Tabs.class, StoresTest.Spec.class, StoresTest.TabAct.class, StoresTest.Group.class,
		StoresTest.Sandbox.class })
public class StoresTest extends NoQTestCase {

	@Implements(TabHost.class)
	public static class Tabs extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class TabAct extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	// Targets a class outside the public SDK by name (isInAndroidSdk = false), so no compile-time
	// reference to it is needed; its one method always answers false for any context and intent.
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class Sandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	// The same listView1 id is used for every list screen, including activities hosted inside a
	// tab.
	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listView1);
	}

	// Casts the adapter item to AppStore, so a position that holds any other kind of item throws
	// ClassCastException.
	private static String name(Activity a, int position) {
		return ((AppStore) list(a).getItemAtPosition(position)).getName();
	}

	// getChildAt takes an index among the visible child views, so it matches the adapter position
	// only while the list is scrolled to the top. The returned Intent is the next one the activity
	// started after the click.
	private Intent tap(Activity a, int position) {
		ListView l = list(a);
		l.performItemClick(l.getChildAt(position), position, l.getItemIdAtPosition(position));
		return nextStarted(a);
	}

	// Reuses the caller's Intent and only sets its target class, so the extras chosen by each test
	// decide which mode the list screen runs in.
	private StoresListActivity stores(Intent extras) {
		return start(StoresListActivity.class, extras.setClass(noq(), StoresListActivity.class));
	}

	// Works only on a StoresMapActivity; any other activity throws ClassCastException. The
	// GoogleMap returned keeps the markers and the info-window listener the activity gave it,
	// which the tests read back.
	private static GoogleMap map(Activity a) {
		return ((SupportMapFragment) ((StoresMapActivity) a).getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void tabsShowNearAzAndMapAndPassTheWorkflowOn() {
		start(NoQActivity.class);
		StoresTabActivity tabs = start(StoresTabActivity.class,
				new Intent(noq(), StoresTabActivity.class).putExtra("rewardsWorkFlow", true));
		TabHost host = tabs.getTabHost();
		assertEquals(3, host.getTabWidget().getTabCount());
		// The near tab's activity is kept now because getCurrentActivity returns a different
		// activity after setCurrentTab; the same object is read again after switching back to tab
		// 0.
		Activity near = tabs.getLocalActivityManager().getCurrentActivity();
		host.setCurrentTab(1);
		idle();
		assertEquals("Circular Quay Burgers", name(tabs.getLocalActivityManager().getCurrentActivity(), 1));
		host.setCurrentTab(0);
		idle();
		assertEquals("George Street Beans", name(near, 1));
		assertEquals("Martin Place Espresso", name(near, 2));
		// Row 1 of the near tab, with rewardsWorkFlow set on the tab host, must open
		// RewardsActivity for store 103 and carry the flag forward.
		Intent next = tap(near, 1);
		assertEquals(RewardsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(103, next.getIntExtra("storeId", 0));
		assertTrue(next.getBooleanExtra("rewardsWorkFlow", false));
		host.setCurrentTab(2);
		idle();
		// Expects the same marker count as mapMarksUserAndStoresAndOpensAStore, so both paths to
		// the map build the same markers.
		assertEquals(4, map(tabs.getLocalActivityManager().getCurrentActivity()).getMarkers().size());
	}

	@Test
	public void listTapGoesToMenuSpecialsOrCatering() {
		start(NoQActivity.class);
		// Filtering by category "Cafe" gives three rows; tapping position 2 must open the product
		// categories of store 101.
		StoresListActivity cafes = stores(new Intent().putExtra("category", "Cafe"));
		assertEquals(3, list(cafes).getCount());
		assertEquals("George Street Beans", name(cafes, 1));
		Intent next = tap(cafes, 2);
		assertEquals(StoreProductCategoriesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(101, next.getIntExtra("storeId", 0));
		// Each extra selects a different target for the same tap: specialsNum opens
		// ProductActivity with categoryName "Specials" for store 103, and categoryName "Catering"
		// opens StoreProductsActivity.
		next = tap(stores(new Intent().putExtra("specialsNum", 1)), 1);
		assertEquals(ProductActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Specials", next.getStringExtra("categoryName"));
		assertEquals(1, next.getIntExtra("specialsNum", 0));
		assertEquals(103, next.getIntExtra("storeId", 0));
		next = tap(stores(new Intent().putExtra("categoryName", "Catering")), 1);
		assertEquals(StoreProductsActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void azHeadersOnlyWhereALetterStarts() {
		// Replaces the stores with three names out of order (Bravo, Apex, Alpha). Adapter
		// positions 1 to 3 are checked, expecting the header "A", then no header, then "B", so a
		// header shows only where the first letter changes.
		noq().setStores(new ArrayList<AppStore>(Arrays.asList(new Gson().fromJson(
				"[{Id:1,Name:'Bravo'},{Id:2,Name:'Apex'},{Id:3,Name:'Alpha'}]", AppStore[].class))));
		ListView l = list(stores(new Intent().putExtra("SortByAlphabet", true)));
		String[] headers = { "A", null, "B" };
		for (int i = 0; i < 3; i++) {
			// getView gets no convertView, so every row is inflated fresh. A row without a header
			// must set it GONE rather than leave it visible with empty text.
			TextView h = (TextView) l.getAdapter().getView(i + 1, null, l).findViewById(R.id.headerText);
			assertEquals(headers[i] == null ? View.GONE : View.VISIBLE, h.getVisibility());
			if (headers[i] != null)
				assertEquals(headers[i], h.getText().toString());
		}
	}

	@Test
	public void mapMarksUserAndStoresAndOpensAStore() {
		start(NoQActivity.class);
		StoresMapActivity a = start(StoresMapActivity.class);
		GoogleMap m = map(a);
		assertEquals(4, m.getMarkers().size());
		// If no marker has this title, quay stays null and the listener is called with null.
		Marker quay = null;
		for (Marker k : m.getMarkers())
			if ("Circular Quay Burgers".equals(k.getTitle()))
				quay = k;
		// Calls the listener the activity registered on the map, as a tap on the info window
		// would; the next Intent must open store 102's product categories.
		m.getOnInfoWindowClickListener().onInfoWindowClick(quay);
		Intent next = nextStarted(a);
		assertEquals(StoreProductCategoriesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(102, next.getIntExtra("storeId", 0));
	}
}
