/*
 * Shows a fixed array of stores as list rows, with each row giving the name, street, suburb line,
 * distance and listing logo. The array and the reference location are final and set in the
 * constructor, so showing different data or a new position takes a new adapter. Rows are recycled
 * through a ViewHolder kept in the view tag, so child lookups run only when a row is inflated.
 */
package au.com.mivonix.franchise.adapters;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.mivonix.franchise.R;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;

public class StoresListAdapter extends BaseAdapter {

	private static class ViewHolder {
		TextView sectionHeader;
		TextView txtTitle;
		TextView txtAddress;
		TextView txtCity;
		TextView txtDistance;
		ImageView imageView;
	}

	/**
	 * The array length decides getCount, and each index maps straight to a row position.
	 */
	private final AppStore[] stores;
	private final Context context;
	/**
	 * All distances are measured from this location, captured when the adapter is made.
	 */
	private final Location myLocation;

	public StoresListAdapter(Context ctx, AppStore[] storesArray,
			Location myLocation) {
		context = ctx;
		stores = storesArray;
		this.myLocation = myLocation;
	}

	@Override
	public int getCount() {
		return stores.length;
	}

	@Override
	public Object getItem(int position) {
		return stores[position];
	}

	@Override
	public long getItemId(int position) {
		return stores[position].getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// The cast holds because getItem returns an element of the store array.
		final AppStore entry = (AppStore) getItem(position);
		ViewHolder holder = null;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.list_item_stores, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.ic_store);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.title);
			holder.txtAddress = (TextView) convertView
					.findViewById(R.id.address);
			// Forced visible whatever default the shared layout gives the address view.
			holder.txtAddress.setVisibility(View.VISIBLE);
			holder.txtCity = (TextView) convertView.findViewById(R.id.city);
			holder.txtDistance = (TextView) convertView
					.findViewById(R.id.distance);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String name = entry.getName();

		holder.txtTitle.setText(name);
		// Selection lets a marquee-ellipsized title scroll.
		holder.txtTitle.setSelected(true);
		holder.txtAddress.setText(entry.getAddress());
		holder.txtCity.setText(entry.getSuburb() + " " + entry.getState() + " "
				+ entry.getPostcode());
		// Metres are divided by 1000 and shown to one decimal, so 1500 m becomes "1.5km".
		holder.txtDistance.setText(String.format("%.1f", (myLocation.distanceTo(
				entry.getLocation()) / 1000))
				+ "km");

		String imageUrl = null;
		try {
			// Unlike the order rows, this uses the listing logo; a malformed URL skips the image
			// load.
			imageUrl = new URL(entry.getLogoListingUrl()).toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (imageUrl != null) {
			Log.i("URLEncode", imageUrl);
			ImageLoader.getInstance().displayImage(imageUrl, holder.imageView);
		}

		return convertView;
	}
}
