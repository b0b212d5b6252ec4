/*
 * Runs WebServices.httpGet off the main thread while a progress dialog is showing, then hands the
 * outcome back to the NoQMenu activity on the main thread. An IOException, including the one made
 * for a null response, goes to onExceptionResponse. Any other result goes to
 * onBackgroundTaskCompleted together with requestCode.
 */
package au.com.mivonix.franchise.webservices;

import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;

import au.com.mivonix.franchise.NoQMenu;
import au.com.mivonix.franchise.NoQProgressDialog;
import au.com.mivonix.franchise.R;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

public class AsyncJsonGetTask extends AsyncTask<Object, Void, Object> {

	static final String TAG = "AsyncJsonGetTask";

	private NoQMenu activity;
	private Dialog dialog;
	/**
	 * Stays 0 when the one-argument constructor is used; the activity uses it to tell results
	 * apart.
	 */
	private int requestCode = 0;

	public AsyncJsonGetTask(NoQMenu activity) {
		this.activity = activity;
	}

	public AsyncJsonGetTask(NoQMenu activity, int requestCode) {
		this.activity = activity;
		this.requestCode = requestCode;
	}

	@Override
	protected void onPreExecute() {

		dialog = new NoQProgressDialog(activity,R.drawable.loading_logo);

		dialog.show();
	}

	@Override
	protected Object doInBackground(Object... params) {

		// An Object result lets either the data or the IOException cross back to the main thread.
		Object response = null;
		try {
			response = WebServices.httpGet(params);
			if (response == null) {
				response = new IOException("Webservice returned null");
			}
		} catch (IOException ex) {
			response = ex;
			// Only IOException is caught here; it is logged to Crashlytics and then passed on as
			// the result.
			Crashlytics.log(Log.ERROR, TAG, Log.getStackTraceString(ex));
		}
		return response;
	}

	@Override
	protected void onPostExecute(Object response) {

		// Dismissing can throw if the activity's window has gone. The error is logged, and the
		// result is still delivered.
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			Crashlytics.log("Dialog Issue:" + e.getMessage());
			Crashlytics.log("Object was: " + response);
		}
		if (IOException.class.isInstance(response)) {

			activity.onExceptionResponse((IOException) response);

		} else {

			activity.onBackgroundTaskCompleted(this.requestCode, response);
		}
	}
}
