/*
 * Holds one badge read from a JSON object, exposed through getters and setters; toJSONObject
 * writes the same keys back. The date travels as seconds in JSON and is kept as a Date in
 * milliseconds. Progress defaults to -1 when absent, which hasProgress uses to tell whether a
 * progress value was given.
 */
package fr.drasaria.beamy.type;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>Model class Badge.</p>
 *
 */
public class Badge {
	protected static final String BADGE = "badge";
	protected static final String NAME = "name";
	protected static final String DATE = "date";
	protected static final String INFO = "info";
	protected static final String URL_IMAGE = "url_image";
	protected static final String URL_IMAGE_BIG = "url_image_big";
	protected static final String TYPE = "type";
	protected static final String COUNT = "count";
	protected static final String PROGRESS = "progress";
	
	public static final String EDITOR = "editeur";
	
	public static final int NORMAL = 0;
	public static final int GOLD = 1;
	public static final int SPECIAL = 2;

	private Date mDate;
	private String mBadge;
	private String mName;
	private String mInfo;
	private String mUrlImage;
	private String mUrlImageBig;
	private int mType;
	private int mCount;
	private int mProgress;

	public String getBadgeCode() {
		return mBadge;
	}

	public void setBadge(String badge) {
		this.mBadge = badge;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getInfo() {
		return mInfo;
	}

	public void setInfo(String info) {
		this.mInfo = info;
	}

	public String getUrlImage() {
		return mUrlImage;
	}

	public void setUrlImage(String urlImage) {
		this.mUrlImage = urlImage;
	}

	public String getUrlImageBig() {
		return mUrlImageBig;
	}

	public void setUrlImageBig(String urlImageBig) {
		this.mUrlImageBig = urlImageBig;
	}

	public Date getDate() {
		return mDate;
	}
	
	/**
	 * Formats with the day/month/year pattern. mDate is set only through setDate, so a date must
	 * have been loaded first.
	 */
	public String getDateFormat() {

	    SimpleDateFormat curDateFormat = new SimpleDateFormat("dd/MM/yyyy");
	    return curDateFormat.format(mDate);
		
	}
	
	/**
	 * Takes seconds since the epoch and multiplies by 1000 for Date; for example, 1000 seconds
	 * becomes 1000000 ms.
	 */
	public void setDate(long date) {
		this.mDate = new Date((long)date*1000);
	}
	
	public int getType() {
		return mType;
	}
	
	public int getCount() {
		return mCount;
	}
	
	public int getProgress() {
		return mProgress;
	}

	/**
	 * True for any progress of 0 or more; the constructor stores -1 when the key is absent.
	 */
	public boolean hasProgress() {
		return mProgress >= 0;
	}
	
	/**
	 * badge, name, info, url_image and url_image_big are required, and getString throws
	 * JSONException when one is missing. date, type and count are optional; when absent they leave
	 * null and 0.
	 */
	public Badge(JSONObject json) throws JSONException {
		setBadge(json.getString(BADGE));
		setName(json.getString(NAME));
		setInfo(json.getString(INFO));
		setUrlImage(json.getString(URL_IMAGE));
		setUrlImageBig(json.getString(URL_IMAGE_BIG));
		if (json.has(DATE)) {
			setDate(json.getLong(DATE));
		}
		if (json.has(TYPE)) {
			mType = json.getInt(TYPE);
		}
		if (json.has(COUNT)) {
			mCount = json.getInt(COUNT);
		}
		if (json.has(PROGRESS)) {
			mProgress = json.getInt(PROGRESS);
		} else {
			mProgress = -1;
		}
		
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(BADGE, getBadgeCode());
		json.put(NAME, getName());
		json.put(INFO, getInfo());
		json.put(URL_IMAGE, getUrlImage());
		json.put(URL_IMAGE_BIG, getUrlImageBig());
		// Divides milliseconds by 1000 to write seconds, matching setDate, and leaves out the date
		// key when no date is set. Progress is always written, -1 included.
		if (getDate() != null) json.put(DATE, getDate().getTime() / 1000);
		json.put(TYPE, mType);
		json.put(COUNT, mCount);
		json.put(PROGRESS, mProgress);
		
		return json;
	}
	
}
