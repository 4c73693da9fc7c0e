package fr.drasaria.android.prixing.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.beamy.R;

/**
 * The scan history is the __history list: one ListItems row per scan of a product. A product
 * leaves it in two steps, as in ProductFavorite: delete hides its rows, and the handler removes
 * them for good once the server agreed, or shows them again if it did not.
 */
public class ProductHistory {

	/**
	 * Soft delete of every history row of the product.
	 */
	public static void delete(long productId, Context context) {
		setDeleted(productId, 1, context);
	}

	private static void setDeleted(long productId, int deleted, Context context) {
		ContentValues values = new ContentValues();
		values.put("deleted", deleted);
		List.buildNotifyingAsyncQueryHandler(context).startUpdate(PrixingContract.ListItems.CONTENT_URI, values,
				"list_uuid=? AND item_id=?",
				new String[] {
						List.History.UUID,
						String.valueOf(productId) });
	}

	private static void destroy(long productId, Context context) {
		List.buildNotifyingAsyncQueryHandler(context).startDelete(PrixingContract.ListItems.CONTENT_URI,
				"list_uuid=? AND item_id=?",
				new String[] {
						List.History.UUID,
						String.valueOf(productId) });
	}

	/**
	 * api_result_ok destroys the rows, and api_eof without a prior ok restores them. mSuccess is
	 * per instance, so use one handler per request.
	 */
	public static class ProductHistoryHandler extends Handler {
		private Context mContext;
		private long mProductId;
		private boolean mSuccess;

		public ProductHistoryHandler(Context context, long productId) {
			super();
			mContext = context;
			mProductId = productId;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case R.id.api_result_ok:
					mSuccess = true;
					ProductHistory.destroy(mProductId, mContext);
					break;
				case R.id.api_eof:
					if (!mSuccess) {
						ProductHistory.setDeleted(mProductId, 0, mContext);
					}
					break;
			}
		}
	}
}
