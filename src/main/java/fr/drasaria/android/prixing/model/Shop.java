package fr.drasaria.android.prixing.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shop as read from the provider or from a "shop" object of the API. Only the fields the
 * screens use are kept: id, name, logo, url and chain id.
 */
public class Shop extends BaseModel implements Parcelable {

	public long id;
	public String name;
	public String logo;
	public String url;
	public long chainId;

	/**
	 * Column arrays for the shops URIs. The indices are read by position all over the app, so a
	 * column must never move.
	 */
	public interface Query {
		/**
		 * For the Shops/Chains/Categories joins, sticky URI included. Index 8 is a placeholder:
		 * callers put the distance projection there. The sticky query replaces indices 0, 1, 2, 3,
		 * 7, 8 and 12 by their alias names, so every other column must stay a bare name.
		 */
		String[] PROJECTION = new String[] {
				"Shops._id AS _id", // 0
				"Shops.name AS shops_name", // 1
				"Shops.logo AS shops_logo", // 2
				"Chains.logo AS chains_logo", // 3
				"address", // 4
				"postalcode", // 5
				"city", // 6
				"Categories.name AS categories_name", // 7
				"-1 AS distance", // 8
				"is_favorite", // 9
				"latitude", // 10
				"longitude", // 11
				"Chains.name AS chains_name", // 12
				"is_sticky" // 13
		};

		/**
		 * For one shop through buildShopChainCategoryUri: 1 is the name, 2 the shop logo and 3 the
		 * chain logo.
		 */
		String[] PROJECTION_SHOP = new String[] {
				"Shops._id", // 0
				"Shops.name", // 1
				"Shops.logo", // 2
				"Chains.logo", // 3
				"Shops.chain_id", // 4
				"Shops.url" // 5
		};

		/**
		 * For the Shops table alone. Same places as PROJECTION where the column exists: 0 is the
		 * id, 1 the name and 9 the favorite flag.
		 */
		String[] PROJECTION_SHOP_ONLY = new String[] {
				"_id", // 0
				"name", // 1
				"logo", // 2
				"url", // 3
				"address", // 4
				"postalcode", // 5
				"city", // 6
				"chain_id", // 7
				"category_id", // 8
				"is_favorite", // 9
				"latitude", // 10
				"longitude" // 11
		};
	}

	public Shop() {
	}

	private Shop(Parcel src) {
		id = src.readLong();
		name = src.readString();
		logo = src.readString();
		url = src.readString();
		chainId = src.readLong();
	}

	/**
	 * Never returns null. When the shop is not stored, id stays 0 (INVALID_ID) and the other
	 * fields keep their defaults. The shop's own logo is preferred, the chain logo is the
	 * fallback.
	 */
	public static Shop get(long shopId, Context context) {
		Shop shop = new Shop();
		Cursor cursor = context.getContentResolver().query(PrixingContract.Shops.buildShopChainCategoryUri(shopId),
				Query.PROJECTION_SHOP, null, null, null);
		if (CursorUtils.moveToFirst(cursor)) {
			shop.id = cursor.getLong(0);
			shop.name = cursor.getString(1);
			shop.logo = TextUtils.isEmpty(cursor.getString(2)) ? cursor.getString(3) : cursor.getString(2);
			shop.chainId = cursor.getLong(4);
			shop.url = cursor.getString(5);
		}
		CursorUtils.closeQuietly(cursor);
		return shop;
	}

	/**
	 * Reads the keys of an API shop object (id, name, logo, url, chain_id). Missing keys leave
	 * the defaults: 0 for ids and null for strings.
	 */
	public static Shop inflate(JSONObject json) {
		Shop shop = new Shop();
		shop.id = json.optLong("id");
		shop.name = json.optString("name", null);
		shop.logo = json.optString("logo", null);
		shop.url = json.optString("url", null);
		shop.chainId = json.optLong("chain_id");
		return shop;
	}

	/**
	 * Fetches a shop unknown locally (GET v3/shops/{id}), stores it and then checks in. The
	 * check-in is forced in the database so that a shop that still cannot be read does not start
	 * another request.
	 */
	public static void requestRemoteAndCheckIn(long shopId, Context context) {
		PrixingApplication.getInstance().getApiRunner().requestRails("GET", "v3/shops/" + shopId,
				new CheckInHandler(context.getApplicationContext(), shopId));
	}

	/**
	 * Saves the "shop" object of an ok reply. The check-in runs on api_eof, and only if a shop
	 * was saved.
	 */
	private static class CheckInHandler extends Handler {
		private Context mContext;
		private long mShopId;
		private boolean mSuccess;

		public CheckInHandler(Context context, long shopId) {
			super();
			mContext = context;
			mShopId = shopId;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case R.id.api_result_ok:
					try {
						JSONObject json = new JSONObject(msg.getData().getString("json"));
						if (json.has("shop")) {
							PrixingContract.Shops.saveJSONObjectFromApi(json.getJSONObject("shop"), mContext.getContentResolver());
							mSuccess = true;
						}
					} catch (JSONException e) {
						PrixingApplication.getInstance().reportExceptionToCapptain(e);
					}
					break;
				case R.id.api_eof:
					if (mSuccess) {
						DeviceManager.get(mContext).checkInShop(mShopId, true);
					}
					break;
			}
		}
	}

	public static final Creator<Shop> CREATOR = new Creator<Shop>() {

		@Override
		public Shop[] newArray(int size) {
			return new Shop[size];
		}

		@Override
		public Shop createFromParcel(Parcel source) {
			return new Shop(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(logo);
		dest.writeString(url);
		dest.writeLong(chainId);
	}
}
