/*
 * Holds only the member's loyalty groups, which Gson fills from the Groups key.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * A member's loyalty with one franchise.
 */
public class AppMemberLoyalty {

	private AppMemberLoyaltyGroup[] Groups;

	public AppMemberLoyaltyGroup[] getGroups() {
		return Groups;
	}
}
