/*
 * Search circle that cannot change once built: every field is set by the constructor and none has
 * a getter. The radius stays the String it was given, e.g. "1000".
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * A search circle, sent as JSON: the point and the radius in metres as text.
 */
public class Range {

	private double Latitude;
	private double Longitude;
	private String Radius;

	public Range(double latitude, double longitude, String radius) {
		Latitude = latitude;
		Longitude = longitude;
		Radius = radius;
	}
}
