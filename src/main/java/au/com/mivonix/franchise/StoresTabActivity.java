/*
 * Builds a three-tab TabHost in which each tab is an activity started from its own Intent. Two
 * tabs are StoresListActivity, one of them with EXTRA_ALPHA_SORT set, and the third is
 * StoresMapActivity. The back button and the title belong to this screen.
 */
package au.com.mivonix.franchise;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * Stores close to you, A-Z and on the map. Every tab gets the extras this screen was started
 * with, so a rewards or specials workflow carries on from the store picked.
 */
public class StoresTabActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stores_tab_layout);

		Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
		viewDescription.setText("Stores");

		TabHost tabHost = getTabHost();
		// putExtras copies all of this screen's extras before the tab's own extras are added. A
		// tab's value therefore overrides a copied value of the same name.
		Intent nearIntent = new Intent(this, StoresListActivity.class).putExtras(getIntent());
		// Only the two list tabs get ShowHeader set to false; the map tab's intent carries no
		// ShowHeader extra.
		nearIntent.putExtra("ShowHeader", false);
		tabHost.addTab(tabHost.newTabSpec("near").setIndicator("Close to you").setContent(nearIntent));

		Intent alphaIntent = new Intent(this, StoresListActivity.class).putExtras(getIntent());
		alphaIntent.putExtra(StoresListActivity.EXTRA_ALPHA_SORT, true);
		alphaIntent.putExtra("ShowHeader", false);
		tabHost.addTab(tabHost.newTabSpec("alpha").setIndicator("A-Z").setContent(alphaIntent));

		Intent mapIntent = new Intent(this, StoresMapActivity.class).putExtras(getIntent());
		tabHost.addTab(tabHost.newTabSpec("map").setIndicator("Map").setContent(mapIntent));
	}
}
