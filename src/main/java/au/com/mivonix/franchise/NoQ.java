/*
 * Keeps app-wide session state that activities share: the signed-in user's authentication
 * response, per-store carts, cached stores, categories and products, recommended products, and
 * current and past orders. Several getters create their maps on first use, so for those a null
 * result only means the key is missing. Store and store-type lookups build request parameters from
 * the device location and shared preferences. They pass these to AsyncJsonGetTask, which reports
 * back to the NoQMenu activity under a request code. Past orders are fetched synchronously through
 * WebServices. Signing in starts a repeating alarm broadcast for order-status checks, and signing
 * out cancels it and clears cached orders and saved sign-in preferences.
 */
package au.com.mivonix.franchise;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import au.com.mivonix.franchise.webservices.AsyncJsonGetTask;
import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppFaqStructure;
import au.com.mivonix.franchise.webservices.objects.AppOptionalExtra;
import au.com.mivonix.franchise.webservices.objects.AppOrder;
import au.com.mivonix.franchise.webservices.objects.AppProduct;
import au.com.mivonix.franchise.webservices.objects.AppProductCategory;
import au.com.mivonix.franchise.webservices.objects.AppStore;
import au.com.mivonix.franchise.webservices.objects.AppStoreFilter;
import au.com.mivonix.franchise.webservices.objects.AppStoreResult;
import au.com.mivonix.franchise.webservices.objects.AppStoreType;
import au.com.mivonix.franchise.webservices.objects.AuthenticateUserResponse;
import au.com.mivonix.franchise.webservices.objects.Range;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NoQ extends Application {
	public static final String							PREFS_KEY_MAX_STORE_RESULTS	= "max_stores";
	public static final String							PREFS_KEY_SEARCH_RADIUS		= "search_radius";
	public static final String							FONT_GENERAL				= "FUTURAM.TTF";
	public static final String							FONT_GOTHIC					= "Gothic821_Cn_BT.ttf";

	private static final String							TAG						= "NoQ";
	public static final String							PREFS_KEY_FIRST_RUN		= "FirstRun";
	public static final boolean							DEVELOPMENT_MODE		= false;
	/**
	 * Sixty seconds, used as the repeat interval of the order-status alarm.
	 */
	public static final long							POLLING_INTERVAL_IN_MILLISECONDS	= 1000 * 60;
	public static final String FIND_STORES_V2 = "FindStoresV2";
	public static final String AUTHENTICATE_USER = "AuthenticateUser";
	public static final String CREATE_USER_ACCOUNT = "CreateUserAccountV2";
	public static final String REQUEST_ORDER = "RequestOrder";
	public static final String GET_SECURITY_QUESTIONS = "GetSecurityQuestions";
	public static final String GET_USER_AGREEMENT = "GetAboutContent";
	public static final String EXTRA_PIN = "extraPin";
	private static final String					GET_FRANCHISE_STORES		= "GetFranchiseStores";
	public static final String GET_PAST_ORDERS = "GetPastOrders";	
	public static final String GET_ORDER = "GetOrder";
	public static final String GET_STORE = "GetStore";
	public static final String VERIFY_REDEEM_COUPON = "VerifyRedeemCoupon";
	public static final String PROCESS_REDEEM_COUPON = "ProcessRedeemCoupon";
	public static final String UPDATE_USER_ACCOUNT = "UpdateUserAccount";
	public static final String AUTHENTICATE_USER_AND_CHANGE_PIN = "AuthenticateUserAndChangePin";
	public static final String GET_RECOMMENDED_PRODUCTS = "GetRecommendedProducts";
	public static final String GET_STORE_TYPES= "GetStoreTypes";
	public static final String GET_CURRENT_ORDERS= "GetCurrentOrders";
	public static final String GET_COUPONS_FOR_STORE= "GetCouponsForStore";
	public static final String GET_FRANCHISE_STORES_FOR_LOYALTY_GROUP= "GetFranchiseStoresForLoyaltyGroup";
	public static final String UPDATE_USER_PIN= "UpdateUserPin";
	public static final String UPDATE_CC_DETAILS= "UpdateCreditCardDetails";
	public static final String REMOVE_CC_DETAILS= "RemoveCreditCardDetails";
	public static final String CANCEL_ORDER= "CancelOrder";
	public static final String ACCEPT_ORDER_ALT_TIME= "AcceptOrderAltTime";
	public static final String DELETE_PAST_ORDER= "DeletePastOrder";
	public static final String GET_STORE_PRODUCT_CATEGORIES= "GetStoreProductCategories";
	public static final String GET_STORE_PRODUCTS= "GetStoreProducts";
	public static final String GET_MEMBER_LOYALTY_FOR_FRANCHISE= "GetMemberLoyaltyForFranchise";
	public static final String DEFAULT_SEARCH_RADIUS = "2000";
	public static final String DEFAULT_MAX_STORES = "50";
	public static final String DEFAULT_FEATURED_STORES = "20";
	public static final String ORIGIN = "93";
	public static final int WAIT_DAYS = 2;
	public static final int								ONE_OFF					= 1;
	public static final int								FREE_FOR_ALL				= 0;
	protected static final long							VIBRATE_DURATION			= 300L;

	public static final int								RELOGIN_TIME_MINUTES		= 30;

	/**
	 * Request codes tell the activity callback which AsyncJsonGetTask result it is receiving.
	 */
	public static final int REQUEST_CODE_STORES = 2321;
	protected static final int REQUEST_CODE_GET_STORE_TYPES = 2322;
	static final String									ORDER_STATUSES			= "OrderStatuses";
	static final int									ORDER_STATUS_NOTIFICATION	= 1001;
	static final int									CHECK_ORDER_STATUS			= 1002;	
	static final int									ORDER_DECLINED_NOTIFICATION	= 1002;
	private AuthenticateUserResponse authenticateUserResponse;
	/**
	 * Maps a store id to that store's cart items, so each store keeps its own cart.
	 */
	private HashMap<Integer,ArrayList<AppProduct>	> cart;
	private AppFaqStructure faq;
	private Location		myLocation;
	private List<AppOrder>	previousOrders;
	/**
	 * Per-store slices of previousOrders, filled lazily by getPreviousOrders(int) and reset on
	 * sign-out.
	 */
	private HashMap<Integer,List<AppOrder>>	previousOrdersByStore;
	private HashMap<Integer,AppProduct[]> recommendedProducts;
	private ArrayList<AppStore> stores;
	private HashMap<Integer,AppProductCategory[]> storeCategories;
	/**
	 * Store id, then category name, then the products loaded for that category.
	 */
	private HashMap<Integer,HashMap<String,AppProduct[]>> storeCategoriesProducts;
	/**
	 * Orders keyed by the id passed to addCurrentOrder.
	 */
	private HashMap<Integer,AppOrder> currentOrders;
	ArrayList<AppProduct> groupCart;
	private AppStore tempStore;
	
	public Set<Integer> getCartKeys() {
		if (cart==null)
			cart = new HashMap<Integer, ArrayList<AppProduct>>();
		// The returned key set is backed by the map, so it reflects later cart changes. Stores
		// emptied by removeCart keep their key.
		return cart.keySet();
	}

	public ArrayList<AppProduct> getCart(int storeId) {
		if (cart==null)
			cart = new HashMap<Integer, ArrayList<AppProduct>>();
		//need to allow null to be returned...
		return cart.get(storeId);
		}
	
	public ArrayList<AppProduct> getGroupCart() {
		return groupCart;
	}

	public void setGroupCart(ArrayList<AppProduct> cart) {
		this.groupCart = cart;
	}

	public AppStore getTempStore() {
		return tempStore;
	}

	public void setTempStore(AppStore tempStore) {
		this.tempStore = tempStore;
	}

	public void addToCart(int storeId, AppProduct product) {
		if (cart==null)
		{
			cart = new HashMap<Integer, ArrayList<AppProduct>>();
			cart.put(storeId, new ArrayList<AppProduct>());
		}
		if (cart.get(storeId)==null)
			cart.put(storeId, new ArrayList<AppProduct>());
		// Adds whatever AppProduct.copy returns for the product, not the passed object itself.
		cart.get(storeId).add(AppProduct.copy(product));
	}

	public void addToNewCart(int storeId, ArrayList<AppProduct> products) {
		if (cart==null)
		{
			cart = new HashMap<Integer, ArrayList<AppProduct>>();
			cart.put(storeId, new ArrayList<AppProduct>());
		}
		// Any existing cart for the store is replaced, not merged. addAll puts the given elements
		// into a fresh list, so later changes to the caller's list do not alter the cart.
		cart.put(storeId, new ArrayList<AppProduct>());
		cart.get(storeId).addAll(products);
	}

	public void removeFromCart(int storeId, AppProduct product) {
		// Assumes the cart map was already created by one of the other cart methods. remove drops
		// only the first element equal to the product.
		if(cart.get(storeId)!=null)
		{
			ArrayList<AppProduct> productArray = cart.get(storeId);
			productArray.remove(product);
		}
	}

	public void removeCart(int storeId) {
		if (cart==null)
			cart = new HashMap<Integer, ArrayList<AppProduct>>();
		// Empties the store's cart by storing a new empty list, so getCart returns an empty list
		// rather than null afterwards.
		cart.put(storeId, new ArrayList<AppProduct>());
	}

	@Override
	public void onCreate() {
		// Create global configuration and initialize ImageLoader with this
		// configuration
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).build();
		// The ImageLoader singleton is initialised here, before any activity can ask it to load an
		// image.
		ImageLoader.getInstance().init(config);
		
		super.onCreate();
	}

	// public function to ask if a user is logged on
	public boolean isLoggedIn() {
		// A response counts as logged in only when getSuccess is true, so a failed authentication
		// response stored here still reads as logged out.
		return authenticateUserResponse!=null&&authenticateUserResponse.getSuccess();
	}

	public String getLogin() {
		// Returns an empty string rather than null when nobody is signed in.
		return isLoggedIn() ? authenticateUserResponse.getMember().getName() : "";
	}

	public AuthenticateUserResponse getAuthenticateUserResponse() {
		return authenticateUserResponse;
	}
	
	public void setAuthenticateUserResponse(
			AuthenticateUserResponse response) {
		authenticateUserResponse = response;
	}

	public ArrayList<AppStore> getStores() {
		if (stores==null)
			stores = new ArrayList<AppStore>();
		return stores;
	}

	public void setStores(ArrayList<AppStore> stores) {
		this.stores = stores;
	}
	
	/**
	 * Returns the cached stores to the activity, or starts a search for nearby stores if none are cached.
	 * @param activity
	 */
	public void getStores(NoQMenu activity) {
					// On a cache hit the result is delivered at once, with request code 0 rather
					// than REQUEST_CODE_STORES.
					if (stores!=null&&stores.size()!=0)
						activity.onBackgroundTaskCompleted(0, stores);
					else
					{
					// The cached list is reset to empty before the request is sent. The search
					// result reaches the activity through its callback, not this field.
					stores = new ArrayList<AppStore>();
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(activity);
					// The radius stays a string from preferences, for example the default "2000",
					// and is passed as is into Range.
					Range range = new Range(getMyLocation().getLatitude(), getMyLocation().getLongitude(), prefs.getString(PREFS_KEY_SEARCH_RADIUS, DEFAULT_SEARCH_RADIUS));
					AppStoreFilter storeFilter = new AppStoreFilter();
					storeFilter.setOrigin(ORIGIN);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					Gson gson = new Gson();						
						params.add(new BasicNameValuePair("range", gson.toJson(range)));
						params.add(new BasicNameValuePair("storeFilter", gson.toJson(storeFilter)));
						params.add(new BasicNameValuePair("startIndex", "0"));
						// When no preference is set, the request asks for at most 30 stores.
						params.add(new BasicNameValuePair("maxCount", prefs.getString(
								PREFS_KEY_MAX_STORE_RESULTS, "30")));	
					// The loading dialog is shown before the asynchronous task starts.
					activity.showDialog(NoQMenu.LOADING_DIALOG);
					try {
						new AsyncJsonGetTask(activity, REQUEST_CODE_STORES).execute(
								FIND_STORES_V2, params, AppStoreResult.class);

					} catch (Exception e) {
						// Errors thrown while starting the task are only logged.
						Log.e(TAG, e.getMessage(), e);
					}
					}

	}
	
	public void getStoreTypes(NoQMenu activity) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		AppStoreFilter storeFilter = new AppStoreFilter();
		// Unlike getStores, this always sends a request; there is no cache check.
		Range range = new Range(getMyLocation().getLatitude(), getMyLocation().getLongitude(), prefs.getString(PREFS_KEY_SEARCH_RADIUS, DEFAULT_SEARCH_RADIUS));
				
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Gson gson = new Gson();						

			params.add(new BasicNameValuePair("storeFilter", gson.toJson(storeFilter)));
			params.add(new BasicNameValuePair("range", gson.toJson(range)));
			params.add(new BasicNameValuePair("startIndex", "0"));
			// Defaults to at most 10 results when the preference is unset.
			params.add(new BasicNameValuePair("maxCount", prefs.getString(
					PREFS_KEY_MAX_STORE_RESULTS, "10")));	
			new AsyncJsonGetTask(activity, REQUEST_CODE_GET_STORE_TYPES).execute(
					GET_STORE_TYPES, params, AppStoreType[].class);
	}

	public AppStore getStoreById(int storeId) {
		if (stores != null)
			for (AppStore store : stores) {
				if (store.getId() == storeId)
					return store;
			}
		return null;
	}

	public void setStoresCategories(int storeId,
			AppProductCategory[] productCategories) {
		if (storeCategories == null)
			storeCategories = new HashMap<Integer, AppProductCategory[]>();
		storeCategories.put(storeId, productCategories);
	}

	public AppProductCategory[] getStoreCategories(int storeId) {
		if (storeCategories == null)
			storeCategories = new HashMap<Integer, AppProductCategory[]>();
		return storeCategories.get(storeId);
	}

	public HashMap<Integer,HashMap<String, AppProduct[]>> getStoreCategoriesProducts() {
		if (storeCategoriesProducts==null)
			storeCategoriesProducts = new HashMap<Integer,HashMap<String, AppProduct[]>>();
		return storeCategoriesProducts;
	}

	public void setStoreCategoriesProducts(
			HashMap<Integer,HashMap<String, AppProduct[]>> storeCategoriesProducts) {
		this.storeCategoriesProducts = storeCategoriesProducts;
	}

	public void setProductsByStoreIdAndCategory(int storeId, String category,
			AppProduct[] products) {
		if (storeCategoriesProducts==null)
			storeCategoriesProducts = new HashMap<Integer,HashMap<String, AppProduct[]>>();
		// The inner category map is created on demand and put back, so adding one category keeps
		// the store's other categories.
		HashMap<String, AppProduct[]> storeProducts = storeCategoriesProducts.get(storeId);
		if (storeProducts == null)
			storeProducts = new HashMap<String, AppProduct[]>();
		storeProducts.put(category, products);
		storeCategoriesProducts.put(storeId, storeProducts);
	}

	public AppProduct[] getStoreCategoriesProducts(int storeId, String category) {
		return (storeCategoriesProducts != null
				&& storeCategoriesProducts.get(storeId) != null && storeCategoriesProducts
				.get(storeId).get(category) != null) ? storeCategoriesProducts
				.get(storeId).get(category) : null;
	}

	public AppProduct getProductById(int storeId, String category, int id) {
		AppProduct[] products = null;
		// The category name "Specials" is served from the recommended products instead of the
		// category cache.
		if ("Specials".equals(category))
			products = getRecommendedProducts(storeId);
		else if (storeCategoriesProducts != null
				&& storeCategoriesProducts.get(storeId) != null) {
			products = storeCategoriesProducts.get(storeId).get(category);
		}
		if (products != null) {
			for (AppProduct p : products) {
				if (p.getId() == id)
					return p;
			}
			// Returns null both when the category has no loaded products and when no product has
			// the id.
			return null;
		} else
			return null;
	}

	public Location getMyLocation() {
		if (myLocation == null) {
			LocationManager mLocationManager;
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Each provider's last known location is tried in turn, and the loop stops at the
			// first non-null one. After a null result the fallback is assigned, but the next
			// provider is still tried. So the fallback survives only when every provider returns
			// null. With no providers at all, the result stays null. Once set, the location is
			// cached and never looked up again.
			List<String> providers = mLocationManager.getAllProviders();
			for (String provider : providers) {
				myLocation = mLocationManager.getLastKnownLocation(provider);
				if (myLocation!=null)
					break;
				//Fall back to Sydney lat long when no last known location is available
				myLocation = new Location(LocationManager.NETWORK_PROVIDER);
				myLocation.setLatitude(-33.8657305);
				myLocation.setLongitude(151.20733);
				myLocation.setAccuracy(60F);	
				}
		}
		return myLocation;
	}

	protected void setMyLocation(Location location) {
		this.myLocation =location;
		
	}

	public boolean isReachable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {

			// True while a network is connected or still connecting. No active network gives
			// false.
			return ni.isConnectedOrConnecting();
		}
		return false;
	}

	public AppOrder getOrderById(int id) {
		if (currentOrders==null)
			currentOrders = new HashMap<Integer,AppOrder>();
		// Returns null for an id that was never added with addCurrentOrder.
		return currentOrders.get(id);
	}
	
	public void addCurrentOrder(int id,AppOrder order) {
		if (currentOrders==null)
			currentOrders = new HashMap<Integer,AppOrder>();
		currentOrders.put(id,order);
	}

	public double getCartTotal(int storeId) {
		ArrayList<AppProduct> items = getCart(storeId);
		double cartTotal = 0d;
		if (items != null && items.size() > 0) {
			for (AppProduct cartItem : items) {
				// Items marked make-it-free add nothing. Otherwise the item adds the price of the
				// size Util.getDefaultSize picks, plus each selected extra. For example, a 4.50
				// default size with selected extras of 0.50 and 1.00 adds 6.00.
				if (!cartItem.isMakeItFree()) {
					cartTotal += Util.getDefaultSize(
							cartItem.getSizes()).getPrice();
					for (AppOptionalExtra extra : cartItem.getOptionalExtras()) {
						if (extra.isSelected())
							cartTotal += extra.getPrice();
					}
				}
			}
		}
		return cartTotal;
	}

	//sets the broadcast intent to be triggered repeatedly
			public void setPoller(Context context) {
				AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				
				// The same action and request code are used in unsetPoller, so both build matching
				// PendingIntents and cancel finds this alarm.
				final Intent alarmIntent = new Intent("CHECK_ORDER_STATUS");

				PendingIntent pi = PendingIntent.getBroadcast(context, CHECK_ORDER_STATUS, alarmIntent, 0);
			// Starting from the current elapsed time makes the first broadcast due right away. It
			// then repeats about every POLLING_INTERVAL_IN_MILLISECONDS, and the wakeup type wakes
			// the device if it is asleep.
			long triggerTime =SystemClock.elapsedRealtime() ;

			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, POLLING_INTERVAL_IN_MILLISECONDS, pi );
			}
			
			
			public void unsetPoller(Context context) {
				AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				
				final Intent alarmIntent = new Intent("CHECK_ORDER_STATUS");

				PendingIntent pi = PendingIntent.getBroadcast(context, CHECK_ORDER_STATUS, alarmIntent, 0);
				// Cancels the repeating alarm whose PendingIntent matches this action and request
				// code.
				am.cancel(pi);

			}
			
			
			public void signOut() {
				setAuthenticateUserResponse(null);
				unsetPoller(NoQ.this);
				// The full list is cleared and the per-store map is replaced with an empty one, so
				// the next user's orders are fetched again.
				previousOrders=null;
				this.previousOrdersByStore= new HashMap<Integer,List<AppOrder>>();
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(NoQ.this);
				SharedPreferences.Editor preferencesEditor = prefs.edit();
				preferencesEditor.putBoolean("keep_signed_in",false);
				preferencesEditor.putString("keep_signedin_pin", null);
				preferencesEditor.putString("keep_signedin_user", null);
				// commit writes the cleared sign-in preferences synchronously before sign-out
				// returns.
				preferencesEditor.commit();
				
			}
		

			public void signIn() {
				setPoller(NoQ.this);
			}
			
			public void addRecommendedProducts(int storeId,AppProduct[] specials) {
				if (recommendedProducts==null)
					recommendedProducts = new HashMap<Integer,AppProduct[]>();
				recommendedProducts.put(storeId,specials);
			}
			
			public AppProduct[] getRecommendedProducts(int storeId) {
				if (recommendedProducts==null)
					recommendedProducts = new HashMap<Integer,AppProduct[]>();
				return recommendedProducts.get(storeId);
			}
			
			public ArrayList<AppOrder> getPreviousOrders(int storeId) {
				// Logged-out users always get null.
				if (!isLoggedIn())
					return null;
				else {
					if (previousOrdersByStore == null)
						previousOrdersByStore = new HashMap<Integer,List<AppOrder>>();
					// A store's filtered list is built once from the full past-order list and
					// cached. An empty result is cached too, so that store is not filtered again
					// until sign-out.
					ArrayList<AppOrder> orders =(ArrayList<AppOrder>) previousOrdersByStore.get(storeId);
					if (orders==null)
					{
						if (previousOrders==null)
							getPreviousOrders();

						if (previousOrders != null) {
							orders = new ArrayList<AppOrder>();
							for (AppOrder order:previousOrders)
							if (order.getStoreId()==storeId)
								orders.add(order);
							previousOrdersByStore.put(storeId,orders);
							return orders;
						} else
							return null;
					}
					else
						return orders;
				}

			}
	public List<AppOrder>	getPreviousOrders() {
				// previousOrders is set to an empty list before the request. A failed request
				// sets it back to null, so a later call fetches again.
				if (previousOrders == null && isLoggedIn()) {
					previousOrders = new ArrayList<AppOrder>();
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// send the tokens
					params.add(new BasicNameValuePair("franchiseId", "\"" + 202 + "\""));
					params.add(new BasicNameValuePair("email", "\""
							+ getAuthenticateUserResponse().getMember().getEmail()
							+ "\""));
					params.add(new BasicNameValuePair("userPin", "\""
							+ getAuthenticateUserResponse().getMember().getPin()
							+ "\""));
					String response=null;
					try {
						// This request runs synchronously on the calling thread. An IOException is
						// logged and leaves the response null.
						response = (String) WebServices.httpGet(
								GET_PAST_ORDERS,
								params);
					} catch (IOException e) {
						Log.e(TAG, e.getMessage(), e);
					}
					if (response != null) {
						final JsonObject json = (JsonObject) new JsonParser()
								.parse(response);								
						Type returnType = new TypeToken<ArrayList<AppOrder>>() {
						}.getType();

						Gson gson = new Gson();
						// The orders are read from the "d" member of the response object and
						// replace the empty placeholder list.
						previousOrders =  gson.fromJson(
								json.get("d"), returnType);
						return previousOrders;
					} else {
						previousOrders = null;
						return null;
					}
				} else {
					// Also reached when the list is already loaded, so only a fresh fetch returns
					// the list. Callers wanting the cached list read it through
					// getPreviousOrders(int).
					return null;
				}

			}
			
			public AppFaqStructure getFaq() {
		return faq;
			}	

			public void setFaq(AppFaqStructure faq) {
				this.faq = faq;
			}	
	
			}
