/*
 * Runs the sign-up screen: it collects name, email, phone, a chosen security question and answer,
 * and a PIN entered twice, then sends them to create an account. The PIN goes through two
 * PinVerificationActivity launches. The first result is SHA-1 hashed with a fixed suffix into
 * private preferences, the second is hashed the same way and compared, and only a match sets
 * verifiedPin, which the sign-up button requires. Both network calls, fetching security questions
 * and creating the account, return through onBackgroundTaskCompleted, which tells them apart by
 * whether the "d" member of the reply is an array or an object. On success the email is remembered
 * as the last user and LoginActivity is started with it prefilled.
 */
package au.com.mivonix.franchise;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class JoinNoQActivity extends NoQMenu {
    private static final String TAG = "JoinNoQActivity";
    /**
     * Request codes for the two PIN screens; onActivityResult uses them to tell the first entry
     * from the confirming one.
     */
    private static final int PIN_ENTRY = 1600;
    protected static final int PIN_VERIFY = 12012;
    private EditText securityQuestionBox;
    /**
     * Question titles from the last fetch; null until the first reply, and a cached list of one or
     * fewer makes a tap on the question box fetch again.
     */
    private String[] securityQuestions;
    /**
     * Email sent with the sign-up request, kept so the success branch can store it and pass it to
     * LoginActivity once the async reply arrives.
     */
    protected String userEmail;

    private static final int REQUEST_CODE_SIGN_UP_SUCCESS = 601;
    private static final int REQUEST_CODE_ALREADY_MEMBER = 602;
    /**
     * Set only after the second PIN entry matches the stored hash, and cleared whenever a new
     * first entry arrives or a confirmation fails; while it is null, sign-up is refused.
     */
    private String verifiedPin;

    /**
     * Private preferences file and key holding the salted SHA-1 hash of the first PIN entry while
     * the confirming screen is open.
     */
    private static final String PREFS_FILE = "prefs_file_join";
    private static final String PREFS_KEY_UNVERIFIED_PIN = "prefs_key_unverified_pin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All view setup lives in signUp, which sets the layout and wires every listener.
        signUp();
    }


    private void signUp() {
        setContentView(R.layout.joinscreen);

        TextView terms = (TextView) findViewById(R.id.signup_terms_and_conditions);
        // Makes links inside the terms text respond to taps.
        terms.setMovementMethod(LinkMovementMethod.getInstance());

        Button myBackButton = (Button) findViewById(R.id.back);
        myBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        final TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
        viewDescription.setText("Sign Up");

        final Button signInButton = (Button) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(JoinNoQActivity.this, LoginActivity.class);
                startActivityForResult(intent, REQUEST_CODE_ALREADY_MEMBER);
                finish();
            }
        });

        final EditText name = (EditText) findViewById(R.id.userNameEditText);
        final EditText email = (EditText) findViewById(R.id.userEmailEditText);
        final TextView securityPin = (TextView) findViewById(R.id.securityPinTextView);
        securityQuestionBox = (EditText) findViewById(R.id.securityQuestionEditText);
        final EditText securityAnswer = (EditText) findViewById(R.id.securityAnswerEditText);
        final EditText phoneNumber = (EditText) findViewById(R.id.phoneNumberEditText);


        // Tapping the PIN field opens the first PIN entry; its result arrives in onActivityResult
        // under PIN_ENTRY.
        findViewById(R.id.securityPinTextView).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(JoinNoQActivity.this, PinVerificationActivity.class);
                intent.putExtra(PinVerificationActivity.EXTRA_PIN_ENTRY_PROMPT, "Enter PIN");
                intent.putExtra(PinVerificationActivity.EXTRA_SINGLE_PIN_ENTRY, true);

                startActivityForResult(intent, PIN_ENTRY);
            }
        });

        securityQuestionBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Questions are fetched on first use, and once more than one is cached the chooser
                // opens directly. After a fetch, onBackgroundTaskCompleted fills the array and
                // opens the chooser itself.
                if (securityQuestions == null || securityQuestions.length <= 1) {
                    new AsyncJsonGetTask(JoinNoQActivity.this).execute(NoQ.GET_SECURITY_QUESTIONS);
                } else {
                    showSecurityQuestionAlert();
                }
            }
        });

        Button signUpButton = (Button) findViewById(R.id.signUpButton);
        signUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Requires the fields checked by allFieldsFilled, an email that passes
                // Util.checkEmail, and a confirmed PIN; if any check fails the same toast is shown
                // and nothing is sent.
                if (allFieldsFilled()
                        && Util.checkEmail(email.getText().toString())
                        && verifiedPin != null) {

                    // The member details travel as one JSON string under "member", while the
                    // confirmed PIN goes as a separate plain parameter outside that JSON.
                    JsonObject json = new JsonObject();
                    userEmail = email.getText().toString();
                    json.addProperty("Email", userEmail);
                    json.addProperty("SecurityQuestion", securityQuestionBox.getText().toString());
                    json.addProperty("SecurityAnswer", securityAnswer.getText().toString());
                    json.addProperty("Name", name.getText().toString());
                    json.addProperty("ContactPhone", phoneNumber.getText().toString());
                    json.addProperty("Origin", NoQ.ORIGIN);

                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("member", json.toString()));
                    params.add(new BasicNameValuePair("userPin", verifiedPin));

                    // The reply comes back through onBackgroundTaskCompleted, where a "d" object
                    // carrying errorMessage marks it as the account result.
                    new AsyncJsonGetTask(JoinNoQActivity.this).execute(NoQ.CREATE_USER_ACCOUNT, params);
                } else {
                    Toast.makeText(JoinNoQActivity.this, "Please fill in all fields and verify your email address is correct", Toast.LENGTH_SHORT).show();
                }
            }

            // Checks only that each field holds at least one character; the phone number is not
            // among them, so it may be sent empty. The PIN view can hold text such as "Security
            // PIN" after a failed match, so the caller's verifiedPin check is what confirms a PIN.
            private boolean allFieldsFilled() {
                return name.getText().length() >= 1
                        && email.getText().length() >= 1
                        && securityPin.getText().length() >= 1
                        && securityQuestionBox.getText().length() >= 1
                        && securityAnswer.getText().length() >= 1;
            }

        });

    }

    private void showSecurityQuestionAlert() {

        // Single-choice list with nothing preselected (-1); picking an item copies its title into
        // the question box and closes the dialog. Needs securityQuestions to be non-null.
        new AlertDialog
                .Builder(this)
                .setTitle("Please select a security question")
                .setSingleChoiceItems(securityQuestions, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        securityQuestionBox.setText(securityQuestions[which]);
                        dialog.dismiss();
                    }
                })
                .create()
                .show();

    }
    /**
     * Stores only the salted hash of the first entry, not the PIN itself; commit writes
     * synchronously, so the hash is in place before the confirming screen returns.
     */
    private void saveUnverifiedPin(String pin) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

        String hashedPin = sha1(pin);
        prefs
                .edit()
                .putString(PREFS_KEY_UNVERIFIED_PIN, hashedPin)
                .commit();
    }

    /**
     * Removes the stored hash after a mismatch, so a later confirmation is not compared against
     * the old entry.
     */
    private void deletePrefs() {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);

        prefs
                .edit()
                .remove(PREFS_KEY_UNVERIFIED_PIN)
                .commit();
    }

    /**
     * Hashes the confirming entry with the same suffix and compares the hex string with the stored
     * one; equal PINs give equal hashes.
     */
    private boolean verifyPin(String pin) {
        String hashedPin = sha1(pin);
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        String unverifiedPinHash = prefs.getString(PREFS_KEY_UNVERIFIED_PIN, "");
        return unverifiedPinHash.equals(hashedPin);
    }

    /**
     * Hashes the string plus a fixed suffix with SHA-1 and returns lowercase hex; SHA-1 yields 20
     * bytes, so the result is 40 characters.
     */
    private String sha1(String s) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            Crashlytics.log(Log.ERROR, TAG, e.getStackTrace().toString());
        }

        assert md != null;
        // getBytes uses the platform default charset, which is the same for both calls within this
        // activity, so equal PINs hash alike.
        md.update((s + "e15f5574-a042-11e3-89ce-425861b86ab6").getBytes());
        byte[] bytes = md.digest();
        StringBuffer buffer = new StringBuffer();
        for (byte aByte : bytes) {
            // Adding 256 forces three hex digits, so substring(1) keeps two, zero-padded: byte
            // 0x0A gives 266, then "10a", then "0a"; byte -1 masks to 255, gives 511, then "1ff",
            // then "ff".
            String tmp = Integer.toString((aByte & 0xFF) + 256, 16).substring(1);
            buffer.append(tmp);
        }

        return buffer.toString();
    }

    @Override
    public void onBackgroundTaskCompleted(int requestCode, Object response) {

        JsonParser parser = new JsonParser();
        // Both replies handled here arrive as JSON text whose payload sits under "d".
        JsonObject jsonObject = (JsonObject) parser.parse((String) response);

        // An array under "d" is the question list; anything else is treated as the
        // account-creation result.
        if (jsonObject.get("d").isJsonArray()) {

            JsonArray securityQuestions = jsonObject.get("d").getAsJsonArray();
            this.securityQuestions = new String[securityQuestions.size()];
            for(int i = 0; i < securityQuestions.size(); i++) {
                // Only each element's "Title" is kept, in the order of the reply, which is the
                // order the chooser shows.
                this.securityQuestions[i] = securityQuestions.get(i).getAsJsonObject().get("Title").getAsString();
            }
            showSecurityQuestionAlert();

        } else {

            String error = jsonObject.get("d").getAsJsonObject().get("errorMessage").getAsString();

            // An empty errorMessage means the account was created; any other text is shown in a
            // toast and the form stays as it is.
            if (error.equals("")) {
                showSuccessDialog();
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
                // Saved under the default preferences key "lastUser", which LoginActivity reads to
                // prefill the email when no email extra is given.
                prefs.putString("lastUser", userEmail).commit();

                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra(LoginActivity.EXTRA_USER_EMAIL, userEmail);
                startActivityForResult(intent, REQUEST_CODE_SIGN_UP_SUCCESS);
                finish();
            } else {
                showErrorDialog(error);
            }
        }
    }

    private void showSuccessDialog() {
        Toast.makeText(this, "Success", Toast.LENGTH_SHORT).show();
    }

    private void showErrorDialog(String errorMessage) {
        Toast.makeText(this, "Error: " + errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PIN_ENTRY) {
            if (resultCode == Activity.RESULT_OK) {
                // The first entry is hashed into preferences right away, and the confirming PIN
                // screen is opened with a different prompt.
                String unverifiedPin = data.getStringExtra(NoQ.EXTRA_PIN);
                saveUnverifiedPin(unverifiedPin);
                // A PIN confirmed earlier no longer counts once a new one is entered.
                verifiedPin = null;


                Intent intent = new Intent(this, PinVerificationActivity.class);
                intent.putExtra(PinVerificationActivity.EXTRA_PIN_ENTRY_PROMPT, "Re-enter PIN");
                intent.putExtra(PinVerificationActivity.EXTRA_SINGLE_PIN_ENTRY, true);

                startActivityForResult(intent, PIN_VERIFY);
            }
        } else if (requestCode == PIN_VERIFY) {
            if (resultCode == Activity.RESULT_OK) {

                String pin = data.getStringExtra(NoQ.EXTRA_PIN);
                TextView securityPin = (TextView) findViewById(R.id.securityPinTextView);

                // On a mismatch the stored hash and any earlier confirmed PIN are dropped, so the
                // next attempt starts again from the first entry.
                if (verifyPin(pin)) {
                    // Only here is the plain PIN kept in memory for the sign-up request; the view
                    // shows four asterisks whatever the PIN length.
                    this.verifiedPin = pin;
                    securityPin.setText("****");
                    securityPin.setTextColor(getResources().getColor(R.color.almostblack));
                } else {
                    Toast.makeText(JoinNoQActivity.this, "PINs did not match, please try again", Toast.LENGTH_LONG).show();
                    securityPin.setText("Security PIN");
                    securityPin.setTextColor(getResources().getColor(R.color.lightgrey));
                    deletePrefs();
                    verifiedPin = null;
                }
            }
        }
    }
}
