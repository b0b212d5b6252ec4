/*
 * The four private fields come from the reply by name and are read-only. The public counter starts
 * at 0 and is shared state that the screens change directly.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * Points of one loyalty group. redemptionsAvailable is counted by the app.
 */
public class AppMemberLoyaltyGroup {

	private int Id;
	private String GroupImageUrl;
	private int PointsAvailableToRedeem;
	private int PointsRequiredToRedeem;
	/**
	 * Whole rewards left, set by the loyalty card screen and spent by the products screen.
	 */
	public int redemptionsAvailable;

	public int getId() {
		return Id;
	}

	public String getGroupImageUrl() {
		return GroupImageUrl;
	}

	public int getPointsAvailableToRedeem() {
		return PointsAvailableToRedeem;
	}

	public int getPointsRequiredToRedeem() {
		return PointsRequiredToRedeem;
	}
}
