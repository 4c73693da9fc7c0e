/*
 * Coordinates background synchronization between the local database and the server, and keeps the
 * bookkeeping that decides when a synchro should run. Each public sync method builds an Intent for
 * the Synchronizer service and tags it with what to sync plus any ids or coordinates. It then
 * either enqueues the Intent at once or pushes it on a stack while another synchro still counts as
 * active. The Synchronizer reports progress through setSyncState and onSyncEnded. Each state
 * change is broadcast locally, and a non-Idle state records a time after which the block expires.
 * Timestamps, a digest, a posts flag and per-entity location data live in default shared
 * preferences; the class also fetches and fans out an active user count and sends favorite and
 * history changes to the API.
 */
package fr.drasaria.android.prixing.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import fr.drasaria.android.prixing.api.Command;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.model.ProductFavorite;
import fr.drasaria.android.prixing.model.ProductHistory;
import fr.drasaria.android.prixing.model.ShopFavorite;
import fr.drasaria.android.prixing.service.Synchronizer;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager that keeps track of the synchronization between the local sqlite
 * database and the remote database in server.
 * 
 */
public class SynchronizationManager {
	
	/** log tag */
	private static final String LOG_TAG = "SynchronizationManager";

	/** delay after which a non idle sync state no longer blocks a new synchro */
	private static final long TIME_OUT = 60 * 1000; // 1 minute

	/** singleton */
	private static SynchronizationManager sInstance;
	
	/** delay before two device synchro */
	public static final long SYNC_DELAY = 4 * 15 * 60 * 1000; // 1 hour
	
	/** prefs key of the last successful device synchro */
	private static final String PREFS_LAST_DEVICE_SYNC = "device_last_sync";
	
	/** prefs key of the last change to a non idle sync state */
	private static final String PREFS_GENERAL_LAST_SYNC = "general_last_sync";
	
	/** android context */
	private final Context mContext;
	
	/** shared prefs */
	private final SharedPreferences mPreferences;
	
	/** local broadcast manager */
	private final LocalBroadcastManager mLocalBroadcastManager;
	
	/** current sync state */
	private SyncState mSyncState;
	
	/** queue for other synchro requests */
	private Stack<Intent> mQueue;

        /** device manager **/
        private final DeviceManager mDeviceManager;
	
	/** broadcast action and extras sent when the sync state changes */
	public final static String ACTION_SYNC_CHANGED = "fr.drasaria.beamy.SYNC_CHANGED";
	/**
	 * Extras of ACTION_SYNC_CHANGED carry SyncState names as strings, not the enum values; the old
	 * state is null on the very first change.
	 */
	public final static String EXTRA_OLD_STATE = "fr.drasaria.beamy.extra.OLD_STATE";
	public final static String EXTRA_NEW_STATE = "fr.drasaria.beamy.extra.NEW_STATE";
	
	/** pref keys */
	private static final String PREFS_LAST_MD5 = "api_last_md5";
	/**
	 * The posts flag defaults to true when absent, so a fresh install or a resetSynchronization
	 * makes shouldSynchronizePosts return true until setPostsSynchronized stores false.
	 */
	private static final String PREFS_SHOULD_SYNC_POSTS = "prefs:synchronization:posts";
	
	/**
	 * These four are suffixes appended to an entity type string, so each entity type gets its own
	 * latitude, longitude, time and radius keys in the shared preferences.
	 */
	private static final String PREFS_SYNC_LATITUDE = "_sync_latitude";
	private static final String PREFS_SYNC_LONGITUDE = "_sync_longitude";
	private static final String PREFS_SYNC_LAST_TIME = "_sync_last_time";
	private static final String PREFS_SYNC_LAST_RADIUS = "_sync_last_radius";
	
	/** constants */
	private static final long MAX_TIME_BEFORE_SYNCING_GEOLOCATED_OBJECTS = 60 * 4 * 60 * 1000; // 4 hours
	/**
	 * Compared against the output of Location.distanceBetween, so the unit is meters.
	 */
	private static final int MIN_DISTANCE_TO_SYNC_GEOLOCATED_OBJECTS = 500;
	
	/**
	 * Idle is the only state that lets isAllowedToSync pass without the timeout; any other value
	 * blocks new work for up to TIME_OUT after it was set.
	 */
	public static enum SyncState {
		Idle,
		SyncingDevice,
		SyncingAdditives,
		SyncingCategories,
		SyncingChains,
		SyncingShops,
		SyncingCatalogues,
		SyncingPromotions,
		SyncingPosts,
		SyncingOffers,
                SyncingListsPromotions,
                SyncingListsOffers,
                SyncingLists,
                SyncingListsProducts,
                SyncingListsGenericItems,
                SyncingListsPrices,
                SyncingListItems,
                ListsIdle,
	}
	
	/** user count management */
	private Handler mUserCountHandler = null;
	/**
	 * -1 means never fetched; shouldSyncUserCount treats any negative value as due.
	 */
	private long mLastUserCountUpdate = -1;
	/**
	 * Stays -1 until a reply with a count above zero arrives; zero or negative counts from the API
	 * are ignored.
	 */
	private int mUserCount = -1;
	public interface UserCountObserver {
		/** called each time a new positive user count is retrieved */
		void onUserCountChanged(int userCount);
	}
	/**
	 * Two minutes, 120000 ms, between user count refreshes.
	 */
	private static final long USER_COUNT_UPDATE_DELAY = 2 * 60 * 1000;
	/**
	 * Created lazily on the first registration and set back to null when the last observer leaves.
	 */
	private ArrayList<UserCountObserver> mUserCountObservers;
	
        /**
         * return the singleton
         */
	public synchronized static SynchronizationManager get(Context context) {
		// Lazy creation under the class lock; the instance keeps only the application context, so
		// the caller may pass any component's context.
		if (sInstance == null) {
			sInstance = new SynchronizationManager(context);
		}
		return sInstance;
	}
	
        /**
         * handler receiving the user count from the API
         */
        private class UserCountHandler extends Handler {
            /**
             * Receives API runner messages; only the ok and eof outcomes end the request and clear
             * mUserCountHandler, so any other message code leaves syncUserCount blocked for this
             * request.
             */
            @Override
            public void handleMessage(Message msg) {

                    // Starts as an empty object so a message without a json payload simply finds
                    // no count key.
                    JSONObject json = new JSONObject();

                    try {

                            Bundle data = msg.getData();

                            if (null != data && data.containsKey("json")) {
                                    json = new JSONObject(data.getString("json"));
                            }

                            switch (msg.what) {

                            case R.id.api_result_ok:
                                    if (json.has("count")) {
                                            int count = json.getInt("count");
                                            // A count of zero or below leaves the stored value,
                                            // the timestamp and the observers untouched.
                                            if (count > 0) {
                                                    mUserCount = count;
                                                    mLastUserCountUpdate = System.currentTimeMillis();
                                                    // Observers are called on the handler's thread, one
                                                    // after another in registration order; null entries
                                                    // are skipped.
                                                    if (mUserCountObservers != null) {
                                                            for (UserCountObserver observer : mUserCountObservers) {
                                                                    if (observer != null) {
                                                                            observer.onUserCountChanged(count);
                                                                    }
                                                            }
                                                    }                                                    
                                            }
                                    }
                                    break;

                            case R.id.api_eof:
                                    break;

                            default:
                                    // request still running, keep the handler
                                    return;
                            }
                            
                            // Reached for both ok and eof, which lets the next syncUserCount issue
                            // a fresh request.
                            mUserCountHandler = null;

                    } catch (JSONException e) {
                            // A malformed payload is reported through the application and the
                            // message is otherwise ignored.
                            PrixingApplication.getInstance().reportExceptionToCapptain(e);
                    }

            }
        };
	
	/**
	 * Private so instances come only from get; the object starts in Idle, and because mSyncState
	 * is still null the first broadcast carries a null old state and no timestamp is written.
	 */
	private SynchronizationManager(Context context) {
		mContext = context.getApplicationContext();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		mDeviceManager = DeviceManager.get(mContext);
		
		// A Stack, so deferred intents run last-in first-out when onSyncEnded pops them.
		mQueue = new Stack<Intent>();
		
		setSyncState(SyncState.Idle);
	}
	
        /**
         * check if synchro is allowed
         * @return true if allowed
         */
	private boolean isAllowedToSync() {
		// Idle always allows a new synchro.
		if (mSyncState == SyncState.Idle) {
			return true;
		}
		long savedTime = mPreferences.getLong(PREFS_GENERAL_LAST_SYNC, 0);
		Date now = new Date();
		// A busy state older than TIME_OUT is treated as stale: with the state stamped at time t,
		// a call at t+30000 ms returns false and one at t+60001 ms returns true.
		return (now.getTime()-savedTime) > TIME_OUT;
	}
	
        /**
         * perform a global synchro
         */
	public void sync() {
		Intent intent = new Intent(mContext, Synchronizer.class);
		
		// The global synchro moves to SyncingDevice before enqueueing, which stamps the time and
		// blocks other requests until onSyncEnded runs or the timeout passes.
		if (isAllowedToSync()) {
			setSyncState(SyncState.SyncingDevice);
			Synchronizer.enqueueWork(mContext, intent);
		} else if (intent.getIntExtra("fr.drasaria.android.prixing.extra.WHAT_TO_SYNC", 0) != 0) {
			addIntentToQueue(intent);
		}
	}
        
        /**
         * perform a shops synchro
         */
        public void syncShops() {
                Intent intent = new Intent(mContext, Synchronizer.class);
                intent.putExtra("fr.drasaria.android.prixing.extra.WHAT_TO_SYNC", 1);
                startSynchronizationService(intent);
        }

        /**
         * perform a catalogues synchro
         */
	public void syncCatalogues() {
                // Without coordinates, no latitude or longitude extras are added.
                syncCatalogues(null, null);
	}
        
        /**
         * perform a posts synchro
         */
        public void syncPosts() {
                Intent intent = new Intent(mContext, Synchronizer.class);
                intent.putExtra("fr.drasaria.android.prixing.extra.WHAT_TO_SYNC", 7);
                // The sync state is not changed here before enqueueing.
                if (isAllowedToSync()) {
                        Synchronizer.enqueueWork(mContext, intent);
                } else {
                        addIntentToQueue(intent);
                }
        }

        /**
         * perform a catalogues synchro for a given location
         */
        public void syncCatalogues(Double syncLatitude, Double syncLongitude) {
                Intent intent = new Intent(mContext, Synchronizer.class);
                intent.putExtra("fr.drasaria.android.prixing.extra.WHAT_TO_SYNC", 1);
                intent.putExtra("fr.drasaria.android.prixing.extra.SYNC_SHOPS_WITH_CATALOGUES", true);
                // Coordinates are sent only as a pair; if either one is null, both are dropped.
                if(syncLatitude != null && syncLongitude != null) {
                    intent.putExtra("fr.drasaria.android.prixing.extra.SYNC_LATITUDE", syncLatitude);
                    intent.putExtra("fr.drasaria.android.prixing.extra.SYNC_LONGITUDE", syncLongitude);
                }
                startSynchronizationService(intent);
        }

        /**
         * perform a catalogues synchro for a given promotion
         */
        public void syncCatalogues(long promotionId) {
                Intent intent = new Intent(mContext, Synchronizer.class);
                intent.putExtra("fr.drasaria.android.prixing.extra.WHAT_TO_SYNC", 6);
                intent.putExtra("fr.drasaria.android.prixing.extra.SYNC_PROMOTION_ID", promotionId);
                startSynchronizationService(intent);
        }

        /**
         * perform a promotions synchro
         * @param catalogueId the catalogue id
         */
        public void syncPromotions(long catalogueId) {
                Intent intent = new Intent(mContext, Synchronizer.class);
                intent.putExtra("fr.drasaria.android.prixing.extra.WHAT_TO_SYNC", 4);
                intent.putExtra("fr.drasaria.android.prixing.extra.SYNC_CATALOGUE_ID", catalogueId);
                startSynchronizationService(intent);
        }
        
        /**
         * perform a history synchro
         */
        public void syncProductScans() {
                Intent intent = new Intent(mContext, Synchronizer.class);
                intent.putExtra("fr.drasaria.android.prixing.extra.WHAT_TO_SYNC", 10);
                startSynchronizationService(intent);
        }

        /**
         * start the synchronize service
         */	
        private void startSynchronizationService(Intent intent) {
                // Shared gate for the targeted syncs: enqueue now when allowed, otherwise defer
                // the intent to the stack until onSyncEnded.
                if (isAllowedToSync()) {
                        Synchronizer.enqueueWork(mContext, intent);
                } else {
                        addIntentToQueue(intent);
                }
        }
        
        /**
         * perform a synchro of an offer
         */
        public void syncOffer(long offerId) {
                Intent intent = new Intent(mContext, Synchronizer.class);
                intent.putExtra("fr.drasaria.android.prixing.extra.WHAT_TO_SYNC", 8);
                intent.putExtra("fr.drasaria.android.prixing.extra.SYNC_OFFER_ID", offerId);

                if (isAllowedToSync()) {
                        Synchronizer.enqueueWork(mContext, intent);
                } else {
                        addIntentToQueue(intent);
                }
        }
	
	/**
	 * Pushes under the stack's monitor, the same lock onSyncEnded takes to pop.
	 */
	private void addIntentToQueue(Intent intent) {
		synchronized (mQueue) {
			mQueue.push(intent);
		}
	}
	
        /**
         * clear synchro preferences to force a new synchro from scratch
         */
	public void resetSynchronization() {
		// Drops the digest and the device, shop and catalogue timestamps so later checks see no
		// previous synchro, and re-arms the posts flag; each change is committed separately.
		mPreferences.edit().remove(PREFS_LAST_MD5).commit();
		mPreferences.edit().remove(PREFS_LAST_DEVICE_SYNC).commit();
		mPreferences.edit().remove("shops_sync_last_time").commit();
                mPreferences.edit().remove("catalogues_sync_last_time").commit();
                mPreferences.edit().putBoolean(PREFS_SHOULD_SYNC_POSTS, true).commit();
		// Forcing Idle lets the next request pass isAllowedToSync at once.
		setSyncState(SyncState.Idle);
	}
	
        /******************/
	/** sync SyncState management */
        /******************/
        
	/**
         * set a new sync state
         */
	public void setSyncState(SyncState state) {
		// A null state is ignored rather than stored.
		if (state == null) {
			return;
		}

		// Setting the same state again sends no broadcast and does not refresh the timeout stamp.
		if (mSyncState != state) {
			Intent intent = new Intent(ACTION_SYNC_CHANGED);
			intent.putExtra(EXTRA_OLD_STATE, mSyncState != null ? mSyncState.name() : null);
			intent.putExtra(EXTRA_NEW_STATE, state.name());
			
			// The field is updated before sending, so a receiver calling getSyncState sees the new
			// state.
			mSyncState = state;
			mLocalBroadcastManager.sendBroadcast(intent);
			
			if (mSyncState != SyncState.Idle) {
				// This stamp, not the device sync time, is what isAllowedToSync measures TIME_OUT
				// against.
				mPreferences.edit().putLong(PREFS_GENERAL_LAST_SYNC, new Date().getTime()).commit();	
			}
		}
	}
	
        /**
         * return the current sync state
         */
	public SyncState getSyncState() {
		return mSyncState;
	}
	
	/**
         * return true if it is time to synchronize
         */
	public boolean shouldSynchronize() {
		Date date = new Date();
		long oldTimestamp = getLastSyncTimestamp(); 
		// With no device synchro recorded the timestamp is 0, so the difference is huge and the
		// result is true; otherwise it becomes true once more than SYNC_DELAY, 3600000 ms, has
		// passed since onDeviceSyncEnded.
		return (date.getTime() - oldTimestamp) > SYNC_DELAY;
	}
	
	/**
	 * Written only by onDeviceSyncEnded and cleared by resetSynchronization; 0 when absent.
	 */
	public long getLastSyncTimestamp() {
		return mPreferences.getLong(PREFS_LAST_DEVICE_SYNC, 0);
	}
	
	/**
	 * Null when no digest is stored, including after resetSynchronization.
	 */
	public String getLastSynchronisationMd5() {
		return mPreferences.getString(PREFS_LAST_MD5, null);
	}
	
	public void setLastSynchronisationMd5(String lastSynchronisationMd5) {
		mPreferences.edit().putString(PREFS_LAST_MD5, lastSynchronisationMd5).commit();
	}
	
        /**
         * check if posts must be synchronized
         */
	public boolean shouldSynchronizePosts() {
		return mPreferences.getBoolean(PREFS_SHOULD_SYNC_POSTS, true);
	}
        
        /**
         * post have been sync, do not bother to resync them
         */
        public void setPostsSynchronized() {
                mPreferences.edit().putBoolean(PREFS_SHOULD_SYNC_POSTS, false).commit();
        }

        /**
         * check if we must synchonize some geolocalized objects
         */
	public boolean shouldSynchronizeObjects(String entityType) {
		// Stored as floats by saveLastSyncObjectsLocation; 0 when never saved.
		float latitude = mPreferences.getFloat(entityType + PREFS_SYNC_LATITUDE, 0f);
		float longitude = mPreferences.getFloat(entityType + PREFS_SYNC_LONGITUDE, 0f);
				
                // Both coordinates at 0 are read as never synced, so the first call for an entity
                // type returns true.
                if ((latitude == 0.0f) && (longitude == 0.0f)) {
                        return true;
                }

		LocatorManager loc = LocatorManager.get(mContext);
		
                Location location = loc.getUserLocation();
                // Without a current position there is nothing to compare, so no synchro is
                // requested.
                if (location == null) {
                        return false;
                }
		
                // distanceBetween writes the distance in meters into index 0 and bearings into the
                // later slots; only index 0 is used.
                float[] distance = new float[3];
                Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
                
		long lastTime = mPreferences.getLong(entityType + PREFS_SYNC_LAST_TIME, 0);
                // A search radius larger than the one stored at the last synchro triggers a
                // resync; a smaller or equal one does not.
                int ray = DeviceManager.get(mContext).getSearchRadius();
		int previousRay = mPreferences.getInt(entityType + PREFS_SYNC_LAST_RADIUS, 0);
		Date date = new Date();
		// Any one condition is enough. Example: last saved 300 m away, 2 hours ago, radius
		// unchanged gives false; being 600 m away, waiting past 4 hours (14400000 ms), or raising
		// the radius each gives true.
		if ((distance[0] > MIN_DISTANCE_TO_SYNC_GEOLOCATED_OBJECTS) || ((date.getTime() - lastTime) > MAX_TIME_BEFORE_SYNCING_GEOLOCATED_OBJECTS) || (ray > previousRay)) {
			return true;
		}
		
		return false;
	}
	
	/**
         * save last sync
         */
	public void saveLastSyncObjectsLocation(String entityType) {
		LocatorManager loc = LocatorManager.get(mContext);
		Location location = loc.getUserLocation();
		// Without a position the old coordinates are kept, but the time and radius below are still
		// refreshed.
		if (location != null) {
			mPreferences.edit().putFloat(entityType + PREFS_SYNC_LATITUDE, (float) location.getLatitude()).commit();
			mPreferences.edit().putFloat(entityType + PREFS_SYNC_LONGITUDE, (float) location.getLongitude()).commit();
		}
		mPreferences.edit().putLong(entityType + PREFS_SYNC_LAST_TIME, new Date().getTime()).commit();
		mPreferences.edit().putInt(entityType + PREFS_SYNC_LAST_RADIUS, DeviceManager.get(mContext).getSearchRadius()).commit();
	}
	
        /******************/
	/**  Synchros events management */
        /******************/
        
	/** 
	 * Called by the Synchro when it is done 
	 */
	public synchronized void onSyncEnded() {
		// Returns to Idle first so the popped intent, or any later request, is not blocked; only
		// one deferred intent is started per call.
		setSyncState(SyncState.Idle);
		Intent intent = null;
		synchronized (mQueue) {
			if (!mQueue.empty()) {
				intent = mQueue.pop();
			}
		}
		// The popped intent is enqueued directly without changing state, so any further deferred
		// intents wait for the next onSyncEnded.
		if (intent != null) {
			Synchronizer.enqueueWork(mContext, intent);
		}
	}
	
	/** 
	 * Called by the Synchro when it device synchs start 
	 */
	public synchronized void onDeviceSyncStarted() {
		// Through setSyncState this also stamps the timeout time, but only when the state actually
		// changes.
		setSyncState(SyncState.SyncingDevice);
	}
	
	/** 
	 * Called by the Synchro when it device synchs successfully ended 
	 */
	public synchronized void onDeviceSyncEnded() {
		// Only this success path updates the time that shouldSynchronize compares with SYNC_DELAY.
		mPreferences.edit().putLong(PREFS_LAST_DEVICE_SYNC, new Date().getTime()).commit();
	}
	
        /******************/
	/** Api Interface */
        /******************/
        
	/**
	 * Register the device towards Capptain
	 */
	public void registerCapptainId(String capptainId) {
		// Sends the given id as a PUT to this device's resource, with a null handler.
		Bundle params = new Bundle();
		params.putString("capptain_id", capptainId);
		PrixingApplication.getInstance().getApiRunner().requestRails("PUT", "v4/sync/devices/"+mDeviceManager.getDeviceId(), params, null);
	}
        
        /**
         * mark a product as favorite towards API
         */
        public void addProductToFavorites(long productId) {
                // The local record is written before the request is sent; the handler receives the
                // API outcome for this product id.
                ProductFavorite.restore(productId, mContext);
                
                PrixingApplication.getInstance().getApiRunner().requestRails("POST", Command.V4.Products.Favorites(productId), new Bundle(), 
                        new ProductFavorite.ProductFavoritesHandler(mContext, productId));
        }
        
        /**
         * unmark a product as favorite towards API
         */
        public void removeProductFromFavorites(long productId) {
                ProductFavorite.delete(productId, mContext);
                
                PrixingApplication.getInstance().getApiRunner().requestRails("DELETE", Command.V4.Products.Favorites(productId), new Bundle(), 
                        new ProductFavorite.ProductFavoritesHandler(mContext, productId));
        }
        
        /**
         * unmark a shop as favorite towards API
         */
        public void removeShopFromFavorites(long shopId) {
                // Removes the local record first; the handler gets false here and true in
                // addShopToFavorites.
                ShopFavorite.destroy(shopId, mContext);
                
                PrixingApplication.getInstance().getApiRunner().requestRails("DELETE", Command.V4.Shops.Favorites(shopId), new Bundle(), 
                        new ShopFavorite.ShopFavoritesHandler(mContext, shopId, false));
        }
        
        /**
         * mark a shop as favorite towards API
         */
        public void addShopToFavorites(long shopId) {    
                ShopFavorite.create(shopId, mContext);
                
                PrixingApplication.getInstance().getApiRunner().requestRails("POST", Command.V4.Shops.Favorites(shopId), new Bundle(), 
                        new ShopFavorite.ShopFavoritesHandler(mContext, shopId, true));
        }
        
        /**
         * remove a product from history towards API
         */
        public void removeProductFromHistory(long productId) {
                ProductHistory.delete(productId, mContext);
                
                PrixingApplication.getInstance().getApiRunner().requestRails("DELETE", Command.V4.Products.Scans(productId), new Bundle(), 
                        new ProductHistory.ProductHistoryHandler(mContext, productId));
        }
        
        /**
         * check if user count must be update
         */
        public boolean shouldSyncUserCount() {
    		long now = System.currentTimeMillis();
    		// Due when never fetched (negative value) or when more than USER_COUNT_UPDATE_DELAY
    		// has passed; for example, updated at t, a check at t+90000 ms returns false and one
    		// at t+120001 ms returns true.
    		return (mLastUserCountUpdate < 0) || (now - mLastUserCountUpdate) > USER_COUNT_UPDATE_DELAY;
	}
	
        /**
         * update user count towards API
         */
	public void syncUserCount() {
		
		// A non-null handler means a request is in flight, so repeated calls do not start a second
		// one.
		if (mUserCountHandler != null) {
			return;
		}
		
		// The Handler binds to the calling thread's Looper, so this must run on a thread that has
		// one, such as the main thread.
		mUserCountHandler = new UserCountHandler();
		PrixingApplication.getInstance().getApiRunner().requestRails("GET", "v3/users/active_count", mUserCountHandler);
	}

        /**
         * get the current user count
         */
	public int getUserCount() {
		return mUserCount;
	}
	
	public void registerUserCountObserver(UserCountObserver observer) {
		// Duplicates are not checked, so registering the same observer twice notifies it twice.
		if (mUserCountObservers == null) {
			mUserCountObservers = new ArrayList<SynchronizationManager.UserCountObserver>();
		}
		mUserCountObservers.add(observer);
	}
	
	public void unregisterUserCountObserver(UserCountObserver observer) {
		mUserCountObservers.remove(observer);
		// Dropping the empty list lets the handler skip notification entirely.
		if (mUserCountObservers.isEmpty()) {
			mUserCountObservers = null;
		}
	}

}
