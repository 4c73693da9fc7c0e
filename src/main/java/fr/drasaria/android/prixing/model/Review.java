package fr.drasaria.android.prixing.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product review as sent in "product_reviews": id, user_name, content, created_at (seconds) and
 * rating (1 to 5). The current user's vote on it travels under "vote" in the cached product data.
 */
public class Review implements Parcelable {

	public long id;
	public String username;
	public String content;
	public long date;
	public int rating;
	public ReviewRating reviewRating = ReviewRating.NONE;

	/**
	 * The current user's vote on a review, with the API values: 0 up, 1 down, 2 flagged, and -1
	 * for no vote.
	 */
	public enum ReviewRating {
		NONE(-1),
		POSITIVE(0),
		NEGATIVE(1),
		FLAGGED(2);

		private final int mValue;

		private ReviewRating(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}

		/**
		 * Any value that is not a known vote gives NONE.
		 */
		public static ReviewRating valueOf(int value) {
			for (ReviewRating rating : values()) {
				if (rating.mValue == value) {
					return rating;
				}
			}
			return NONE;
		}
	}

	public Review() {
	}

	/**
	 * Missing keys leave the defaults (0, null, no vote).
	 */
	public Review(JSONObject json) {
		id = json.optLong("id");
		username = json.optString("user_name", null);
		content = json.optString("content", null);
		date = json.optLong("created_at");
		rating = json.optInt("rating");
		reviewRating = ReviewRating.valueOf(json.optInt("vote", -1));
	}

	private Review(Parcel src) {
		id = src.readLong();
		username = src.readString();
		content = src.readString();
		date = src.readLong();
		rating = src.readInt();
		reviewRating = ReviewRating.valueOf(src.readInt());
	}

	public void setVote(int vote) {
		reviewRating = ReviewRating.valueOf(vote);
	}

	/**
	 * Same keys as the constructor reads, the vote included, so a cached card keeps its votes.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("user_name", username);
		json.put("content", content);
		json.put("created_at", date);
		json.put("rating", rating);
		json.put("vote", reviewRating.getValue());
		return json;
	}

	public JSONObject toJson() throws JSONException {
		return toJSONObject();
	}

	public static final Creator<Review> CREATOR = new Creator<Review>() {

		@Override
		public Review[] newArray(int size) {
			return new Review[size];
		}

		@Override
		public Review createFromParcel(Parcel source) {
			return new Review(source);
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
		dest.writeString(username);
		dest.writeString(content);
		dest.writeLong(date);
		dest.writeInt(rating);
		dest.writeInt(reviewRating.getValue());
	}
}
