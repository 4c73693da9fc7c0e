/*
 * Groups local prices and updates three things on each add: the cheapest entry and the nearest and
 * farthest store distances. It also takes the first store's logo when none was given. Distances
 * are in kilometres and shown in metres below 1 km. Serialization writes only the prices array. A
 * group rebuilt from JSON therefore has no name, and its logo and bounds come from re-adding each
 * price.
 */
package fr.drasaria.beamy.type;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalPriceGroup {
	
	private String mUrlLogo;
	private String mName;
	private ArrayList<LocalPrice> mPrices;
	private LocalPrice mBestPrice;
	/**
	 * The starting bounds let the first add replace both: a store closer than 100000 becomes the
	 * minimum, and any distance above 0 becomes the maximum.
	 */
	private Float mMinDist = 100000f;
	private Float mMaxDist = 0f;
	
	public LocalPriceGroup(String urlLogo, String name) {
		mUrlLogo = urlLogo;
		mName = name;
		mPrices = new ArrayList<LocalPrice>();
	}
	
	public LocalPriceGroup(JSONObject o) throws JSONException {
		mPrices = new ArrayList<LocalPrice>();

		JSONArray prices = o.getJSONArray(LocalPrice.PRICES);
		for (int i = 0; i < prices.length(); i++) {
			add(new LocalPrice(prices.getJSONObject(i)));
		}
	}
	
	public String getUrlLogo() {
		return mUrlLogo;
	}
	
	public String getName() {
		return mName;
	}

	public ArrayList<LocalPrice> getPrices() {
		return mPrices;
	}
	
	public LocalPrice getPrice(int position) {
		return mPrices.get(position);
	}
	
	public int count() {
		return mPrices == null ? 0 : mPrices.size();
	}
	
	/**
	 * Rescans the whole list for the lowest price, because add only compares against the current
	 * best. An empty list leaves the best price null.
	 */
	public void resetBestPrice() {
		mBestPrice = null;
		for (LocalPrice l: mPrices) {
			if (mBestPrice == null || l.getPrice() < mBestPrice.getPrice()) {
				mBestPrice = l;
			}
		}
	}
	
	public void add(LocalPrice lp) {
		mPrices.add(lp);		
		if (mBestPrice == null || lp.getPrice() < mBestPrice.getPrice()) mBestPrice = lp;
		// Every added price must have a store, since its distance and logo are read here.
		if (lp.getStore().getDistance() < mMinDist) mMinDist = lp.getStore().getDistance();
		if (lp.getStore().getDistance() > mMaxDist) mMaxDist = lp.getStore().getDistance();
		
		if (mUrlLogo == null) mUrlLogo = lp.getStore().getUrlLogo();
	}

	public String getMaxDistance() {
		return formatDistance(mMaxDist);
	}
	
	public String getMinDistance() {
		return formatDistance(mMinDist);
	}
	
	private String formatDistance(float distKm) {
		// 0.35 becomes 350 and prints "350m". 2.5 becomes 2500 and prints "2.5km".
		int dist = (int)(distKm*1000);
		return dist >= 1000 ? String.format("%.1fkm", distKm) : String.format("%dm", dist);
	}

	public LocalPrice getBestPrice() {
		return mBestPrice;
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject o = new JSONObject();
		JSONArray a = new JSONArray();
		for (LocalPrice l: mPrices) {
			a.put(l.toJSONObject());
		}
		o.put(LocalPrice.PRICES, a);
		return o;
	}

}
