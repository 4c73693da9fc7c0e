/*
 * Base notification holding an id, a timestamp in seconds, raw content, a type code, a short URL
 * and a read flag. Built from JSON, it is always unread. Built from explicit values, it gets type
 * -1 for a subclass to replace. markAsRead records the read state through the app's data helper,
 * then sets the flag.
 */
package fr.drasaria.beamy.type;

import fr.drasaria.beamy.Beamy;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {
	private long mId;
	private long mTimestamp;
	private boolean mIsRead;
	protected String mContent;
	protected int mType;
	private String mShortUrl;
	
	public static final int TYPE_PRODUCT = 0;
	public static final int TYPE_MESSAGE = 1;
	
	protected static final String ID = "id";
	protected static final String TS = "ts";
	protected static final String CONTENT = "content";
	protected static final String TYPE = "type";
	protected static final String SHORT_URL = "short_url";

	/**
	 * All five keys are required, short_url included; a missing one throws.
	 */
	public Notification(JSONObject o) throws JSONException {
		mId = o.getLong(ID);
		mTimestamp = o.getLong(TS);
		mContent = o.getString(CONTENT);
		mType = o.getInt(TYPE);
		mShortUrl = o.getString(SHORT_URL); // SHORT_URL OBLIGATOIRE //
		mIsRead = false;
	}
	
	public Notification(long id, String content, long ts, boolean isRead, String shortUrl) {
		mId = id;
		mContent = content;
		mIsRead = isRead;
		mTimestamp = ts;
		mType = -1;
		mShortUrl = shortUrl;
	}

	public long getId() {
		return mId;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public Date getDate() {
		// The timestamp is in seconds, so it is scaled to milliseconds; for example, 60 becomes
		// 60000 ms.
		return new Date(mTimestamp*1000);
	}
	
	public String getContentString() {
		return mContent;
	}
	
	public String getShortUrl() {
		return mShortUrl;
	}
	
	public boolean hasShortUrl() {
		return mShortUrl != null && mShortUrl.length() > 0;
	}
	
	public int getType() {
		return mType;
	}
	
	public void markAsRead() {
		// The data helper is called only when the notification was still unread, so repeated calls
		// write once.
		if (!mIsRead) Beamy.getInstance().getDataHelper().markNotificationAsRead(mId);
		mIsRead = true;
	}
	
	public boolean isRead() {
		return mIsRead;
	}
}
