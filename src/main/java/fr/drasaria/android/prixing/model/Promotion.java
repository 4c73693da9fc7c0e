package fr.drasaria.android.prixing.model;

import android.database.Cursor;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A catalogue promotion, built from an API object or from a row of the promotions list query.
 * Prices are in cents and dates in epoch seconds.
 */
public class Promotion {

	/** "-30%" or "30%": an immediate discount on the normal price. */
	private static final Pattern MECA_PERCENT = Pattern.compile("^-?\\s*(\\d+)\\s*%$");
	/** "2+1": N bought, M free. */
	private static final Pattern MECA_FREE = Pattern.compile("^(\\d+)\\s*\\+\\s*(\\d+)$");
	/** "2eme a -50%" and the like: the Nth unit at a discount. */
	private static final Pattern MECA_NTH = Pattern.compile("^(\\d+)\\s*[^\\d%]*?-\\s*(\\d+)\\s*%$");

	public long id;
	public long catalogueId;
	public long categoryId;
	public String title;
	public String description;
	public String mecanique;
	public String shopName;
	public String urlImgSmall;
	public String urlImgBig;
	public String urlImgBrand;
	public String urlImgChain;
	public int priceNormal;
	public int pricePromo;
	public long dateStart;
	public long dateEnd;
	public int page;
	public boolean isExpired;
	/** Set by the screens that let the user pick promotions. */
	public boolean selected;

	/**
	 * Promotion columns in table order, so title is at 3.
	 */
	public interface Query {
		String[] PROJECTION = new String[] {
				"_id", // 0
				"created_at", // 1
				"updated_at", // 2
				"title", // 3
				"description", // 4
				"price_normal", // 5
				"price_promo", // 6
				"currency", // 7
				"url_image_small", // 8
				"url_image_big", // 9
				"url_image_brand", // 10
				"rank", // 11
				"mecanique", // 12
				"category_id" // 13
		};
	}

	/**
	 * The result of a promotion mechanic: the unit price it gives.
	 */
	public static class Mecanique {
		public int pricePromo;
	}

	/**
	 * Reads an API promotion object (keys of PrixingContract.Promotions.buildDataFromApi). id and
	 * title are required.
	 */
	public Promotion(JSONObject json) throws JSONException {
		id = json.getLong("id");
		title = json.getString("title");
		categoryId = json.optLong("category_id");
		description = json.optString("description", null);
		priceNormal = json.optInt("price_normal");
		pricePromo = json.optInt("price_promo");
		urlImgSmall = json.optString("url_image_small", null);
		urlImgBig = json.optString("url_image_big", null);
		urlImgBrand = json.optString("url_image_brand", null);
		mecanique = json.optString("meca", null);
	}

	/**
	 * Reads a row of PromotionsListActivity.PromotionsQuery. In single mode the cursor uses
	 * PROJECTION_SIMPLE, which stops at the expired column (12); otherwise it uses
	 * PROJECTION_WITH_SHOP_NAME, which adds chain logo (15), category id (16) and shop name (17).
	 */
	public Promotion(Cursor cursor, boolean singleMode) {
		id = cursor.getLong(0);
		title = cursor.getString(1);
		description = cursor.getString(2);
		urlImgSmall = cursor.getString(3);
		priceNormal = cursor.getInt(4);
		pricePromo = cursor.getInt(5);
		dateStart = cursor.getLong(6);
		dateEnd = cursor.getLong(7);
		urlImgBig = cursor.getString(8);
		urlImgBrand = cursor.getString(9);
		page = cursor.getInt(10);
		mecanique = cursor.getString(11);
		isExpired = cursor.getInt(12) == 1;
		if (!singleMode) {
			urlImgChain = cursor.getString(15);
			categoryId = cursor.getLong(16);
			shopName = cursor.getString(17);
		}
	}

	/**
	 * Gives the unit price of a mechanic, from the normal price in cents. Recognised forms are
	 * "-30%" (discount), "2+1" (N bought, M free) and "2eme a -50%" (the Nth unit discounted, the
	 * price spread over the N units). An empty or unknown mechanic, or no normal price, gives
	 * pricePromo unchanged. For example ("2+1", 0, 300) gives 200.
	 */
	public static Mecanique parseMecanique(String mecanique, int pricePromo, int priceNormal) {
		Mecanique result = new Mecanique();
		result.pricePromo = pricePromo;
		if (TextUtils.isEmpty(mecanique) || priceNormal <= 0) {
			return result;
		}
		String meca = mecanique.trim().toLowerCase();
		Matcher matcher = MECA_PERCENT.matcher(meca);
		if (matcher.matches()) {
			int percent = Integer.parseInt(matcher.group(1));
			if (percent <= 100) {
				result.pricePromo = Math.round(priceNormal * (100 - percent) / 100f);
			}
			return result;
		}
		matcher = MECA_FREE.matcher(meca);
		if (matcher.matches()) {
			int bought = Integer.parseInt(matcher.group(1));
			int free = Integer.parseInt(matcher.group(2));
			if (bought > 0) {
				result.pricePromo = Math.round(priceNormal * bought / (float) (bought + free));
			}
			return result;
		}
		matcher = MECA_NTH.matcher(meca);
		if (matcher.matches()) {
			int units = Integer.parseInt(matcher.group(1));
			int percent = Integer.parseInt(matcher.group(2));
			if (units > 0 && percent <= 100) {
				result.pricePromo = Math.round(priceNormal * (units - percent / 100f) / units);
			}
		}
		return result;
	}
}
