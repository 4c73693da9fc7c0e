package fr.drasaria.beamy;

import android.content.SharedPreferences;

import com.facebook.android.Facebook;

import fr.drasaria.beamy.api.HttpApi;
import fr.drasaria.beamy.type.FidCard;
import fr.drasaria.beamy.type.Store;
import fr.drasaria.beamy.type.User;
import fr.drasaria.beamy.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed access to the values kept in the default SharedPreferences. The settings rows of
 * PreferencesListActivity and DeviceManager write some of the same keys (push, search radius,
 * beep and vibrate on scan), so both versions of the app read the same settings.
 * The user, the checked-in store and the fidcards are kept as JSON and restored into the Beamy
 * instance. Every write is committed at once.
 */
public class BeamyPreferences {

	private static final String TAG = "BeamyPreferences";

	// Keys shared with PreferencesListActivity and DeviceManager
	private static final String PREFS_PUSH = "preferences_accepte_push";
	private static final String PREFS_SEARCH_RADIUS = "preferences_local_radius";
	private static final String PREFS_BEEP_ON_SCAN = "preferences_scan_bip";
	private static final String PREFS_VIBRATE_ON_SCAN = "preferences_scan_vibrate";

	private static final String PREFS_GEOLOCATION = "preferences_geolocalisation";
	private static final String PREFS_LOCATION_MODE = "location_mode";
	private static final String PREFS_SORT_LOCAL_PRICES_BY_PRICE = "sort_local_prices_by_price";
	private static final String PREFS_SORT_REVIEW_BY_DATE = "sort_review_by_date";
	private static final String PREFS_VERSION_CODE = "version_code";
	private static final String PREFS_LAST_PING_SERVER = "last_ping_server";

	private static final String PREFS_STORE_FAVORITES = "store_favorites_id";
	private static final String PREFS_OFFER_FAVORITES = "offer_favorites_id";
	private static final String PREFS_SEARCH_HISTORY = "search_history";

	private static final String PREFS_USER = "user";
	private static final String PREFS_CHECKED_IN_STORE = "checked_in_store";
	private static final String PREFS_FIDCARDS = "fidcards";

	private static final String PREFS_FACEBOOK_TOKEN = "facebook_access_token";
	private static final String PREFS_FACEBOOK_EXPIRES = "facebook_access_expires";
	private static final String PREFS_TWITTER_TOKEN = "twitter_token";
	private static final String PREFS_TWITTER_TOKEN_SECRET = "twitter_token_secret";

	/**
	 * 1 = here, 2 = checked-in store, 3 = favorite stores (see LocationPickerActivity).
	 */
	private static final int DEFAULT_LOCATION_MODE = 1;
	private static final int DEFAULT_SEARCH_RADIUS = 20;

	private final SharedPreferences mPreferences;

	public BeamyPreferences(SharedPreferences preferences) {
		mPreferences = preferences;
	}

	// Generic values

	/**
	 * Stores the value with the putter matching its type: String, Integer, Long, Boolean or
	 * Float. A null value removes the key, any other type is stored as its toString().
	 */
	public void setKey(String key, Object value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof String) {
			editor.putString(key, (String) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			editor.putString(key, value.toString());
		}
		editor.commit();
	}

	public void clearKey(String key) {
		mPreferences.edit().remove(key).commit();
	}

	/**
	 * Returns null when the key is unset.
	 */
	public String getString(String key) {
		return mPreferences.getString(key, null);
	}

	/**
	 * Returns 0 when the key is unset.
	 */
	public int getInt(String key) {
		return mPreferences.getInt(key, 0);
	}

	/**
	 * Returns 0 when the key is unset.
	 */
	public long getLong(String key) {
		return mPreferences.getLong(key, 0L);
	}

	// Settings

	public boolean acceptPush() {
		return mPreferences.getBoolean(PREFS_PUSH, true);
	}

	public boolean isBeepOnScan() {
		return mPreferences.getBoolean(PREFS_BEEP_ON_SCAN, true);
	}

	public boolean isVibrateOnScan() {
		return mPreferences.getBoolean(PREFS_VIBRATE_ON_SCAN, false);
	}

	/**
	 * The radius in km as text, as the API expects it. The settings screen stores it as an int.
	 */
	public String getSearchRadius() {
		return String.valueOf(mPreferences.getInt(PREFS_SEARCH_RADIUS, DEFAULT_SEARCH_RADIUS));
	}

	public boolean isGeoLocationAuthorized() {
		return mPreferences.getBoolean(PREFS_GEOLOCATION, true);
	}

	public int getLocationMode() {
		return mPreferences.getInt(PREFS_LOCATION_MODE, DEFAULT_LOCATION_MODE);
	}

	public void setLocationMode(int mode) {
		mPreferences.edit().putInt(PREFS_LOCATION_MODE, mode).commit();
	}

	public boolean isSortLocalPricesByPrice() {
		return mPreferences.getBoolean(PREFS_SORT_LOCAL_PRICES_BY_PRICE, false);
	}

	public void setSortLocalPricesByPrice(boolean byPrice) {
		mPreferences.edit().putBoolean(PREFS_SORT_LOCAL_PRICES_BY_PRICE, byPrice).commit();
	}

	public boolean isSortReviewByDate() {
		return mPreferences.getBoolean(PREFS_SORT_REVIEW_BY_DATE, true);
	}

	public void setSortReviewByDate(boolean byDate) {
		mPreferences.edit().putBoolean(PREFS_SORT_REVIEW_BY_DATE, byDate).commit();
	}


	/**
	 * Server time of the last ping, as sent back by the server. 0 until one is stored.
	 */
	public long getLastPingServer() {
		return mPreferences.getLong(PREFS_LAST_PING_SERVER, 0L);
	}

	public void setLastPingServer(long lastPing) {
		mPreferences.edit().putLong(PREFS_LAST_PING_SERVER, lastPing).commit();
	}

	// API token (the same key HttpApi uses)

	public String getApiAccessToken() {
		return mPreferences.getString(HttpApi.ACCESS_TOKEN, null);
	}

	/**
	 * A null token removes it.
	 */
	public void setApiAccessToken(String token) {
		setKey(HttpApi.ACCESS_TOKEN, token);
	}

	// Favorites, kept as comma-separated ids ("3,7,12")

	private List<String> getIds(String key) {
		String ids = mPreferences.getString(key, null);
		List<String> list = new ArrayList<String>();
		if (ids != null && ids.length() > 0) {
			list.addAll(Arrays.asList(ids.split(",")));
		}
		return list;
	}

	private void setIds(String key, List<String> ids) {
		StringBuilder builder = new StringBuilder();
		for (String id : ids) {
			if (builder.length() > 0) {
				builder.append(',');
			}
			builder.append(id);
		}
		mPreferences.edit().putString(key, builder.toString()).commit();
	}

	private void addId(String key, String id) {
		List<String> ids = getIds(key);
		if (!ids.contains(id)) {
			ids.add(id);
			setIds(key, ids);
		}
	}

	private void removeId(String key, String id) {
		List<String> ids = getIds(key);
		if (ids.remove(id)) {
			setIds(key, ids);
		}
	}

	public boolean isStoreInFavorites(int storeId) {
		return getIds(PREFS_STORE_FAVORITES).contains(String.valueOf(storeId));
	}

	public void addStoreToFavorites(int storeId) {
		addId(PREFS_STORE_FAVORITES, String.valueOf(storeId));
	}

	public void removeStoreFromFavorites(int storeId) {
		removeId(PREFS_STORE_FAVORITES, String.valueOf(storeId));
	}

	public boolean isOfferInFavorites(long offerId) {
		return getIds(PREFS_OFFER_FAVORITES).contains(String.valueOf(offerId));
	}

	public void addOfferToFavorites(long offerId) {
		addId(PREFS_OFFER_FAVORITES, String.valueOf(offerId));
	}

	public void removeOfferFromFavorites(long offerId) {
		removeId(PREFS_OFFER_FAVORITES, String.valueOf(offerId));
	}

	public void clearOfferFavorites() {
		clearKey(PREFS_OFFER_FAVORITES);
	}

	// Search history, kept as a JSON array, oldest first

	public List<String> getSearchHistory() {
		List<String> history = new ArrayList<String>();
		String json = mPreferences.getString(PREFS_SEARCH_HISTORY, null);
		if (json != null) {
			try {
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); i++) {
					history.add(array.getString(i));
				}
			} catch (JSONException e) {
				Logger.log(TAG, "unreadable search history", e);
			}
		}
		return history;
	}

	private void setSearchHistory(List<String> history) {
		JSONArray array = new JSONArray();
		for (String query : history) {
			array.put(query);
		}
		mPreferences.edit().putString(PREFS_SEARCH_HISTORY, array.toString()).commit();
	}

	/**
	 * A query already in the history moves to the end, so the list holds each query once.
	 */
	public void addToSearchHistory(String query) {
		List<String> history = getSearchHistory();
		history.remove(query);
		history.add(query);
		setSearchHistory(history);
	}

	public void removeFromSearchHistory(String query) {
		List<String> history = getSearchHistory();
		if (history.remove(query)) {
			setSearchHistory(history);
		}
	}

	// User, check-in and fidcards of the Beamy instance



	public void clearUser() {
		clearKey(PREFS_USER);
	}



	public void clearCheckedInStore() {
		clearKey(PREFS_CHECKED_IN_STORE);
	}



	public void clearFidcards() {
		clearKey(PREFS_FIDCARDS);
	}

	public void saveUser() {
		try {
			User user = Beamy.getInstance().getUser_2();
			setKey(PREFS_USER, user == null ? null : user.toJSONObject().toString());
		} catch (JSONException e) {
			Logger.log(TAG, "user not saved", e);
		}
	}

	public void restoreUser() {
		String json = getString(PREFS_USER);
		try {
			if (json != null) Beamy.getInstance().setUser(new User(new JSONObject(json)), false);
		} catch (JSONException e) {
			Logger.log(TAG, "unreadable user", e);
		}
	}

	public void saveCheckedInStore() {
		try {
			Store store = Beamy.getInstance().getCheckinStore();
			setKey(PREFS_CHECKED_IN_STORE, store == null ? null : store.toJSONObject().toString());
		} catch (JSONException e) {
			Logger.log(TAG, "checked-in store not saved", e);
		}
	}

	public void restoreCheckedInStore() {
		String json = getString(PREFS_CHECKED_IN_STORE);
		try {
			if (json != null) Beamy.getInstance().checkIn(new Store(new JSONObject(json)), false);
		} catch (JSONException e) {
			Logger.log(TAG, "unreadable checked-in store", e);
		}
	}

	public void saveFidCards() {
		try {
			setKey(PREFS_FIDCARDS, Beamy.getInstance().getFidCardsJSONArray().toString());
		} catch (JSONException e) {
			Logger.log(TAG, "fidcards not saved", e);
		}
	}

	public void restoreFidcards() {
		Beamy beamy = Beamy.getInstance();
		beamy.resetFidCards();
		String json = getString(PREFS_FIDCARDS);
		try {
			JSONArray cards = new JSONArray(json == null ? "[]" : json);
			for (int i = 0; i < cards.length(); i++) beamy.addFidCard(new FidCard(cards.getJSONObject(i)));
		} catch (JSONException e) {
			Logger.log(TAG, "unreadable fidcards", e);
		}
	}

	/**
	 * True once after each install or update: the version code is stored for the next call.
	 */
	public boolean isNewVersion() {
		int versionCode = Beamy.getInstance().getVersionCode();
		if (getInt(PREFS_VERSION_CODE) == versionCode) return false;
		setKey(PREFS_VERSION_CODE, versionCode);
		return true;
	}

	// Social networks

	public void saveFacebook(Facebook facebook) {
		mPreferences.edit()
			.putString(PREFS_FACEBOOK_TOKEN, facebook.getAccessToken())
			.putLong(PREFS_FACEBOOK_EXPIRES, facebook.getAccessExpires())
			.commit();
	}

	/**
	 * Puts the saved token and its expiry back on the session. Nothing happens when none is saved.
	 */
	public void restoreFacebook(Facebook facebook) {
		String token = mPreferences.getString(PREFS_FACEBOOK_TOKEN, null);
		if (token != null) {
			facebook.setAccessToken(token);
			facebook.setAccessExpires(mPreferences.getLong(PREFS_FACEBOOK_EXPIRES, 0L));
		}
	}

	public void clearFacebook() {
		mPreferences.edit()
			.remove(PREFS_FACEBOOK_TOKEN)
			.remove(PREFS_FACEBOOK_EXPIRES)
			.commit();
	}

	/**
	 * Removes the token pair written by fr.drasaria.beamy.twitter.Twitter.
	 */
	public void clearTwitter() {
		mPreferences.edit()
			.remove(PREFS_TWITTER_TOKEN)
			.remove(PREFS_TWITTER_TOKEN_SECRET)
			.commit();
	}
}
