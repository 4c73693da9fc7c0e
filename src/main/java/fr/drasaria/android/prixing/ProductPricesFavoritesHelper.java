/*
 * Requests server prices for favorite shops that have no local price for the fragment's product,
 * saves them and reloads the fragment. The fragment hands its favorites cursor to
 * fetchMissingPrices; FetchMissingPrices then, on a background thread, takes the shop ids from
 * column 2, asks the provider which favorite shops are absent, and posts them to the API with
 * mPricesHandler as the reply target. An OK reply carrying json starts SyncMissingPrices, which
 * writes the returned prices through the provider and calls the fragment's query() only if
 * something was saved. mFetchMissingPrices is never cleared, so the reload after a sync starts no
 * second request.
 */
package fr.drasaria.android.prixing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.drasaria.android.prixing.model.Shop;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.JSONArrayUtils;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductPricesFavoritesHelper {
	
	/**
	 * Owning fragment; every proxy below delegates to it.
	 */
	private ProductPricesFragment mPricesFragment;
	/**
	 * Set on the first fetch and kept, which limits each helper to one fetch.
	 */
	private FetchMissingPrices mFetchMissingPrices;
	
	
	/*
	 * LifeCycle
	 */
	
	public ProductPricesFavoritesHelper(ProductPricesFragment activity) {
		mPricesFragment = activity;
	}
	
	
	/*
	 * Api access proxies
	 */
	
	public Activity getActivity() {
		// The background tasks reach the fragment's activity, arguments and application only
		// through these proxies, and test the activity for null before using the provider.
		return mPricesFragment.getActivity();
	}
	
	public PrixingApplication getBeamy() {
		return mPricesFragment.getBeamy();
	}
	
	public Bundle getArguments() {
		return mPricesFragment.getArguments();
	}
	
	public void query() {
		mPricesFragment.query();
	}
	
	
	/*
	 * Async
	 */
	
	@SuppressLint("NewApi")
	public void fetchMissingPrices(Cursor favoritesCursor) {
		// Only the first call starts a task; later calls, such as the one after a sync-triggered
		// reload, do nothing.
		if (mFetchMissingPrices == null) {
			mFetchMissingPrices = new FetchMissingPrices();
			// column 2 holds the shop id of each favorite price
			if (Build.VERSION.SDK_INT >= 11) {
				// From API 11 plain execute() runs tasks one at a time, so the thread pool is used
				// to keep this fetch from waiting behind other tasks.
				mFetchMissingPrices.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, toList(favoritesCursor, 2));
			} else {
				mFetchMissingPrices.execute(toList(favoritesCursor, 2));
			}
		}
	}
	
	private class FetchMissingPrices extends AsyncTask<List<Long>, Void, Void> {

		@Override
		protected Void doInBackground(List<Long>... params) {
			// The fragment may have lost its activity by the time the task runs; then nothing is
			// requested.
			if (getActivity() != null) {
				ContentResolver resolver = getActivity().getContentResolver();
				List<Long> missingShops = getMissingShops(params[0], resolver);
				if (missingShops.size() > 0) {
					Bundle data = new Bundle();
					// The product id is read as a long from the fragment's arguments and sent as
					// text.
					data.putString("product_id", String.valueOf(getArguments().getLong("extras:product_id")));
					data.putString("shop_ids", listToString(missingShops));
					// Only shops still missing a price are sent; the reply goes to mPricesHandler.
					getBeamy().getApiRunner().requestRails("POST", "v4/sync/prices", data, mPricesHandler);
				}
			}
			return null;
		}
		
		// Favorite shops that have no price among the given shop ids
		private List<Long> getMissingShops(List<Long> pricedShopsIds, ContentResolver resolver) {
			// The comma list fills the NOT IN clause, e.g. ids 3 and 9 give "_id NOT IN (3,9)".
			String shopsIdsAsString = listToString(pricedShopsIds);
			Cursor cursor = resolver.query(
					PrixingContract.Shops.CONTENT_URI,
					Shop.Query.PROJECTION_SHOP_ONLY,
					"is_favorite=1 AND _id NOT IN (" + shopsIdsAsString + ")",
					new String[] { },
					null
					);
			// Shop ids come from column 0 of the shop projection; the cursor is closed once
			// copied.
			List<Long> returned = ProductPricesFavoritesHelper.toList(cursor, 0);
			cursor.close();
			return returned;
		}
	}
	
	/**
	 * Joins ids with commas and no spaces: [3, 5, 9] gives "3,5,9", and an empty list gives "".
	 */
	private static String listToString(List<Long> list) {
		String joined = "";
		boolean isFirst = true;
		for (long item: list) {
			if (isFirst == false) {
				joined += ",";
			}
			joined += String.valueOf(item);
			isFirst = false;
		}
		return joined;
	}
	
	private static List<Long> toList(Cursor cursor, int columnIndex) {
		List<Long> list = new ArrayList<Long>();
		// Rewinds before reading so every row is collected whatever the caller's position.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			list.add(cursor.getLong(columnIndex));
		}
		// Leaves the cursor before its first row again so the adapter sharing it is not left on
		// the last row.
		cursor.moveToPosition(-1);
		return list;
	}
	
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the helper, the
	 * fragment's onCreate thread, so API replies are handled there.
	 */
	private Handler mPricesHandler = new Handler() {
	
		@SuppressLint("NewApi")
		public void handleMessage(Message message) {
			// Failed replies, or replies without a json entry, are ignored.
			if (message.what == R.id.api_result_ok && message.getData().containsKey("json")) {
				if (Build.VERSION.SDK_INT >= 11) {
					new SyncMissingPrices().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message.getData().getString("json"));
				} else {
					new SyncMissingPrices().execute(message.getData().getString("json"));
				}
			}
		}
	};
	
	private class SyncMissingPrices extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// Stays false unless at least one non-empty prices array was saved.
			boolean hasFetched = false;
			for (String response : params) {
				try {
					// A response that is not JSON or lacks "prices" throws, is logged and skipped.
					JSONArray prices = (new JSONObject(response)).getJSONArray("prices");
					if (getActivity() != null && !JSONArrayUtils.isEmpty(prices)) {
						PrixingContract.Prices.saveJSONArrayFromApi(prices, getActivity().getContentResolver());
						hasFetched = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The result decides in onPostExecute whether the list is reloaded.
			return hasFetched;
		}
		
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// Reloading reruns both loaders so the new favorite prices show up.
				query();
			}
		}
	}
}
