/*
 * Base activity for the app's screens, holding the shared intent extra keys, the loading dialog,
 * options-menu navigation, a font helper and analytics start and stop calls. Background tasks
 * report to onBackgroundTaskCompleted and onExceptionResponse. Subclasses override the first to
 * handle replies by request code, and the base version only logs.
 */
package au.com.mivonix.franchise;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;

public abstract class NoQMenu extends Activity {

	protected static final String EXTRA_QR_CODE = "qrCode";
	
	protected static final String EXTRA_REWARDS_WORKFLOW = "rewardsWorkFlow";
	protected static final String EXTRA_COUPON_ID = "couponId";
	protected static final String EXTRA_LOYALTY_ID = "loyaltyId";
	protected static final String EXTRA_LOYALTY_INDEX = "loyaltyIndex";

	protected static final String EXTRA_RECOMMENDED_TIME = "recommendedTime";
	
	protected static final String EXTRA_STORE_ID = "storeId";
	protected static final String EXTRA_SPECIALS_WORKFLOW = "specialsWorkFlow";
	protected static final String EXTRA_SPECIALS_NUM = "specialsNum";
	protected static final String EXTRA_CATEGORY_NAME = "categoryName";	
	
	/**
	 * Dialog id used with the legacy showDialog and removeDialog calls; onCreateDialog turns it
	 * into a NoQProgressDialog.
	 */
	public static final int LOADING_DIALOG = 101;
	public static final String TAG = "NoQMenu";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Any other id is handled by the default Activity behaviour.
    	return id == LOADING_DIALOG ? new NoQProgressDialog(this, R.drawable.loading_logo) : super.onCreateDialog(id);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}    

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch(item.getItemId()){
		case R.id.home:
			intent = new Intent(this, NoQActivity.class);
			// With CLEAR_TOP, an existing home screen in the task is reused and the activities
			// above it are closed, instead of a second copy being stacked on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    break;
		case R.id.orders:
			intent = new Intent(getBaseContext(), OrdersListActivity.class);
		    break;
		
		case R.id.settings:
			intent = new Intent(getBaseContext(), UserPreferencesActivity.class);
		    break;
		 
		}
		startActivity(intent);
		return true;
	}
    
    /**
     * The base version only logs an error, so a subclass that starts background tasks has to
     * override it to use the results.
     */
    public void onBackgroundTaskCompleted(int requestCode, Object anyobject) {
    	// to be implemented in child class
    	Log.e(TAG, "onBackgrounTask called");
    }
    
    public void onExceptionResponse(IOException result) {
    	Toast.makeText(getApplicationContext(), "An error occurred. Please check your Internet connection and try again. Error message: " + result.getMessage(), Toast.LENGTH_LONG).show();
    	// After the message is shown, the current screen is closed, so a network failure takes the
    	// user back one screen.
    	finish();
    }

    protected void restartApp() {
    	Intent intent = new Intent(this, NoQActivity.class);
    	// Uses the same clear-top navigation as the Home menu item, so the home screen comes back
    	// to the front of the task.
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    	
    	startActivity(intent);

    }
    
    protected void setFont(TextView objTextView, String strFontName) {
        Typeface face = Typeface.createFromAsset(getAssets(), strFontName);
        objTextView.setTypeface(face);
        // SUBPIXEL_TEXT_FLAG is ORed in so that the view's existing paint flags are kept.
        objTextView.setPaintFlags(Paint.SUBPIXEL_TEXT_FLAG | objTextView.getPaintFlags());
    }
   
	@Override
	protected void onStart() {
		super.onStart();
		
		// activityStart here and activityStop in onStop must stay paired so the analytics tracker
		// counts each visible session.
		EasyTracker.getInstance(this).activityStart(this);		
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		EasyTracker.getInstance(this).activityStop(this);	
	}
    
}
