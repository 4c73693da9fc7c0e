/*
 * Models one advertising banner read from a JSON object, with three image URLs for different
 * screen widths and a click action URL. The constructor and toJSONObject use the same keys, so a
 * saved banner can be rebuilt from its own output. getUrlImage picks the image variant from the
 * current screen width. onClick records a click trace first, then opens the action URL with a view
 * intent only when the app's URI matcher returns -1.
 */
package fr.drasaria.beamy.type;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.util.PrixingUriMatcher;
import fr.drasaria.beamy.PrixingApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class Banner {
	
	/* Constants */
	protected static final String ID = "id";
	protected static final String URL_BANNER_720 = "url_720";
	protected static final String URL_BANNER_480 = "url_480";
	protected static final String URL_BANNER_320 = "url_320";
	protected static final String URL_CLICK = "action";
	
	/* Attributes */
	private int mId;
	private String mUrlBanner720;
	private String mUrlBanner480;
	private String mUrlBanner320;
	private String mUrlClick;
	
	/**
	 * Every key is required: getInt and getString throw JSONException when a key is absent, so one
	 * missing field rejects the whole banner.
	 */
	public Banner(JSONObject banner) throws JSONException {
		mId = banner.getInt(ID);
		mUrlBanner720 = banner.getString(URL_BANNER_720);
		mUrlBanner480 = banner.getString(URL_BANNER_480);
		mUrlBanner320 = banner.getString(URL_BANNER_320);
		mUrlClick = banner.getString(URL_CLICK);
	}
	
	/**
	 * Writes back under the same key constants the constructor reads, so passing the result to the
	 * constructor yields an equal banner.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(ID, mId);
    	json.put(URL_BANNER_720, mUrlBanner720);
    	json.put(URL_BANNER_480, mUrlBanner480);
    	json.put(URL_BANNER_320, mUrlBanner320);
    	json.put(URL_CLICK, mUrlClick);
		return json;
	}
	
	public String getUrlImage() {
		return getUrlImage(PrixingApplication.getInstance());
	}

	/**
	 * Width above 480 gives the 720 URL, above 320 the 480 URL, otherwise the 320 URL; for example
	 * 600 gives url_720, exactly 480 gives url_480, and 320 gives url_320.
	 */
	public String getUrlImage(Context context) {
		String url = null;
		if (DeviceManager.getScreenWidth(context) > 480) {
			url = mUrlBanner720;
		}
		else if (DeviceManager.getScreenWidth(context) > 320) {
			url = mUrlBanner480;
		}
		else {
			url = mUrlBanner320;
		}
		return url;
	}

	public int getId() {
		return mId;
	}
	
	public void onClick(Activity activity) {
		PrixingUriMatcher matcher = PrixingUriMatcher.fromActivity(activity);
    	// The trace is posted before matching, so a click is counted even when opening the link
    	// later fails.
    	PrixingApplication.getInstance().getApiRunner().postTrace("Display", mId, "click");
    	// -1: no in-app handler matched, open the link externally
    	if(matcher.match(mUrlClick) == -1) {
    		try {
	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrlClick));
	            activity.startActivity(intent);
			}
			catch (Exception e) {
				PrixingApplication.getInstance().reportError(e);
			}
    	}
	}
}
