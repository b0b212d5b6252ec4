/*
 * Places one store's marker on the map. The store is looked up by EXTRA_STORE_ID among NoQ's held
 * stores, and then in the temp store if its id matches; the screen closes when neither has it. The
 * camera is fitted to the marker on the first camera change, and the listener then removes itself.
 */
package au.com.mivonix.franchise;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * One store on the map, its marker titled with the store's name.
 */
public class SingleStoreMapActivity extends FragmentActivity {

	private GoogleMap mMap;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storesmapfragment);
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		NoQ noq = (NoQ) getApplication();
		int storeId = getIntent().getIntExtra(NoQMenu.EXTRA_STORE_ID, 0);
		// The store hours screen may hold a store fetched on its own, kept as the temp store.
		AppStore store = noq.getStoreById(storeId);
		// The id check keeps a temp store held for a different store from being shown.
		if (store == null && noq.getTempStore() != null && noq.getTempStore().getId() == storeId)
			store = noq.getTempStore();

		if (store == null)
			finish();
		else {
			final LatLng storeLatLng = new LatLng(store.getLatitude(), store.getLongitude());
			mMap.addMarker(new MarkerOptions().position(storeLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)).title(store.getName()));

			// as StoresMapActivity: the camera is set once the map has been laid out
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				public void onCameraChange(final CameraPosition arg0) {
					// The bounds hold a single point. The 100 is the padding in pixels that
					// newLatLngBounds takes.
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder().include(storeLatLng).build(), 100));
					// Clearing the listener makes this a one-time fit. Without it, every pan or
					// zoom by the user would snap back to the store.
					mMap.setOnCameraChangeListener(null);
				}
			});
		}
	}
}
