/*
 * Waits for one location fix from the platform location service and passes it to the caller.
 * onPreExecute shows the dialog and registers this object as a listener on a chosen provider.
 * doInBackground polls the shared mLocation field once a second until onLocationChanged sets it,
 * or substitutes fixed coordinates after eight sleeps. onPostExecute dismisses the dialog,
 * unregisters the listener and hands the result and requestCode to caller. The caller must also be
 * a Context, because both constructors cast it to one.
 */
package com.github.dorletia;

import android.app.Dialog;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import au.com.mivonix.fasta.R;
import au.com.mivonix.franchise.NoQProgressDialog;

/**
 * Asynchronously retrieves a new location from the provider. This doesn't use any cached location.
 */
public class AsyncGetFreshLocation extends AsyncTask<Void, Void, Location> implements LocationListener {

    // *********************************************************************************************
    // Private Attributes.
    // *********************************************************************************************

    private static final String TAG = "AsyncGetFreshLocation";

    /**
     * Receives the result in onPostExecute; it is also cast to Context to reach the location
     * service.
     */
    AsyncCaller caller;

    Dialog dialog;

    /**
     * Only the two-argument constructor sets this, so the one-argument form reports a request code
     * of 0.
     */
    int requestCode;

    Context context;

    private LocationManager mLocationManager;

    /**
     * Written by onLocationChanged on the main thread and read by the background loop; null means
     * no fix has arrived yet.
     */
    private Location mLocation = null;


    // *********************************************************************************************
    // Constructor.
    // *********************************************************************************************

    public AsyncGetFreshLocation(AsyncCaller caller) {
        this.caller = caller;
        this.context = (Context)caller;
        // This constructor builds its own progress dialog, while the other reuses the one the
        // caller supplies through getDialog.
        dialog = new NoQProgressDialog((Context)caller, R.drawable.loading_logo);
    }


    public AsyncGetFreshLocation(AsyncCaller caller, int requestCode) {
        super();
        this.caller = caller;
        dialog = caller.getDialog();
        this.requestCode = requestCode;
        this.context = (Context)caller;
    }


    // *********************************************************************************************
    // AsyncTask Overrides.
    // *********************************************************************************************

    @Override
    protected void onPreExecute() {
        dialog.show();
        mLocationManager = (LocationManager) ((Context)caller).getSystemService(Context.LOCATION_SERVICE);

        // Get the best provider via criteria. If that fails, use brute force.
        String provider = mLocationManager.getBestProvider(new Criteria(), true);
        // getBestProvider with empty criteria and enabledOnly true returns null when no provider
        // matches, so the first non-null name in the enabled list is used instead.
        if (provider == null) {
            Log.i(TAG, "getBestProvider returned null. Checking all providers");
            for (String providerToCheck : mLocationManager.getProviders(true)) {
                if (providerToCheck != null) {
                    Log.d(TAG, "Found enabled provider: " + providerToCheck);
                    provider = providerToCheck;
                    break;
                }
            }
        }
        if (provider == null) {
            Log.w(TAG, "No enabled provider found. Forcing use of network provider");
            // Asks for updates at most every 1000 ms and 1000 m; the listener removes itself after
            // the first fix.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1000, this);
        }
        else {
            mLocationManager.requestLocationUpdates(provider, 1000, 1000, this);
        }
    }


    @Override
    protected Location doInBackground(Void... params) {
        // Pass one through eight each sleep one second; on pass nine the fallback location is set
        // and the loop ends, so the wait is about eight seconds at most. An interrupted sleep is
        // only logged and the loop continues.
        int count = 0;
        // Our onLocationChanged listener will set mLocation when the location has been retrieved.
        while (mLocation == null) {
            count++;
            try {
        		if(count > 8)
        		{
        			 // Fixed coordinates with a 60 m accuracy, tagged with the network provider
        			 // name.
        			 mLocation = new Location(LocationManager.NETWORK_PROVIDER);
                     mLocation.setLatitude(-33.8535146);
                     mLocation.setLongitude(151.2229549);
                     mLocation.setAccuracy(60f);
        		}
        		else
                    Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return mLocation;
    }

    @Override
    protected void onPostExecute(Location result) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The fallback location leaves the listener registered, so it is removed here too.
        mLocationManager.removeUpdates(this);

        // The loop exits only once mLocation is set, so result is never null here.
        caller.onBackgroundTaskCompleted(requestCode, result);
    }


    // *********************************************************************************************
    // Helpers for location listener.
    // *********************************************************************************************

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "Got new location: " + location.getLatitude() + ", " + location.getLongitude());
        // Setting the field ends the background loop at its next check.
        mLocation = location;
        // Unregister location listeners so the device radio can rest.
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // ignore
    }

    @Override
    public void onProviderEnabled(String provider) {
        // ignore
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // ignore
    }

}
