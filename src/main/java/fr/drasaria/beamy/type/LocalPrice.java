/*
 * Extends Price with an optional user and an optional nested list of local prices, each parsed
 * recursively from the "prices" array. Distance and map point are read through the store and are
 * null without one. toJSONObject writes the user in its light form and writes the nested list only
 * when it exists.
 */
package fr.drasaria.beamy.type;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalPrice extends Price {
	
	protected static final String USER = "user";
	protected static final String PRICES = "prices";
	
	private User mUser;
	private ArrayList<LocalPrice> mPrices;
	
	public String getDistanceFormat() {
		return getStore() == null ? null : getStore().getDistanceFormat();
	}
	
	public Float getDistance() {
		return getStore() == null ? null  : getStore().getDistance();
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User user) {
		mUser = user;
	}
	
	public ArrayList<LocalPrice> getPrices() {
		return mPrices;
	}
	
	public GeoPoint getGeoPoint() {
		return getStore() != null ? getStore().getGeoPoint() : null;
	}

	public LocalPrice() { 
	}
	
	public LocalPrice(JSONObject o) throws JSONException {
		super(o);
		if(o.has(USER)) setUser(new User(o.getJSONObject(USER)));
		if (o.has(PRICES)) {
			// When the key is absent, mPrices stays null, so getPrices can return null.
			mPrices = new ArrayList<LocalPrice>();
			JSONArray a = o.getJSONArray(PRICES);
			for (int i=0; i < a.length(); i++) {
				mPrices.add(new LocalPrice(a.getJSONObject(i)));
			}
		}
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject o = super.toJSONObject();
		if (getUser() != null) o.put(USER, getUser().toJSONObjectLight());
		if (mPrices != null) {
			JSONArray a = new JSONArray();
			for (LocalPrice l: mPrices) {
				a.put(l.toJSONObject());
			}
			o.put(PRICES, a);
		}
		return o;
	}

}
