/*
 * Read-only, filled by Gson. Day is compared with the 0-to-6 weekday from
 * Util.getOperatingTimesForDay.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * Hours of one weekday, 0 = Sunday.
 */
public class AppOpeningDay {

	private int Day;
	private AppTimeSpan Open;

	public int getDay() {
		return Day;
	}

	public AppTimeSpan getOpen() {
		return Open;
	}
}
