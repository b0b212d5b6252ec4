/*
 * Looks up a product in two stages. It first searches what NoQ already holds for the store: every
 * cached category list plus the recommended list. Only when that misses does it make one
 * synchronous GET through WebServices. Either way the caller gets an AppProduct.copy, so changes
 * to the result never reach NoQ's cached products or the fetched array.
 */
package au.com.mivonix.franchise.helper;

import android.content.Context;
import android.util.Log;

import au.com.mivonix.franchise.NoQ;
import au.com.mivonix.franchise.webservices.WebServices;
import au.com.mivonix.franchise.webservices.objects.AppProduct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Finds a store's product as a visitor of its menu would, for rebuilding a past order. Blocks on
 * the network, so it must not run on the UI thread.
 */
public class VirtualVisitor {

	private static final String TAG = "VirtualVisitor";

	/**
	 * A copy of the product from NoQ's caches, else from all the store's products fetched with
	 * GetStoreProducts; null when the store has no such product or the fetch fails.
	 */
	public static AppProduct getProductById(int storeId, int productId, NoQ noq, Context context) {
		List<AppProduct[]> lists = new ArrayList<AppProduct[]>();
		// A null result means no categories are cached for the store, and only the recommended
		// list is searched.
		HashMap<String, AppProduct[]> categories = noq.getStoreCategoriesProducts().get(storeId);
		if (categories != null)
			lists.addAll(categories.values());
		// A null recommended list is added too; find skips null arrays.
		lists.add(noq.getRecommendedProducts(storeId));
		AppProduct product = find(lists, productId);
		if (product == null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Unlike the activities' requests, these values are not wrapped in quotes. The request
			// asks for up to 100 products, starting at index 0.
			params.add(new BasicNameValuePair("storeId", "" + storeId));
			params.add(new BasicNameValuePair("category", "null"));
			params.add(new BasicNameValuePair("startIndex", "0"));
			params.add(new BasicNameValuePair("maxCount", "100"));
			try {
				// The cached arrays are dropped, so only the fetched one is searched.
				lists.clear();
				lists.add((AppProduct[]) WebServices.httpGet(NoQ.GET_STORE_PRODUCTS, params, AppProduct[].class));
				product = find(lists, productId);
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return product == null ? null : AppProduct.copy(product);
	}

	private static AppProduct find(List<AppProduct[]> lists, int productId) {
		for (AppProduct[] products : lists) {
			if (products != null)
				for (AppProduct product : products) {
					// The first match by id wins, with cached categories searched before the
					// recommended list.
					if (product.getId() == productId)
						return product;
				}
		}
		return null;
	}
}
