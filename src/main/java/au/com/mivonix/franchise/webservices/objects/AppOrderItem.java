/*
 * A read-only order line filled by Gson from an order reply. Its private field names match the
 * reply's keys.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * One ordered product. Id is the product's id; ItemPrice is the size price plus the extras, 0 when
 * made free. OptionalExtras holds only the chosen extras, RemovableIngredients only the removed
 * ones.
 */
public class AppOrderItem {

	private int Id;
	private String ItemName;
	/**
	 * The single size chosen for the item, unlike AppProduct's array of sizes.
	 */
	private AppSize ItemSize;
	private float ItemPrice;
	private AppOptionalExtra[] OptionalExtras;
	private AppRemovableIngredient[] RemovableIngredients;
	private String OrderNotes;

	public int getId() {
		return Id;
	}

	public String getItemName() {
		return ItemName;
	}

	public AppSize getItemSize() {
		return ItemSize;
	}

	public float getItemPrice() {
		return ItemPrice;
	}

	public AppOptionalExtra[] getOptionalExtras() {
		return OptionalExtras;
	}

	public AppRemovableIngredient[] getRemovableIngredients() {
		return RemovableIngredients;
	}

	public String getOrderNotes() {
		return OrderNotes;
	}
}
