package fr.drasaria.android.prixing.model;

import fr.drasaria.beamy.PrixingApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One user's ratings of a shop, from the "shop_reviews" array of GET v4/shops/{id}/reviews. The
 * keys are those of Synchronizer.Api.ShopReviews.
 */
public class ShopReview {

	public String userName;
	public float qualityRating;
	public float cleanRating;
	public float accessRating;
	/** Epoch seconds, read from "updated_at". */
	public long createdAt;

	/**
	 * Parses the array text. Text that is not a JSON array of objects gives null, which the list
	 * shows as empty.
	 */
	public static ShopReview[] buildFromJson(String json) {
		try {
			JSONArray array = new JSONArray(json);
			ShopReview[] reviews = new ShopReview[array.length()];
			for (int i = 0; i < reviews.length; i++) {
				JSONObject object = array.getJSONObject(i);
				ShopReview review = new ShopReview();
				review.userName = object.optString("user_name", null);
				review.qualityRating = (float) object.optDouble("quality_rating", 0);
				review.cleanRating = (float) object.optDouble("clean_rating", 0);
				review.accessRating = (float) object.optDouble("access_rating", 0);
				review.createdAt = object.optLong("updated_at");
				reviews[i] = review;
			}
			return reviews;
		} catch (JSONException e) {
			PrixingApplication.getInstance().reportExceptionToCapptain(e);
			return null;
		}
	}
}
