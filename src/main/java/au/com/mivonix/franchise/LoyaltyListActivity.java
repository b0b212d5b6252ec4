/*
 * Lists the stores near the device that take part in one loyalty group and opens the loyalty
 * product list for the store the user taps. onCreate builds a Range from the application's current
 * location and the saved search radius, sends it as JSON with the group id, and
 * onBackgroundTaskCompleted fills the list from the returned AppStore array.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import au.com.mivonix.franchise.adapters.StoresListAdapter;
import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.objects.AppStore;
import au.com.mivonix.franchise.webservices.objects.Range;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoyaltyListActivity extends NoQMenu {
	private static final String TAG = "LoyaltyListActivity";

	private NoQ noq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_stores_list);
		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.viewDescription)).setText("Loyalty");
		noq = (NoQ) getApplication();
		Intent intent = getIntent();
		// Group id passed in by the card screen; 0 when missing.
		int loyaltyId = intent.getIntExtra(EXTRA_LOYALTY_ID, 0);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The radius is read from default shared preferences and falls back to
		// NoQ.DEFAULT_SEARCH_RADIUS when unset.
		Range range = new Range(noq.getMyLocation().getLatitude(), noq
				.getMyLocation().getLongitude(),
				prefs.getString(NoQ.PREFS_KEY_SEARCH_RADIUS, NoQ.DEFAULT_SEARCH_RADIUS));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Gson gson = new Gson();
		params.add(new BasicNameValuePair("franchiseId", "" + 202));
		params.add(new BasicNameValuePair("range", gson.toJson(range)));
		params.add(new BasicNameValuePair("loyaltyId", "" + loyaltyId));
		new AsyncJsonGetTask(this).execute(
				NoQ.GET_FRANCHISE_STORES_FOR_LOYALTY_GROUP, params, AppStore[].class);
	}

	@Override
	public void onBackgroundTaskCompleted(int requestCode, Object anyobject) {
		final AppStore[] storesResults = (AppStore[]) anyobject;
		ListView listView = (ListView) findViewById(R.id.listView1);
		StoresListAdapter adapter = new StoresListAdapter(this, storesResults,
				noq.getMyLocation());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The incoming intent is reused and redirected, so its loyalty id and index extras
				// reach LoyaltyProductsActivity along with the new store id.
				Intent intent = getIntent();
				intent.setClass(LoyaltyListActivity.this,
						LoyaltyProductsActivity.class);
				// The row id from StoresListAdapter is passed as the store id.
				intent.putExtra(EXTRA_STORE_ID, (int) id);
				startActivity(intent);
			}
		});
	}
}
