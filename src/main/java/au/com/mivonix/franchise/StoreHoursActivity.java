/*
 * Shows a store's logo, name, address and its opening hours for each day of the week, with a
 * button that opens a map of the store. The store comes from the application's cache first, then
 * from its temp store when the ids match. Failing both, a GetStore request fetches it, and the
 * reply is saved as the temp store before showLayout renders it. showLayout walks the store's
 * opening days alongside the seven weekdays and writes Closed for any day without an entry.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppOpeningDay;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class StoreHoursActivity extends NoQMenu {
	private NoQ noq;
	private int storeId;
	private AppStore store;
	/**
	 * Request code for the GetStore reply; any other code that reaches onBackgroundTaskCompleted
	 * is ignored.
	 */
	private static final int REQUEST_CODE_GET_STORE = 22;
	/**
	 * Indexed from Sunday at 0, matching the numbers that AppOpeningDay.getDay() is compared
	 * against.
	 */
	private final static String[] days = new String[] { 
		"Sunday", "Monday", "Tuesday", "Wednesday", 
		"Thursday", "Friday", "Saturday" };
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.layout_store_hours );
		
		noq = (NoQ) getApplicationContext();
		
		// Defaults to 0 when the extra is missing; the map button passes the same id on.
		storeId = getIntent().getIntExtra(EXTRA_STORE_ID, 0);
		store = noq.getStoreById(storeId);
		
		Button myBackButton = ( Button ) findViewById( R.id.back );
		myBackButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
           		finish();
            }
		});
		
		TextView viewDescription = ( TextView ) findViewById( R.id.viewDescription);
		viewDescription.setText( "Store Hours" );
		
		TextView mapTextView = ( TextView ) findViewById( R.id.btn_map );
		mapTextView.setTypeface( Typeface.createFromAsset( getAssets(), NoQ.FONT_GENERAL ));
		mapTextView.setOnClickListener( new View.OnClickListener() {
			@Override 
			public void onClick( View arg0 ) {
				Intent intent = new Intent( 
						StoreHoursActivity.this, 
						SingleStoreMapActivity.class );
				intent.putExtra( EXTRA_STORE_ID, storeId);
				startActivity( intent );
			}
		});
		
		store = noq.getStoreById(storeId);
		if(store == null){
			checkIfStoreAvailable();
		}else{
			showLayout();
		}
	}
	
	/**
	 * Tries the temp store next and fetches GetStore only if it is not this store.
	 */
	private void checkIfStoreAvailable() {
		if(noq.getTempStore() != null && noq.getTempStore().getId() == storeId){
			store = noq.getTempStore();
			showLayout();
		}else{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The storeId is sent wrapped in double quotes.
			params.add(new BasicNameValuePair("storeId", "\"" + storeId + "\""));
			new AsyncJsonGetTask(this, REQUEST_CODE_GET_STORE)
					.execute(NoQ.GET_STORE, params, AppStore.class);
		}
	}
	
	private void showLayout() {
		ImageView storeImage = (ImageView) findViewById(R.id.ic_store);
		ImageLoader.getInstance().displayImage(store.getLogoDetailsUrl(), storeImage);
		TextView storeName = (TextView) findViewById(R.id.storeName);
		storeName.setTypeface( Typeface.createFromAsset( getAssets(), NoQ.FONT_GENERAL ));
		storeName.setText(store.getName());
		TextView storeDetails = (TextView) findViewById(R.id.storeDetails);
		storeDetails.setTypeface( Typeface.createFromAsset( getAssets(), NoQ.FONT_GENERAL ));
		storeDetails.setText(store.getAddress()+"\n"+store.getSuburb()+" "+store.getState()+" "+store.getPostcode());
		
		View pointer = findViewById( R.id.storebanner_pointer );
		pointer.setVisibility( View.INVISIBLE );		
		AppOpeningDay[] operationTimes = store.getOperationTimes();
		
		TableLayout table = (TableLayout) findViewById(R.id.tablelayout_store_hours);
        LayoutInflater inflater = getLayoutInflater();
		TableRow row;
		TextView day;
		TextView hours;
		// A cursor into operationTimes, advanced only when an entry's day matches the current
		// weekday.
		int dayCount = 0;
		
		for ( int i = 0; i < 7; i++ ) {
			row = (TableRow) inflater.inflate(
					R.layout.table_row_store_hours, table, false );
			day = (TextView) row.findViewById( R.id.textview_day_of_week );
			hours = (TextView) row.findViewById( R.id.textview_opening_hours );
			day.setText(days[i]);
			
			AppOpeningDay openingDay = null;
			// This guard stops the cursor from reading past the end of the array once all entries
			// are used.
			if(dayCount < operationTimes.length)
				openingDay = operationTimes[dayCount];
			
			// This assumes entries are sorted by day with at most one per day. With days 1 to 5,
			// Sunday shows Closed and the cursor stays at 0; Monday matches and moves it to 1;
			// Saturday is past the end and shows Closed. An entry out of order blocks the cursor,
			// so every later weekday shows Closed.
			if (openingDay != null && openingDay.getDay() == i ) {
				hours.setText(formatTime(openingDay.getOpen()
						.getStart())
						+ " - "
						+ formatTime(openingDay.getOpen()
								.getEnd()));
				dayCount++;
			} else {
				hours.setText("Closed");
			}
			table.addView(row);
		}
		
	}
	/**
	 * Expects time as HHMM: 1730 gives "5:30 pm", 1200 gives "12:00 pm", 905 gives "9:05 am", and
	 * 0 gives "12:00 am".
	 */
	private String formatTime(int time) {
		boolean pm = false;
		int hour = time / 100;
		int minutes = time % 100;
		if (hour >= 12) {
			if (hour > 12)
				hour = hour % 12;
			pm = true;
		} else if (hour == 0)
			hour = 12;
		return hour + ":"
				+ String.format("%02d", minutes) + (pm ? " pm" : " am");
	}
	
	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object responseObject) {
		switch (requestCode) {
		case REQUEST_CODE_GET_STORE:
			store = (AppStore)responseObject;
			// Saved as the temp store, so checkIfStoreAvailable finds it without a request the
			// next time this store id is opened.
			noq.setTempStore(store);
			showLayout();
			break;

		default:
			break;
		}
	}
	
}
