/*
 * Holds a size's id, name, price and default flag. Only the flag can be changed, and toString
 * returns the name.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * A size of a product. Exactly one size of a product is meant to be the default.
 */
public class AppSize {

	private int Id;
	private String Name;
	private float Price;
	private boolean IsDefault;

	public int getId() {
		return Id;
	}

	public String getName() {
		return Name;
	}

	public float getPrice() {
		return Price;
	}

	public boolean isIsDefault() {
		return IsDefault;
	}

	/**
	 * Sets only this instance; nothing here clears the flag on the product's other sizes.
	 */
	public void setIsDefault(boolean isDefault) {
		IsDefault = isDefault;
	}

	@Override
	public String toString() {
		return Name;
	}
}
