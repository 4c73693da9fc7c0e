package fr.drasaria.android.prixing.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.service.Synchronizer;
import fr.drasaria.beamy.R;

/**
 * A shop's favorite state is the is_favorite column of its Shops row. Both changes broadcast
 * DATA_CHANGED 7 (shops) so the shop screens reload.
 */
public class ShopFavorite {

	public static void create(long shopId, Context context) {
		setFavorite(shopId, true, context);
	}

	public static void destroy(long shopId, Context context) {
		setFavorite(shopId, false, context);
	}

	private static void setFavorite(long shopId, boolean favorite, Context context) {
		ContentValues values = new ContentValues();
		values.put("is_favorite", favorite ? 1 : 0);
		context.getContentResolver().update(PrixingContract.Shops.buildShopUri(shopId), values, null, null);
		Synchronizer.sendDataChangedBroadcast(context, 7);
	}

	/**
	 * The local change is made before the request. api_eof without a prior api_result_ok puts
	 * the previous state back. mSuccess is per instance, so use one handler per request.
	 */
	public static class ShopFavoritesHandler extends Handler {
		private Context mContext;
		private long mShopId;
		private boolean mFavorite;
		private boolean mSuccess;

		/**
		 * favorite is the state that was requested: true for POST, false for DELETE.
		 */
		public ShopFavoritesHandler(Context context, long shopId, boolean favorite) {
			super();
			mContext = context;
			mShopId = shopId;
			mFavorite = favorite;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case R.id.api_result_ok:
					mSuccess = true;
					break;
				case R.id.api_eof:
					if (!mSuccess) {
						setFavorite(mShopId, !mFavorite, mContext);
					}
					break;
			}
		}
	}
}
