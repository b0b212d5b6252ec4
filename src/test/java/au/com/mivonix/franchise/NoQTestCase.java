/*
 * Base for Robolectric tests that run the app against a NoQWebServiceStub on a free port. Before
 * each test it starts the stub and publishes its root URL in the noq.webservices.url system
 * property. It also sets the AsyncTask executor to run work at once on the calling thread, and
 * after each test it stops the stub. Subclasses open screens with start or follow and read the
 * intents they launch with nextStarted. They call idle so results posted to the main looper, such
 * as AsyncTask completions, reach the views.
 */
package au.com.mivonix.franchise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AuthenticateUserResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.noqws.NoQWebServiceStub;

/**
 * Starts the web-service stand-in on a free port for each test and points the app at it. Async
 * tasks run at once on the calling thread; idle() delivers their results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NoQTestCase {

	protected NoQWebServiceStub service;
	protected String base;

	@Before
	public void startService() throws Exception {
		service = new NoQWebServiceStub();
		// Port 0 lets start choose any free port, and the number it returns is built into the URL
		// that base keeps.
		base = "http://localhost:" + service.start(0) + "/";
		System.setProperty("noq.webservices.url", base);
		// Tests that hold, count or drop background work swap this executor themselves, and every
		// test begins with the synchronous one again.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopService() {
		service.stop();
		System.clearProperty("noq.promo.url");
	}

	/** Starts the stand-in again on its data with each pair's first text replaced by the second. */
	protected void serveDataWith(String... replacements) throws Exception {
		service.stop();
		String json = Files.readString(Path.of(NoQWebServiceStub.DEFAULT_DATA));
		// Entries are taken as pairs, and each pair replaces every occurrence of the first text
		// with the second. An odd number of arguments makes the last index read past the array and
		// throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < replacements.length; i += 2)
			json = json.replace(replacements[i], replacements[i + 1]);
		Path data = Files.createTempFile("noq", ".json");
		Files.writeString(data, json);
		// The new stub reads the edited temporary copy. The property is written again because the
		// new stub listens on a different port.
		service = new NoQWebServiceStub(data.toString());
		System.setProperty("noq.webservices.url", "http://localhost:" + service.start(0) + "/");
	}

	protected NoQ noq() {
		return (NoQ) RuntimeEnvironment.getApplication();
	}

	/** Signs the data's member in, as the login screen leaves it. */
	protected void signIn() throws Exception {
		// Calls the authenticate endpoint directly instead of going through the login screen, and
		// stores the response on the application as the signed-in member. The parameter values
		// carry their own quotes, the same way other requests in these tests pass strings.
		noq().setAuthenticateUserResponse((AuthenticateUserResponse) WebServices.httpGet(NoQ.AUTHENTICATE_USER,
				List.of(new BasicNameValuePair("email", "\"alex@example.com\""), new BasicNameValuePair("userPin", "\"1234\"")),
				AuthenticateUserResponse.class));
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the result is there (five seconds at most) and returns it. */
	protected <T> T idleUntil(Supplier<T> result) throws InterruptedException {
		T r = result.get();
		// Up to 100 rounds of a 50 ms sleep followed by an idle give the five-second limit. If the
		// supplier never returns non-null, the method returns null, so callers must check it.
		for (int i = 0; i < 100 && r == null; i++) {
			Thread.sleep(50);
			idle();
			r = result.get();
		}
		return r;
	}

	protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		// setup() drives the activity through create, start, post-create, resume and visible, and
		// idle then runs anything posted during startup.
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		idle();
		return activity;
	}

	protected <T extends Activity> T start(Class<T> activityClass) {
		return start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
	}

	/** Opens the screen that the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Intent intent) throws ClassNotFoundException {
		// The component's class name is resolved with Class.forName. The cast is unchecked, so a
		// wrong T only fails where the caller assigns the result, and an intent without a
		// component throws NullPointerException.
		return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected Intent nextStarted(Activity activity) {
		// Removes and returns the oldest activity intent the activity has started, or null if
		// there is none. A second call therefore does not see the same intent again.
		return shadowOf(activity).getNextStartedActivity();
	}
}
