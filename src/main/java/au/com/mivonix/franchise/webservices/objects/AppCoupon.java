/*
 * A read-only coupon filled by Gson, which matches the capitalized field names to the reply's
 * keys.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * A store's coupon as GetCouponsForStore lists it.
 */
public class AppCoupon {

	private int Id;
	private String Name;
	private String Description;

	public int getId() {
		return Id;
	}

	public String getName() {
		return Name;
	}

	public String getDescription() {
		return Description;
	}
}
