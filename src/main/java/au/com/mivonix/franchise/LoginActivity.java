/*
 * Signs a member in with email and PIN, and handles a blocked account with a security-question
 * challenge followed by a forced PIN change. Tapping the PIN field checks the email, opens
 * PinVerificationActivity, and sends the returned PIN to the authenticate service. Replies come
 * back through onBackgroundTaskCompleted, keyed by the task's request code. A successful reply is
 * cached in the NoQ application object, the app is signed in, and the email is saved as
 * "lastUser". A blocked reply shows the member's question; if the service accepts the answer, the
 * account is unblocked with a fixed PIN, and the user enters and confirms a new PIN that replaces
 * it on the server.
 */
package au.com.mivonix.franchise;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppMember;
import au.com.mivonix.franchise.webservices.objects.AuthenticateUserResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends NoQMenu implements View.OnClickListener{

    /**
     * Extra key under which the first new PIN is carried in the intent passed to the confirming
     * PIN screen.
     */
    private static final String UNVERIFIED_PIN = "unverifiedPin";
    
    private final String TAG = "LoginActivity";

    /**
     * REQUEST_CODE_PIN_ENTRY, NEW_PIN and NEW_PIN_VERIFY are activity request codes, while
     * UNBLOCK_ACCOUNT, AUTHENTICATE_USER and REQUEST_CODE_UPDATE_USER_PIN tag background tasks;
     * each set is matched in its own callback.
     */
    private static final int REQUEST_CODE_PIN_ENTRY = 0;
    /**
     * Extra attempts allowed after a failed PIN: with 2, the third failure in a row closes the
     * screen.
     */
    private static final int NUMBER_OF_RETRIES = 2;
    private static final int UNBLOCK_ACCOUNT = 1;
    private static final int AUTHENTICATE_USER = 2;
    private static final int REQUEST_CODE_UPDATE_USER_PIN = 15;
    private static final int NEW_PIN = 10;
    private static final int NEW_PIN_VERIFY = 11;

    public static final String EXTRA_USER_EMAIL = "userEmail";
    private EditText userName;
    /**
     * Counts failed attempts for an account that is not blocked, within this screen; it is reset
     * to zero when the screen gives up.
     */
    private int retries = 0;
    /**
     * PIN from the latest entry, kept so loginSuccessful can store it in the cached member.
     */
    private String userPin;
    /**
     * Application object holding the cached authentication response and the signed-in state.
     */
    NoQ noq;
    /**
     * Confirmed new PIN, written into the cached member once the server accepts the change.
     */
    private String newPin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is cast to NoQ, so the app must run with that Application class.
        noq = (NoQ) getApplicationContext();

        setContentView(R.layout.layout_login_screen);

        userName = (EditText) findViewById(R.id.usernameText);
        TextView passwordText = (TextView) findViewById(R.id.passwordText);
        passwordText.setOnClickListener(this);

        Button myCancelButton = (Button) findViewById(R.id.back);
        myCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        final TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
        viewDescription.setText("Sign In");

        Button mySignUpButton = (Button) findViewById(R.id.signup);
        mySignUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(LoginActivity.this, JoinNoQActivity.class);
                LoginActivity.this.startActivity(intent);
            }
        });

        // Gives initial focus to the sign-up button rather than the email field.
        mySignUpButton.setFocusable(true);
        mySignUpButton.setFocusableInTouchMode(true);
        mySignUpButton.requestFocus();

        // An email passed in by the sign-up screen takes priority; otherwise the last signed-in
        // email from default preferences is filled in, and an empty stored value leaves the field
        // untouched.
        String userEmail = getIntent().getStringExtra(EXTRA_USER_EMAIL);
        if (userEmail != null) {
            userName.setText(userEmail);
        } else {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String lastUser = sp.getString("lastUser", "");

            Log.d(TAG, "Last user from preferences: " + lastUser);

            if (lastUser.length() > 0) {
                userName.setText(lastUser);
            }
        }
    }

    @Override
    public void onBackgroundTaskCompleted(int requestCode, Object response) {

        // The response type depends on the task: an AppMember for unblocking and an
        // AuthenticateUserResponse otherwise; a null response here marks a failed unblock call.
        if (requestCode == UNBLOCK_ACCOUNT) {
            if (response == null) {
                Toast.makeText(LoginActivity.this, "Failed to unblock account. Please try again or contact NoQ support.", Toast.LENGTH_LONG).show();
            } else {
                AppMember member = (AppMember) response;

                if (!member.isIsBlocked()) {
                    // A response is built locally from the unblocked member and cached, because
                    // the later PIN update reads the member from it. It counts as signed in only
                    // once the new PIN is set, or onResume would close this screen meanwhile.
                    AuthenticateUserResponse user = new AuthenticateUserResponse();
                    user.setMember(member);

                    noq.setAuthenticateUserResponse(user);

                    // Login successful and unblocked, force PIN change
                    Intent intent = new Intent(this, PinVerificationActivity.class);
                    intent.putExtra(PinVerificationActivity.EXTRA_SINGLE_PIN_ENTRY, true);
                    intent.putExtra(PinVerificationActivity.EXTRA_PIN_ENTRY_PROMPT, "Enter new PIN to unblock account");

                    startActivityForResult(intent, NEW_PIN);
                } else {
                    Toast.makeText(LoginActivity.this, "Account could not be unblocked. Contact NoQ support.", Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == REQUEST_CODE_UPDATE_USER_PIN) {
            // Success is judged by the reply's type alone; the cached member gets the new PIN and
            // the cached response is marked successful before the screen closes.
            if (response instanceof AuthenticateUserResponse) {
                setResult(RESULT_OK);
                noq.getAuthenticateUserResponse().getMember().setPin(newPin);
                noq.getAuthenticateUserResponse().setSuccess(true);

                Toast.makeText(LoginActivity.this, "PIN updated. Please login with the new PIN", Toast.LENGTH_LONG).show();
                finish();
            } else {
                setResult(RESULT_CANCELED);
                Toast.makeText(LoginActivity.this, "An error occurred. PIN not changed", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            // Reached for AUTHENTICATE_USER: success signs in, a blocked member triggers the
            // question challenge, and any other failure retries.
            AuthenticateUserResponse user = (AuthenticateUserResponse) response;

            if (user.getSuccess()) {
                Log.i(TAG, "Login successful");
                loginSuccessful(user);
            } else if (user.getMember().isIsBlocked()) {
                Log.i(TAG, "User blocked. Showing secret question challenge");
                checkUser(user);
            } else {
                // Trace with NUMBER_OF_RETRIES at 2: the first failure moves retries from 0 to 1
                // and reopens PIN entry, the second moves it to 2 and reopens, and the third
                // resets it to 0, shows the server's message and closes with RESULT_CANCELED.
                if (retries < NUMBER_OF_RETRIES) {
                    Toast.makeText(this, "Couldn't login, check PIN and try again",
                            Toast.LENGTH_SHORT).show();
                    retries += 1;
                    // Simulates a tap on the PIN field, which checks the email again and reopens
                    // PIN entry.
                    findViewById(R.id.passwordText).performClick();
                } else {
                    retries = 0;
                    setResult(RESULT_CANCELED);
                    Log.i(TAG, "User could not be authenticated. Closing LoginActivity");
                    Toast.makeText(LoginActivity.this, user.getErrorMessage(),
                            Toast.LENGTH_SHORT).show();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    finish();
                }
            }
        }
    }

    /**
     * Puts the PIN the user typed into the returned member before caching the response, and saves
     * the member's email for prefilling this screen next time.
     */
    private void loginSuccessful(AuthenticateUserResponse user) {
        Log.i(TAG, "Showing success dialog");
        noq.signIn();
        user.getMember().setPin(userPin);
        noq.setAuthenticateUserResponse(user);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putString("lastUser", noq.getAuthenticateUserResponse().getMember().getEmail()).commit();

        setResult(RESULT_OK);

        finish();
    }

    /**
     * Shows the member's security question with an answer field; cancelling runs onBackPressed. OK
     * with a non-empty answer sends email, question, answer and a fixed new PIN to the unblock
     * service, while an empty answer sends nothing.
     */
    private boolean checkUser(final AuthenticateUserResponse user) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Account Blocked");

        LayoutInflater inflater = LayoutInflater.from(this);
        final View layout = inflater.inflate(R.layout.alert_blocked_account, null);

        TextView secretQuestion = (TextView) layout.findViewById(R.id.textview_secret_question);
        secretQuestion.setText(user.getMember().getSecurityQuestion());

        alert.setCancelable(true);

        alert.setView(layout);

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onBackPressed();
                    }
                });

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        EditText editText = (EditText) layout.findViewById(R.id.edittext_secret_answer);
                        String userAnswer = editText.getText().toString();
                        if (userAnswer == null) {
                            Toast.makeText(LoginActivity.this, "Please enter an answer", Toast.LENGTH_SHORT).show();
                        } else if (userAnswer.length() > 0) {
                            List<NameValuePair> params = new ArrayList<NameValuePair>();
                            // Values are wrapped in literal double quotes, as in the other
                            // requests in this activity.
                            params.add(new BasicNameValuePair("email", "\"" + userName.getText().toString() + "\""));
                            // This fixed PIN is the one later sent as currentUserPin when the user
                            // sets a new PIN, so the two literals must stay equal.
                            params.add(new BasicNameValuePair("newUserPin", "\"0000\""));
                            params.add(new BasicNameValuePair("securityQuestion", "\"" + user.getMember().getSecurityQuestion() + "\""));
                            params.add(new BasicNameValuePair("answer", "\"" + userAnswer + "\""));
                            new AsyncJsonGetTask(LoginActivity.this, UNBLOCK_ACCOUNT).execute(NoQ.AUTHENTICATE_USER_AND_CHANGE_PIN, params, AppMember.class);
                        }
                    break;
                    default:
                        break;
                }
            }
        };
        alert.setPositiveButton(android.R.string.ok, clickListener);

        alert.show();

        return false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (noq != null) {
            if (noq.isLoggedIn()) {
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.passwordText: {
                // The email is checked before PIN entry; an invalid one is cleared and a centred
                // toast is shown instead.
                if (Util.checkEmail(userName.getText().toString())) {
                    Intent intent = new Intent(LoginActivity.this, PinVerificationActivity.class);
                    intent.putExtra(PinVerificationActivity.EXTRA_SINGLE_PIN_ENTRY, true);

                    startActivityForResult(intent, REQUEST_CODE_PIN_ENTRY);
                } else {
                    Toast t = Toast.makeText(v.getContext(), "Please check email address and try again", Toast.LENGTH_LONG);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                    userName.setText("");
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PIN_ENTRY) {
            if (resultCode == Activity.RESULT_OK) {
                // Kept in a field so a successful reply can attach it to the cached member.
                userPin = data.getStringExtra(NoQ.EXTRA_PIN);

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("email", "\"" + userName.getText().toString() + "\""));
                params.add(new BasicNameValuePair("userPin", "\"" + userPin + "\""));
                new AsyncJsonGetTask(LoginActivity.this, AUTHENTICATE_USER).execute(NoQ.AUTHENTICATE_USER, params, AuthenticateUserResponse.class);
            }
        } else if (requestCode == NEW_PIN) {
            if (resultCode == Activity.RESULT_OK) {
                // Verify PIN
                String unverifiedPin = data.getStringExtra(NoQ.EXTRA_PIN);
                // The returned intent is reused to launch the confirming screen, carrying the
                // first PIN under UNVERIFIED_PIN and a new prompt.
                data.putExtra(UNVERIFIED_PIN, unverifiedPin);
                data.setClass(this, PinVerificationActivity.class);
                data.putExtra(PinVerificationActivity.EXTRA_PIN_ENTRY_PROMPT, "Verify PIN");

                startActivityForResult(data, NEW_PIN_VERIFY);
            }
        } else if (requestCode == NEW_PIN_VERIFY) {
            if (resultCode == Activity.RESULT_OK) {
                // The first PIN is read back from the confirming screen's result; if the two
                // entries differ, nothing is sent and the user stays on this screen.
                String unverifiedPin = data.getStringExtra(UNVERIFIED_PIN);
                String confirmationPin = data.getStringExtra(NoQ.EXTRA_PIN);
                if (unverifiedPin.equals(confirmationPin)) {
                    // Held until the update reply arrives, then copied into the cached member.
                    newPin = confirmationPin;

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("email",
                            "\"" + userName.getText().toString() + "\""));
                    params.add(new BasicNameValuePair("currentUserPin", "\"0000\""));
                    params.add(new BasicNameValuePair("newUserPin", "\"" + confirmationPin + "\""));
                    new AsyncJsonGetTask(LoginActivity.this, REQUEST_CODE_UPDATE_USER_PIN)
                            .execute(NoQ.UPDATE_USER_PIN, params, AuthenticateUserResponse.class);
                }
            }
        }
    }
}
