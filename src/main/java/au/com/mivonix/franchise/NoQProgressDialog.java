/*
 * Shows only an ImageView of the given drawable on a transparent, untitled window. Back does not
 * close it, so whoever shows it must dismiss it.
 */
package au.com.mivonix.franchise;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ImageView;

/**
 * The loading dialog: the given drawable alone on a transparent window, not cancelable.
 */
public class NoQProgressDialog extends Dialog {

	public NoQProgressDialog(Context context, int drawable) {
		super(context);
		// The feature request must come before setContentView, which is why it runs first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView image = new ImageView(context);
		image.setImageResource(drawable);
		setContentView(image);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setCancelable(false);
	}
}
