/*
 * Shared helpers that work the app's PIN screen as a user would. tap presses keypad buttons by
 * digit, enterPin runs one whole PIN exchange between a caller screen and the PIN screen it
 * started, and signIn builds a login screen and does the first exchange. Callers must keep the
 * returned ActivityController, since later PIN attempts need it to pause and resume the screen.
 */
package au.com.mivonix.franchise;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * PIN keypad, sign-in and following started screens for the sign-in, sign-up and order tests.
 */
public abstract class MemberTestCase extends NoQTestCase {

	/**
	 * Button ids indexed by digit, so KEYS[d] is the key for digit d.
	 */
	private static final int[] KEYS = { R.id.button_pin_entry_0, R.id.button_pin_entry_1, R.id.button_pin_entry_2,
			R.id.button_pin_entry_3, R.id.button_pin_entry_4, R.id.button_pin_entry_5, R.id.button_pin_entry_6,
			R.id.button_pin_entry_7, R.id.button_pin_entry_8, R.id.button_pin_entry_9 };

	protected void tap(Activity pinScreen, String digits) {
		// c - '0' maps '7' to 7. Any character outside 0-9 falls outside the array and throws.
		for (char c : digits.toCharArray())
			pinScreen.findViewById(KEYS[c - '0']).performClick();
	}

	/** Enters pin on the PIN screen caller started; as on a device, the result comes before caller resumes. */
	protected void enterPin(ActivityController<? extends Activity> caller, String pin) throws ClassNotFoundException {
		Intent asked = nextStarted(caller.get());
		// Pausing before the PIN screen starts mirrors a device, where the caller is paused while
		// the PIN screen is in front.
		caller.pause();
		PinVerificationActivity screen = follow(asked);
		tap(screen, pin);
		// A caller that has closed itself must not be handed a result.
		assertFalse("result for a closed screen", caller.get().isFinishing());
		shadowOf(caller.get()).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// Resuming and idling let the caller react, for example by starting the next PIN screen or
		// a dialog.
		caller.resume();
		idle();
	}

	protected ActivityController<LoginActivity> signIn(String email, String pin) throws ClassNotFoundException {
		// Built through a controller rather than start, so that enterPin can pause and resume it.
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		((EditText) login.get().findViewById(R.id.usernameText)).setText(email);
		login.get().findViewById(R.id.passwordText).performClick();
		enterPin(login, pin);
		return login;
	}
}
