/*
 * Models one shop price for a product and converts it between four forms: server JSON (inflate,
 * toJson), rows of the prices content provider (create, get, rowToJson, using the column positions
 * and SQL fragments in Query), Android Parcels, and text typed by the user
 * (getPriceValueFromText). Saving a price runs in a background task that first removes any stored
 * row for the same shop and product, then inserts the new one, broadcasts a data change and
 * requests list synchronization. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package fr.drasaria.android.prixing.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import fr.drasaria.android.prixing.app.ListsSynchronizationManager;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.provider.PrixingDatabase;
import fr.drasaria.android.prixing.service.Synchronizer;
import fr.drasaria.beamy.PrixingApplication;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Price implements Parcelable {

	/**
	 * Inclusive bounds checked by isValid, so 1 and 999999 pass while 0 and 1000000 fail.
	 */
	private static final int MIN_PRICE = 1;
	private static final int MAX_PRICE = 999999; // 6 digits

	public static final String DEFAULT_CURRENCY = "EUR";
	public static final String EURO_CHAR = "€";
	public static final long INVALID_ID = -1;

	public int value;
	public long shopId;
	public String currency;
	public Shop shop;
	public long updateAt;
	public String shop_name;
	public String shop_logo;
	public String url;
	public long id;
	public long createdAt;
	/**
	 * Stays 0 unless a cursor says otherwise; in the grouped projection it is COUNT(*) - 1, the
	 * number of other rows folded into the same group.
	 */
	public int group_count = 0;
	public String shippingInfo;
	/**
	 * NO_PRICE (-1) marks an absent shipping price, and the JSON constructor falls back to it when
	 * shipping_price is missing.
	 */
	public int shippingPrice = -1;

	public static final int NO_PRICE = -1;

	public Price() {
		super();
	}
	
	/**
	 * Reads fields in the same order writeToParcel writes them; changing one side without the
	 * other shifts every later value.
	 */
	private Price(Parcel src) {
		id = src.readLong();
		createdAt = src.readLong();
		updateAt = src.readLong();
		shopId = src.readLong();
		currency = src.readString();
		value = src.readInt();
		// A 1 means writeToParcel wrote a Shop right after the flag; a 0 means none follows, and
		// shop stays null.
		if(src.readByte() == 1) {
			this.shop = src.readParcelable(Shop.class.getClassLoader());
		}
		shop_logo = src.readString();
		shop_name = src.readString();
		group_count = src.readInt();
		url = src.readString();
		shippingInfo = src.readString();
		shippingPrice = src.readInt();
	}

	/**
	 * Missing keys fall back as follows: id and shop_id to -1, timestamps and value to 0, currency
	 * to DEFAULT_CURRENCY, and shipping_price to NO_PRICE.
	 */
	private Price(JSONObject json) throws NullPointerException {
		super();
		if (json == null)
			throw new NullPointerException();

		id = json.optLong("id", -1);
		createdAt = json.optLong("created_at");
		updateAt = json.optLong("updated_at");
		currency = json.optString("cur", DEFAULT_CURRENCY);
		value = json.optInt("value");

		shopId = json.optLong("shop_id", -1);
		JSONObject shopJson = json.optJSONObject("shop");
		shop = shopJson == null ? null : Shop.inflate(shopJson);
		shop_name = json.optString("name", null);
		shop_logo = json.optString("logo", null);
		// optString without a fallback gives an empty string for a missing key, so shippingInfo
		// and url are not left null by a missing key.
		shippingInfo = json.optString("shipping_info");
		shippingPrice = json.optInt("shipping_price", Price.NO_PRICE);
		// Apply shop informations if necessary
		if ((shop_name == null || shop_logo == null) && shop != null) {
			shop_name = shop.name;
			shop_logo = shop.logo;
		}
		url = json.optString("url");
		// A missing url arrives as an empty string, so the length check is what triggers the
		// fallback to the shop's url.
		if ((url == null || url.length() == 0) && shop != null) {
			url = shop.url;
		}
	}

	/**
	 * Writes only id, timestamps, currency, value, shop id, name and logo. The url, the shipping
	 * fields and the nested shop are not written, so passing the result back through inflate
	 * leaves them at their fallbacks.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject price = new JSONObject();
		price.put("id", id);
		price.put("created_at", createdAt);
		price.put("updated_at", updateAt);
		price.put("cur", currency);
		price.put("value", value);
		price.put("shop_id", shopId);
		price.put("name", shop_name);
		price.put("logo", shop_logo);
		return price;
	}

	public static Price inflate(JSONObject object) throws NullPointerException {
		return new Price(object);
	}

	/**
	 * optJSONObject gives null for an element that is not an object, and the constructor then
	 * throws NullPointerException, so one such element stops the whole conversion.
	 */
	public static ArrayList<Price> inflate(JSONArray json) throws NullPointerException {
		if (json == null)
			throw new NullPointerException();
		ArrayList<Price> array = new ArrayList<Price>(json.length());
		int count = json.length();
		for (int i = 0; i < count; i++) {
			Price price = Price.inflate(json.optJSONObject(i));
			array.add(price);
		}
		return array;
	}

	/**
	 * Builds a placeholder price for a product and shop, with id, value and timestamps set to 0
	 * and the default currency.
	 */
	public static JSONObject buildEmptyJSONObject(long productId, long shopId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", 0);
		json.put("product_id", productId);
		json.put("shop_id", shopId);
		json.put("cur", DEFAULT_CURRENCY);
		json.put("value", 0);
		json.put("created_at", 0);
		json.put("updated_at", 0);
		return json;
	}

	/**
	 * Reads Query positions 1 to 4, so the cursor must use PROJECTION or a projection with the
	 * same leading order. A JSONException is reported, and the partly filled object is still
	 * returned.
	 */
	public static JSONObject rowToJson(Cursor cursor) {
		JSONObject json = new JSONObject();
		try {
			json.put("product_id", cursor.getLong(Query.PRODUCT_ID));
			json.put("shop_id", cursor.getLong(Query.SHOP_ID));
			json.put("cur", cursor.getString(Query.CURRENCY));
			json.put("value", cursor.getInt(Query.VALUE));
		}
		catch (JSONException e) {
			PrixingApplication.getInstance().reportExceptionToCapptain(e);
		}
		return json;
	}

	/**
	 * Saves a new price in database.
	 * 
	 * @param productId
	 *            the product ID
	 * @param shopId
	 *            the shop ID
	 * @param value
	 *            the price value
	 * @param currency
	 *            the price currency code
	 * @param context
	 *            the application context
	 */
	public static void create(long productId, long shopId, int value, String currency, Context context) {
		ContentValues values = new ContentValues();
		values.put("product_id", productId);
		values.put("shop_id", shopId);
		values.put("value", value);
		values.put("currency", currency);
		// synced_at is stored in seconds since the epoch, the same unit strftime('%s','now') gives
		// in Query.SELECTION_DELAY, so a new price passes that one-day filter.
		values.put("synced_at", new Date().getTime() / 1000);
		// A value of 0 is what Query.SELECTION_NOT_SYNCHRONIZED selects.
		values.put("synchronized", 0);

		// The provider work runs off the calling thread, so create returns before the row exists.
		new CreatePriceTask(context).execute(values);
	}

	private static class CreatePriceTask extends AsyncTask<ContentValues, Integer, Boolean> {
		private Context mContext;

		public CreatePriceTask(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(ContentValues... params) {
			// Only the first ContentValues is used, and create passes exactly one. Deleting every
			// row for the shop and product pair before inserting leaves one stored price per pair
			// from this path. The delete arguments follow the shop-then-product order of
			// SELECTION_SHOP_PRODUCT.
			ContentValues values = params[0];
			
			// Delete old price
			mContext.getContentResolver()
				.delete(PrixingContract.Prices.CONTENT_URI, Query.SELECTION_SHOP_PRODUCT,
						new String[] {
							String.valueOf(values.getAsLong("shop_id")),
							String.valueOf(values.getAsLong("product_id"))});
	
			// Save new price
			mContext.getContentResolver().insert(PrixingContract.Prices.CONTENT_URI, values);
			// The result is always true, and onPostExecute ignores it.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread after the insert has finished: it first broadcasts the data
			// change, then requests list synchronization.
			Synchronizer.sendDataChangedBroadcast(mContext, 20);
			ListsSynchronizationManager.get(mContext).requestListsSynchronization();
		}

	}

	/**
	 * Gets one price from database.
	 * 
	 * @param resolver
	 *            the contentResolver
	 * @param productId
	 *            the product ID
	 * @param shopId
	 *            the shop ID
	 */
	public static Price get(ContentResolver resolver, long productId, long shopId) {
		// The arguments go shop first and product second, matching the placeholders.
		String selection = Query.SELECTION_SHOP_PRODUCT;
		String[] selectionArgs = { String.valueOf(shopId), String.valueOf(productId), };

		Cursor priceCursor = resolver.query(PrixingContract.Prices.CONTENT_URI, Query.PROJECTION, selection,
				selectionArgs, null);

		Price priceObject = null;
		// Only the first matching row is read, and null is returned when there is none. shopId
		// comes from the argument rather than the cursor, and timestamps and shop fields stay
		// unset.
		if (priceCursor.moveToFirst()) {
			priceObject = new Price();
			priceObject.value = priceCursor.getInt(Query.VALUE);
			priceObject.currency = priceCursor.getString(Query.CURRENCY);
			priceObject.id = priceCursor.getLong(Query.ID);
			priceObject.shopId = shopId;
		}
		priceCursor.close();

		return priceObject;
	}

	/**
	 * Column positions for cursors built from these projections: 0 to 4 match PROJECTION, and 0 to
	 * 19 match both PROJECTION_WITH_GROUPED_SHOPS and PROJECTION_WITH_SHOPS.
	 */
	public interface Query {
		int ID = 0;
		int PRODUCT_ID = 1;
		int SHOP_ID = 2;
		int VALUE = 3;
		int CURRENCY = 4;
		int SHOP_NAME = 5;
		int SHOP_LOGO = 6;
		int CHAIN_LOGO = 7;
		int ADDRESS = 8;
		int POSTALCODE = 9;
		int CITY = 10;
		int CATEGORY_NAME = 11;
		int IS_FAVORITE = 12;
		int LATITUDE = 13;
		int LONGITUDE = 14;
		int CHAINS_NAME = 15;
		int IS_STICKY = 16;
		int UPDATED_AT = 17;
		int GROUP_COUNT = 18;
		int SHOP_URL = 19;
		int CHAIN_ID = 20;
		int DISTANCE = 21;

		String[] PROJECTION =
				{ "_id", "product_id", "shop_id", "value", "currency", };

		/**
		 * Position 18 counts the rows beyond the first in each group, so a group of one row gives
		 * 0.
		 */
		String[] PROJECTION_WITH_GROUPED_SHOPS =
				{ "_id", PrixingDatabase.Alias("Prices.product_id"),
						PrixingDatabase.Alias("Prices.shop_id"),
						PrixingDatabase.Alias("Prices.value"),
						PrixingDatabase.Alias("Prices.currency"),
						PrixingDatabase.Alias("Shops.name"), // 5
						PrixingDatabase.Alias("Shops.logo"),
						PrixingDatabase.Alias("Chains.logo"),
						PrixingDatabase.Alias("Shops.address"),
						PrixingDatabase.Alias("Shops.postalcode"),
						PrixingDatabase.Alias("Shops.city"), // 10
						PrixingDatabase.Alias("Categories.name"),
						PrixingDatabase.Alias("Shops.is_favorite"),
						PrixingDatabase.Alias("Shops.latitude"),
						PrixingDatabase.Alias("Shops.longitude"),
						PrixingDatabase.Alias("Chains.name"), // 15
						PrixingDatabase.Alias("Shops.is_sticky"),
						PrixingDatabase.Alias("Prices.updated_at"), "COUNT(*) - 1 AS group_count",
						PrixingDatabase.Alias("Shops.url"),
						PrixingDatabase.Alias("Chains._id"), // 20
				};

		/**
		 * Has no group_count column, so from Shops.url onward its positions are one lower than the
		 * Query constants; for example, Shops.url is at 18 here.
		 */
		String[] _PROJECTION_WITH_GROUPED_SHOPS =
				{ "Prices._id AS _id",
						PrixingDatabase.QualifyAlias("Prices.product_id"),
						PrixingDatabase.QualifyAlias("Prices.shop_id"),
						PrixingDatabase.QualifyAlias("Prices.value"),
						PrixingDatabase.QualifyAlias("Prices.currency"),
						PrixingDatabase.QualifyAlias("Shops.name"), // 5
						PrixingDatabase.QualifyAlias("Shops.logo"),
						PrixingDatabase.QualifyAlias("Chains.logo"),
						PrixingDatabase.QualifyAlias("Shops.address"),
						PrixingDatabase.QualifyAlias("Shops.postalcode"),
						PrixingDatabase.QualifyAlias("Shops.city"), // 10
						PrixingDatabase.QualifyAlias("Categories.name"),
						PrixingDatabase.QualifyAlias("Shops.is_favorite"),
						PrixingDatabase.QualifyAlias("Shops.latitude"),
						PrixingDatabase.QualifyAlias("Shops.longitude"),
						PrixingDatabase.QualifyAlias("Chains.name"), // 15
						PrixingDatabase.QualifyAlias("Shops.is_sticky"),
						PrixingDatabase.QualifyAlias("Prices.updated_at"),
						PrixingDatabase.QualifyAlias("Shops.url"),
						PrixingDatabase.QualifyAlias("Chains._id"), };

		/**
		 * A constant 0 as group_count keeps positions 18 and 19 in line with the grouped
		 * projection; this projection has no Chains._id column.
		 */
		String[] PROJECTION_WITH_SHOPS = { "Prices._id AS _id",
				"Prices.product_id", "Prices.shop_id", "Prices.value",
				"Prices.currency", "Shops.name", // 5
				"Shops.logo", "Chains.logo", "Shops.address",
				"Shops.postalcode", "Shops.city", // 10
				"Categories.name", "Shops.is_favorite", "Shops.latitude",
				"Shops.longitude", "Chains.name", // 15
				"Shops.is_sticky", "Prices.updated_at", "0 AS group_count",
				"Shops.url" };

		String ORDER_BY_VALUES = "Prices.value ASC";
		String ORDER_MOST_RECENT = "updated_at DESC";

		String SELECTION_SHOP = "shop_id=?";
		String SELECTION_PRODUCT = "product_id=?";
		String SELECTION_PRICE = "Prices._id=?";
		String SELECTION_VALUE = "value=?";
		
		String SELECTION_CHAIN = "Chains._id=?";

		String SELECTION_SHOP_PRODUCT = "shop_id=? AND product_id=?";

		/**
		 * strftime('%s','now') is the current time in seconds, so this keeps rows synced within
		 * the last 86400 seconds, one day.
		 */
		String SELECTION_DELAY = "synced_at > (strftime('%s','now') - 86400)";

		String SELECTION_SHOP_DELAY = "shop_id=? AND synced_at > (strftime('%s','now') - 86400)";

		/**
		 * Excludes zero and negative values, such as the 0 written by buildEmptyJSONObject.
		 */
		String SELECTION_NO_INVALID_PRICE = "value>0";

		String SELECTION_NOT_SYNCHRONIZED = "synchronized=0";
	}

	/**
	 * Commas and '#' both become decimal points, and then three forms are accepted. A product such
	 * as "2*1,5" gives 3.0, a quotient such as "10/4" gives 2.5, and a plain number may contain
	 * minus signs.
	 */
	public static Float getPriceValueFromText(String value) {
		Float price;
		value = value.replace(',', '.');
		value = value.replace('#', '.');

		if (value.matches("^[0-9\\.]+\\*[0-9\\.]+$")) {
			price = Float.parseFloat(value.substring(0, value.indexOf("*")));
			price *= Float.parseFloat(value.substring(value.indexOf("*") + 1, value.length()));
		}
		else if (value.matches("^[0-9\\.]+\\/[0-9]+$")) {
			price = Float.parseFloat(value.substring(0, value.indexOf("/")));
			Float divider = Float.parseFloat(value.substring(value.indexOf("/") + 1, value.length()));
			// A zero divisor is replaced by 1, so "5/0" yields 5.0.
			if (divider == 0) // Avoid division by zero
				divider = 1f;
			price /= divider;
		}
		else if (value.matches("^[\\-0-9\\.]+$")) {
			price = Float.parseFloat(value);
		}
		else {
			// Any other input, such as text with spaces or letters, throws. parseFloat also throws
			// for strings that match a pattern but are not numbers, such as "1.2.3".
			throw new NumberFormatException();
		}

		return price;
	}

	public static final Creator<Price> CREATOR = new Creator<Price>() {
		
		@Override
		public Price[] newArray(int size) {
			return new Price[size];
		}
		
		@Override
		public Price createFromParcel(Parcel source) {
			return new Price(source);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(createdAt);
		dest.writeLong(updateAt);
		dest.writeLong(shopId);
		dest.writeString(currency);
		dest.writeInt(value);
		// The Parcel constructor reads this flag to decide whether a Shop follows.
		dest.writeByte((byte) (shop == null ? 0 : 1));
		if(shop != null) {
			dest.writeParcelable(shop, flags);
		}
		dest.writeString(shop_logo);
		dest.writeString(shop_name);
		dest.writeInt(group_count);
		dest.writeString(url);
		dest.writeString(shippingInfo);
		dest.writeInt(shippingPrice);
	}

	@Override
	public int hashCode() {
		// Adds the url's hash to the value, and a null url adds 0; for example, a price of 199
		// with no url hashes to 199.
		int hash = value;
		hash += url == null ? 0 : url.hashCode();
		return hash;
	}
	
	public static boolean isValid(int value) {
		return value >= Price.MIN_PRICE && value <= Price.MAX_PRICE;
	}
}
