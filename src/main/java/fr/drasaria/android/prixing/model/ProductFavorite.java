/*
 * Manages a product's place in the favorites list, stored as list items with list_uuid __favorites
 * and the product id as item_id. Removal happens in two stages: delete and restore toggle a
 * deleted flag, and destroy removes the row. ProductFavoritesHandler chooses between them based on
 * API messages. setProductFavorited separately writes the favorited flag into the cached product
 * JSON.
 */
package fr.drasaria.android.prixing.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import fr.drasaria.android.prixing.ProductDataHandler;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.beamy.R;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductFavorite {

	public static void delete(long productId, Context context) {
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		update(productId, values, context);
	}

	public static void restore(long productId, Context context) {
		ContentValues values = new ContentValues();
		values.put("deleted", 0);
		update(productId, values, context);
	}

	public static void destroy(long productId, Context context) {
		// Deletes asynchronously through the handler from List.buildNotifyingAsyncQueryHandler, so
		// the call returns before the row is gone.
		List.buildNotifyingAsyncQueryHandler(context).startDelete(PrixingContract.ListItems.CONTENT_URI,
				"list_uuid=? AND item_id=?",
				new String[] {
						"__favorites",
						String.valueOf(productId) });
	}

	private static void update(long productId, ContentValues values, Context context) {
		List.buildNotifyingAsyncQueryHandler(context).startUpdate(PrixingContract.ListItems.CONTENT_URI, values,
				"list_uuid=? AND item_id=?",
				new String[] {
						"__favorites",
						String.valueOf(productId) });
	}

	/**
	 * Expects api_result_ok to arrive before api_eof. On success the favorite row is destroyed; at
	 * end of stream without success, restore clears the deleted flag. Other message codes are
	 * ignored.
	 */
	public static class ProductFavoritesHandler extends Handler {
		private Context mContext;
		private long mProductId;
		private boolean mSuccess;

		public ProductFavoritesHandler(Context context, long productId) {
			super();
			mContext = context;
			mProductId = productId;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case R.id.api_result_ok:
					mSuccess = true;
					ProductFavorite.destroy(mProductId, mContext);
					break;
				case R.id.api_eof:
					if (!mSuccess) {
						ProductFavorite.restore(mProductId, mContext);
					}
					break;
			}
		}
	}
	
	/**
	 * Save favorited state for the product
	 * 
	 * @param context the context
	 * @param productId the product ID
	 * @param favorited the favorited state to store
	 */
	public static void setProductFavorited(final Context context, final long productId, final boolean favorited) {
		ProductDataHandler.load(context, productId, new ProductDataHandler.OnProductCacheLoadedListener() {
			@Override
			public void onProductCacheParsed(JSONArray json) {
				try {
					// Expects the first element of the cached array to hold a product object. If
					// either is missing, the JSONException is printed and nothing is saved.
					json.getJSONObject(0).getJSONObject("product").put("favorited", (favorited) ? 1 : 0);
					ProductDataHandler.save(context, json, null);
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
