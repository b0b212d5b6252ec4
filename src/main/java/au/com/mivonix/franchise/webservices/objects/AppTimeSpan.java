/*
 * Holds a start and an end time, read-only, both as HHMM integers, so 9:30 am arrives as 930.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * Opening and closing time as HHMM, e.g. 1730 for 5:30 pm.
 */
public class AppTimeSpan {

	private int Start;
	private int End;

	public int getStart() {
		return Start;
	}

	public int getEnd() {
		return End;
	}
}
