/*
 * Shows a marker for the user's position and one for each store in NoQ's shared list, fits the
 * camera around them all, and opens a store's categories when its marker's info window is tapped.
 * Markers are matched back to stores by title, which is the store name.
 */
package au.com.mivonix.franchise;

import android.content.Intent;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class StoresMapActivity extends FragmentActivity implements GoogleMap.OnInfoWindowClickListener {

	private static final String TAG = "StoresMapActivity";

	private GoogleMap mMap;

	private NoQ noq;

	private ArrayList<AppStore> stores;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storesmapfragment);
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		noq = ((NoQ) getApplication());
		stores = noq.getStores();

		// With no store list the screen closes at once and adds no markers.
		if (stores == null)
			finish();
		else
		{
			// marker for the user's location
			final LatLng myLocationLatLng = new LatLng(noq.getMyLocation().getLatitude(), noq.getMyLocation().getLongitude());
			mMap.addMarker(new MarkerOptions().position(myLocationLatLng));

			final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder().include(myLocationLatLng);

			for (final AppStore store : stores) {
				final LatLng storeLatLng = new LatLng(store.getLatitude(), store.getLongitude());
				boundsBuilder.include(storeLatLng);
				mMap.addMarker(new MarkerOptions().position(storeLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)).title(store.getName()));
			}

			mMap.setOnInfoWindowClickListener(this);

			// on the first camera change, fit the camera to all markers and stop listening
			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				public void onCameraChange(final CameraPosition arg0) {
					// newLatLngBounds with padding needs the map to be laid out, so fitting waits
					// for the first camera change. The bounds are padded by 100 pixels.
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 100));
					mMap.setOnCameraChangeListener(null);
				}
			});
		}
	}

	@Override
	public void onInfoWindowClick(final Marker marker) {
		final String storeName = marker.getTitle();
		// Matching is by name, so every store sharing the tapped marker's name starts its own
		// categories screen.
		for (final AppStore entry : stores) {
			if (entry.getName().equals(storeName)) {
				final Intent intent = new Intent(this, StoreProductCategoriesActivity.class);
				intent.putExtra(NoQMenu.EXTRA_STORE_ID, entry.getId());
				startActivity(intent);
			}
		}

	}

}
