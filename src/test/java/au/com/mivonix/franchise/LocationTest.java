/*
 * Checks the two location tasks against a shadowed platform geocoder, a simulated GPS fix and the
 * test server's geocode endpoint, with a bare Caller screen recording what each task hands back.
 * The geocoder shadow keeps static state shared by all tests, which setUp resets. The first test
 * switches the AsyncTask executor twice: first to a background thread, so the fresh-location task
 * can wait for a fix, then to inline running.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.github.dorletia.AsyncCaller;
import com.github.dorletia.AsyncGetFreshLocation;
import com.github.dorletia.AsyncGetLocationFromAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@Config(shadows = LocationTest.PlatformGeocoder.class)
public class LocationTest extends NoQTestCase {

	/** The platform geocoder: these addresses, or down. */
	@Implements(Geocoder.class)
	public static class PlatformGeocoder {
		/**
		 * Returned for any name and count; tests add to it to set the lookup's answer.
		 */
		static List<Address> found = new ArrayList<Address>();
		static boolean down;

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) throws IOException {
			// Simulates an unavailable platform geocoder so the task has to use its fallback.
			if (down)
				throw new IOException("no geocoder");
			return found;
		}
	}

	/**
	 * Minimal AsyncCaller that gives a new Dialog per request and records the last code and
	 * result. The cast means a task must hand back a Location or null.
	 */
	public static class Caller extends Activity implements AsyncCaller {
		int code;
		Location result;

		public Dialog getDialog() {
			return new Dialog(this);
		}

		public void onBackgroundTaskCompleted(int requestCode, Object result) {
			code = requestCode;
			this.result = (Location) result;
		}
	}

	private Caller caller;

	@Before
	public void setUp() {
		// Sends web geocoding to the test server, with the address appended after the = sign.
		System.setProperty("noq.geocode.url", base + "geocode/json?address=");
		PlatformGeocoder.found = new ArrayList<Address>();
		PlatformGeocoder.down = false;
		caller = Robolectric.buildActivity(Caller.class).setup().get();
	}

	private Location locate(String address) {
		// Request code 7 lets the test check that the code given to the task comes back unchanged.
		new AsyncGetLocationFromAddress(caller, 7).execute(address);
		idle();
		assertEquals(7, caller.code);
		return caller.result;
	}

	@Test
	public void freshFixAndAddressFromPlatformGeocoder() throws Exception {
		// A separate thread lets the task block for a fix while the test simulates one below.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
		new AsyncGetFreshLocation(caller, 5).execute();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-33.9);
		fix.setLongitude(151.1);
		shadowOf((LocationManager) caller.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idleUntil(() -> caller.result);
		assertEquals(5, caller.code);
		assertEquals(-33.9, caller.result.getLatitude(), 1e-9);

		// Later tasks run inside execute itself, so locate sees the result at once.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Address a = new Address(Locale.getDefault());
		a.setLatitude(-33.5);
		a.setLongitude(151.5);
		PlatformGeocoder.found.add(a);
		assertEquals(151.5, locate("1 Martin Place, Sydney").getLongitude(), 1e-9);
	}

	@Test
	public void freshLocationFallsBackWithoutFix() {
		// Built without a request code, the task reports 0. With no fix it returns a fixed
		// fallback point and removes its location listeners.
		new AsyncGetFreshLocation(caller).execute();
		idle();
		assertEquals(0, caller.code);
		assertEquals(-33.8535146, caller.result.getLatitude(), 1e-9);
		assertEquals(151.2229549, caller.result.getLongitude(), 1e-9);
		assertTrue(shadowOf((LocationManager) caller.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void addressFallsBackToWebApiOrNull() {
		PlatformGeocoder.down = true;
		// With the platform geocoder down, the address goes to the web endpoint, and that
		// endpoint's coordinates come back.
		Location found = locate("1 Martin Place, Sydney NSW");
		assertEquals(-33.8679, found.getLatitude(), 1e-9);
		assertEquals(151.2107, found.getLongitude(), 1e-9);
		PlatformGeocoder.down = false;
		// With the platform geocoder up but finding nothing, the task reports null.
		assertNull(locate("1 Nowhere Lane, Atlantis"));
	}
}
