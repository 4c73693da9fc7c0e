/*
 * Lists a product's offline prices in two sections, favorite shops first and then other shops, and
 * opens details when a row is tapped. query() restarts the loaders in a fixed order: the favorites
 * loader runs first, its completion starts the prices loader, and only that second completion
 * merges both cursors into a PricesAdapter and sets the empty or data state. The arguments choose
 * the view: a value or chain filter gives ungrouped per-shop rows, while the unfiltered grouped
 * view also asks ProductPricesFavoritesHelper to fetch prices missing for favorite shops, which
 * calls query() again after saving them.
 */
package fr.drasaria.android.prixing;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.model.Currency;
import fr.drasaria.android.prixing.model.Price;
import fr.drasaria.android.prixing.provider.ContentHelper;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.SectionedCursorAdapter;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.List;

public class ProductPricesFragment
	extends PrixingFragment<Void>
	implements LoaderManager.LoaderCallbacks<Cursor>,
	AdapterView.OnItemClickListener {

	/**
	 * Argument keys; their presence alone selects the filtered views.
	 */
	public static final String EXTRA_NO_PRICE_TITLE   = "args:no_price_title";
	public static final String EXTRA_NO_PRICE_SUBTITLE   = "args:no_price_text";
	public static final String EXTRA_IS_ONLINE   = "args:is_online";
	public static final String EXTRA_IS_GEOLOCALIZED = "args:is_geolocalized";
	public static final String EXTRA_VALUE_TO_DISPLAY = "args:value_to_display";
	public static final String EXTRA_CHAIN_TO_DISPLAY = "args:chain_to_display";
	public static final String EXTRA_UPDATE_URL = "";

	/**
	 * Distinct ids so the two loaders can be told apart in onLoadFinished.
	 */
	private static final int LOADER_PRICES = 0xBEEF;
	private static final int LOADER_FAVORITES = 0xCAFE;

	private ProductPricesFavoritesHelper mFavoritesHelper;

	/**
	 * Both cursors are kept because the list is built only once the second one arrives.
	 */
	private Cursor mLocalPricesCursor;
	private Cursor mFavoritesCursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFavoritesHelper = new ProductPricesFavoritesHelper(this);
	}

	private ListView mListView;
	private StatefulView mStatefulView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.product_prices_nearby_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		mStatefulView = (StatefulView) view.findViewById(R.id.state);
		mStatefulView.setDataView(mListView);
		mStatefulView.setEmptySpecs(getArguments().getString(EXTRA_NO_PRICE_TITLE), getArguments().getString(EXTRA_NO_PRICE_SUBTITLE), R.drawable.ic_empty_offers);
		mStatefulView.setState(StatefulView.State.Loading);
		mListView.setOnItemClickListener(this);
		// run does nothing and returns null; only the onPostQuery callback is used, to start the
		// first query.
		ProductDataHandler.run(getActivity(), new ProductDataHandler.QueryRunnable() {
			
			@Override
			public Object run(Context context, ContentResolver dataSource) {
				return null;
			}

			@Override
			public void onPostQuery(Object result) {
				query();
			}
		});

	}
	
	/**
	 * Grouped means neither a value nor a chain filter was given.
	 */
	private boolean isGrouped() {
		return !getArguments().containsKey(EXTRA_VALUE_TO_DISPLAY) && !getArguments().containsKey(ProductPricesFragment.EXTRA_CHAIN_TO_DISPLAY);
	}

	public void query() {
		// Skipped once the fragment has no activity, since the loaders need one.
		if (!isDetached() && getActivity() != null) {

			Bundle args = new Bundle(getArguments());
			if (mListView != null) {
				// The adapter is removed first because destroying the loaders closes the cursors
				// it reads.
				mListView.setAdapter(null);
			}
			getLoaderManager().destroyLoader(LOADER_FAVORITES);
			getLoaderManager().destroyLoader(LOADER_PRICES);
			// Only the favorites loader starts here; onLoadFinished starts the prices loader
			// afterwards.
			getLoaderManager().initLoader(LOADER_FAVORITES, args, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {

		long productId = args.getLong("extras:product_id");

		List<String> argsList1 = new ArrayList<String>();

		Uri  contentUri = null;
		String[] projection = null;
		String selection1 = "";
		String sortOrder = "";
		
		// The distance filter applies only to non-favorite prices, and only when a user location
		// is known.
		Location userLocation = LocatorManager.get(getActivity()).getUserLocation();
		if (userLocation != null && loaderId == LOADER_PRICES) {
			selection1 += " AND " + ContentHelper.buildDistanceSelection(userLocation, DeviceManager.get(getActivity()).getSearchRadius());
			sortOrder += "" + "";
		}

		// Non-favorite prices default to the grouped URI with grouped shop columns.
		contentUri = PrixingContract.Prices.CONTENT_URI_WITH_SHOPS_AND_CHAINS_AND_CATEGORIES_GROUPED;
		projection = Price.Query.PROJECTION_WITH_GROUPED_SHOPS;
		
		// Favorites always use per-shop rows, so each favorite shop keeps its own row.
		if (loaderId == LOADER_FAVORITES) {
			selection1 += " AND is_favorite=1";
			contentUri = PrixingContract.Prices.CONTENT_URI_WITH_SHOPS_AND_CHAINS_AND_CATEGORIES;
			projection = Price.Query.PROJECTION_WITH_SHOPS;
		} else {
			selection1 += " AND Shops.is_favorite=0";
		}

		// Filters read the fragment's arguments rather than args, so both loaders filter the same
		// way.
		if (getArguments().containsKey(EXTRA_VALUE_TO_DISPLAY)) {
			contentUri = PrixingContract.Prices.CONTENT_URI_WITH_SHOPS_AND_CHAINS_AND_CATEGORIES;
			projection = Price.Query.PROJECTION_WITH_SHOPS;
			selection1 += " AND value=?";
			argsList1.add(String.valueOf(getArguments().getInt(EXTRA_VALUE_TO_DISPLAY)));
		}
		
		if (getArguments().containsKey(EXTRA_CHAIN_TO_DISPLAY)) {
			contentUri = PrixingContract.Prices.CONTENT_URI_WITH_SHOPS_AND_CHAINS_AND_CATEGORIES;
			projection = Price.Query.PROJECTION_WITH_SHOPS;
			selection1 += " AND Chains._id=?";
			argsList1.add(String.valueOf(getArguments().getLong(EXTRA_CHAIN_TO_DISPLAY)));
		}

		// Positional arguments follow the order of the "?" marks: the value first, then the chain.
		String[] argsArray1 = new String[argsList1.size()];
		argsList1.toArray(argsArray1);

		// Example: favorites for product 42 filtered on chain 7 select "Prices.product_id=42 AND
		// value>0 AND is_online=0 AND is_favorite=1 AND Chains._id=?" with ["7"], cheapest first.
		CursorLoader cursorLoader = new CursorLoader(getActivity(),
				contentUri,
				projection,
				"Prices.product_id=" + String.valueOf(productId) + " AND value>0"
				+ " AND is_online=0"
				+ selection1,
				argsArray1,
				"Prices.value ASC" + sortOrder
				);

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor dataSource) {
		switch (loader.getId()) {
			case LOADER_PRICES:
				mLocalPricesCursor = dataSource;
				break;
			case LOADER_FAVORITES:
				mFavoritesCursor = dataSource;
				break;
		}
		// Favorites arriving triggers the prices loader; the list is built only when prices
		// arrive.
		if (loader.getId() == LOADER_FAVORITES) {
			mListView.setAdapter(null);
			getLoaderManager().initLoader(LOADER_PRICES, getArguments(), this);
		} else {
			// Favorites come first in the merge; the section headers depend on that order.
			MergeCursor cursor = new MergeCursor(new Cursor[]{mFavoritesCursor, mLocalPricesCursor});
			if (cursor.getCount() > 0) {
				mStatefulView.setState(StatefulView.State.Data);
			} else  {
				mStatefulView.setState(StatefulView.State.Empty);
			}
			mListView.setAdapter(new PricesAdapter(getActivity(), cursor));
			// Only the grouped view fetches missing favorite prices.
			if (isGrouped()) {
				mFavoritesHelper.fetchMissingPrices(mFavoritesCursor);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The adapter's cursor is the merged one, so a position addresses favorites and local
		// prices alike.
		Cursor cursor = ((CursorAdapter) parent.getAdapter()).getCursor();
		cursor.moveToPosition(position);

		// Online lists open column 19 as a link in the browser; a failure is only logged.
		if (getArguments().getBoolean(EXTRA_IS_ONLINE, false)) {
			try {
				Intent launchBrowser  = new Intent(Intent.ACTION_VIEW, Uri.parse(cursor.getString(19)));
				startActivity(launchBrowser);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// A grouped row with a location count in column 18 opens the same screen filtered on
			// its chain id from column 20; otherwise the single price opens with its price,
			// product and shop ids from columns 0 to 2.
			if (cursor.getInt(18) > 0) {
				Intent intent = new Intent(getActivity(), ProductPricesActivity.class);
				// Copies the current intent's extras, product id included, before adding the chain
				// filter.
				intent.putExtras(getActivity().getIntent());
				intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
				intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
				intent.putExtra("extras:display_flag", 2);
				intent.putExtra(ProductPricesFragment.EXTRA_CHAIN_TO_DISPLAY, cursor.getLong(20));
				startActivity(intent);
			} else {
				Intent intent = new Intent(getActivity(), ProductPriceActivity.class);
				intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
				intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
				intent.putExtra("extra:price_id", cursor.getLong(0));
				intent.putExtra("extra:product_id", cursor.getLong(1));
				intent.putExtra("extra:shop_id", cursor.getLong(2));
				startActivity(intent);
			}
		}
	}

	private class PricesAdapter extends SectionedCursorAdapter {

		/**
		 * -1 means the first local row after the favorites is not known yet; once found, its id is
		 * kept for this adapter.
		 */
		private long mFirstLocalPriceId = -1;

		public PricesAdapter(Context context, Cursor c) {
			super(context, c, 0);
		}


		@Override
		public View newRegularView(Context context, Cursor cursor, HeadedItemView headedView) {

			View newView = LayoutInflater.from(context).inflate(R.layout.product_prices_nearby_item_view, headedView, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView) newView.findViewById(com.hcnx.hello.R.id.title);
			viewHolder.price = (TextView) newView.findViewById(R.id.price);
			viewHolder.logo = (AsyncImageView) newView.findViewById(com.hcnx.hello.R.id.image);
			viewHolder.logo.setDefaultImageResource(R.drawable.ic_empty_shop);
			viewHolder.subtitle = (TextView) newView.findViewById(R.id.subtitle);
			viewHolder.extra = (TextView) newView.findViewById(R.id.extra);
			newView.setTag(viewHolder);

			return newView;
		}

		@Override
		public void bindRegularView(View view, Context context, Cursor cursor) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();

			// Column 4 names the currency and column 3 holds the integer amount it formats.
			Currency currency = Currency.fromName(cursor.getString(4));
			viewHolder.price.setText(currency.format(cursor.getInt(3)));
			viewHolder.title.setText(cursor.getString(5));
			// prefer the chain logo, fall back to the shop logo
			viewHolder.logo.setUrl(cursor.getString(7) != null ? cursor.getString(7) : cursor.getString(6));

			int locationsCount = cursor.getInt(18);
			if (locationsCount > 0) {
				viewHolder.extra.setVisibility(View.VISIBLE);
				viewHolder.extra.setText(getString(R.string.product_prices_extra_locations,  locationsCount));
			} else {
				// INVISIBLE rather than GONE keeps the row layout the same with or without the
				// count.
				viewHolder.extra.setVisibility(View.INVISIBLE);
			}

			// Column 17 holds seconds, scaled to milliseconds for the relative time text.
			viewHolder.subtitle.setText(getString(R.string.product_prices_updated_at, FormatUtils.buildRelativeTimeText(cursor.getLong(17) * 1000)));
		}

		private class ViewHolder {
			public TextView subtitle;
			public AsyncImageView logo;
			public TextView price;
			public TextView title;
			public TextView extra;
		}

		@Override
		public void bindHeader(HeadedItemView headeredItemView, Cursor cursor) {

			headeredItemView.setHeaderDefault();
			// Column 12 is 1 for a favorite shop's price, choosing the favorites or local header
			// text.
			boolean isFavorites = cursor.getInt(12) == 1;
			headeredItemView.setHeader(isFavorites ? getString(R.string.product_prices_favorite_prices_header_item) : getString(R.string.product_prices_local_prices_header_item));
		}

		// A header goes on the first row and on the first local price following the favorites
		@Override
		public boolean isHeaderNecessary(Cursor cursor) {
			int currentPosition = cursor.getPosition();
			boolean isNecessary = false;

			boolean isFirst = cursor.isFirst();
			// For rows F, F, L, L: row 0 gets a header as the first row; at row 2 the previous row
			// is a favorite, so row 2's id is stored. With no favorites, only the first row gets a
			// header.
			if (mFirstLocalPriceId == -1 && cursor.getInt(12) == 0 && cursor.moveToPrevious() && cursor.getInt(12) == 1) {
				isFirst = true;
				mFirstLocalPriceId = cursor.getLong(0);
			}

			// moveToPrevious moved the shared cursor, so it is put back before the adapter binds
			// this row.
			cursor.moveToPosition(currentPosition);
			isNecessary |= isFirst;
			// Once the id is stored, later checks of that row still get a header after the first
			// check.
			isNecessary |= cursor.getLong(0) == mFirstLocalPriceId;

			return isNecessary;
		}

	}


}
