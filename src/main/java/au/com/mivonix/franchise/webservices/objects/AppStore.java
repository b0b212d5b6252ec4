/*
 * Carries one store's identity, address, coordinates, type, logo URLs and weekly opening hours,
 * all read-only once filled.
 */
package au.com.mivonix.franchise.webservices.objects;

import android.location.Location;

/**
 * A store as the service sends it; opening hours run Sunday (0) to Saturday (6).
 */
public class AppStore {

	private int Id;
	private String Name;
	private String Address;
	private String Suburb;
	private String State;
	private String Postcode;
	private double Latitude;
	private double Longitude;
	private String StoreType;
	private String LogoListingUrl;
	private String LogoDetailsUrl;
	private AppOpeningDay[] OperationTimes;

	public int getId() {
		return Id;
	}

	public String getName() {
		return Name;
	}

	public String getAddress() {
		return Address;
	}

	public String getSuburb() {
		return Suburb;
	}

	public String getState() {
		return State;
	}

	public String getPostcode() {
		return Postcode;
	}

	public double getLatitude() {
		return Latitude;
	}

	public double getLongitude() {
		return Longitude;
	}

	public String getStoreType() {
		return StoreType;
	}

	public String getLogoListingUrl() {
		return LogoListingUrl;
	}

	public String getLogoDetailsUrl() {
		return LogoDetailsUrl;
	}

	public AppOpeningDay[] getOperationTimes() {
		return OperationTimes;
	}

	/**
	 * Builds a new Location on each call carrying only the store's latitude and longitude, so
	 * callers can use platform methods such as distanceTo against a device fix. Changing the
	 * returned object never touches the store.
	 */
	public Location getLocation() {
		Location location = new Location("");
		location.setLatitude(Latitude);
		location.setLongitude(Longitude);
		return location;
	}
}
