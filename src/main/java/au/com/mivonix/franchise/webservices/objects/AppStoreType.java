/*
 * Carries only a store type's name, with no setter.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * A kind of store, named as stores name it in StoreType.
 */
public class AppStoreType {

	private String Name;

	public String getName() {
		return Name;
	}
}
