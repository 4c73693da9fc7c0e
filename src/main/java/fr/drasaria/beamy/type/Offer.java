/*
 * A refund offer parsed from JSON. It holds an id, a validity window in epoch seconds, a grace
 * period in days, display strings, a value in hundredths of the currency unit, and the codes it
 * applies to. Every key is optional on parse, and currency defaults to EUR. The scanned code and
 * the zone can be set after parsing. toJSONObject writes every field except the scanned code and
 * the checked flag.
 */
package fr.drasaria.beamy.type;

import android.graphics.Rect;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Offer {
	
	protected static final String ID = "id";
	protected static final String DATE_START = "date_start";
	protected static final String DATE_END = "date_end";
	protected static final String URL_IMAGE = "url_image";
	protected static final String URL_LOGO = "url_logo";
	protected static final String TITLE = "title";
	protected static final String BRAND = "brand";
	protected static final String STATUS = "status";
	protected static final String DESCRIPTION = "description";
	protected static final String VALUE = "value";
	protected static final String CURRENCY = "currency";
	protected static final String EANS = "eans";
	protected static final String ZONE = "zone";
	protected static final String GRACE = "grace_period";

	private long mId;
	/**
	 * Both dates are epoch seconds, which the getters multiply by 1000.
	 */
	private long mDateStart;
	private long mDateEnd;
	
	private String mUrlImage;
	private String mUrlLogo;
	private String mTitle;
	private String mZone;
	private String mBrand;
	private String mStatus;
	private String mDescription;
	/**
	 * Days of grace, which only getEffectiveEndTimestamp adds to the end date.
	 */
	private int mGrace;
	
	/**
	 * An amount in hundredths, so 150 is shown as 1.50.
	 */
	private int mValue;
	private String mCurrency;
	private String mScannedEan;

	public boolean checked = true;
	private ArrayList<String> mEans;
	
	private static final long NB_SECONDS_IN_DAY = 24*3600;
	
	public Offer() {
		mEans = new ArrayList<String>();
	}
	
	public long getId() {
		return mId;
	}
	
	/**
	 * Encodes the rectangle as left-top-width-height, so Rect(10, 20, 110, 70) gives
	 * "10-20-100-50". A null rectangle leaves the previous zone unchanged.
	 */
	public void setZone(Rect r) {
		if (r != null) {
			StringBuffer buf = new StringBuffer();
			buf.append(r.left);
			buf.append("-");
			buf.append(r.top);
			buf.append("-");
			buf.append(r.width());
			buf.append("-");
			buf.append(r.height());
			mZone = buf.toString();
		}
	}
	
	public String getZone() {
		return mZone;
	}
	
	public void setScannedEan(String ean) {
		mScannedEan = ean;
	}
	
	public String getScannedEan() {
		return mScannedEan;
	}
	
	public String getDateStartFormat() {
		SimpleDateFormat  curFormater = new SimpleDateFormat("dd/MM/yy");
		// Seconds are scaled to milliseconds before formatting as day/month/two-digit year.
		return curFormater.format(mDateStart*1000);
	}
	
	public String getDateEndFormat() {
		SimpleDateFormat  curFormater = new SimpleDateFormat("dd/MM/yy");
		return curFormater.format(mDateEnd*1000);
	}
	
	public long getStartTimestamp() {
		return mDateStart*1000;
	}
	
	public long getEffectiveEndTimestamp() {
		// The day count is widened to long through NB_SECONDS_IN_DAY. An end of 1000 s with 2 days
		// of grace gives (1000 + 172800) × 1000 = 173800000 ms.
		return (mDateEnd + mGrace*NB_SECONDS_IN_DAY)*1000;
	}

	/**
	 * Works in seconds against the raw window, without the grace period. Both bounds are
	 * inclusive.
	 */
	public boolean checkDateValidity(Date d) {
		long timestamp = d.getTime()/1000;
		if (timestamp < mDateStart) return false;
		if (timestamp > mDateEnd) return false;
		return true;
	}
	
	public String getUrlImage() {
		return mUrlImage;
	}
	public String getUrlLogo() {
		return mUrlLogo;
	}
	public String getTitle() {
		return mTitle;
	}
	public String getBrand() {
		return mBrand;
	}
	public String getDescription() {
		return mDescription;
	}
	public int getValue() {
		return mValue;
	}
	
	public String getCurrency() {
		return mCurrency;
	}
	
	/**
	 * Divides by 100 and prints two decimals, so 250 gives "2.50 €". Only a null or EUR currency
	 * gets the euro sign; other currencies get a trailing space and no symbol.
	 */
	public static String getValueFormat(int value, String currency) {
		if (currency == null || currency.equals("EUR")) {
			return String.format("%.2f €", (float)value/100);
		} else {
			return String.format("%.2f ", (float)value/100);			
		}
	}
	
	public String getValueFormat() {
		return getValueFormat(mValue, mCurrency);
	}
	
	public String getValueFullFormat() {
		StringBuffer buf = new StringBuffer();
		buf.append(getValueFormat());
		buf.append(" ");
		// Values above 100 use the plural resource; 100 or less use the singular.
		if (mValue > 100) {
			buf.append(Beamy.getInstance().getResources().getString(R.string.rembourses));
		} else {
			buf.append(Beamy.getInstance().getResources().getString(R.string.rembourse));
		}
		return buf.toString();
	}
	
	public int getEansCount() {
		return mEans == null ? 0 : mEans.size();
	}
	
	public String getEansList() {
		StringBuffer buf = new StringBuffer();
		for (String e: mEans) {
			buf.append(e);
			buf.append(",");
		}
		// Remove the trailing separator
		if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
		return buf.toString();
	}
	
	public Offer(JSONObject jsonOffer) throws JSONException {
		// Runs the no-argument constructor first so that mEans exists before codes are appended.
		this();
		
		if (jsonOffer.has(ID)) {
			mId = jsonOffer.getLong(ID);
		}
		
		if (jsonOffer.has(DATE_START)) {
			mDateStart = jsonOffer.getLong(DATE_START);
		}
		if (jsonOffer.has(DATE_END)) {
			mDateEnd = jsonOffer.getLong(DATE_END);
		}
		
		if (jsonOffer.has(URL_IMAGE)) {
			mUrlImage = jsonOffer.getString(URL_IMAGE);
		}
		if (jsonOffer.has(URL_LOGO)) {
			mUrlLogo = jsonOffer.getString(URL_LOGO);
		}
		if (jsonOffer.has(TITLE)) {
			mTitle = jsonOffer.getString(TITLE);
		}
		if (jsonOffer.has(BRAND)) {
			mBrand = jsonOffer.getString(BRAND);
		}
		if (jsonOffer.has(DESCRIPTION)) {
			mDescription = jsonOffer.getString(DESCRIPTION);
		}

		if (jsonOffer.has(VALUE)) {
			mValue = jsonOffer.getInt(VALUE);
		}
		if (jsonOffer.has(STATUS)) {
			mStatus = jsonOffer.getString(STATUS);
		}
		if (jsonOffer.has(CURRENCY)) {
			mCurrency = jsonOffer.getString(CURRENCY);
		} else {
			mCurrency = "EUR"; // Default
		}
		
		if (jsonOffer.has(EANS)) {
			JSONArray s = jsonOffer.getJSONArray(EANS);
			for (int j=0; j < s.length(); j++) {
				mEans.add(s.getString(j));
			}
		}
		if (jsonOffer.has(ZONE)) {
			mZone = jsonOffer.getString(ZONE);
		}
		if (jsonOffer.has(GRACE)) {
			mGrace = jsonOffer.getInt(GRACE);
		}
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject o = new JSONObject();
		o.put(ID, mId);
		o.put(DATE_START, mDateStart);
		o.put(DATE_END, mDateEnd);
		o.put(URL_IMAGE, mUrlImage);
		o.put(URL_LOGO, mUrlLogo);
		o.put(TITLE, mTitle);
		o.put(BRAND, mBrand);
		o.put(STATUS, mStatus);
		o.put(DESCRIPTION, mDescription);
		o.put(VALUE, mValue);
		o.put(CURRENCY, mCurrency);
		
		JSONArray a = new JSONArray();
		for (String s: mEans) {
			a.put(s);
		}
		o.put(EANS, a);
		o.put(ZONE, mZone);
		o.put(GRACE, mGrace);

		return o;
	}

}
