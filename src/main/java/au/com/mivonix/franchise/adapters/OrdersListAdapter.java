/*
 * Binds a list of orders to rows built from the store-list layout, so that each row shows the
 * store the order belongs to. getView looks up that store through the shared NoQ object, using its
 * temporary store when the lookup gives null. It then fills the name, street, suburb line and
 * distance, and starts an asynchronous load of the store's detail logo. Rows are recycled through
 * a ViewHolder kept in each view's tag, so view lookups and font setup run only when a row is
 * first inflated.
 */
package au.com.mivonix.franchise.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.mivonix.franchise.NoQ;
import au.com.mivonix.franchise.R;
import au.com.mivonix.franchise.webservices.objects.AppOrder;
import au.com.mivonix.franchise.webservices.objects.AppStore;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class OrdersListAdapter extends BaseAdapter {

	private static class ViewHolder {
		TextView sectionHeader;
		TextView txtTitle;
		TextView txtAddress;
		TextView txtCity;
		TextView txtDistance;
		ImageView imageView;
	}

	/**
	 * Starts empty, so getCount returns 0 until setOrders supplies data.
	 */
	ArrayList<AppOrder> orders = new ArrayList<AppOrder>();
	Context ctx;
	NoQ noq;

	/**
	 * Stores the caller's list itself, so later changes the caller makes to that list show through
	 * this adapter.
	 */
	public void setOrders(ArrayList<AppOrder> orders) {
		this.orders = orders;
	}

	public OrdersListAdapter(Context ctx, NoQ noq) {
		this.ctx = ctx;
		this.noq = noq;
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public AppOrder getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the order's own int id, widened to long.
		return orders.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppOrder order = getItem(position);
		// A null result is replaced by the temporary store further down, before any field is read.
		AppStore entry = noq.getStoreById(order.getStoreId());
		ViewHolder holder = null;

		// A null convertView means there is no recycled row, so a fresh one is inflated and its
		// holder is built once.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			convertView = inflater.inflate(R.layout.list_item_stores, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.ic_store);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.title);

			// The font is set only at inflation; recycled rows keep the typeface they were first
			// given.
			holder.txtTitle.setTypeface(Typeface.createFromAsset(ctx.getAssets(),
					NoQ.FONT_GENERAL));
			// Or-ing in the flag keeps every paint flag the layout already set.
			holder.txtTitle.setPaintFlags(holder.txtTitle.getPaintFlags()
					| Paint.SUBPIXEL_TEXT_FLAG);
			holder.txtAddress = (TextView) convertView
					.findViewById(R.id.address);
			holder.txtAddress.setTypeface(Typeface.createFromAsset(ctx.getAssets(),
					NoQ.FONT_GENERAL));
			holder.txtAddress.setVisibility(View.VISIBLE);
			holder.txtAddress.setPaintFlags(holder.txtAddress.getPaintFlags()
					| Paint.SUBPIXEL_TEXT_FLAG);
			holder.txtCity = (TextView) convertView
					.findViewById(R.id.city);
			holder.txtCity.setTypeface(Typeface.createFromAsset(ctx.getAssets(),
					NoQ.FONT_GENERAL));
			holder.txtCity.setPaintFlags(holder.txtCity.getPaintFlags()
					| Paint.SUBPIXEL_TEXT_FLAG);
			holder.txtDistance = (TextView) convertView
					.findViewById(R.id.distance);
			holder.txtDistance.setTypeface(Typeface.createFromAsset(ctx.getAssets(),
					NoQ.FONT_GENERAL));
			holder.txtDistance.setPaintFlags(holder.txtDistance.getPaintFlags()
					| Paint.SUBPIXEL_TEXT_FLAG);

			// The holder is kept in the tag so the else branch can reuse it without calling
			// findViewById again.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Fall back to the store opened outside the search results
		if(entry==null){
			entry = noq.getTempStore();
		}
			String name = entry.getName();
			holder.txtTitle.setText(name);
			// A TextView whose ellipsize is set to marquee scrolls only while it is selected.
			holder.txtTitle.setSelected(true);

			holder.txtAddress.setText(entry.getAddress());
			holder.txtCity.setText(entry.getSuburb() + " " + entry.getState() + " "
					+ entry.getPostcode());
			// distanceTo returns metres, and dividing by 1000 gives kilometres to one decimal, so
			// 2345 m becomes "2.3km". String.format uses the default locale, so the decimal
			// separator can be a comma.
			holder.txtDistance.setText(String.format("%.1f", (noq.getMyLocation().distanceTo(
					entry.getLocation()) / 1000))
					+ "km");

		String imageUrl = null;
		try {
			// Building a URL checks that the string is well formed. If it is malformed, imageUrl
			// stays null and the image view is left as it is.
			imageUrl = new URL(entry.getLogoDetailsUrl()).toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (imageUrl != null) {
			Log.i("URLEncode", imageUrl);
			// displayImage loads in the background and sets the bitmap on this row's ImageView
			// when it is ready.
			ImageLoader.getInstance().displayImage(imageUrl, holder.imageView);
		}
		return convertView;
	}

}
