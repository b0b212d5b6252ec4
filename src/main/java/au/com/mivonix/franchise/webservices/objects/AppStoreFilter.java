/*
 * Holds store search criteria: keywords, store type, category, a delivers flag, a taking-orders
 * flag and origin. An instance can be built empty, from explicit values, or from the default
 * SharedPreferences. The preferences constructor reads only category and the two flags, so
 * keywords, store type and origin stay null there.
 */
package au.com.mivonix.franchise.webservices.objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppStoreFilter {

	private static final String PREFS_KEY_SEARCH_CATEGORY = "search_category";
	private static final String PREFS_KEY_DELIVERS_ONLY = "delivers_only";
	private static final String PREFS_KEY_TAKING_ORDERS_ONLY = "taking_orders_only";

	public AppStoreFilter() {
		
	}
	
	/**
	 * Missing preference keys fall back to a null category and false flags.
	 */
	public AppStoreFilter(Context context) {
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Category = prefs.getString(PREFS_KEY_SEARCH_CATEGORY, null);
		Delivers = prefs.getBoolean(PREFS_KEY_DELIVERS_ONLY, false);
		TakingOrdersOnly = prefs.getBoolean(PREFS_KEY_TAKING_ORDERS_ONLY,
				false);
	}

	/**
	 * Sets every criterion at once; each argument is stored as given, nulls included.
	 */
	public AppStoreFilter(String keywords, String storeType, String category,
			boolean delivers, boolean takingOrdersOnly, String origin) {

		Keywords = keywords;
		StoreType = storeType;
		Category = category;
		Delivers = delivers;
		TakingOrdersOnly = takingOrdersOnly;
		Origin = origin;

	}
	
	/**
	 * Field initialisers run before any constructor body, so these defaults never overwrite values
	 * a constructor assigns.
	 */
	private String Keywords = null;
	private String StoreType = null;
	private String Category = null;
	private boolean Delivers = false;
	private boolean TakingOrdersOnly = false;
	/**
	 * Has no initialiser, so it is null unless set through the six-argument constructor or
	 * setOrigin.
	 */
	private String Origin;

	public String getKeywords() {
		return Keywords;
	}

	public void setKeywords(String keywords) {
		Keywords = keywords;
	}

	public String getStoreType() {
		return StoreType;
	}

	public void setStoreType(String storeType) {
		StoreType = storeType;
	}

	public String getCategory() {
		return Category;
	}

	public void setCategory(String category) {
		Category = category;
	}

	public boolean isDelivers() {
		return Delivers;
	}

	public void setDelivers(boolean delivers) {
		Delivers = delivers;
	}

	public boolean isTakingOrdersOnly() {
		return TakingOrdersOnly;
	}

	public void setTakingOrdersOnly(boolean takingOrdersOnly) {
		TakingOrdersOnly = takingOrdersOnly;
	}

	public String getOrigin() {
		return Origin;
	}

	public void setOrigin(String origin) {
		Origin = origin;
	}

}
