package au.com.mivonix.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends MemberTestCase {

	@Test
	public void signInChecksEmailThenPinAndRemembersUser() throws Exception {
		// An address without @ is rejected as soon as the PIN field is tapped: no PIN screen
		// starts and the field is emptied.
		LoginActivity typo = start(LoginActivity.class);
		((EditText) typo.findViewById(R.id.usernameText)).setText("alex.example.com");
		typo.findViewById(R.id.passwordText).performClick();
		assertNull(nextStarted(typo));
		assertEquals("", text(typo, R.id.usernameText));
		LoginActivity login = signIn("alex@example.com", "1234").get();
		// A good PIN closes the login with RESULT_OK, keeps the member and its PIN in the app, and
		// schedules an alarm.
		assertTrue(login.isFinishing() && noq().isLoggedIn());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("1234", noq().getAuthenticateUserResponse().getMember().getPin());
		assertNotNull(shadowOf((AlarmManager) noq().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		// After signing out, a new login screen is prefilled with the last email used.
		noq().signOut();
		assertEquals("alex@example.com", text(start(LoginActivity.class), R.id.usernameText));
	}

	@Test
	public void threeWrongPinsBlockUntilQuestionAnsweredAndNewPinSetTwice() throws Exception {
		// This is the first of three wrong PINs; after each failure the login screen opens the PIN
		// screen again, which enterPin picks up.
		ActivityController<LoginActivity> login = signIn("alex@example.com", "1111");
		enterPin(login, "2222");
		assertEquals("Couldn't login, check PIN and try again", ShadowToast.getTextOfLatestToast());
		// The third wrong PIN blocks the account and brings up the security-question dialog that
		// answer checks.
		enterPin(login, "3333");
		// Lower-case rex is accepted here, while the other test answers Rex, so the answer is not
		// matched case-sensitively. The two PINs that follow set a new one.
		answer("rex");
		enterPin(login, "5678");
		enterPin(login, "5678");
		assertTrue(login.get().isFinishing() && noq().isLoggedIn());
		noq().signOut();
		// The new PIN 5678 now signs in, so the reset replaced 1234.
		signIn("alex@example.com", "5678");
		assertTrue(noq().isLoggedIn());
	}

	@Test
	public void unknownEmailClosesAfterThreeTriesWrongAnswerOrMismatchedPinsSignNobodyIn() throws Exception {
		// Three tries with an unknown email, this one plus two more, end the login with
		// RESULT_CANCELED and no question.
		ActivityController<LoginActivity> login = signIn("nobody@example.com", "1234");
		enterPin(login, "1234");
		enterPin(login, "1234");
		assertTrue(login.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login.get()).getResultCode());
		assertEquals("Unknown email address", ShadowToast.getTextOfLatestToast());
		login = signIn("alex@example.com", "1111");
		enterPin(login, "1111");
		enterPin(login, "1111");
		// A wrong answer leaves the account blocked, shows the support message and signs nobody
		// in.
		answer("Fido");
		assertEquals("Account could not be unblocked. Contact NoQ support.", ShadowToast.getTextOfLatestToast());
		// Tapping the PIN field restarts entry. Even the right PIN, 1234, leads back to the
		// question while the account stays blocked.
		login.get().findViewById(R.id.passwordText).performClick();
		enterPin(login, "1234");
		answer("Rex");
		// A right answer followed by two different PINs sets nothing, so the screen stays open and
		// nobody is signed in.
		enterPin(login, "5678");
		enterPin(login, "8765");
		assertFalse(login.get().isFinishing() || noq().isLoggedIn());
	}

	@Test
	public void signUpTakesQuestionAndPinTwiceThenPrefillsLogin() throws Exception {
		ActivityController<JoinNoQActivity> join = fillSignUp("sam@example.com");
		// fillSignUp picked list position 1, which puts this question into the field.
		assertEquals("In which city were you born?", text(join.get(), R.id.securityQuestionEditText));
		setPin(join, "4321", "4321");
		// A confirmed PIN is shown masked, one asterisk per digit.
		assertEquals("****", text(join.get(), R.id.securityPinTextView));
		join.get().findViewById(R.id.signUpButton).performClick();
		idle();
		assertTrue(join.get().isFinishing());
		// Signing up finishes the join screen and opens the login screen with the new email
		// prefilled.
		LoginActivity login = follow(nextStarted(join.get()));
		assertEquals("sam@example.com", text(login, R.id.usernameText));
		signIn("sam@example.com", "4321");
		assertTrue(noq().isLoggedIn());
	}

	@Test
	public void signUpRefusesMismatchedPinsAndTakenEmail() throws Exception {
		ActivityController<JoinNoQActivity> join = fillSignUp("alex@example.com");
		setPin(join, "1234", "1234");
		// Tapping the label again starts over. Backing out of the confirmation screen then
		// discards even the PIN set before, as the next refusal shows.
		join.get().findViewById(R.id.securityPinTextView).performClick();
		enterPin(join, "5555");
		Intent reentry = nextStarted(join.get());
		PinVerificationActivity again = follow(reentry);
		again.onBackPressed();
		// The cancelled confirmation's result is handed to the join screen by hand, since enterPin
		// is not used for this step.
		shadowOf(join.get()).receiveResult(reentry, shadowOf(again).getResultCode(), null);
		join.get().findViewById(R.id.signUpButton).performClick();
		assertEquals("Please fill in all fields and verify your email address is correct", ShadowToast.getTextOfLatestToast());
		// Different PINs are refused with a toast, and the label returns to its placeholder text.
		setPin(join, "5555", "6666");
		assertEquals("PINs did not match, please try again", ShadowToast.getTextOfLatestToast());
		assertEquals("Security PIN", text(join.get(), R.id.securityPinTextView));
		join.get().findViewById(R.id.signUpButton).performClick();
		assertEquals("Please fill in all fields and verify your email address is correct", ShadowToast.getTextOfLatestToast());
		setPin(join, "1234", "1234");
		// With every field valid, the service still refuses the taken email and the join screen
		// stays open.
		join.get().findViewById(R.id.signUpButton).performClick();
		idle();
		assertEquals("Error: This email address is already registered", ShadowToast.getTextOfLatestToast());
		assertFalse(join.get().isFinishing());
	}

	/**
	 * Checks that the latest dialog asks the first-pet question, types the answer and confirms,
	 * then idles so the reply is handled.
	 */
	private void answer(String answer) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("What was the name of your first pet?",
				((TextView) dialog.findViewById(R.id.textview_secret_question)).getText().toString());
		((EditText) dialog.findViewById(R.id.edittext_secret_answer)).setText(answer);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Built through a controller because enterPin needs one to pause and resume the screen. It
	 * fills name, email, question (list position 1) and answer, and leaves the PIN unset.
	 */
	private ActivityController<JoinNoQActivity> fillSignUp(String email) {
		ActivityController<JoinNoQActivity> join = Robolectric.buildActivity(JoinNoQActivity.class).setup();
		JoinNoQActivity screen = join.get();
		((EditText) screen.findViewById(R.id.userNameEditText)).setText("Sam Lee");
		((EditText) screen.findViewById(R.id.userEmailEditText)).setText(email);
		screen.findViewById(R.id.securityQuestionEditText).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		((EditText) screen.findViewById(R.id.securityAnswerEditText)).setText("Perth");
		return join;
	}

	/**
	 * Taps the PIN label, then enters the PIN and its confirmation on two PIN screens in turn.
	 */
	private void setPin(ActivityController<JoinNoQActivity> join, String first, String again) throws Exception {
		View label = join.get().findViewById(R.id.securityPinTextView);
		label.performClick();
		enterPin(join, first);
		enterPin(join, again);
	}
}
