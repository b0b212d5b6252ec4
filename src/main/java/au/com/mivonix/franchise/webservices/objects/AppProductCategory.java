/*
 * Plain get/set holder for one category's title, product count and image URL. The setters store
 * whatever they are given, with no check on range or null.
 */
package au.com.mivonix.franchise.webservices.objects;

/**
 * A menu category of a store.
 */
public class AppProductCategory {

	private String Title;
	private int TotalProducts;
	private String ImageUrl;

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public int getTotalProducts() {
		return TotalProducts;
	}

	public void setTotalProducts(int totalProducts) {
		TotalProducts = totalProducts;
	}

	public String getImageUrl() {
		return ImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		ImageUrl = imageUrl;
	}
}
