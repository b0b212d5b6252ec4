/*
 * Turns an address string into a Location away from the main thread. doInBackground first asks the
 * platform Geocoder for one match, and on an exception or no match sends a GET request to the
 * Google Maps geocoding JSON endpoint, reading the latitude and longitude of the first result.
 * onPostExecute dismisses the dialog if it is showing and passes the result, possibly null, with
 * requestCode to the caller. The caller must also be a Context, because the constructor casts it
 * to one.
 */
package com.github.dorletia;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import au.com.mivonix.fasta.R;
import au.com.mivonix.franchise.NoQProgressDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class AsyncGetLocationFromAddress extends AsyncTask<String, Void, Location> {

    private static final String TAG = "AsyncGetLocationFromAddress";

    AsyncCaller caller;

    Dialog dialog;

    int requestCode;

    Context context;

    public AsyncGetLocationFromAddress(AsyncCaller caller, int requestCode) {
        this.caller = caller;
        // onPreExecute never shows this dialog, so the dismiss in onPostExecute only acts if
        // something else shows it.
        this.dialog = new NoQProgressDialog((Context)caller, R.drawable.loading_logo);
        this.requestCode = requestCode;
        this.context = (Context)caller;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Location doInBackground(String... params) {
        // Only the first argument is used, so execute must be given at least one string.
        String addressString = params[0];
        // A null address is only logged; the lookup still goes ahead with it.
        if (addressString == null) {
            Log.d(TAG, "Null argument passed");
        }
        else {
            Log.i(TAG, "Retrieving location for address : " + addressString);
        }
        Location addressLocation = null;
        List<Address> returnedAddress = null;
        // Try to retrieve the address via Geocode library. We may hit an exception.
        try {
            Geocoder coder = new Geocoder(context);
            // Asks for at most one match.
            returnedAddress = coder.getFromLocationName(addressString, 1);
        } catch (IOException e) {
            Log.e(TAG, "Exception", e);
            Log.i(TAG, "Exception thrown, trying Google Map web API instead...");
            // If this web lookup also returns null, returnedAddress is still null, so the check
            // below requests the web API a second time.
            addressLocation = getLocationFromWebApi(addressString);
        }

        // If geocoding failed above, either because of an exception or because of bad
        // location data, try the Google Map web API as a backup.
        if (addressLocation == null) {
            if (returnedAddress != null && returnedAddress.size() > 0) {
                // The provider name is empty and only latitude and longitude are copied from the
                // first match.
                addressLocation = new Location("");
                addressLocation.setLatitude(returnedAddress.get(0).getLatitude());
                addressLocation.setLongitude(returnedAddress.get(0).getLongitude());
            }
            else {
                // Reached when the Geocoder returned a null or empty list.
                addressLocation = getLocationFromWebApi(addressString);
            }
        }
        return addressLocation;
    }

    /**
     * Retrieves location data from Google Map web API. This will try to geocode the given
     * address.
     * @param addressString The address for which the location will be retrieved.
     * @return The Location instance containing location data. null if there was an error.
     */
    private Location getLocationFromWebApi(String addressString) {
        try {
            // Form-encodes the address, so "1 Main St" becomes "1+Main+St".
            String encodedAddress = URLEncoder.encode(addressString, "UTF-8");
            // The system property noq.geocode.url replaces the base URL; the encoded address is
            // appended directly, so any replacement must end with the address parameter prefix.
            String urlString = System.getProperty("noq.geocode.url", "https://maps.googleapis.com/maps/api/geocode/json?sensor=true&address=") + encodedAddress;
            URL url = new URL(urlString);
            HttpURLConnection connection = null;
            // Make the connection and get the input stream.
            InputStream is = null;
            connection = (HttpURLConnection)url.openConnection();
            // Reads time out after 10 seconds and connecting after 15 seconds.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.addRequestProperty("Accept", "application/json");
            connection.connect();
            is = connection.getInputStream();


            // Read the result from the GET request.
            BufferedReader rd = null;
            InputStreamReader ir = new InputStreamReader(is);
            StringBuilder sb = null;
            if (ir != null) {
                rd = new BufferedReader(ir);
                sb = new StringBuilder();
                String line;
                try {
                    // Lines are joined without separators, which leaves the JSON parseable.
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    rd.close();
                } catch (IOException e) {
                    // A read error is logged and whatever text was read so far is still parsed
                    // below.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            connection.disconnect();

            // Parse the response via Gson.
            if (sb != null) {
                String result = sb.toString();
                JsonObject jsonResult = new JsonParser().parse(result).getAsJsonObject();
                // Any status other than "OK" falls through to return null; on "OK" the path is
                // results[0].geometry.location.
                if (jsonResult.get("status").getAsString().equals("OK")) {
                    JsonObject locationJson =
                            jsonResult.getAsJsonArray("results").get(0).getAsJsonObject()
                                    .get("geometry").getAsJsonObject().get("location").getAsJsonObject();
                    Location location = new Location("");
                    location.setLatitude(locationJson.get("lat").getAsDouble());
                    location.setLongitude(locationJson.get("lng").getAsDouble());
                    return location;
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
        catch (IOException ex1) {
        	// Covers connection and stream failures; the method then returns null from the final
        	// line.
        	ex1.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Location result) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // result is null when both the Geocoder and the web API failed.
        caller.onBackgroundTaskCompleted(requestCode, result);
    }

}
