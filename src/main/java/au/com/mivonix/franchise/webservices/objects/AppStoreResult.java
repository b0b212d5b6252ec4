/*
 * Holds the count of online stores alongside this page's array of stores; nothing here ties the
 * count to the array's length.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * One page of a store search.
 */
public class AppStoreResult {

	private int TotalOnlineStores;
	private AppStore[] Stores;

	public int getTotalOnlineStores() {
		return TotalOnlineStores;
	}

	public AppStore[] getStores() {
		return Stores;
	}
}
