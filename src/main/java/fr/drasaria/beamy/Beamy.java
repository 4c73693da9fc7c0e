/*
 * Application object that builds the app's shared services when the process starts and gives them
 * to the rest of the code through getters. onApplicationProcessCreate must run before anything
 * else uses them: it stores the instance returned by getInstance, creates the HTTP API and its
 * async runner, the Facebook and Twitter clients, the location manager, the disk cache, the image
 * loader and the database helper. It then restores the API token, device id, checked-in store,
 * user and loyalty cards from preferences. The current user, checked-in store and loyalty card
 * list are held here in memory and mirrored in BeamyPreferences through explicit save and clear
 * calls. Logout, check-out, score updates, error reporting and low-memory callbacks all work
 * through this shared state.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.facebook.android.Facebook;
import com.ubikod.capptain.android.sdk.CapptainAgent;
import com.ubikod.capptain.android.sdk.CapptainApplication;

import fr.drasaria.beamy.api.AsyncApiRunner;
import fr.drasaria.beamy.api.HttpApi;
import fr.drasaria.beamy.twitter.Twitter;
import fr.drasaria.beamy.type.Badge;
import fr.drasaria.beamy.type.FidCard;
import fr.drasaria.beamy.type.InfoScan;
import fr.drasaria.beamy.type.Pod;
import fr.drasaria.beamy.type.Product;
import fr.drasaria.beamy.type.Store;
import fr.drasaria.beamy.type.User;
import fr.drasaria.beamy.util.DataHelper;
import fr.drasaria.beamy.util.DiskCache;
import fr.drasaria.beamy.util.LocatorManager;
import fr.drasaria.beamy.util.RemoteImageLoader;
import fr.drasaria.beamy.widget.StatusBox;
import fr.drasaria.beamy.widget.TitleBar;
import fr.drasaria.util.Helper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Observer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class Beamy extends CapptainApplication {
	
	/**
	 * Set in onApplicationProcessCreate, so getInstance returns null to any caller that runs
	 * before that hook.
	 */
	public static Beamy mSingleton;
	private Facebook mFacebook;
	private Twitter mTwitter;
	private User mUser;
	private Store mStore;
	private LocatorManager mLocatorManager;
	private RemoteImageLoader mImageLoader;
	private HttpApi mApi;
	private AsyncApiRunner mApiRunner;
	private TitleBar mTitleBar;
	private BeamyPreferences mPreferences;
	private DataHelper mDataHelper;
	private DiskCache mDiskCache;
	/**
	 * Never filled here; it stays null until setPods is called.
	 */
	private ArrayList<Pod> mPods;
	private String mDeviceId;
	private String mCapptainDeviceId;
	/**
	 * Guarded by synchronizing on the list object itself, so it must exist before addFidCard,
	 * getFidCards, removeFidCard or getFidCardsJSONArray run.
	 */
	private ArrayList <FidCard> mFidCards;
	/**
	 * Weak references, so registering a listener does not keep it alive; cleared entries are
	 * pruned on unregister and on low memory.
	 */
	private ArrayList <WeakReference<OnLowMemoryListener>> mLowMemoryListeners;
	private long mFavoriteListId;
	NotificationManager mNotificationManager;
	/**
	 * Incremented after each notification, so every badge gets its own notification id and
	 * PendingIntent request code, and a new badge does not replace an earlier one or its extras.
	 */
	int mNotificationId = 0;

    /**
     * Receives the process low-memory event fanned out by onApplicationProcessLowMemory.
     */
    public interface OnLowMemoryListener {
            public void onLowMemoryReceived();
    }
	
	public static final boolean DEBUG = false;
    public static final String TAG = "Prixing";
	public static final String INTENT_ACTION_CHECKED_IN = "fr.drasaria.beamy.intent.action.CHECK_IN";
	public static final String INTENT_ACTION_CHECKED_OUT = "fr.drasaria.beamy.intent.action.CHECK_OUT";
	public static final String INTENT_ACTION_LOGGED_OUT = "fr.drasaria.beamy.intent.action.LOGGED_OUT";

    public Beamy(){
    	super();
    	// -1 means the favorite list has not been created yet; getFavoriteListId replaces it on
    	// first use.
    	mFavoriteListId  = -1;
    }

    @Override
    public void onApplicationProcessCreate() {
    	// Capptain
    	super.onApplicationProcessCreate();

    	// Hook singleton
    	mSingleton = this;
    	
    	// Init preferences & values
        mLowMemoryListeners = new ArrayList<WeakReference<OnLowMemoryListener>>();
    	// Created first because the later steps (Facebook restore, Twitter, credentials, device
    	// id, user restore) all read from it.
    	mPreferences = new BeamyPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		
    	// Init API helpers
        mApi = new HttpApi(getAppInfo(), this.getBaseContext());
		mApiRunner = new AsyncApiRunner(mApi);
        mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// Loads any saved Facebook session into the new client.
		mPreferences.restoreFacebook(mFacebook);
		mTwitter = new Twitter(mPreferences);
		mLocatorManager = new LocatorManager((LocationManager)getSystemService(Context.LOCATION_SERVICE));
		
		// Init cache
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// External storage is used when it is mounted; otherwise the app's internal cache
			// directory holds the cache.
			mDiskCache = new DiskCache(new File(Environment.getExternalStorageDirectory(), "/data/fr.drasaria.beamy/cache"));
		} else {
			mDiskCache = new DiskCache(this.getCacheDir());
		}
		mImageLoader = new RemoteImageLoader(mDiskCache);
		// The square drawable is given to the loader as the bitmap for images it cannot supply.
		mImageLoader.setMissingBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.square)).getBitmap());
		
		// Init DB
		try {
			// If the helper throws IllegalArgumentException, mDataHelper stays null and
			// getDataHelper returns null.
			mDataHelper = new DataHelper(getApplicationContext());
		} catch(IllegalArgumentException e) {
			mDataHelper = null;
		}

		// NotificationManager
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Update credentials from prefs
		setApiCredentials();
		
		// Retrive unique id for device
        mDeviceId = Settings.Secure.getString(getContentResolver(),  Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID, or one equal to this fixed value, is replaced by the id saved earlier
        // under unique_id.
        if (mDeviceId == null || "9774d56d682e549c".equals(mDeviceId)){
            mDeviceId = getPreferences().getString("unique_id");
        }
        // With no usable id at all, a random UUID is made and saved under unique_id, so later
        // launches reuse the same id.
        if (mDeviceId == null) {
            mDeviceId = UUID.randomUUID().toString();
            getPreferences().setKey("unique_id", mDeviceId);
        }
        
		// init properties
		mFidCards = new ArrayList<FidCard>();
		
		// User
		mPreferences.restoreCheckedInStore();
		mPreferences.restoreUser();
		getPreferences().restoreFidcards();
    }

    public static Beamy getInstance() {
        return mSingleton;
    }
    
    /**
     * Looks the agent up again on each call instead of keeping a reference.
     */
    public CapptainAgent getCapptainAgent(){
    	return CapptainAgent.getInstance(this.getBaseContext());
    }

    /**
     * Clears the API token in memory and preferences, the user (setUser with null also drops the
     * Twitter and Facebook tokens), the saved check-in, social sessions and loyalty cards. It then
     * broadcasts LOGGED_OUT and, when an activity is given, opens the dashboard.
     */
    public void logout(Activity origin){
    	// Log out
		clearCredentials();
		setUser(null, false);
		mPreferences.clearUser();
		mPreferences.clearFacebook();
		mPreferences.clearTwitter();
		mPreferences.clearCheckedInStore();
		mPreferences.clearFidcards();
		resetFidCards();
		sendBroadcast(new Intent(INTENT_ACTION_LOGGED_OUT));
		if (origin != null){
			Intent intent = new Intent(origin, DashboardActivity.class);
			intent.putExtra("notitlebar", "true");
			intent.setAction("android.intent.action.MAIN");
			// NEW_TASK is needed because startActivity is called on the application context, not
			// on the origin activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	startActivity(intent);
		}    	
    }
    
    /**
     * Example: last_register at 10:00 and a call at 10:30 give 1,800,000 ms, which is under
     * 3,600,000, so the method returns unless force is true.
     */
    public void registerDevice(boolean force){
    	// register device every hour
    	long last_register = getPreferences().getLong("last_register");
    	Date date = new Date();
    	if (date.getTime() - last_register < 3600 * 1000 && !force){
    		return;
    	}
    	// register
    	Bundle params = new Bundle();
		String referrer = getPreferences().getString("referrer");
		if (referrer != null){
			params.putString("referrer", referrer);
		}
		// Push acceptance is sent as "t" or "f".
		params.putString("push", (getPreferences().acceptPush() ? "t" : "f"));
        if (getCapptainDeviceId() != null){
            params.putString("capptain_id", getCapptainDeviceId());
        }
		params.putString("version", getVersion());
		params.putString("build", String.valueOf(getVersionCode()));
		params.putString("phone", Build.MODEL);
		params.putString("os", "Android " + Build.VERSION.RELEASE);
    	// The response goes to a bare Handler and is not read. The timestamp below is saved as
    	// soon as the request is queued, not when it succeeds.
    	getApiRunner().requestRails("POST", "devices", params, new Handler());
    	// set last register date
    	getPreferences().setKey("last_register", date.getTime());
    }
    
    public void prepareLogin(){
    	resetFidCards();
    }

	public float getDensity(){
        return getResources().getDisplayMetrics().density;
	}
	
	public int getScreenWidth(){
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	public int getScreenHeight(){
		return getResources().getDisplayMetrics().heightPixels;
	}
	
	// Not getDeviceId: Context.getDeviceId() (API 34) returns an int under that name.
	public String getDeviceId_2(){
		// Chosen in onApplicationProcessCreate: ANDROID_ID, the saved unique_id, or a new UUID.
		return mDeviceId;
	}
	
	public String getCapptainDeviceId(){
		return mCapptainDeviceId;
	}
	
	public void setCapptainDeviceId(String device){
		// Set from outside this class; registerDevice sends capptain_id only once this is
		// non-null.
		mCapptainDeviceId = device;
	}
	
	public boolean hasCapptainDeviceId(){
		return mCapptainDeviceId != null;
	}
	
	public HttpApi getApi() {
		return mApi;
	}
	
	public AsyncApiRunner getApiRunner() {
		return mApiRunner;
	}

	public Facebook getFacebook(){
		return mFacebook;
	}
	
	public Twitter getTwitter(){
		return mTwitter;
	}
	
	public BeamyPreferences getPreferences(){
		return mPreferences;
	}

	public RemoteImageLoader getImageLoader() {
		return mImageLoader;
	}

	public Location getLastKnownLocation() {
		// Returns null when the user has not allowed geolocation; getLastKnownLocationForce below
		// ignores that setting.
		return (getPreferences().isGeoLocationAuthorized()) ? mLocatorManager.getLastKnownLocation() : null;
	}

	public Location getLastKnownLocationForce() {
		return mLocatorManager.getLastKnownLocation();
	}
	
	public void registerGpsObserver(Observer observer){
		mLocatorManager.addObserver(observer);
		// Adding an observer also starts GPS updates.
		mLocatorManager.requestGpsUpdates();
	}
	
	public void removeGpsObserver(Observer observer){
		mLocatorManager.deleteObserver(observer);
		// Removing any one observer stops all updates, even if other observers are still
		// registered.
		mLocatorManager.removeAllUpdates();
	}
	
	public LocatorManager getLocatorManager(){
		return mLocatorManager;
	}
	
	public void registerTitleBar(TitleBar bar){
		// Only one title bar is held; each call replaces the previous one. processScore shows its
		// message there.
		mTitleBar = bar;
	}
	
	public TitleBar getTitleBar(){
		return mTitleBar;
	}

	// Pods
	public ArrayList<Pod> getPods() {
		return mPods;
	}

	public void setPods(ArrayList<Pod> pods) {
		mPods = pods;
	}
	
	// Status bar notifications
	
	public void sendNotification(Badge badge) {
        // Tapping the notification opens BadgesActivity with the badge name as an extra.
        Intent notificationIntent = new Intent(this, BadgesActivity.class);
        notificationIntent.putExtra("badge", badge.getName());
        // The request code is the current notification id, so each badge gets its own
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, mNotificationId, notificationIntent, 0);

        Notification notification = new Notification(R.drawable.badge_statusbar, this.getString(R.string.nouveau_badge), System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The sound is added only when the beep-on-scan preference is on.
        if (mPreferences.isBeepOnScan()){
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        notification.setLatestEventInfo(getApplicationContext(), badge.getName(), badge.getInfo(), contentIntent);
        // Post-increment: the first notification uses id 0, the next uses 1, and so on.
        mNotificationManager.notify(mNotificationId++, notification);
	}

	// Process score updates
	
	public void processScore(String score_txt){
		// Example: a stored score of 120 and "150" received give an increase of 30, so the score
		// is saved and the plural message for 30 is shown. Receiving "100" changes nothing, and
		// nothing happens without a user.
		if (mUser != null){
			int score = Integer.valueOf(score_txt);
			int increase = score - mUser.getScore();
			if (increase > 0){
				mUser.setScore(score);
				getPreferences().saveUser();
				if (mTitleBar != null){
					mTitleBar.showNotification(
						getResources().getQuantityString(R.plurals.nouveau_score, increase, increase)
					);
				}
			}
		}
	}

	// DataBase
	
	public DataHelper getDataHelper(){
		return mDataHelper;
	}
	
	// Disk cache
	
	public DiskCache getDiskCache(){
		return mDiskCache;
	}

	// Check-Ins
	
	public void checkIn(Store store){
		// The one-argument form always persists the checked-in store.
		this.checkIn(store, true);
	}

	/**
	 * With save false, only the in-memory store changes and preferences are left as they are.
	 */
	public void checkIn(Store store, boolean save){
		mStore = store;
		if (save){
			mPreferences.saveCheckedInStore();
		}
	}

	public void checkOut(){
		mStore = null;
		// Clears memory and preferences, then tells receivers through the CHECK_OUT broadcast.
		mPreferences.clearCheckedInStore();
		sendBroadcast(new Intent(INTENT_ACTION_CHECKED_OUT));
		// Location mode 2 falls back to mode 1 once the user is no longer checked in.
		if (getPreferences().getLocationMode() == 2){
			getPreferences().setLocationMode(1);
		}
	}
	
	public boolean isUserCheckedIn(){
		return mStore != null;
	}
	
	public int getCheckedInLocationId(){
		// 0 means not checked in.
		return (mStore != null) ? mStore.getIdStore() : 0;
	}

	public String getCheckedInLocationName(){
		// Example: a store named X gives "@ X"; with no store the result is an empty string.
		return (mStore != null) ? "@ "  + mStore.getName() : "";
	}
	
	public Store getCheckinStore(){
		return mStore;
	}
	
	public void addToHistory(Product product){
        // The history entry holds the scan location (null when geolocation is not allowed), the
        // checked-in store id and label as built above, the first preferred image and the title.
        InfoScan infoScan = new InfoScan(product.getEan(), this.getLastKnownLocation(), this.getCheckedInLocationId(), this.getCheckedInLocationName(),product.getPreferredImageUrl(0),product.getTitle());
        getDataHelper().insertListEntry(infoScan);
	}
	
	// Ping: don't query server more than once an hour
	
	public boolean shouldPingServer(){
    	long last_ping = getPreferences().getLong("last_ping");
    	Date date = new Date();
    	// Strictly more than one hour since last_ping. forcePingServer sets it to 0, so the next
    	// check always passes.
    	return (date.getTime() - last_ping > 3600 * 1000);
	}
	
	public void pingServerDone(){
    	getPreferences().setKey("last_ping", new Date().getTime());
	}

	public void forcePingServer(){
    	getPreferences().setKey("last_ping", 0L);
	}
	
	public long getFavoriteListId(){
		if (mFavoriteListId == -1){
			// On the first call of the process, a list named "__favorite" is inserted and its id
			// is kept for the rest of the process.
			mFavoriteListId = getDataHelper().insertList("__favorite");
		}
		return mFavoriteListId;
	}

	// User
	
	public boolean setApiCredentials(){
        // Copies the stored token into the API and reports whether the API treats it as valid.
        mApi.setAccessToken(mPreferences.getApiAccessToken());
        return mApi.hasValidAccessToken();
	}
	
	public void setUser(User user, boolean save){
		mUser = user;
		if (save){
			getPreferences().saveUser();
		}
		// Twitter tokens are set only for a non-empty token; any other case, including a null
		// user, clears them.
		if (user != null && user.getTwitterToken() != null && user.getTwitterToken().length() > 0){
			mTwitter.setTokenWithSecret(user.getTwitterToken(), user.getTwitterTokenSecret());
		} else {
			mTwitter.clearTokens();
		}
		// A non-empty Facebook token is applied and saved to preferences; otherwise the client's
		// token is set to null.
		if (user != null && user.getFacebookAccessToken() != null && user.getFacebookAccessToken().length() > 0){
		    mFacebook.setAccessToken(user.getFacebookAccessToken());
			mPreferences.saveFacebook(mFacebook);
		} else {
		    mFacebook.setAccessToken(null);
		}
	}
	
	public int getFavoriteStoresCount(){
		// Ids are comma-separated. Example: "3,7,9" gives 3 and "3,7," gives 2, because split
		// drops trailing empty parts. A missing or empty value gives 0.
		String favorites = mPreferences.getString("store_favorites_id");
		if (favorites != null && favorites.length() > 0){
            String[] tab_favorites = favorites.split(",");
            return tab_favorites.length;
		}
		return 0;
	}
	
	// Not getUser: Context.getUser() returns a UserHandle under that name.
	public User getUser_2(){
		return mUser;
	}
	
	public boolean hasUser(){
		return (mUser != null);
	}
	
	public void addBadge(Badge badge){
		// Needs a current user; the updated user is then saved.
		mUser.addBadge(badge);
		getPreferences().saveUser();
	}
	
	// FidCards
	
	public void addFidCard(FidCard fidcard){
		// A card with the same id replaces the old one and goes to the end of the list. Breaking
		// right after the remove keeps the loop from iterating the changed list. A null card is
		// ignored.
		if (fidcard != null){
			synchronized (mFidCards) {
				for (FidCard fc : mFidCards){
					if (fc.getId() == fidcard.getId()){
						mFidCards.remove(fc);
						break;
					}
				}
				mFidCards.add(fidcard);
			}
		}
	}

	public ArrayList <FidCard> getFidCards(){
    	// Sorts the shared list in place by store on every call and returns that same list, not a
    	// copy.
    	final Comparator <FidCard>c = new Comparator <FidCard>(){
    	    public int compare(FidCard c1, FidCard c2) {
    	        return c1.getStore().compareTo(c2.getStore());
    	    }
    	};
    	synchronized (mFidCards) {
    		Collections.sort(mFidCards, c);
    	}
		return mFidCards;
	}

	public void removeFidCard(FidCard fidcard){
		synchronized (mFidCards) {
			mFidCards.remove(fidcard);
		}
	}
	
	public void resetFidCards(){
		// Replaces the list object instead of clearing it, so code still holding the old list
		// keeps the old cards.
		mFidCards = new ArrayList<FidCard>();
	}
	
	public JSONArray getFidCardsJSONArray() throws JSONException{
		synchronized (mFidCards) {
			// Built under the lock so the list cannot change while the cards are serialized.
			JSONArray json_array = new JSONArray();
			for (FidCard card : mFidCards){
				json_array.put(card.toJSONObject());
			}
			return json_array;
		}
	}
	
	public void saveFidCards(){
		getPreferences().saveFidCards();
	}
	
	public void clearCredentials(){
        mPreferences.setApiAccessToken(null);
        mApi.setAccessToken(null);
	}
	
	// App infos
	
	public String getVersion(){
		// Stays null if the package lookup fails.
		String version = null;
		try {
		    ComponentName comp = new ComponentName(this.getBaseContext(), Beamy.class);
		    PackageInfo pinfo = this.getBaseContext().getPackageManager().getPackageInfo(comp.getPackageName(), 0);
		    version = pinfo.versionName;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
		}
		return version;
	}
	
	public int getVersionCode() {
		// Stays 0 if the package lookup fails.
		int version = 0;
		try {
	        ComponentName comp = new ComponentName(this.getBaseContext(), Beamy.class);
	        PackageInfo pinfo = this.getBaseContext().getPackageManager().getPackageInfo(comp.getPackageName(), 0);
	        version = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}
	
	public String getAppInfo(){
        // Example: "version=<name>;phone=<model>;android=<release>", with a null version written
        // as "null".
        return "version=" + getVersion() + ";phone=" + Build.MODEL + ";android=" + Build.VERSION.RELEASE;
	}

	// API Failure
	
	public void notifyError(Activity activity, Message message){
		
		// The server text in the message data is put after a localized prefix that depends on
		// what. A credentials error also logs the user out, and an unknown code shows the raw
		// text.
		String msg = message.getData().getString("message");
		String error = null;
		switch(message.what) {
    		case R.id.api_error_io_exception:
    			error = getString(R.string.api_error_no_network);
                break;
    		case R.id.api_error_internal:
    			error = getString(R.string.api_error_internal) + " " + msg;
                break;
    		case R.id.api_error_credentials_exception:
    			error = getString(R.string.api_auth) + " " + msg;
    			logout(activity);
                break;
    		case R.id.api_error_query:
    			error = getString(R.string.api_error_query) + " " + msg;
                break;
            default:
            	error = msg;        		
		}
		
		notifyError(activity, error);
	}

	public void notifyError(Activity activity, String errorMessage){
		if (errorMessage != null){
			// A null message shows nothing.
			StatusBox.toast(activity, errorMessage, 4500, 1);
		}
	}
	
	public void reportError(Activity activity, String errorMessage){
		reportError(activity, new Exception(errorMessage));
	}
	
	public void reportError(Activity activity, Exception e){
		// The exception is logged and sent to Capptain before the toast shows its message.
		reportExceptionToCapptain(e);
		StatusBox.toast(activity, e.getMessage(), 4500, 1);
	}
	
	public void reportExceptionToCapptain(Exception e){
        // The user name and id are attached only when a user is set, along with the message and
        // stack trace.
        Log.e(TAG, "Exception", e);
        Bundle bundle = new Bundle();
		if (getUser_2() != null){
			bundle.putString("username", getUser_2().getUserName());
        	bundle.putInt("id_user", getUser_2().getIdUser());
		}
		bundle.putString("error", e.getMessage());
		bundle.putString("stacktrace", Helper.stackTraceToString(e));
		getCapptainAgent().sendError("error", bundle);
	}
	
	public void reportErrorToCapptain(String message){
        Bundle bundle = new Bundle();
		if (getUser_2() != null){
			bundle.putString("username", getUser_2().getUserName());
        	bundle.putInt("id_user", getUser_2().getIdUser());
		}
		// The given message is used as the error name, with only the user details attached.
		getCapptainAgent().sendError(message, bundle);
	}
	
	// Low memory strategy system
	
    public void registerOnLowMemoryListener(OnLowMemoryListener listener){
            if (listener != null){
                    mLowMemoryListeners.add(new WeakReference<OnLowMemoryListener>(listener));
            }
    }

    public void unregisterOnLowMemoryListener(OnLowMemoryListener listener){
            if (listener != null){
                    // Removes every entry for this listener and any cleared reference. The index
                    // moves on only when an entry is kept, so a removal does not skip the next
                    // element.
                    for (int i=0; i<mLowMemoryListeners.size();){
                            OnLowMemoryListener l = mLowMemoryListeners.get(i).get();
                            if (l == null || l == listener){
                                    mLowMemoryListeners.remove(i);
                                    continue;
                            }
                            ++i;
                    }
            }
    }
    
    @Override
    public void onApplicationProcessLowMemory() {
    	super.onApplicationProcessLowMemory();
        // Cleared references are pruned the same way while each live listener is notified.
        for (int i=0; i<mLowMemoryListeners.size();){
                OnLowMemoryListener l = mLowMemoryListeners.get(i).get();
                if (l == null){
                        mLowMemoryListeners.remove(i);
                        continue;
                }
                l.onLowMemoryReceived();
                ++i;
        }
    }
}
