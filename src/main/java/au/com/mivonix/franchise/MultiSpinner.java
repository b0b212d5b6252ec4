/*
 * Turns a Spinner into a multi-choice picker. setItems hands it the labels, a shared boolean
 * array, the all-text and a listener. performClick opens an AlertDialog of check boxes over that
 * array, and onClick writes each toggle straight into it. OK cancels the dialog, so pressing OK
 * and backing out both end in onCancel, which builds the one-line summary and calls the listener.
 * setItems must run before the first click, because performClick reads items and selected.
 */
package au.com.mivonix.franchise;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * A Spinner whose click opens a list of check boxes. When the list closes it shows the checked
 * items (or the all-text when every item is checked) and reports the checks to its listener.
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener,
		DialogInterface.OnCancelListener {

	public interface MultiSpinnerListener {
		void onItemsSelected(boolean[] selected);
	}

	private List<String> items;
	private boolean[] selected;
	private String allText;
	private MultiSpinnerListener listener;

	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * selected is checked and changed in place, one entry per item.
	 */
	public void setItems(List<String> items, boolean[] selected, String allText,
			MultiSpinnerListener listener) {
		this.items = items;
		this.selected = selected;
		this.allText = allText;
		this.listener = listener;
	}

	@Override
	public boolean performClick() {
		new AlertDialog.Builder(getContext())
				.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(this)
				.show();
		// Returning true without calling super keeps the Spinner's own drop-down from opening.
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which is the item's index in items, so selected must be at least items.size() long.
		selected[which] = isChecked;
	}

	/**
	 * Setting the one-line adapter makes the Spinner report a selection again, so the caller's
	 * item listener refreshes too.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		StringBuilder text = new StringBuilder();
		// Example: with items A, B and C, checking A and C gives "A, C". All three checked gives
		// allText instead, and none checked gives an empty line.
		boolean all = true;
		for (int i = 0; i < items.size(); i++) {
			if (selected[i]) {
				if (text.length() > 0)
					text.append(", ");
				text.append(items.get(i));
			} else {
				all = false;
			}
		}
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
				new String[] { all ? allText : text.toString() }));
		listener.onItemsSelected(selected);
	}
}
