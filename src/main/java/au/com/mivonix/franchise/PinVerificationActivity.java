/*
 * Collects a four-digit PIN from ten digit buttons, masking each entered digit with an asterisk.
 * When EXTRA_SINGLE_PIN_ENTRY is set, the fourth digit returns the PIN to the caller under
 * NoQ.EXTRA_PIN. Otherwise the PIN is compared with the "saved_pin" extra, and a match forwards
 * this intent to FinalOrder. A wrong PIN resets the pad for another try, and a third mismatch
 * sends the user to NoQActivity.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class PinVerificationActivity extends NoQMenu implements View.OnClickListener {
	
	private static final String TAG = "PinVerfiicationActivity";
	
	public static final String EXTRA_SINGLE_PIN_ENTRY = "extraSinglePinEntry";
	public static final String EXTRA_PIN_ENTRY_PROMPT = "pinEntryPrompt";
	
	/**
	 * Digits entered so far. Its length picks which mask box gets an asterisk and triggers the
	 * check at four.
	 */
	StringBuilder pin = new StringBuilder(4);
	private String savedPin;
	/**
	 * Wrong PINs so far. Values 0 and 1 allow a retry, so the third mismatch is the last.
	 */
	private int retries = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_pin_entry);
		
		Button myBackButton = (Button)findViewById(R.id.back);
		myBackButton.setText("Cancel");
		myBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				PinVerificationActivity.this.onBackPressed();
			}
		});
		
		TextView descTextView = (TextView)findViewById(R.id.viewDescription);
		descTextView.setText("PIN Entry");
		
		// Compared with the entry in checkAndForward; it is not read in single-entry mode.
		savedPin = getIntent().getStringExtra("saved_pin");
		
		// Shows the EXTRA_PIN_ENTRY_PROMPT text, or "Enter PIN" when there is none, and blanks the
		// four boxes.
		clearFields();
		
		findViewById(R.id.button_pin_entry_0).setOnClickListener(this);
		findViewById(R.id.button_pin_entry_1).setOnClickListener(this);
		findViewById(R.id.button_pin_entry_2).setOnClickListener(this);
		findViewById(R.id.button_pin_entry_3).setOnClickListener(this);
		findViewById(R.id.button_pin_entry_4).setOnClickListener(this);
		findViewById(R.id.button_pin_entry_5).setOnClickListener(this);
		findViewById(R.id.button_pin_entry_6).setOnClickListener(this);
		findViewById(R.id.button_pin_entry_7).setOnClickListener(this);
		findViewById(R.id.button_pin_entry_8).setOnClickListener(this);
		findViewById(R.id.button_pin_entry_9).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_pin_entry_0:
			pin.append('0');
			break;
		case R.id.button_pin_entry_1:
			pin.append('1');
			break;
		case R.id.button_pin_entry_2:
			pin.append('2');
			break;
		case R.id.button_pin_entry_3:
			pin.append('3');
			break;
		case R.id.button_pin_entry_4:
			pin.append('4');
			break;
		case R.id.button_pin_entry_5:
			pin.append('5');
			break;
		case R.id.button_pin_entry_6:
			pin.append('6');
			break;
		case R.id.button_pin_entry_7:
			pin.append('7');
			break;
		case R.id.button_pin_entry_8:
			pin.append('8');
			break;
		case R.id.button_pin_entry_9:
			pin.append('9');
			break;
		}
		// The length after the append picks the box; for example, the third tap fills digit_three.
		switch (pin.length()){
		case 1:
			((TextView) findViewById(R.id.edittext_pin_entry_digit_one)).setText("*");
			break;
		case 2:
			((TextView) findViewById(R.id.edittext_pin_entry_digit_two)).setText("*");
			break;
		case 3:
			((TextView) findViewById(R.id.edittext_pin_entry_digit_three)).setText("*");
			break;
		case 4:
			((TextView) findViewById(R.id.edittext_pin_entry_digit_four)).setText("*");
			break;
		}
		if (pin.length() == 4) {
			if (getIntent().getBooleanExtra(EXTRA_SINGLE_PIN_ENTRY, false)) {
				checkAndReturn();
			} else {
				checkAndForward();
			}
		}
	}
	private void checkAndReturn() {
		// Returns the intent that started this activity with the PIN added, so the caller's own
		// extras come back as well.
		Intent returnIntent = getIntent();
		returnIntent.putExtra(NoQ.EXTRA_PIN, pin.toString());
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	private void checkAndForward() {
		if (savedPin.equals(pin.toString())) {
			Intent thisIntent = getIntent();
			// Reuses the incoming intent, extras included, aimed at FinalOrder. finish() keeps
			// back navigation from returning to the PIN pad.
			thisIntent.setClass(this, FinalOrder.class);
			startActivity(thisIntent);
			finish();
		} else if (retries < 2) {
			clearFields();
			// A fresh builder makes the next four taps start a new PIN. clearFields resets the
			// prompt first, then the next line replaces it with the error text.
			pin = new StringBuilder(4);
			((TextView) findViewById(R.id.textview_pin_entry_prompt)).setText("Incorrect PIN, please try again.");
			retries++;
		} else {
			Toast.makeText(this, "Number of retries exceeded", Toast.LENGTH_LONG).show();
			Intent homeIntent = new Intent(this, NoQActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing NoQActivity forward and closes the
			// activities above it in the task.
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
		}
	}
	
	private void clearFields() {
		String pinEntryPrompt = getIntent().getStringExtra(EXTRA_PIN_ENTRY_PROMPT);
		if (pinEntryPrompt != null)
			((TextView) findViewById(R.id.textview_pin_entry_prompt)).setText(pinEntryPrompt);
		else
			((TextView) findViewById(R.id.textview_pin_entry_prompt)).setText("Enter PIN");
		((TextView) findViewById(R.id.edittext_pin_entry_digit_one)).setText("");
		((TextView) findViewById(R.id.edittext_pin_entry_digit_two)).setText("");
		((TextView) findViewById(R.id.edittext_pin_entry_digit_three)).setText("");
		((TextView) findViewById(R.id.edittext_pin_entry_digit_four)).setText("");
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
