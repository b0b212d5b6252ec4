/*
 * Everything except Selected is read-only once Gson fills it. Selected is the one mutable flag,
 * and VerifyOrderActivity adds Price to a product's price only when it is set.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * An extra for a product. Extras with the same GroupName form a group (none: ungrouped);
 * MultiSelect 0 means one choice in the group.
 */
public class AppOptionalExtra {

	private int Id;
	private String Name;
	private float Price;
	private String GroupName;
	private int MultiSelect;
	private boolean Selected;

	public int getId() {
		return Id;
	}

	public String getName() {
		return Name;
	}

	public float getPrice() {
		return Price;
	}

	public String getGroupName() {
		return GroupName;
	}

	public int getMultiSelect() {
		return MultiSelect;
	}

	public boolean isSelected() {
		return Selected;
	}

	public void setSelected(boolean selected) {
		Selected = selected;
	}

	@Override
	public String toString() {
		// Returns the name alone, so an ArrayAdapter of extras lists them by name.
		return Name;
	}
}
