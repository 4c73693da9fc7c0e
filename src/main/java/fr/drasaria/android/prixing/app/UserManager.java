/*
 * Keeps the current user for the whole app as a singleton. It stores the user as JSON in default
 * shared preferences and, at construction, restores it or installs an anonymous user when none is
 * stored. login is the single entry that replaces the current user: it saves the user, copies its
 * tokens into the social-network clients, optionally starts list and scan synchronization for a
 * real account, and broadcasts a data change. logout clears tokens, synchronization bookkeeping
 * and user data, then logs in the anonymous user and reopens the home screen. Other helpers answer
 * account-status questions and prompt the user when an action needs a confirmed account.
 */
package fr.drasaria.android.prixing.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.facebook.android.Facebook;

import fr.drasaria.android.prixing.HomeActivity;
import fr.drasaria.android.prixing.model.GenericItem;
import fr.drasaria.android.prixing.model.List;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.service.Synchronizer;
import fr.drasaria.android.prixing.type.User;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.twitter.Twitter;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
	/**
	 * Accepted values for setPreferredLoginMethod; LOGIN_PRIXING is also the default returned when
	 * none is stored, and it is the only method that stores an email.
	 */
	public static final String LOGIN_PRIXING = "prixing";
	public static final String LOGIN_FACEBOOK = "facebook";
        public static final String LOGIN_TWITTER = "twitter";
	public static final String PREFS_LOGIN_EMAIL = "login_email";

	private final SharedPreferences mPreferences;

	private static UserManager sInstance;

	private final Context mContext;
	private final Facebook mFacebook;
	private final Twitter mTwitter;

	private User mUser;

	private static final String PREFS_LOGIN_METHOD = "login_method";
	private static final String PREFS_USER = "user_json";

	public static final String ACTION_USER_SCORE_CHANGED = "fr.drasaria.beamy.action.USER_SCORE_CHANGED";
	public static final String EXTRA_USER_SCORE = "fr.drasaria.beamy.extra.USER_SCORE";
	public static final String EXTRA_USER_SCORE_DIFF = "fr.drasaria.beamy.extra.USER_SCORE_DIFF";

	/**
	 * If the stored JSON cannot be parsed, the error is reported and no user is set, so mUser
	 * stays null until the next login; isAnonymous treats that as anonymous.
	 */
	private UserManager(Context context) {
            mContext = context.getApplicationContext();
            mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

            mTwitter = new Twitter(mContext);
            mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");

            String userAsString = mPreferences.getString(PREFS_USER, null);
            if (userAsString != null) {
                    try {
                            User user = new User(new JSONObject(userAsString));
                            // false: restoring the user at construction does not start any
                            // synchronization.
                            login(user, false);
                    } catch (JSONException e) {
                            PrixingApplication.getInstance().reportExceptionToCapptain(e);
                    }
            } else {
                    login(User.getAnonymousUser(), false);
            }
	}
        
	public Facebook getFacebook() {
		return mFacebook;
	}
	
	public Twitter getTwitter() {
		return mTwitter;
	}

	/**
	 * Lazy singleton under the class lock; only the application context is retained.
	 */
	public static synchronized UserManager get(Context context) {
		if (sInstance == null) {
			sInstance = new UserManager(context);
		}
		return sInstance;
	}

	/**
	 * A null user is ignored and the current user stays in place.
	 */
	public void login(User user, boolean synchronizeScans) {
            if (user == null) {
                return;
            }

            mUser = user;
            // Persisted at once so the next construction restores this user.
            saveUser();

            // Tokens are always overwritten or cleared, so the previous user's credentials are not
            // left in either client.
            if (!TextUtils.isEmpty(mUser.getTwitterToken())) {
                    mTwitter.setTokenWithSecret(mUser.getTwitterToken(), mUser.getTwitterTokenSecret());
            } else {
                    mTwitter.clearTokens();
            }

            if (!TextUtils.isEmpty(mUser.getFacebookAccessToken())) {
                    mFacebook.setAccessToken(mUser.getFacebookAccessToken());
            } else {
                    mFacebook.setAccessToken(null);
            }

            // Lists and scans are pulled only for a non-anonymous account, and only when the
            // caller asks for it.
            if (synchronizeScans && !isAnonymous()) {
                    ListsSynchronizationManager.get(mContext).requestListsSynchronizationFromScratch();
                    SynchronizationManager.get(mContext).syncProductScans();
            }
            
            Synchronizer.sendDataChangedBroadcast(mContext, 1);
	}

	/**
	 * Steps run in this order: the user and tokens are cleared, synchronization bookkeeping is
	 * reset so the next account syncs from scratch, user data is wiped, and finally the anonymous
	 * user is installed before the home screen is reopened.
	 */
	public void logout(BaseActivity current) {
            mUser = null;
            mPreferences.edit().remove(PREFS_USER).commit();
            mFacebook.setAccessToken(null);
            mTwitter.clearTokens();

            PrixingApplication.getInstance().getApi().clearAccessToken();

            SynchronizationManager.get(mContext).resetSynchronization();
            clearUserData();

            login(User.getAnonymousUser(), false);
            startLaunchActivity();
	}
        
        public void clearUserData() {
            
            // Clear database
            mContext.getContentResolver().delete(PrixingContract.FidelityCards.CONTENT_URI, null, null);
            // Only favorite shops are removed; other shop rows stay.
            mContext.getContentResolver().delete(PrixingContract.Shops.CONTENT_URI, "is_favorite=1", null);
            mContext.getContentResolver().delete(PrixingContract.Offers.CONTENT_URI, null, null);
            mContext.getContentResolver().delete(PrixingContract.Coupons.CONTENT_URI, null, null);
            mContext.getContentResolver().delete(PrixingContract.Transactions.CONTENT_URI, null, null);
            mContext.getContentResolver().delete(PrixingContract.Alerts.CONTENT_URI, null, null);

            // Clear lists (favorites and history)
            List.destroyItems("__favorites", mContext);
            List.destroyItems("__history", mContext);

            // Items of the two named lists are destroyed first, then every list and every generic
            // item.
            List.destroyAll( mContext);
            GenericItem.destroyAll( mContext);
        }

	public boolean isAnonymous() {
		if (mUser == null) {
			return true;
		}
		return mUser.isAnonymous();
	}

	public boolean isAnonymousOrHasConfirmedEmail() {
		// Short-circuiting keeps mUser non-null when hasConfirmedEmail is reached, since
		// isAnonymous returns true for null.
		return (isAnonymous() || mUser.hasConfirmedEmail());
	}

	public boolean isLoggedAndHasConfirmedEmail() {
		// Same guard: a null or anonymous user returns false before hasConfirmedEmail is called.
		return (!isAnonymous() && mUser.hasConfirmedEmail());
	}

	public boolean isFacebookConnected() {
		// Also false when no user is set, whatever the session state.
		return ((mUser != null) && (mFacebook != null) && mFacebook.isSessionValid());
	}

	public User getUser() {
		return mUser;
	}

	/**
	 * Persists changes made to the object returned by getUser.
	 */
	public void notifyUserModified() {
		saveUser();
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
	 * context; CLEAR_TOP removes activities above an existing home screen.
	 */
	public void startLaunchActivity() {
		Intent intent = new Intent(mContext, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
	
	public void saveUser() {
            try {
                    SharedPreferences.Editor preferenceEditor = mPreferences.edit();
                    // The whole user is rewritten under one key each time.
                    preferenceEditor.putString(PREFS_USER, mUser.toJSONObject().toString());
                    preferenceEditor.commit();
            } catch (JSONException e) {
                    PrixingApplication.getInstance().reportExceptionToCapptain(e);
            }
	}   
        
        public String getPreferredLoginMethod() {
            return mPreferences.getString(PREFS_LOGIN_METHOD, LOGIN_PRIXING);
        }
        
        /**
         * The email is remembered only for LOGIN_PRIXING; other methods keep whatever email was
         * stored before.
         */
        public void setPreferredLoginMethod(String method, String email) {
            if (LOGIN_PRIXING.equals(method)) {
                SharedPreferences.Editor preferenceEditor = mPreferences.edit();
                preferenceEditor.putString(PREFS_LOGIN_EMAIL, email);
                preferenceEditor.commit();
            }
            
            SharedPreferences.Editor preferenceEditor = mPreferences.edit();
            preferenceEditor.putString(PREFS_LOGIN_METHOD, method);
            preferenceEditor.commit();
        }
        
        public String getLastSuccessfulLoggedEmail() {
            return mPreferences.getString(PREFS_LOGIN_EMAIL, null);
        }
        
        public boolean isAllowedToUseShopelia() {
            return true;
        }
	
	/**
	 * Returns true only for a logged-in user with a confirmed email; otherwise it shows a dialog
	 * whose positive button opens the connect or email validation feature, and returns false at
	 * once without waiting for the user's choice.
	 */
	public boolean checkForConfirmedUser(final BaseActivity activity) {
		HoloDialogBuilder dialog;
		if (UserManager.get(mContext).isAnonymous()) {
			dialog = new HoloDialogBuilder(activity);
			dialog.setTitle(R.string.attention);
			dialog.setMessage(R.string.need_create_account);
			dialog.setNegativeButton(mContext.getString(R.string.annuler), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();	
				}
			});
			dialog.setPositiveButton(mContext.getString(R.string.connect), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					activity.startFeature(PrixingActivity.Feature.Connect);
				}
			});
			dialog.show();
			return false;
		} else if (!UserManager.get(mContext).getUser().hasConfirmedEmail()) {
			dialog = new HoloDialogBuilder(activity);
			dialog.setTitle(R.string.attention);
			dialog.setMessage(R.string.need_valid_email);
			dialog.setNegativeButton(mContext.getString(R.string.annuler), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();	
				}
			});
			dialog.setPositiveButton(mContext.getString(R.string.do_validate_email), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					activity.startFeature(PrixingActivity.Feature.ValidEmail);
				}
			});
			dialog.show();
			return false;
		}
		return true;
	}
        
}
