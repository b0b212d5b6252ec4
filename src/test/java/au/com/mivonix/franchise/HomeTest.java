/*
 * Exercises the home screen against the test service: loading the promo and nearest stores, the
 * menu, signing in at start-up from saved credentials and undoing it on sign-out, the
 * search-radius setting, and the error path. Preferences are read and written in the app's default
 * SharedPreferences under the keys the app itself uses, and are written with commit. A scheduled
 * alarm is checked as the sign of a signed-in session: present after a sign-in, and absent after
 * sign-out or a rejected PIN.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import au.com.mivonix.franchise.webservices.objects.AppStoreType;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends NoQTestCase {

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(noq());
	}

	private Button signInButton(NoQActivity home) {
		return (Button) home.findViewById(R.id.btn_signin);
	}

	private void keepSignedIn(String pin) {
		prefs().edit().putBoolean("keep_signed_in", true).putString("keep_signedin_user", "alex@example.com")
				.putString("keep_signedin_pin", pin).commit();
	}

	/**
	 * Returns the next alarm the app has scheduled, or null when there is none.
	 */
	private Object alarm() {
		return shadowOf((AlarmManager) noq().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	@Test
	public void homeShowsPromoFindsNearestStoresUpToCountAndOffersSignIn() throws Exception {
		// Limits results to 2 stores; the value is kept as text.
		prefs().edit().putString(NoQ.PREFS_KEY_MAX_STORE_RESULTS, "2").commit();
		System.setProperty("noq.promo.url", base + "img/promo.png");
		NoQActivity home = start(NoQActivity.class);
		assertEquals("NoQ", home.getTitle().toString());
		ImageView promo = (ImageView) home.findViewById(R.id.main_promo);
		// The promo must end up as wide as the line_break view, so that view needs a laid-out,
		// non-zero width first.
		int width = home.findViewById(R.id.line_break).getWidth();
		assertTrue(width > 0);
		// Waits until the downloaded promo has been scaled to that width; until then the lambda
		// yields null.
		assertTrue(idleUntil(() -> promo.getDrawable() != null && promo.getDrawable().getIntrinsicWidth() == width ? true : null) != null);
		assertEquals(2, noq().getStores().size());
		// With the limit, only two stores load, and the nearest, id 103, comes first.
		assertEquals(103, noq().getStores().get(0).getId());
		assertEquals("Sign in", signInButton(home).getText().toString());
		signInButton(home).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
	}

	@Test
	public void menuOpensHomeOrdersAndSettings() {
		NoQActivity home = start(NoQActivity.class);
		// Menu items and the screens they must start are matched by index; the home item restarts
		// NoQActivity itself.
		int[] items = { R.id.home, R.id.orders, R.id.settings };
		Class<?>[] screens = { NoQActivity.class, OrdersListActivity.class, UserPreferencesActivity.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(home).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), nextStarted(home).getComponent().getClassName());
		}
	}

	@Test
	public void savedCredentialsSignInWithoutWaitingAndSignOutClearsThem() throws Exception {
		keepSignedIn("1234");
		CountDownLatch reply = new CountDownLatch(1);
		// Every AsyncTask now runs on its own thread, which waits for the latch for up to 5 s. The
		// sign-in from saved credentials therefore cannot finish while the home screen starts.
		ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
			try {
				reply.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			task.run();
		}).start());
		NoQActivity home = start(NoQActivity.class);
		// Home has started while the reply is still held back, so it did not wait for the sign-in.
		assertFalse("home waited for the sign-in", noq().isLoggedIn());
		reply.countDown();
		idleUntil(() -> noq().isLoggedIn() ? true : null);
		assertEquals("1234", noq().getAuthenticateUserResponse().getMember().getPin());
		assertEquals("Sign out", signInButton(home).getText().toString());
		assertTrue(alarm() != null);
		signInButton(home).performClick();
		assertEquals("Sign in", signInButton(home).getText().toString());
		// Signing out logs the user out, drops the saved PIN and cancels the alarm. The true
		// default here means keep_signed_in was actually written as false.
		assertFalse(noq().isLoggedIn() || prefs().getBoolean("keep_signed_in", true));
		assertNull(prefs().getString("keep_signedin_pin", null));
		assertNull(alarm());
	}

	@Test
	public void wrongSavedPinLeavesUserSignedOut() {
		// A saved PIN that the service rejects leaves the screen signed out and schedules no
		// alarm.
		keepSignedIn("9999");
		NoQActivity home = start(NoQActivity.class);
		assertFalse(noq().isLoggedIn());
		assertEquals("Sign in", signInButton(home).getText().toString());
		assertNull(alarm());
	}

	@Test
	public void settingsKeepMemberAndRadiusNarrowsNextSearch() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-33.88);
		here.setLongitude(151.2107);
		// Puts the device at a fixed point so the store search has a location to measure from.
		shadowOf((LocationManager) noq().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		signIn();
		start(NoQActivity.class);
		assertFalse(noq().getStores().isEmpty());
		ListView list = start(UserPreferencesActivity.class).getListView();
		// Row 2 of the settings list turns on keep-signed-in, which copies the current user and
		// PIN into preferences.
		list.performItemClick(null, 2, 2);
		assertTrue(prefs().getBoolean("keep_signed_in", false));
		assertEquals("alex@example.com", prefs().getString("keep_signedin_user", null));
		assertEquals("1234", prefs().getString("keep_signedin_pin", null));
		// Row 0 opens the radius choices; the first choice is stored as the text 1000.
		list.performItemClick(null, 0, 0);
		AlertDialog radii = ShadowAlertDialog.getLatestAlertDialog();
		radii.getListView().performItemClick(null, 0, 0);
		radii.dismiss();
		idle();
		assertEquals("1000", prefs().getString(NoQ.PREFS_KEY_SEARCH_RADIUS, null));
		// Searching again with that radius finds no store from here, so the list is empty and a
		// toast says so.
		start(NoQActivity.class);
		assertEquals(0, noq().getStores().size());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No stores found"));
	}

	@Test
	public void unreachableServiceReachesOnExceptionResponse() {
		// Points the service at a URL that no request can reach, so the sign-in at start-up fails.
		System.setProperty("noq.webservices.url", "http://localhost:1/");
		keepSignedIn("1234");
		NoQActivity home = start(NoQActivity.class);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("An error occurred"));
		// A failed call shows an error toast and closes the home screen without signing in.
		assertTrue(home.isFinishing());
		assertFalse(noq().isLoggedIn());
	}

	/**
	 * A NoQMenu screen that records the request code and result it is given, used as the caller of
	 * getStoreTypes.
	 */
	public static class TypesCaller extends NoQMenu {
		int code;
		Object result;

		@Override
		public void onBackgroundTaskCompleted(int requestCode, Object anyobject) {
			code = requestCode;
			result = anyobject;
		}
	}

	@Test
	public void storeTypesReachTheCaller() {
		TypesCaller caller = Robolectric.buildActivity(TypesCaller.class).setup().get();
		noq().getStoreTypes(caller);
		idle();
		// getStoreTypes reports with request code 2322 and an AppStoreType array in the order
		// served.
		assertEquals(2322, caller.code);
		AppStoreType[] types = (AppStoreType[]) caller.result;
		assertEquals(2, types.length);
		assertEquals("Cafe", types[0].getName());
		assertEquals("Burgers", types[1].getName());
	}
}
