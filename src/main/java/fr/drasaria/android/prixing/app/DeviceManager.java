/*
 * Keeps one process-wide object that holds device identity and user settings in the app's default
 * SharedPreferences. get builds it on first call from the application context. The constructor
 * resolves a device id (the system ANDROID_ID, else a stored or newly generated UUID) and reloads
 * the id saved by setCapptainDeviceId. Most other methods are thin reads and writes of preference
 * keys, with each write committed at once. The shop check-in methods also query the content
 * provider and send a data-changed broadcast, and the filter methods keep id sets as comma-joined
 * strings under a key the caller chooses.
 */
package fr.drasaria.android.prixing.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import fr.drasaria.android.prixing.ShopsActivity;
import fr.drasaria.android.prixing.config.Build;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.model.List;
import fr.drasaria.android.prixing.model.Shop;
import fr.drasaria.android.prixing.model.SyncableModel;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.service.Synchronizer;
import fr.drasaria.android.prixing.util.ArraysUtils;

import java.util.ArrayList;
import java.util.Date;

public class DeviceManager {
    private static final String LOG_TAG = DeviceManager.class.getSimpleName();

    /**
     * Single shared instance, created lazily under the class lock in get.
     */
    private static DeviceManager sInstance;

    /**
     * Key of the fallback device id that setDeviceId writes once and reads on later launches.
     */
    private final static String PREFS_UNIQUE_ID = "unique_id";
    public static final String PREFS_PUSH = "preferences_accepte_push";
    private static final String PREFS_REFERRER = "referrer";
    public static final String LOCAL_SEARCH_RADIUS = "preferences_local_radius";
    public static final String PREFS_CAPPTAIN_ID = "prefs:capptain:id";
    private static final String PREFS_CHECKIN_SHOP_ID = "prefs:checkin:shop_id";
    private static final String PREFS_CHECKIN_SHOP_NAME = "prefs:checkin:shop_name";
    private static final String PREFS_CHECKIN_LIST_UUID = "prefs:checkin:list_uuid";
    private static final String PREFS_CHECKIN_LIST_NAME = "prefs:checkin:list_name";

    private static final String PREFS_FLASHLIGHT = "prefs:flashlight";
    /**
     * Public keys such as these can be passed as prefsName to getFilteredIds and its related
     * methods, which store ids joined by commas.
     */
    public static final String PREFS_FILTERS_CATEGORIES_SHOPS = "prefs:filters:shops_categories";
    public static final String PREFS_FILTERS_CHAINS_CATALOGUES = "prefs:filters:catalogues_chains";
    public static final String PREFS_CATALOGUES_FAVORITES = "prefs:catalogues:favorites";
    public static final String PREFS_FIDCARDS_PINCODE = "prefs:fidcards:pincode";
    public static final String PREFS_FIDCARDS_LAST_UNLOCK = "prefs:fidcards:last_unlock";
    public static final String PREFS_USE_MACRO = "prefs:macro";
    public static final String PREFS_USE_CONTINUOUS_FOCUS = "prefs:continuous_focus";
    public static final String PREFS_DEVMODE = "prefs:devmode";
    /** Base address of the back end ("http://host:port/api/"); when unset, each client keeps its own. */
    public static final String PREFS_API_BASE_URL = "prefs:api_base_url";
    /** Base address of the web image search (no "/" at its end: its paths start with one); when unset, the code's own. */
    public static final String PREFS_IMAGE_SEARCH_BASE_URL = "prefs:image_search_base_url";
    public static final String PREFS_NO_IMAGE_WHEN_SLOW_CONNECTION = "prefs:no_image_when_slow_connection";
    public static final boolean PREFS_NO_IMAGE_WHEN_SLOW_CONNECTION_DEFAULT = true;

    /**
     * Five minutes in milliseconds (5 × 60 × 1000 = 300000); shouldUnlockFidcards asks for the
     * pincode again once more time than this has passed since the last unlock.
     */
    private static final long DELAY_BEFORE_RELOCKING = 5 * 60 * 1000L;

    private final Context mContext;
    private final SharedPreferences mPreferences;

    /**
     * Null until an id is stored; setCapptainDeviceId uses null here to detect the first
     * assignment.
     */
    private String mCapptainDeviceId;
    private String mDeviceId;

    /**
     * Synchronized so that two threads cannot both build an instance; the Context passed after the
     * first call is not used.
     */
    public static synchronized DeviceManager get(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceManager(context);
        }
        return sInstance;
    }

    private DeviceManager(Context applicationContext) {
        // Keeping the application context rather than the caller's Activity lets the singleton
        // outlive any screen without holding on to it.
        this.mContext = applicationContext.getApplicationContext();
        this.mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        setDeviceId();
        restoreCapptainId();
    }

    /**
     * Resolves mDeviceId in three steps: the system ANDROID_ID, then the id stored under
     * PREFS_UNIQUE_ID, then a new UUID that is saved so that later launches reuse it.
     */
    private void setDeviceId() {
        mDeviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Missing or known shared ANDROID_ID: fall back to a locally stored unique id
        if (mDeviceId == null || "9774d56d682e549c".equals(mDeviceId)) {
            mDeviceId = mPreferences.getString(PREFS_UNIQUE_ID, null);
        }

        // Reached on first use only when the system id is unusable; commit writes synchronously,
        // so the id is on disk before the constructor returns.
        if (mDeviceId == null) {
            mDeviceId = SyncableModel.generateUuid();
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(PREFS_UNIQUE_ID, mDeviceId);
            editor.commit();
        }
    }

    public void setAcceptPush(boolean accept) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PREFS_PUSH, accept);
        editor.commit();
    }

    public boolean acceptPush() {
        // Push counts as accepted until setAcceptPush(false) has been stored.
        return mPreferences.getBoolean(PREFS_PUSH, true);
    }

    public String getReferrer() {
        return mPreferences.getString(PREFS_REFERRER, null);
    }

    public void setReferrer(String referrer) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(PREFS_REFERRER, referrer);
        editor.commit();
    }

    public String getCapptainDeviceId() {
        return mCapptainDeviceId;
    }

    /**
     * Stores the id first, then registers it with SynchronizationManager only when no id was known
     * before, so a later change of id is saved but not registered again.
     */
    public void setCapptainDeviceId(String capptainDeviceId) {
        mPreferences.edit().putString(PREFS_CAPPTAIN_ID, capptainDeviceId).commit();

        if (mCapptainDeviceId == null) {
            SynchronizationManager.get(mContext).registerCapptainId(capptainDeviceId);
        }

        mCapptainDeviceId = capptainDeviceId;
    }

    public boolean hasCapptainDeviceId() {
        return mCapptainDeviceId != null;
    }

    private void restoreCapptainId() {
        mCapptainDeviceId = mPreferences.getString(PREFS_CAPPTAIN_ID, null);
    }

    public String getCarrierName() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = telephonyManager.getNetworkOperatorName();
        return carrierName;
    }

    public String getAppInfo() {
        // Builds a semicolon-separated key=value string of the form
        // version=NAME;phone=MODEL;android=RELEASE.
        return "version=" + Build.VERSION_NAME + ";"
                + "phone=" + android.os.Build.MODEL + ";"
                + "android=" + android.os.Build.VERSION.RELEASE;
    }

    public static float getDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getDisplayWidth(Context context) {
        // Gives the width as it would be in portrait: in landscape the screen height is returned
        // instead, so a 1920x1080 landscape screen yields 1080.
        return (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) ? getScreenWidth(context) : getScreenHeight(context);
    }

    public static int getDisplayHeight(Context context) {
        // Mirror of getDisplayWidth: the same 1920x1080 landscape screen yields 1920.
        return (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) ? getScreenHeight(context) : getScreenWidth(context);
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public int getSearchRadius() {
        // Defaults to 20 when the user has never stored a radius.
        return mPreferences.getInt(LOCAL_SEARCH_RADIUS, 20);
    }

    public void checkInShop(long shopId) {
        checkInShop(shopId, false);
    }

    /**
     * With forceInDb false, the call does nothing for an id that is already checked in or is not
     * positive; forceInDb true skips that check and keeps the id even when the shop is missing
     * locally.
     */
    public void checkInShop(long shopId, boolean forceInDb) {
        if (!forceInDb && (shopId == getCheckedInShopId() || shopId <= 0))
            return;

        // The id is saved before the lookup and the old name is cleared, so readers never pair the
        // new id with the previous shop's name.
        mPreferences.edit().putLong(PREFS_CHECKIN_SHOP_ID, shopId).commit();
        mPreferences.edit().remove(PREFS_CHECKIN_SHOP_NAME).commit();

        Cursor c = mContext.getContentResolver().query(
                PrixingContract.Shops.buildShopChainCategoryUri(shopId),
                Shop.Query.PROJECTION_SHOP,
                null,
                null,
                null);
        // Column 1 of Shop.Query.PROJECTION_SHOP is stored as the shop name, and observers are
        // notified only after the name is stored.
        if (CursorUtils.moveToFirst(c)) {
            final String shopName = c.getString(1);
            mPreferences.edit().putString(PREFS_CHECKIN_SHOP_NAME, shopName).commit();
            Synchronizer.sendDataChangedBroadcast(mContext, 19);
        } else {
            // Shop not found locally: the id is dropped again and Shop.requestRemoteAndCheckIn is
            // asked to fetch it, while a forced check-in keeps the id with no name.
            if (!forceInDb) {
                mPreferences.edit().remove(PREFS_CHECKIN_SHOP_ID).commit();
                Shop.requestRemoteAndCheckIn(shopId, mContext);
            }
        }

        // Runs on both branches, including when no shop row was found.
        CursorUtils.closeQuietly(c);
    }

    public void checkOutShop() {
        // With no shop checked in (stored id 0 or absent), nothing is written and no broadcast is
        // sent.
        if (getCheckedInShopId() == 0)
            return;

        mPreferences.edit().remove(PREFS_CHECKIN_SHOP_ID).commit();
        mPreferences.edit().remove(PREFS_CHECKIN_SHOP_NAME).commit();
        Synchronizer.sendDataChangedBroadcast(mContext, 19);
    }

    public long getCheckedInShopId() {
        // 0 means no check-in; isCheckedInShop treats only positive ids as checked in.
        return mPreferences.getLong(PREFS_CHECKIN_SHOP_ID, 0);
    }

    public String getCheckedInShopName() {
        return mPreferences.getString(PREFS_CHECKIN_SHOP_NAME, null);
    }

    public boolean isCheckedInShop() {
        return getCheckedInShopId() > 0;
    }

    public void checkInList(String listUuid, String listTitle) {
        mPreferences.edit().putString(PREFS_CHECKIN_LIST_UUID, listUuid).commit();
        mPreferences.edit().putString(PREFS_CHECKIN_LIST_NAME, listTitle).commit();
    }

    public void checkOutList() {
        mPreferences.edit().remove(PREFS_CHECKIN_LIST_UUID).commit();
        mPreferences.edit().remove(PREFS_CHECKIN_LIST_NAME).commit();
    }

    public String getCheckedInListName() {
        return mPreferences.getString(PREFS_CHECKIN_LIST_NAME, null);
    }

    public String getCheckedInListUuid() {
        // When no list is stored, the list from List.getDefaultList is checked in and its uuid
        // returned, so later calls read it from preferences.
        String checkedInListUuid = mPreferences.getString(PREFS_CHECKIN_LIST_UUID, null);
        if (checkedInListUuid == null) {
            List dummyList = List.getDefaultList(mContext);
            checkInList(dummyList.uuid, dummyList.name);
            checkedInListUuid = dummyList.uuid;
        }
        return checkedInListUuid;
    }

    public boolean isCheckedInList() {
        // Goes through getCheckedInListUuid, so merely asking may check in the default list.
        return getCheckedInListUuid() != null;
    }

    public boolean isFlashlightOn() {
        return mPreferences.getBoolean(PREFS_FLASHLIGHT, false);
    }

    public void setFlashlight(boolean enabled) {
        mPreferences.edit().putBoolean(PREFS_FLASHLIGHT, enabled).commit();
    }

    public boolean shouldUseMacro() {
        return mPreferences.getBoolean(PREFS_USE_MACRO, false);
    }

    public boolean shouldUseContinuousFocus() {
        // Continuous focus defaults to on, unlike macro, which defaults to off.
        return mPreferences.getBoolean(PREFS_USE_CONTINUOUS_FOCUS, true);
    }

    public boolean isInDevelopmentMode() {
        // The preference is read but development mode is always off
        mPreferences.getBoolean(PREFS_DEVMODE, false);
        return false;
    }

    public String getApiBaseUrl(String defaultUrl) {
        // Returns defaultUrl whenever the key has never been set; getImageSearchBaseUrl follows
        // the same rule for its own key.
        return mPreferences.getString(PREFS_API_BASE_URL, defaultUrl);
    }

    public String getImageSearchBaseUrl(String defaultUrl) {
        return mPreferences.getString(PREFS_IMAGE_SEARCH_BASE_URL, defaultUrl);
    }

    public String getFilteredIds(String prefsName) {
        // Returns an empty string, not null, when nothing is stored.
        String ids = mPreferences.getString(prefsName, "");
        return ids;
    }

    public int getFilteredIdsCount(String prefsName) {
        String ids = getFilteredIds(prefsName);
        // This guard is needed because splitting an empty string yields one empty token, which
        // would count as 1; a stored "3,7,12" counts as 3.
        if (TextUtils.isEmpty(ids))
            return 0;

        String[] idsTokens = ids.split(",");

        return idsTokens.length;
    }

    /**
     * Parses the stored string into Long values with ArraysUtils.toArrayListLong; contains
     * autoboxes id to a Long, so the match is by value.
     */
    public boolean isIdFiltered(long id, String prefsName) {
        String ids = getFilteredIds(prefsName);
        String[] idsTokens = ids.split(",");
        ArrayList<Long> idsList = ArraysUtils.toArrayListLong(idsTokens);

        return idsList.contains(id);
    }

    /**
     * Reads, appends and rewrites the whole string, and nothing checks for duplicates, so adding
     * an id that is already present stores it twice.
     */
    public void addFilteredId(long id, String prefsName) {
        String ids = getFilteredIds(prefsName);
        String[] idsTokens = ids.split(",");
        ArrayList<Long> idsList = ArraysUtils.toArrayListLong(idsTokens);
        idsList.add(id);
        setFilteredIds(idsList, prefsName);
    }

    public void removeFilteredId(long id, String prefsName) {
        String ids = getFilteredIds(prefsName);
        String[] idsTokens = ids.split(",");
        ArrayList<Long> idsList = ArraysUtils.toArrayListLong(idsTokens);
        // ArrayList.remove(Object) drops only the first equal value, so an id stored twice keeps
        // one copy.
        idsList.remove(Long.valueOf(id));
        mPreferences.edit().putString(prefsName, TextUtils.join(",", idsList)).commit();
    }

    public void clearFilteredIds(String prefsName) {
        // After the key is removed, getFilteredIds returns an empty string again.
        mPreferences.edit().remove(prefsName).commit();
    }

    public void setFilteredIds(ArrayList<Long> idsList, String prefsName) {
        mPreferences.edit().putString(prefsName, TextUtils.join(",", idsList)).commit();
    }

    public boolean shouldShowOnlyCataloguesInFavoriteShops() {
        return mPreferences.getBoolean(PREFS_CATALOGUES_FAVORITES, false);
    }

    public void setShouldShowOnlyCataloguesInFavoriteShops(boolean shouldShowOnlyCataloguesInFavoriteShops) {
        mPreferences.edit().putBoolean(PREFS_CATALOGUES_FAVORITES, shouldShowOnlyCataloguesInFavoriteShops).commit();
    }

    public void requestCheckIn(Activity activityStarter, boolean withCheckoutOptions) {
        requestCheckIn(activityStarter, withCheckoutOptions, null);
    }

    /**
     * Opens ShopsActivity as a modal shop picker that checks in the chosen shop. The checkout bar
     * is requested only when a shop is already checked in and the caller asks for checkout
     * options; listUuid may be null.
     */
    public void requestCheckIn(Activity activityStarter, boolean withCheckoutOptions, String listUuid) {
        Intent pickShopIntent = new Intent(activityStarter, ShopsActivity.class);
        pickShopIntent.putExtra("fr.drasaria.beamy.extra.SHOULD_PICK_SHOP", true);
        pickShopIntent.putExtra("fr.drasaria.beamy.extra.SHOULD_CHECK_IN", true);
        pickShopIntent.putExtra("fr.drasaria.beamy.extra.LIST_UUID", listUuid);
        pickShopIntent.putExtra("fr.drasaria.beamy.extra.SHOW_CHECKOUT_BAR", this.isCheckedInShop() && withCheckoutOptions);
        pickShopIntent.putExtra(PrixingActivity.EXTRA_SHOW_AS_MODAL, true);

        activityStarter.startActivity(pickShopIntent);
    }

    public boolean isFidcardsLockOn() {
        // The lock counts as on whenever any pincode is stored; clearFidcardsPincode stores null,
        // which SharedPreferences.Editor treats as removing the key.
        return mPreferences.getString(PREFS_FIDCARDS_PINCODE, null) != null;
    }

    public void clearFidcardsPincode() {
        setFidcardsPincode(null);
        mPreferences.edit().remove(PREFS_FIDCARDS_LAST_UNLOCK).commit();
    }

    public void setFidcardsPincode(String pincode) {
        // Setting a pincode also stamps an unlock time, so a new lock does not prompt until the
        // relock delay has passed.
        setLastFidcardsUnlockTime();
        mPreferences.edit().putString(PREFS_FIDCARDS_PINCODE, pincode).commit();
    }

    public String getFidcardsPincode() {
        return mPreferences.getString(PREFS_FIDCARDS_PINCODE, null);
    }

    public void setLastFidcardsUnlockTime() {
        mPreferences.edit().putLong(PREFS_FIDCARDS_LAST_UNLOCK, new Date().getTime()).commit();
    }

    public boolean shouldUnlockFidcards() {
        long lastUnlockTime = mPreferences.getLong(PREFS_FIDCARDS_LAST_UNLOCK, 0);
        // With the lock on and the last unlock at time t, a call at t + 300001 ms returns true;
        // with no stored stamp, lastUnlockTime is 0, so any current time exceeds the delay.
        return isFidcardsLockOn() && (new Date().getTime() - lastUnlockTime) > DELAY_BEFORE_RELOCKING;
    }

    public String getDefaultCurrency() {
        // Fixed currency code; no preference is read.
        return "EUR";
    }


}
