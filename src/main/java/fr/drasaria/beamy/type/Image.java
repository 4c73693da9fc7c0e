/*
 * Holds one product picture: its URL, pixel size, size code, score and numeric source. An instance
 * is built either from a JSON object or from a bitmap. The JSON path leaves a missing width or
 * height at 0 and takes a missing source from the URL. The bitmap path also writes the bitmap to
 * the shared image cache under the URL it builds. toJSONObject writes all six fields under the
 * same keys the JSON constructor reads first.
 */
package fr.drasaria.beamy.type;

import android.graphics.Bitmap;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.BeamySettings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Image {
	private String mUrl;
	private int mWidth;
	private int mHeight;
	private int mScore;
	private String mSize;
	private int mSource;
	
	public static final boolean DEBUG = false;
	
	private static final String URL = "url";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String SIZE = "size";
	private static final String SCORE = "score";
	private static final String SOURCE = "source";
	
	public static final int SMALL = 0;
	public static final int LARGE = 1;
	public static final int EXTRA_LARGE = 2;
	
	public static final String TAG = "Image";

	public String getUrl() {
		return mUrl;
	}
	public void setUrl(String url) {
		mUrl = url;
	}
	public int getWidth() {
		return mWidth;
	}
	public void setWidth(int width) {
		mWidth = width;
	}
	public int getHeight() {
		return mHeight;
	}
	public void setHeight(int height) {
		mHeight = height;
	}
	
	public String getSize() {
		return mSize;
	}
	public void setSize(String size) {
		mSize = size;
	}
	public void setScore(int score) {
		mScore = score;
	}
	public int getScore() {
		return mScore;
	}
	
	/**
	 * A 0 in either dimension means the size is unknown, so a fixed area is chosen by size code.
	 * "S" gives 22500, "L" gives 160000, and anything else, null included, gives 640000. For
	 * example, 0x300 with size "L" returns 160000.
	 */
	public int getArea() {
		if (mWidth*mHeight == 0) {
			return "S".equals(mSize) ? 22500 : "L".equals(mSize) ? 160000 : 640000;
		} else {
			return mWidth*mHeight;
		}
	}

	/**
	 * Finds the first /img/p/<digits>/ segment in the URL and returns the digits as an int, so
	 * ".../img/p/42/a.jpg" gives 42. With no match it returns 0. A null URL, or digits too long
	 * for an int, throws.
	 */
	public int extractSource() {
		Pattern p = Pattern.compile("\\/img\\/p\\/([0-9]+)\\/");
		Matcher m = p.matcher(mUrl);
		return m.find() ? Integer.valueOf(m.group(1)) : 0;
	}

	public int getSource() {
		return mSource;
	}

	public void setSource(int source) {
		mSource = source;
	}

	/**
	 * url is required. size falls back to the "type" key and throws when both are absent. A width
	 * or height that is not an int is stored as 0 instead of failing, unlike score and source.
	 */
	public Image(JSONObject o) throws JSONException {
		setUrl(o.getString(URL));
		if (o.has(WIDTH)) {
			try {
				setWidth(o.getInt(WIDTH));
			} catch (JSONException ex) {
				setWidth(0);
			}
		}
		if (o.has(HEIGHT)) {
			try {
				setHeight(o.getInt(HEIGHT));
			} catch (JSONException ex) {
				setHeight(0);
			}
		}
		if (o.has(SIZE)) {
			setSize(o.getString(SIZE));
		} else {
			if (o.has("type")) {
				setSize(o.getString("type"));
			} else {
				throw new JSONException("SIZE absent dans type Image: " + o.toString());
			}
		}
		if (o.has(SCORE)) {
			setScore(o.getInt(SCORE));
		} else {
			setScore(0);
		}
		if (o.has(SOURCE)) {
			setSource(o.getInt(SOURCE));
		} else {
			// Must follow setUrl, since extractSource reads mUrl.
			setSource(extractSource());
		}
	}

	/**
	 * Score becomes 1 only when isPrixing; otherwise it keeps the default 0.
	 */
	public Image(String ean, String size, Bitmap b, int source, boolean isPrixing) {
		setUrl(BeamySettings.buildImageUrl(ean, size, source));
		setSize(size);
		setWidth(b.getWidth());
		setHeight(b.getHeight());
		setSource(source);
		if (isPrixing) setScore(1);

		// The cache key is the URL set above, so setUrl must run before this write.
		Beamy.getInstance().getImageLoader().writeBitmapToCache(getUrl(), b);
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject o = new JSONObject();
		o.put(URL, getUrl());
		o.put(WIDTH, getWidth());
		o.put(HEIGHT, getHeight());
		o.put(SIZE, getSize());
		o.put(SCORE, getScore());
		o.put(SOURCE, getSource());
		
		return o;
	} 
}
