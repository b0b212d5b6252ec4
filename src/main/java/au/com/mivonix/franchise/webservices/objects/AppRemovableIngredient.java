/*
 * Pairs an ingredient name with a Removed flag, the only part that can be set. toString returns
 * the name, so rendering the object as text shows just the name.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * An ingredient the customer may leave out.
 */
public class AppRemovableIngredient {

	private String Name;
	private boolean Removed;

	public String getName() {
		return Name;
	}

	public boolean isRemoved() {
		return Removed;
	}

	public void setRemoved(boolean removed) {
		Removed = removed;
	}

	@Override
	public String toString() {
		return Name;
	}
}
