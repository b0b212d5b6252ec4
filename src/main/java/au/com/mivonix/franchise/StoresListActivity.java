/*
 * Lists stores from NoQ's shared store list in one of three ways: filtered by store type, sorted
 * by name with letter section headers, or sorted by distance from the user's location. When the
 * shared list is empty it calls noq.getStores(this), and onBackgroundTaskCompleted saves the
 * result in NoQ and rebuilds the adapter's list. A tap reuses the incoming intent, adds the store
 * id and routes to the product, store products, rewards or category screen according to the extras
 * the caller set. The adapter keeps its own sorted list, plus one separator flag per row for
 * alphabetical mode.
 */
package au.com.mivonix.franchise;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.mivonix.franchise.webservices.objects.AppStore;
import au.com.mivonix.franchise.webservices.objects.AppStoreResult;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class StoresListActivity extends NoQMenu {
	private static final String TAG = "StoresListActivity";

	ListView lstImages;

	StoreEntriesListAdapter listAdapter;
	/**
	 * Non-null puts the screen in filter mode. It is set only when the intent has a "category"
	 * extra, and onBackgroundTaskCompleted checks it to choose between filtering and sorting.
	 */
	String category = null;

	protected static final String EXTRA_POST_CODE = "postcode";

	protected static final String EXTRA_ALPHA_SORT = "SortByAlphabet";

	/**
	 * Selects the sort, and also whether getView shows the letter section headers at all.
	 */
	boolean alphabeticalList;

	Typeface generalFont;

	NoQ noq;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		generalFont = Typeface.createFromAsset(getAssets(), NoQ.FONT_GENERAL);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_stores_list);

		noq = (NoQ) getApplication();

		final Button myBackButton = (Button) findViewById(R.id.back);
		myBackButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v) {
				finish();
			}
		});

		final TextView viewDescription = (TextView) findViewById(R.id.viewDescription);
		viewDescription.setText("Stores Search");

		lstImages = (ListView) findViewById(R.id.listView1);

		final LayoutInflater layoutInflater = LayoutInflater.from(lstImages.getContext());
		final View header = layoutInflater.inflate(R.layout.list_header, null);

		final TextView headerText = (TextView) header.findViewById(R.id.headerText);
		headerText.setTypeface(generalFont);
		headerText.setText("List of stores");

		// Because a header is added, click positions are shifted by one. The listener therefore
		// uses id, which the adapter's getItemId fills with the store id.
		lstImages.addHeaderView(header, null, false);
		listAdapter = new StoreEntriesListAdapter(this);
		lstImages.setAdapter(listAdapter);
		lstImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Reusing the caller's intent carries all of its extras on to the next screen,
				// with the store id added.
				final Intent intent = getIntent();// gets back the flags sent by
													// caller. ie: work flow to
													// follow
				intent.putExtra(EXTRA_STORE_ID, (int) id);
				// The checks run in a fixed order: specials first, then the Catering category,
				// then the rewards workflow, and otherwise the store's categories.
				if (intent.hasExtra(EXTRA_SPECIALS_NUM))
				{
					// coming from specials category. need to hand over the
					// category and specials number
					intent.putExtra(EXTRA_SPECIALS_NUM, StoresListActivity.this.getIntent().getIntExtra(EXTRA_SPECIALS_NUM, 0));
					intent.setClass(StoresListActivity.this, ProductActivity.class);
					intent.putExtra(EXTRA_CATEGORY_NAME, "Specials");
				}
				else if (intent.getStringExtra(EXTRA_CATEGORY_NAME) != null && intent.getStringExtra(EXTRA_CATEGORY_NAME).equals("Catering"))
				{
					intent.setClass(StoresListActivity.this, StoreProductsActivity.class);
				}
				else if (intent.getBooleanExtra(EXTRA_REWARDS_WORKFLOW, false))
				{
					intent.setClass(StoresListActivity.this, RewardsActivity.class);
				}
				else
					intent.setClass(StoresListActivity.this, StoreProductCategoriesActivity.class);
				startActivity(intent);
			}
		});

		// Adding the empty view to the list's parent lets the ListView show it whenever the
		// adapter has no rows, including while stores are loading.
		final View emptyView = LayoutInflater.from(this).inflate(R.layout.listview_empty_view, null);
		((ViewGroup) lstImages.getParent()).addView(emptyView);
		lstImages.setEmptyView(emptyView);

		if (getIntent().hasExtra("category"))
		{
			category = getIntent().getStringExtra("category");
			Log.d(TAG, "Find stores by category called");
			// With no stores loaded yet, the filtering happens later in onBackgroundTaskCompleted,
			// because category is already set.
			if (noq.getStores().size() == 0)
			{
				Log.d(TAG, "Stores loading now..");
				noq.getStores(this);
			}
			else
				getStoresByCategory();
		}
		else
		{
			if (getIntent().getBooleanExtra(EXTRA_ALPHA_SORT, false))
			{
				alphabeticalList = true;
				headerText.setText("Alphabetical list of stores");
			}
			else
			{
				alphabeticalList = false;
				final int postCode = getIntent().getIntExtra(EXTRA_POST_CODE, 0);
				// A missing or zero postcode falls back to "Close to you".
				if (postCode > 0)
					headerText.setText("Close to - " + postCode);
				else
					headerText.setText("Close to you");
			}

			if (!getIntent().getBooleanExtra("ShowHeader", true))// Show header
																	// bar
																	// depending
																	// on caller
																	// request
				findViewById(R.id.action_bar).setVisibility(View.GONE);

			if (noq.getStores().size() == 0)
				noq.getStores(this);
			else
				this.sortStores();
		}
	}

	/**
	 * Keeps stores whose type equals the category exactly. The result goes through
	 * setStoresByAlphabet, so it is sorted by name, but headers stay hidden because
	 * alphabeticalList stays false in this mode.
	 */
	private void getStoresByCategory() {
		final ArrayList<AppStore> storesByCategory = new ArrayList<AppStore>();
		for (final AppStore s : noq.getStores())
			if (s.getStoreType().equals(category))
				storesByCategory.add(s);
		listAdapter.setStoresByAlphabet(storesByCategory);
		listAdapter.notifyDataSetChanged();
	}

	private void sortStores() {
		// A copy, so each tab keeps its own order of the shared store list
		if (this.alphabeticalList)
			this.listAdapter.setStoresByAlphabet(new ArrayList<AppStore>(noq.getStores()));
		else
			listAdapter.setStoresByLocation(new ArrayList<AppStore>(noq.getStores()));
		listAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackgroundTaskCompleted(final int requestCode, final Object storesArrayObject) {
		// A null result only dismisses the dialog and leaves the list as it was.
		removeDialog(LOADING_DIALOG);
		if (storesArrayObject != null)
		{
			final AppStore[] storeArray = ((AppStoreResult) storesArrayObject).getStores();
			// Arrays.asList gives a fixed-size view of the array, so it is copied into an
			// ArrayList before being shared through NoQ.
			final ArrayList<AppStore> stores = new ArrayList<AppStore>(Arrays.asList(storeArray));
			noq.setStores(stores);
			if (category == null)
				sortStores();
			else
				getStoresByCategory();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "Resuming");
		// Resuming with an empty store list starts another load; otherwise only the rows are
		// redrawn.
		if (noq.getStores().size() == 0)
		{
			Log.d(TAG, "Activity resumed. Stores size is zero. Loading stores");
			noq.getStores(this);
		}
		else
		{
			Log.d(TAG, "Activity resumed. Refreshing listview.");
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Holds a row's child views, kept as the row's tag so a reused row skips the findViewById
	 * lookups.
	 */
	private static class ViewHolder {
		ImageView imageView;
		TextView txtTitle;
		TextView txtAddress;
		TextView txtCity;
		TextView txtDistance;
		TextView sectionHeader;
	}

	class StoreEntriesListAdapter extends BaseAdapter {
		ArrayList<AppStore> stores = new ArrayList<AppStore>();
		Context ctx;
		private boolean[] separatorAtIndex;

		StoreEntriesListAdapter(final Context ctx) {
			this.ctx = ctx;
		}

		public void setStoresByAlphabet(final ArrayList<AppStore> stores) {
			// sorting the list
			Collections.sort(stores, new Comparator<AppStore>() {
				@Override
				public int compare(final AppStore object1, final AppStore object2) {
					// String.compareTo orders by character code, so every uppercase name comes
					// before any lowercase one.
					return object1.getName().compareTo(object2.getName());
				}
			});
			this.stores = stores;
			this.assignSeparatorPositions(this.stores);
		}

		/**
		 * Marks a row when its first letter differs from the row before it. For Apple, Avon and
		 * Bay the flags are true, false, true. The '\0' start gives the first row a header, and
		 * the comparison is case-sensitive.
		 */
		private void assignSeparatorPositions(final ArrayList<AppStore> stores) {
			this.separatorAtIndex = new boolean[stores.size()];
			char currentChar = '\0';
			for (int i = 0; i < stores.size(); ++i)
			{
				this.separatorAtIndex[i] = stores.get(i).getName().charAt(0) != currentChar;
				currentChar = stores.get(i).getName().charAt(0);
			}
		}

		/**
		 * Distances are compared exactly, fractions of a metre included. Separator
		 * flags are not recomputed here; getView reads them only in alphabetical mode.
		 */
		public void setStoresByLocation(final ArrayList<AppStore> stores) {
			// sorting the list
			Collections.sort(stores, new Comparator<AppStore>() {
				@Override
				public int compare(final AppStore object1, final AppStore object2) {
					// Both distances are measured from NoQ's current location and are computed
					// again for every comparison.
					final float store1Distance = noq.getMyLocation().distanceTo(object1.getLocation());
					final float store2Distance = noq.getMyLocation().distanceTo(object2.getLocation());
					return Float.compare(store1Distance, store2Distance);
				}
			});
			this.stores = stores;
		}

		public int getCount() {
			return stores.size();
		}

		public AppStore getItem(final int i) {
			return stores.get(i);
		}

		public long getItemId(final int i) {
			return stores.get(i).getId();
		}

		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final AppStore entry = this.getItem(position);

			View view = convertView;
			ViewHolder holder;
			TextView txt;

			if (view == null)
			{
				final LayoutInflater inflater = LayoutInflater.from(ctx);
				view = inflater.inflate(R.layout.list_item_stores, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) view.findViewById(R.id.ic_store);

				txt = holder.txtTitle = (TextView) view.findViewById(R.id.title);
				txt.setTypeface(generalFont);
				txt.setPaintFlags(txt.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

				// address
				txt = holder.txtAddress = (TextView) view.findViewById(R.id.address);
				txt.setTypeface(generalFont);
				txt.setVisibility(View.VISIBLE);
				txt.setPaintFlags(txt.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

				// city
				txt = holder.txtCity = (TextView) view.findViewById(R.id.city);
				txt.setTypeface(generalFont);
				txt.setPaintFlags(txt.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

				// distance
				txt = holder.txtDistance = (TextView) view.findViewById(R.id.distance);
				holder.sectionHeader = (TextView) view.findViewById(R.id.headerText);
				txt.setTypeface(generalFont);
				txt.setPaintFlags(txt.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);

				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}

			// title
			final String name = entry.getName();
			holder.txtTitle.setText(name);
			holder.txtTitle.setSelected(true);
			// address
			holder.txtAddress.setText(entry.getAddress());
			holder.txtCity.setText(entry.getSuburb() + " " + entry.getState() + " " + entry.getPostcode());
			// distance in KM
			final float distanceInM = noq.getMyLocation().distanceTo(entry.getLocation());
			// For example, 2345 m gives 2.345, which is shown as "2.3km". String.format uses the
			// default locale, so the decimal mark can differ.
			final float distance = distanceInM / 1000;
			holder.txtDistance.setText(String.format("%.1f", distance) + "km");

			// In distance mode the section header's visibility is not touched and stays as the
			// layout sets it.
			if (alphabeticalList)
				if (this.separatorAtIndex[position])
				{
					holder.sectionHeader.setText("" + name.charAt(0));
					holder.sectionHeader.setVisibility(View.VISIBLE);
				}
				else
					holder.sectionHeader.setVisibility(View.GONE);

			String imageUrl = null;
			try
			{
				// Building a URL only checks its form. A malformed logo URL leaves imageUrl null,
				// and no image is loaded.
				imageUrl = new URL(entry.getLogoListingUrl()).toString();
			}
			catch (final MalformedURLException e)
			{
				e.printStackTrace();
			}

			Log.i("URLEncode", String.valueOf(imageUrl));
			if (imageUrl != null) {
				ImageLoader.getInstance().displayImage(imageUrl, holder.imageView);
			}
			return view;
		}
	}
}
