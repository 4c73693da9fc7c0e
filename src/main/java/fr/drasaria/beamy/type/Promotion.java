/*
 * A Pod that also carries promotion data read from optional JSON keys: normal and promo prices,
 * brand image, currency, a fullscreen flag and a list of stores. The stores are sorted by
 * ascending distance right after parsing. getUrlImageChain relies on that sort to take the nearest
 * store's logo. toJSONObject writes the same keys back, so the result can be parsed again by this
 * constructor.
 */
package fr.drasaria.beamy.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promotion extends Pod {

	public class PromoStore {
		int id;
		String name;
	}
	
    protected static final String PRICE_NORMAL = "price_normal";
    protected static final String PRICE_PROMO = "price_promo";
    protected static final String URL_IMAGE_BRAND = "url_image_brand";
    protected static final String SHOPS = "shops";
    protected static final String NAME = "name";
    protected static final String CURRENCY = "currency";
    protected static final String FULLSCREEN = "fullscreen";
    
    private float mPriceNormal;
    private float mPricePromo;
    private ArrayList<Store> mStores;
	private String mUrlImageBrand;
	private String mCurrency;
	private boolean mFullscreen = false; 
	
    public Promotion(JSONObject jsonObject) throws JSONException {
    	super(jsonObject);
    	mType = 3;
    	
    	if (jsonObject.has(PRICE_NORMAL)) {
			mPriceNormal = (float)jsonObject.getDouble(PRICE_NORMAL);
		}
    	if (jsonObject.has(PRICE_PROMO)) {
    		mPricePromo = (float)jsonObject.getDouble(PRICE_PROMO);
    	}
    	// The list is created even without SHOPS, so getStores never returns null and
    	// getUrlImageChain can check its size.
    	mStores = new ArrayList<Store>();
    	if (jsonObject.has(SHOPS)) {
    		JSONArray jsonArrayStores = jsonObject.getJSONArray(SHOPS);
    		for (int i = 0; i < jsonArrayStores.length(); i++) {
    			mStores.add(new Store(jsonArrayStores.getJSONObject(i)));
    		}
    		// Nearest stores first
    		Comparator<Store> comparator = new Comparator<Store>() {
				@Override
				public int compare(Store object1, Store object2) {
					// Store.getDistance returns 0 when the distance is unknown, so such stores
					// sort first. For example, distances 2.5, missing and 1.0 end up ordered as
					// missing, 1.0, 2.5.
					return object1.getDistance().compareTo(object2.getDistance());
				}
    	    };
    	    
    		Collections.sort(mStores, comparator);
    	}

    	if (jsonObject.has(URL_IMAGE_BRAND)) {
    		mUrlImageBrand = jsonObject.getString(URL_IMAGE_BRAND);
    	}
    	if (jsonObject.has(CURRENCY)) {
    		mCurrency = jsonObject.getString(CURRENCY);
    	}

    	if (jsonObject.has(FULLSCREEN)) {
    		// Only the integer 1 counts as true, and any other number leaves the flag false.
    		mFullscreen = jsonObject.getInt(FULLSCREEN)==1;
    	}
    }
    
    public boolean isFullScreen() {
    	return mFullscreen;
    }
    
    public boolean hasNormalPrice() {
    	return mPriceNormal > 0;
    }
    
    public String getNormalPriceFormat() {
    	return Price.getPriceFormat(mPriceNormal, mCurrency);
    }
    
    public String getPromoPriceFormat() {
    	return Price.getPriceFormat(mPricePromo, mCurrency);
    }
    
    public ArrayList<Store> getStores() {
    	return mStores;
    }
    
    public String getUrlImageBrand() {
    	return mUrlImageBrand;
    }
    
    public String getUrlImageChain() {
    	// Returns an empty string when there are no stores. Otherwise it returns the logo of the
    	// nearest store, which Store.getUrlLogo takes from its chain when the store has one.
    	return mStores.size() == 0 ? "" : mStores.get(0).getUrlLogo();
    }
    
    @Override
    public JSONObject toJSONObject() throws JSONException {
    	JSONObject jsonObject = super.toJSONObject();
    	jsonObject.put(PRICE_NORMAL, mPriceNormal);
    	jsonObject.put(PRICE_PROMO, mPricePromo);
    	jsonObject.put(URL_IMAGE_BRAND, mUrlImageBrand);
    	jsonObject.put(CURRENCY, mCurrency);
    	jsonObject.put(FULLSCREEN, mFullscreen?1:0);
    	
    	JSONArray jsonArrayStores = new JSONArray();
    	for (Store store : mStores) {
			jsonArrayStores.put(store.toJSONObject());
		}
    	jsonObject.put(SHOPS, jsonArrayStores);

    	return jsonObject;
    }
}
