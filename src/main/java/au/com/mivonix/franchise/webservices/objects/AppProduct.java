/*
 * Filled by Gson from the menu replies. The setters and copy let the app adjust one product for
 * the cart without touching the array it came from, and the cart is serialized back to the service
 * by Gson.
 */
package au.com.mivonix.franchise.webservices.objects;

import com.google.gson.Gson;

/**
 * A product of a store menu with its sizes, extras and removable ingredients. OrderNotes and
 * MakeItFree are set by the app for the cart.
 */
public class AppProduct {

	private int Id;
	private String Name;
	private String Description;
	private String MainImageUrl;
	private String ThumbnailUrl;
	private int LoyaltyGroupId;
	private AppSize[] Sizes;
	private AppOptionalExtra[] OptionalExtras;
	private AppRemovableIngredient[] RemovableIngredients;
	/**
	 * Has no getter; it reaches the service only through Gson when the cart is serialized, as
	 * FinalOrder does.
	 */
	private String OrderNotes;
	/**
	 * Is sent with the cart as well, and VerifyOrderActivity shows FREE for a product with this
	 * flag set.
	 */
	private boolean MakeItFree;

	/**
	 * A deep copy, so a cart item keeps its own sizes, extras, ingredients and notes.
	 */
	public static AppProduct copy(AppProduct product) {
		Gson gson = new Gson();
		// Round-trips through JSON, so every nested array and object is duplicated, and a change
		// to a copy's extras never reaches the original. Gson writes the private fields directly,
		// so the copy needs no setters.
		return gson.fromJson(gson.toJson(product), AppProduct.class);
	}

	public int getId() {
		return Id;
	}

	public String getName() {
		return Name;
	}

	public String getDescription() {
		return Description;
	}

	public String getMainImageUrl() {
		return MainImageUrl;
	}

	public String getThumbnailUrl() {
		return ThumbnailUrl;
	}

	public int getLoyaltyGroupId() {
		return LoyaltyGroupId;
	}

	public AppSize[] getSizes() {
		return Sizes;
	}

	public AppOptionalExtra[] getOptionalExtras() {
		return OptionalExtras;
	}

	public void setOptionalExtras(AppOptionalExtra[] optionalExtras) {
		OptionalExtras = optionalExtras;
	}

	public AppRemovableIngredient[] getRemovableIngredients() {
		return RemovableIngredients;
	}

	public void setRemovableIngredients(AppRemovableIngredient[] removableIngredients) {
		RemovableIngredients = removableIngredients;
	}

	public void setOrderNotes(String orderNotes) {
		OrderNotes = orderNotes;
	}

	public boolean isMakeItFree() {
		return MakeItFree;
	}

	public void setMakeItFree(boolean makeItFree) {
		MakeItFree = makeItFree;
	}
}
