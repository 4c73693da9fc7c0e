/*
 * Holds one list or map item read leniently from JSON: a missing text field becomes null and a
 * missing number becomes 0. toJSONObject writes the same keys back, so a Pod can be rebuilt from
 * its own output. The type is neither written nor read by the JSON constructor. The getters format
 * values for display: the distance to two decimals, dates as day/month/year, and day counts
 * against the current clock.
 */
package fr.drasaria.beamy.type;

import com.google.android.maps.GeoPoint;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the pods list and map show: a store (type 0), a deal (1) or a promotion (3). Dates are Unix
 * seconds, as in Offer; the distance is in km.
 */
public class Pod {

	protected static final String ID = "id";
	protected static final String TITLE = "title";
	protected static final String DESCRIPTION = "description";
	protected static final String LATITUDE = "lat";
	protected static final String LONGITUDE = "lng";
	protected static final String DISTANCE = "distance";
	protected static final String URL_IMAGE_SMALL = "url_image_small";
	protected static final String URL_IMAGE_BIG = "url_image_big";
	protected static final String URL_IMAGE_SOURCE = "url_image_source";
	protected static final String DATE_START = "date_start";
	protected static final String DATE_END = "date_end";

	/**
	 * In seconds, not milliseconds, because the dates are Unix seconds.
	 */
	private static final long ONE_DAY = 24 * 3600;

	/**
	 * This class never assigns the type. A Pod built here reports 0 unless a subclass or
	 * same-package code sets it.
	 */
	protected int mType;
	private long mId;
	private String mTitle;
	private String mDescription;
	private float mLat;
	private float mLng;
	private float mDistance;
	private String mUrlImageSmall;
	private String mUrlImageBig;
	private String mUrlImageSource;
	private long mDateStart;
	private long mDateEnd;

	protected Pod() {
	}

	public Pod(JSONObject json) throws JSONException {
		mId = json.optLong(ID);
		mTitle = json.optString(TITLE, null);
		mDescription = json.optString(DESCRIPTION, null);
		mLat = (float) json.optDouble(LATITUDE, 0);
		mLng = (float) json.optDouble(LONGITUDE, 0);
		mDistance = (float) json.optDouble(DISTANCE, 0);
		mUrlImageSmall = json.optString(URL_IMAGE_SMALL, null);
		mUrlImageBig = json.optString(URL_IMAGE_BIG, null);
		mUrlImageSource = json.optString(URL_IMAGE_SOURCE, null);
		mDateStart = json.optLong(DATE_START);
		mDateEnd = json.optLong(DATE_END);
	}

	public JSONObject toJSONObject() throws JSONException {
		// JSONObject.put with a null value removes the key. Null strings are therefore left out,
		// and the constructor reads them back as null.
		JSONObject json = new JSONObject();
		json.put(ID, getId());
		json.put(TITLE, getTitle());
		json.put(DESCRIPTION, mDescription);
		json.put(LATITUDE, getLat());
		json.put(LONGITUDE, getLng());
		json.put(DISTANCE, getDistance());
		json.put(URL_IMAGE_SMALL, getUrlImageSmall());
		json.put(URL_IMAGE_BIG, mUrlImageBig);
		json.put(URL_IMAGE_SOURCE, mUrlImageSource);
		json.put(DATE_START, mDateStart);
		json.put(DATE_END, mDateEnd);
		return json;
	}

	public int getType() {
		return mType;
	}

	public long getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public float getLat() {
		return mLat;
	}

	public float getLng() {
		return mLng;
	}

	public GeoPoint getGeoPoint() {
		// GeoPoint takes microdegrees. The int cast truncates each product toward zero.
		return new GeoPoint((int) (getLat() * 1E6), (int) (getLng() * 1E6));
	}

	public float getDistance() {
		return mDistance;
	}

	public String getDistanceFormat() {
		// Formats in the default locale, so the separator may be a comma: 1.234 gives "1.23 km" or
		// "1,23 km".
		return String.format("%.2f km", getDistance());
	}

	public String getUrlImageSmall() {
		return mUrlImageSmall;
	}

	public String getUrlImageBig() {
		return mUrlImageBig;
	}

	public String getUrlImageSource() {
		return mUrlImageSource;
	}

	public String getDateStartFormat() {
		// Multiplying seconds by 1000 gives the milliseconds DateFormat expects, shown in the
		// default time zone. A missing date (0) shows the epoch day.
		return new SimpleDateFormat("dd/MM/yy").format(mDateStart * 1000);
	}

	public String getDateEndFormat() {
		return new SimpleDateFormat("dd/MM/yy").format(mDateEnd * 1000);
	}

	/** Whole days until the start, 0 once it has started. */
	public int getDaysBeforeStart() {
		// Ceiling division. A start 1 second ahead gives (1 + 86399) / 86400 = 1, and one 1.5 days
		// ahead gives 2. Past starts come out at 0 or below and are clamped to 0.
		return (int) Math.max(0, (mDateStart - System.currentTimeMillis() / 1000 + ONE_DAY - 1) / ONE_DAY);
	}

	/** Whole days left until the end, 0 once it has ended. */
	public int getDaysBeforeEnd() {
		// Floor division. 1.5 days left gives 1, and less than a day gives 0, the same as an ended
		// pod.
		return (int) Math.max(0, (mDateEnd - System.currentTimeMillis() / 1000) / ONE_DAY);
	}
}
