/*
 * Adds place, link, discount and category-image fields to Pod. Each is read from JSON only when
 * its key is present, and toJSONObject adds them to the object that Pod's toJSONObject returns.
 */
package fr.drasaria.beamy.type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Class Deal.</p>
 *
 */
public class Deal extends Pod {

	protected static final String PLACE_NAME = "place_name";
	protected static final String PLACE_ADDRESS = "place_address";
	protected static final String PLACE_CITY = "place_city";
	protected static final String PLACE_ZIP = "place_zip";
	protected static final String PLACE_TELEPHONE = "place_phone";
	protected static final String LINK = "link";
	protected static final String DISCOUNT = "discount";
	protected static final String CATEGORY_IMAGE = "category_image";

	private String mPlaceName;
	private String mPlaceAddress;
	private String mPlaceCity;
	private String mPlaceZip;
	private String mPlaceTelephone;
	private String mLink;
	private int mDiscount;
	private String mCategoryImage;

	public String getPlaceName() {
		return mPlaceName;
	}

	public String getPlaceAddress() {
		return mPlaceAddress;
	}

	public String getPlaceCity() {
		return mPlaceCity;
	}

	public String getPlaceZip() {
		return mPlaceZip;
	}

	/**
	 * Falls back to the inherited source image url when no category image was given.
	 */
	public String getUrlImageCategory() {
		return mCategoryImage != null ? mCategoryImage: getUrlImageSource();
	}

	public String getPlaceTelephone() {
		// An empty phone string is reported as null, so callers check a single value for no phone.
		return mPlaceTelephone != null && mPlaceTelephone.length() == 0 ? null : mPlaceTelephone;
	}

	public boolean isLinkUrl() {
		return mLink != null && (mLink.startsWith("http://") || mLink.startsWith("https://"));
	}

	public String getLink() {
		return mLink;
	}

	public String getDiscount() {
		// A discount of 30 yields "-30%"; 0 or less, including a missing key, gives null.
		return mDiscount > 0 ? "-" + mDiscount + "%" : null;
	}

	public Deal(JSONObject json) throws JSONException {
		super(json);

		// Set after super(json), so it replaces whatever type the inherited constructor stored.
		mType = 1;

		if (json.has(PLACE_NAME))
			mPlaceName = json.getString(PLACE_NAME);
		if (json.has(PLACE_ADDRESS))
			mPlaceAddress = json.getString(PLACE_ADDRESS);
		if (json.has(PLACE_CITY))
			mPlaceCity = json.getString(PLACE_CITY);
		if (json.has(PLACE_ZIP))
			mPlaceZip = json.getString(PLACE_ZIP);
		if (json.has(PLACE_TELEPHONE))
			mPlaceTelephone = json.getString(PLACE_TELEPHONE);
		if (json.has(LINK))
			mLink = json.getString(LINK);
		if (json.has(DISCOUNT))
			mDiscount = json.getInt(DISCOUNT);
		if (json.has(CATEGORY_IMAGE))
			mCategoryImage = json.getString(CATEGORY_IMAGE);
	}

	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = super.toJSONObject();

		// org.json's put removes the key for a null value, so fields never read are simply absent.
		// Discount is always written, 0 included.
		json.put(PLACE_NAME, mPlaceName);
		json.put(PLACE_ADDRESS, mPlaceAddress);
		json.put(PLACE_ZIP, mPlaceZip);
		json.put(PLACE_CITY, mPlaceCity);
		json.put(PLACE_TELEPHONE, mPlaceTelephone);
		json.put(LINK, mLink);
		json.put(DISCOUNT, mDiscount);
		json.put(CATEGORY_IMAGE, mCategoryImage);

		return json;
	}

}
