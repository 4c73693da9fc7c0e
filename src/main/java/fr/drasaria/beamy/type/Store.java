/*
 * A store record parsed from JSON, where only the name and an id are required and everything else
 * is optional. It exposes getters and setters and is written back by toJSONObject. Several getters
 * derive their value: the logo comes from the chain when present, tel and info default to empty,
 * distance defaults to 0, and currency follows the country. Coordinates are also converted to a
 * GeoPoint or an Android Location.
 */
package fr.drasaria.beamy.type;

import android.location.Location;

import com.google.android.maps.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

public class Store {

	public static final String TAG = "Store";
	public static final boolean DEBUG = false;

	protected static final String STORE_NAME = "name";
	protected static final String URL_STORE = "url_store";
	protected static final String URL_LOGO = "url_logo";
	protected static final String IS_ONLINE = "is_online";
	protected static final String ID_STORE = "id_store";
	protected static final String ADDRESS = "address";
	protected static final String CITY = "city";
	protected static final String ZIP = "zip";
	protected static final String COUNTRY = "country"; 
	protected static final String TEL = "tel";
	protected static final String INFO = "info";
	protected static final String URL_VPC = "url_vpc";
	protected static final String LATITUDE = "lat";
	protected static final String LONGITUDE = "lng";
	protected static final String DISTANCE = "distance";
	protected static final String URL_IMG = "url_img";
	protected static final String CHAIN = "chain";
	protected static final String USER = "user";
	protected static final String PROMOTIONS_COUNT = "promotions_count";
	protected static final String ID = "id";

	private int mIdStore;
	private String mStoreName;
	private String mUrlStore;
	private String mUrlLogo;
	private boolean mIsOnline;
	private String mAddress;
	private String mZip;
	private String mCity;
	private String mCountry;
	private String mTel;
	private String mInfo;
	private String mUrlVpc;
	private String mUrlImage;	// Image vitrine
	private float mLat;
	private float mLng;
	private Float mDistance;
	
	private Chain mChain;
	private User mUser;
	private int mPromotionsCount;
	
	/**
	 * The id comes from "id_store" when present and otherwise from "id". If neither exists, getInt
	 * throws JSONException.
	 */
	public Store(JSONObject jsonObject) throws JSONException {
		// Id store
		if (jsonObject.has(ID_STORE)) {
			setIdStore(jsonObject.getInt(ID_STORE));
		} else {
			setIdStore(jsonObject.getInt(ID));
		}
		
		// Name
		setStoreName(jsonObject.getString(STORE_NAME));
		
		if (jsonObject.has(URL_STORE)) {
			setUrlStore(jsonObject.getString(URL_STORE));
		}
		
		if (jsonObject.has(IS_ONLINE)) {
			// The store is online only when the value is exactly the string "1", and absent or any
			// other value means offline.
			setIsOnline(jsonObject.getString(IS_ONLINE).equals("1")?true:false);
		} else {
			setIsOnline(false);
		}

		if (jsonObject.has(URL_LOGO)) {
			setUrlLogo(jsonObject.getString(URL_LOGO));
		}
		
		if (jsonObject.has(ADDRESS)) {
			setAddress(jsonObject.getString(ADDRESS));
		}
		
		if (jsonObject.has(ZIP)) {
			setZip(jsonObject.getString(ZIP));
		}
		
		if (jsonObject.has(CITY)) {
			setCity(jsonObject.getString(CITY));
		}
		
		if (jsonObject.has(COUNTRY)) {
			setCountry(jsonObject.getString(COUNTRY));
		}
		
		if (jsonObject.has(TEL)) {
			setTel(jsonObject.getString(TEL));
		}
		
		if (jsonObject.has(INFO)) {
			setInfo(jsonObject.getString(INFO));
		}
		
		if (jsonObject.has(URL_VPC)) {
			setUrlVpc(jsonObject.getString(URL_VPC));
		}
		
		if (jsonObject.has(URL_IMG)) {
			setUrlImage(jsonObject.getString(URL_IMG));
		}
		
		if (jsonObject.has(CHAIN)) {
			setChain(new Chain(jsonObject.getJSONObject(CHAIN)));
		}
		
		if (jsonObject.has(USER)) {
			setUser(new User(jsonObject.getJSONObject(USER)));
		}

		if (jsonObject.has(PROMOTIONS_COUNT)) {
			mPromotionsCount = jsonObject.getInt(PROMOTIONS_COUNT);
		}
		
		// Lat, lng and distance are read as strings and parsed as Float, so both numbers and
		// quoted numbers work. Text that does not parse is rethrown as JSONException.
		try {
			// Lat
			if (jsonObject.has(LATITUDE)) {
				setLat(new Float(jsonObject.getString(LATITUDE)));
			}
			
			// Lng
			if (jsonObject.has(LONGITUDE)) {
				setLng(new Float(jsonObject.getString(LONGITUDE)));
			}
			
			// Distance
			if (jsonObject.has(DISTANCE)) {
				setDistance(new Float(jsonObject.getString(DISTANCE)));
			}
		} catch (NumberFormatException e) {
			throw new JSONException("Impossible to parse lat/lng/distance value!");
		}
	}
		
	public Store() {
		super();
	}
	
	/**
	 * Every field is written, including nulls. The id goes under "id_store", so re-parsing takes
	 * the first branch of the constructor. Lat, lng and distance are written as strings to match
	 * how they are parsed.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		
		jsonObject.put(ID_STORE, getIdStore());
		jsonObject.put(STORE_NAME, getName());
		jsonObject.put(URL_STORE, getUrlStore());
		jsonObject.put(IS_ONLINE, isOnline() ? "1" : "0");
		// getUrlLogo returns the chain logo when a chain exists, so after a round trip URL_LOGO
		// holds the chain's logo.
		jsonObject.put(URL_LOGO, getUrlLogo());
		jsonObject.put(ADDRESS, getAddress());
		jsonObject.put(ZIP, getZip());
		jsonObject.put(CITY, getCity());
		jsonObject.put(COUNTRY, getCountry());
		jsonObject.put(TEL, getTel());
		jsonObject.put(INFO, getInfo());
		jsonObject.put(URL_VPC, getUrlVpc());
		jsonObject.put(URL_IMG, getUrlImage());
		if (getChain() != null) {
			jsonObject.put(CHAIN, getChain().toJSONObject());
		}
		if (getUser() != null) {
			jsonObject.put(USER, getUser().toJSONObjectLight());
		}
		jsonObject.put(LATITUDE, String.valueOf(getLat()));
		jsonObject.put(LONGITUDE, String.valueOf(getLng()));
		// getDistance is never null, so an unknown distance is written as "0.0" and reads back as
		// 0.
		jsonObject.put(DISTANCE, String.valueOf(getDistance()));

		if (mPromotionsCount > 0) {
			// The count is written only when positive, and an absent key reads back as 0.
			jsonObject.put(PROMOTIONS_COUNT, mPromotionsCount);
		}
		
		return jsonObject;
	}

	public int getPromotionsCount() {
		return mPromotionsCount;
	}
	
	public String getDistanceFormat() {
		// For example, 1.234 gives "1.23 km". String.format uses the default locale, so the
		// decimal separator may be a comma.
		return String.format("%.2f km", getDistance());
	}
	
	public String getName() {
		return mStoreName;
	}

	public void setStoreName(String storeName) {
		mStoreName = storeName;
	}

	public String getUrlStore() {
		return mUrlStore;
	}

	public void setUrlStore(String urlStore) {
		mUrlStore = urlStore;
	}

	public int getIdStore() {
		return mIdStore;
	}

	public void setIdStore(int idStore) {
		mIdStore = idStore;
	}
	
	public boolean isOnline() {
		return mIsOnline;
	}

	public void setIsOnline(boolean isOnline) {
		mIsOnline = isOnline;
	}

	public String getUrlLogo() {
		// The chain's logo takes precedence over the store's own.
		return getChain()!=null ? getChain().getUrlLogo() : mUrlLogo;
	}

	public void setUrlLogo(String urlLogo) {
		mUrlLogo = urlLogo;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public String getZip() {
		return mZip;
	}

	public void setZip(String zip) {
		mZip = zip;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		mCity = city;
	}

	public String getCountry() {
		return mCountry;
	}

	public void setCountry(String country) {
		mCountry = country;
	}

	public String getTel() {
		// A missing phone number reads as an empty string, never null.
		return mTel==null?new String():mTel;
	}

	public void setTel(String tel) {
		// The literal text "null" is stored as empty, and a null argument throws
		// NullPointerException.
		if (tel.equals("null")) {
			mTel = "";
		} else {
			mTel = tel;
		}
	}

	public String getInfo() {
		return mInfo == null?new String():mInfo;
	}

	public void setInfo(String info) {
		if (info.equals("null")) {
			mInfo = "";
		} else {
			mInfo = info;
		}
	}

	public String getUrlVpc() {
		return mUrlVpc;
	}

	public void setUrlVpc(String urlVpc) {
		mUrlVpc = urlVpc;
	}

	public String getUrlImage() {
		return mUrlImage;
	}

	public void setUrlImage(String urlImage) {
		mUrlImage = urlImage;
	}

	public float getLat() {
		return mLat;
	}

	public void setLat(float lat) {
		mLat = lat;
	}

	public float getLng() {
		return mLng;
	}

	public void setLng(float lng) {
		mLng = lng;
	}
	
	public Float getDistance() {
		// A missing distance is reported as 0, which is why such stores sort first in Promotion.
		return mDistance == null ? 0f : mDistance;
	}
	
	public void setDistance(Float distance) {
		mDistance = distance;
	}

	public GeoPoint getGeoPoint() {
		// GeoPoint takes microdegrees, so 48.85 becomes 48850000, and the int cast truncates.
		return new GeoPoint((int)(getLat()*1e6), (int)(getLng()*1e6));
	}
	
	public Location getLocation() {
		// Only latitude and longitude are set on this Location, under the provider name "passive".
		Location location = new Location("passive");
		location.setLatitude(getLat());
		location.setLongitude(getLng());
		return location;
	}
	
	public Chain getChain() {
		return mChain;
	}

	public void setChain(Chain chain) {
		mChain = chain;
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User user) {
		mUser = user;
	}
	
	public String getCurrency() {
		// Defaults to EUR and gives CHF only for an exact, case-sensitive match of "SUISSE". A
		// null country gives EUR.
		String currency = "EUR";
		if ("SUISSE".equals(mCountry)) {
			currency = "CHF";
		}
		return currency;
	}
}
