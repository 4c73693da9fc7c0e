/*
 * Gives an activity a shared frame and behaviour: a RootView with a sliding application menu, a
 * TitleBarHost whose content view holds the activity's own layout, and a TitleBar. The host
 * activity forwards its lifecycle calls here. Those calls register and unregister local broadcast
 * receivers, the user-count observer, location updates and connectivity listening in matched pairs
 * (onCreate/onDestroy, onStart/onStop, onResume/onPause). Menu views tagged as application
 * features call startFeature, which builds an intent carrying the Feature ordinal and decides
 * whether and how to open it. Overridable PrixingActivity callbacks are routed through mProxy to
 * the host, and this class supplies their defaults.
 */
package fr.drasaria.android.prixing.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.drasaria.android.prixing.HomeActivity;
import fr.drasaria.android.prixing.database.NotifyingAsyncQueryHandler;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.model.Offer;
import fr.drasaria.android.prixing.net.PrixingConnectivityManager;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.service.SyncingManager;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.view.ViewAdditions;
import fr.drasaria.android.prixing.widget.AppMenuItemView;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.OnLayoutListenerable;
import fr.drasaria.android.prixing.widget.RootView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarHost;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.api.AsyncApiRunner;
import fr.drasaria.beamy.scanner.ScanActivity;
import fr.drasaria.beamy.util.RemoteImageLoader;

import java.io.File;

/**
 * Generified helper for activities.
 *
 */
public class PrixingActivityHelper implements PrixingActivity {

	private static final String LOG_TAG = PrixingActivityHelper.class.getSimpleName();

	/**
	 * Default result of getTitleBarDimisserId; onPostCreate sets up the title bar dismisser only
	 * when findViewById finds a view for the returned id.
	 */
	private final static int NO_ID = 0;

	/**
	 * Passed to requestPermissions in onStart, so the permission result comes back with this same
	 * request code.
	 */
	public static final int GPS_PERMISSIONS_REQUEST_CODE = 300;

	/**
	 * Milliseconds, used with mHandler.postDelayed; the first hide after onPostCreate uses the
	 * shorter delay, later hides the longer one.
	 */
	private static final long TITLE_BAR_HIDE_DELAY = 4000;
	private static final long TITLE_BAR_FIRST_HIDE_DELAY = 2000;
	/**
	 * showTitleBar skips scheduling the hide for this value unless the title bar is locked.
	 */
	private static final long TITLE_BAR_NEVER_HIDE = -1;

	/**
	 * Set on the first root view layout change of a non-root activity, so animateCloseDelayed runs
	 * at most once per helper and not on later resizes such as the keyboard opening.
	 */
	private boolean mAnimateCloseDone;

	private static final long ANIMATION_CLOSE_DELAY = 150;

	/**
	 * In dp; the constructor converts it to pixels into mScaledDefaultArrowOffset.
	 */
	private static final int DEFAULT_ARROW_OFFSET = 5;

	private static final String PRIXING_PREFIX = "prixing.";
	private static final String PRIXING_WIDGET_PREFIX = "fr.drasaria.android.prixing.widget.";

	/**
	 * Holds a Feature ordinal. onCreate writes a default, startFeature and augmentIntent write it
	 * into outgoing intents, and onContentChanged and shouldOpenTarget read it back.
	 */
	private static final String EXTRA_FEATURE = "fr.drasaria.beamy.extra.FEATURE";

	private final PrixingActivityProxy mProxy;
	private final PrixingContextHelper mPrixingContextHelper;

	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that constructs the
	 * helper; the title bar hide and delayed close run there.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Set only in onDestroy and reported by isCompatDestroyed.
	 */
	private boolean mIsDestroyed = false;

	private RootView mRootView;

	private TitleBarHost mTitleBarHost;

	private TitleBar mTitleBar;

	/**
	 * While true, hideTitleBar does nothing, so a pending hide runnable leaves the bar showing.
	 */
	private boolean mIsTitleBarLocked;

	/**
	 * Cleared by a modal intent or by the hasApplicationMenu property in onContentChanged; when
	 * false, the menu key no longer toggles the root view.
	 */
	private boolean mHasApplicationMenu = true;

	private final int mScaledDefaultArrowOffset;

	/**
	 * setListeners attaches mMenuOnClickListener only to views whose tag equals this string.
	 */
	private static final String APP_FEATURE_TAG = "prixing:applicationFeature";

	private HeadedItemView mMenuPrixing;

	private AsyncImageView mUserImage;

	private TextView mUserText;

	private AppMenuItemView mMenuButtonMyPosition;

	private AppMenuItemView mMenuButtonValidEmail;

	/**
	 * Token passed to startQuery in updateOffersSum and checked in onQueryComplete to recognise
	 * the offers sum result.
	 */
	private static final int OFFERS_SUM = 1;

	/**
	 * Menu state, shared across all instances.
	 */
	private static Parcelable sMenuSavedState;

	/**
	 * Listen for onMenuItemClick events on the Menu.
	 */
	private View.OnClickListener mMenuOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View anchor) {

			// Every Feature is scanned; one whose buttonId matches the clicked view but has a null
			// target is ignored.
			for (Feature feature : Feature.values()) {
				if (feature.buttonId == anchor.getId() && feature.target != null) {

					// If the startFeature fails, close the menu
					if (!startFeature(feature)) {
						mRootView.animateClose();
					}

				}
			}
		}
	};

	/**
	 * Listen for lifecycle events on the Menu, and enable/disable transitions as needed.
	 */
	private final RootView.OnRootViewMenuListener mOnRootViewMenuListener = new RootView.OnRootViewMenuListener() {

		@Override
		public void onMenuTrackingStarted() {

			// While the user drags the menu, the menu rejects its own motion events and the
			// keyboard is hidden so it does not cover the sliding content.
			mRootView.setMenuHintEnabled(false);
			setRejectMenuTouches(true);
			forceHideSoftInput();
		}

		@Override
		public void onMenuTrackingEnded() {

			mRootView.setMenuHintEnabled(false);
			setRejectMenuTouches(false);
		}

		@Override
		public void onMenuOpened() {

			mRootView.setMenuHintEnabled(false);
			setRejectMenuTouches(false);
		}

		@Override
		public void onMenuClosed() {

			setRejectMenuTouches(false);
		}

		// Besides blocking touches during the animation, an animated open also records a "Menu"
		// screen view through sendView.
		@Override
		public void onMenuAnimateOpen() {

			mRootView.setMenuHintEnabled(false);
			setRejectMenuTouches(true);
			forceHideSoftInput();
			sendView("Menu");
		}

		@Override
		public void onMenuAnimateClose() {

			mRootView.setMenuHintEnabled(false);
			setRejectMenuTouches(true);
		}

		private void setRejectMenuTouches(boolean shouldReject) {

			mRootView.getMenu().setRejectMotionEvents(shouldReject);
		}

		private void forceHideSoftInput() {

			// Flag 0 asks the input method to hide; the window token comes from getRootView, which
			// creates the layout first if needed.
			InputMethodManager inputMgr = (InputMethodManager) mProxy.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.hideSoftInputFromWindow(getRootView().getWindowToken(), 0);
		}
	};

	/**
	 * Listen for resize events on the RootView, to cue transitions, since RootView footprints may have changed.
	 */
	private final OnLayoutListenerable.OnLayoutListener mOnRootViewLayoutListener = new OnLayoutListenerable.OnLayoutListener() {

		@Override
		public void onLayoutChange(View view, int newLeft, int newTop, int newRight, int newBottom, int oldLeft, int oldTop, int oldRight,
				int oldBottom) {

			// Ensure we only animate close once, to prevent this being invoked on other resize events, like keyboard opening/closing.
			if (mAnimateCloseDone == false && !mIsRootActivity) {
				mAnimateCloseDone = true;
				animateCloseDelayed();
			}

			// Runs on every layout change, including the ones after the first close, so the host's
			// onGlobalLayout sees each resize.
			dispatchGlobalLayout();

		}
	};

	/**
	 * Compute the vertical range available to the active view arrow. The RootView will ask for new values when required.
	 */
	private final RootView.ActiveViewArrowRangeComputer mSelectionArrowRangeComputer = new RootView.ActiveViewArrowRangeComputer() {

		@Override
		public int getOffsetTop() {

			// Example: with an offset of 10 px, a showing 96 px title bar and a hidden crouton
			// view, getOffsetTop returns 10 + 96 = 106.
			int ret = mScaledDefaultArrowOffset;
			if (getTitleBar().isShowing()) {
				ret += getTitleBar().getHeight();
			}

			if (mTitleBarHost.getCroutonView().getVisibility() == View.VISIBLE) {
				ret += mTitleBarHost.getCroutonView().getHeight();
			}

			return ret;
		}

		@Override
		public int getOffsetBottom() {

			// The bottom range gets only the scaled default offset; nothing at the bottom adds to
			// it.
			int ret = mScaledDefaultArrowOffset;
			return ret;
		}
	};

	public PrixingActivityHelper(PrixingActivity prixingActivity) {

		mProxy = new PrixingActivityProxy(prixingActivity);
		mPrixingContextHelper = new PrixingContextHelper(prixingActivity);

		final float density = mProxy.getActivity().getResources().getDisplayMetrics().density;
		// Rounds dp to the nearest pixel: density 1.5 gives 5 * 1.5 + 0.5 = 8.0, so 8 px; density
		// 2.0 gives 10.5, which truncates to 10 px.
		mScaledDefaultArrowOffset = (int) ((DEFAULT_ARROW_OFFSET * density) + 0.5f);

		// mAsyncQueryListener is already set here: field initializers run before the constructor
		// body, whatever their position in the source.
		mNotifyingAsyncQueryHandler = new NotifyingAsyncQueryHandler(mProxy.getActivity().getContentResolver(), mAsyncQueryListener);
	}

	/**
	 * When the user score increases, show a notification.
	 */
	private BroadcastReceiver mUserScoreChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields -1, and zero or negative differences show nothing.
			// getQuantityString picks the plural form for diff and also formats diff into the
			// text.
			int diff = intent.getIntExtra("fr.drasaria.beamy.extra.USER_SCORE_DIFF", -1);
			if (diff > 0) {
				Crouton.makeText(mProxy.getPrixingActivity(),
						mProxy.getActivity().getResources().getQuantityString(R.plurals.nouveau_score, diff, diff), 1)
						.show();
			}
		}

	};

	private boolean mDataChangedFlag;

	private Bundle mDataChangedExtras;

	private boolean mIsRootActivity;

	private boolean mIsVisible;

	private View mMenuConnect;

	private AppMenuItemView mMenuButtonOffers;

	private HeadedItemView mMenuMyProfile;

	/** Dispatches data changes, or defers them until the activity is visible. */
	private BroadcastReceiver mDataChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// While visible, the change goes straight to the host. Null extras become
			// Bundle.EMPTY, so onDataChanged can always read from the bundle.
			if (mIsVisible) {
				dispatchDataChanged(intent.getExtras() == null ? Bundle.EMPTY : intent.getExtras());
			} else {
				// Only the latest extras are kept, so several changes received while hidden
				// collapse into one dispatch from onResume with the last bundle.
				mDataChangedExtras = intent.getExtras() == null ? Bundle.EMPTY : intent.getExtras();
				mDataChangedFlag = true;
			}
		}
	};

	private BroadcastReceiver mApiErrorReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Unlike data changes, API errors received while the activity is not visible are
			// dropped, not deferred.
			if (mIsVisible) {
				dispatchApiErrorReceived(intent.getExtras());
			}
		}
	};

	private BroadcastReceiver mServiceUnavailableReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mIsVisible) {
				dispatchServiceUnavailable(intent.getExtras());
			}
		}
	};

	private BroadcastReceiver mLocationUpdaterReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered in onResume and unregistered in onPause, so the menu location text only
			// refreshes while the activity is in the foreground.
			updateMyLocation();
		}
	};

	private BroadcastReceiver mProfileUpdaterReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered and unregistered with the location receiver. Each sync state change
			// rebuilds the profile header and user text.
			updateMyProfile();
		}
	};

	private Runnable mTitleBarHideRunnable = new Runnable() {

		@Override
		public void run() {
			// hideTitleBar still checks the lock and any running transition, so this runnable may
			// leave the bar visible.
			hideTitleBar();
		}
	};

	/**
	 * Set in onPostCreate when the host supplies a dismisser view; dispatchTouchEvent then
	 * restarts the hide timer on every touch.
	 */
	private boolean mHasTitleBarDismisser;

	private NotifyingAsyncQueryHandler mNotifyingAsyncQueryHandler;

	private SynchronizationManager.UserCountObserver mUserCountObserver = new SynchronizationManager.UserCountObserver() {

		@Override
		public void onUserCountChanged(int nbUsers) {
			// The count passed in is not used; updateUserCount reads it again from
			// SynchronizationManager.
			updateUserCount();
		}
	};

	/**
	 * Shows the sum of the available offers in the menu.
	 */
	private NotifyingAsyncQueryHandler.AsyncQueryListener mAsyncQueryListener = new NotifyingAsyncQueryHandler.AsyncQueryListener() {

		@Override
		public void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Other tokens fall through to the cursor close below, so every cursor delivered here
			// is closed.
			if (token == OFFERS_SUM) {
				int sum;
				// The sum is the first column of the first row; a null or empty cursor counts as
				// 0.
				if (cursor != null && cursor.moveToFirst()) {
					sum = cursor.getInt(0);
				} else {
					sum = 0;
				}
				// The button stays visible; the subtitle and analytics event are set only for a
				// positive sum, and the subtitle is cleared otherwise. Sums above 100 use
				// R.string.rembourses, the rest use R.string.rembourse.
				if (sum > 0) {
					mMenuButtonOffers.setVisibility(View.VISIBLE);
					mMenuButtonOffers.setSubtitle(new StringBuilder().append(FormatUtils.getValueFormatWithoutCents(sum)).append(" ")
							.append(mProxy.getActivity().getString(sum > 100 ? R.string.rembourses : R.string.rembourse)).toString());
					sendEvent("Basic-event", "Load",
							"Bons de r\u00e9duction - G\u00e9n\u00e9rosit\u00e9 - " + FormatUtils.getValueFormatWithoutCents(sum), 0L);
				} else {
					mMenuButtonOffers.setVisibility(View.VISIBLE);
					mMenuButtonOffers.setSubtitle((String) null);
				}
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		@Override
		public void onDeleteComplete(int token, Object cookie, int result) {
		}

		@Override
		public void onInsertComplete(int token, Object cookie, Uri uri) {
		}

		@Override
		public void onUpdateComplete(int token, Object cookie, int result) {
		}
	};

	/**
	 * @see PrixingActivity#onCreate(Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		// Either the launching activity has provided an intent stating which feature this
		// activity implements, or, this activity was launched on its own (a default). In both
		// cases only need to add a feature extra value.
		Intent intent = mProxy.getActivity().getIntent();
		// The default is written into the activity's own intent, so later reads in
		// onContentChanged, shouldOpenTarget and augmentIntent find News instead of their -1 or
		// Unknown fallbacks.
		if (!intent.hasExtra(EXTRA_FEATURE)) {
			intent.putExtra(EXTRA_FEATURE, Feature.News.ordinal());
		}

		// Override the activity title (if provided to us in extras)
		final String extraTitle = intent.getStringExtra("fr.drasaria.beamy.extra.TITLE");
		// A null or empty title keeps the title the activity already has.
		if (!TextUtils.isEmpty(extraTitle)) {
			mProxy.getActivity().setTitle(extraTitle);
		}

		// Indicate whether this activity was directly launched or artificially brought into view from another task. This flag is checked
		// when triggering animations, as we want to disable opening animations if the Activity is a root.
		mIsRootActivity = true;

		// These three receivers live from onCreate to onDestroy, so they also receive while
		// hidden; mIsVisible decides whether each broadcast is dispatched, deferred or dropped.
		registerLocalReceiver(mDataChangedReceiver, new IntentFilter("fr.drasaria.beamy.intent.action.DATA_CHANGED"));
		registerLocalReceiver(mApiErrorReceiver, new IntentFilter("fr.drasaria.beamy.intent.action.API_SYNC_ERROR"));
		registerLocalReceiver(mServiceUnavailableReceiver, new IntentFilter("fr.drasaria.beamy.intent.action.SERVICE_UNAVAILABLE_ERROR"));

		// Each helper creation asks the syncing manager for a sync; startSyncIfNecessary decides
		// whether one is actually needed.
		SyncingManager.get(mProxy.getActivity()).startSyncIfNecessary();
	}

	/**
	 * @see PrixingActivity#onPostCreate(Bundle)
	 */
	public void onPostCreate(Bundle savedInstanceState) {

		// onContentChanged must have run so mRootView is set before it is closed or opened below.
		ensureLayout();

		if (savedInstanceState != null) {

			// On re-creation from saved state, the menu starts closed.
			mRootView.close();

		} else {

			// Trigger open state, but only if the FLAG_ACTIVITY_NO_ANIMATION flag is set.
			if ((mProxy.getActivity().getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0) {
				// Marks this activity as opened from another feature. The first root view layout
				// change then closes the open menu once, after ANIMATION_CLOSE_DELAY, through
				// mOnRootViewLayoutListener.
				mIsRootActivity = false;
				mRootView.open();
			}
		}

		// Optionally set up the TitleBar dismisser
		View titleBarDismisser = mProxy.getActivity().findViewById(mProxy.getPrixingActivity().getTitleBarDimisserId());
		// With the default NO_ID, no view is normally found and the title bar stays a normal,
		// non-overlay bar with no auto-hide.
		if (titleBarDismisser != null) {

			getRootView().getHost().setTitleBarAsOverlay(true);
			getTitleBar().setBackgroundDrawable(TitleBar.TRANSLUCENT_BACKGROUND);

			mHasTitleBarDismisser = true;
			// The first auto-hide comes after 2000 ms; later touches or toggles use the 4000 ms
			// delay.
			mHandler.postDelayed(mTitleBarHideRunnable, TITLE_BAR_FIRST_HIDE_DELAY);

			titleBarDismisser.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					toggleTitleBar();
				}
			});
		}

		// updateSynchronizationState always shows the syncing indicator on the profile header;
		// updateMyProfile in onResume then sets it from the real sync state.
		updateUserCount();
		updateSynchronizationState();
	}

	private void updateMyProfile() {

		SynchronizationManager syncManager = (SynchronizationManager) getPrixingService("prixing:sync");

		// Only SyncingDevice disables the connect button. The four data sync states keep it
		// enabled but show the syncing indicator, and any other state clears the indicator.
		switch (syncManager.getSyncState()) {
			case SyncingDevice:
				mMenuConnect.setEnabled(false);
				mMenuMyProfile.setHeaderIndicator(mProxy.getActivity().getString(R.string.syncing));
				break;
			case SyncingChains:
			case SyncingAdditives:
			case SyncingCategories:
			case SyncingShops:
				mMenuConnect.setEnabled(true);
				mMenuMyProfile.setHeaderIndicator(mProxy.getActivity().getString(R.string.syncing));
				break;
			default:
				mMenuConnect.setEnabled(true);
				mMenuMyProfile.setHeaderIndicator(null);
				break;
		}

		UserManager userManager = (UserManager) getPrixingService("prixing:user");
		String username, picture = null;
		// Anonymous users get a placeholder name that depends on whether the device is syncing,
		// and never see the email validation button. Known users get their first name and picture,
		// and the button shows only while their email is unconfirmed.
		if (userManager.isAnonymous()) {
			if (syncManager.getSyncState() == SynchronizationManager.SyncState.SyncingDevice) {
				username = mProxy.getActivity().getString(R.string.patientez);
			} else {
				username = mProxy.getActivity().getString(R.string.menu_f_connect);
			}
			mMenuButtonValidEmail.setVisibility(View.GONE);
		} else {
			username = userManager.getUser().getFirstName();
			picture = userManager.getUser().getPictureUrl();
			mMenuConnect.setEnabled(true);

			mMenuButtonValidEmail.setVisibility(userManager.getUser().hasConfirmedEmail() ? View.GONE : View.VISIBLE);
		}

		mUserImage.setUrl(picture);
		mUserText.setText(username);
	}

	private void updateMyLocation() {

		LocatorManager locatorManager = (LocatorManager) getPrixingService("prixing:locator");

		mMenuButtonMyPosition.setSubtitle(locatorManager.getAddress());

		// Positioning mode 1 gets the manual title; every other value gets the auto title.
		if (locatorManager.getPositioningMode() != 1) {
			mMenuButtonMyPosition.setTitle(R.string.menu_f_localize_auto);
		} else {
			mMenuButtonMyPosition.setTitle(R.string.menu_f_localize_manual);
		}
	}

	private void updateUserCount() {
		// Zero or a negative count clears the indicator. A positive count is inserted into the
		// plural string chosen for it, for example 3 gives the form for 3 formatted with 3.
		int nbUsers = SynchronizationManager.get(mProxy.getActivity()).getUserCount();

		if (nbUsers > 0) {
			mMenuPrixing.setHeaderIndicator(mProxy.getActivity().getResources().getQuantityString(R.plurals.connectes, nbUsers, nbUsers));
		} else {
			mMenuPrixing.setHeaderIndicator(null);
		}

	}

	private void updateSynchronizationState() {
		mMenuMyProfile.setHeaderIndicator(mProxy.getActivity().getString(R.string.syncing));
	}

	/**
	 * @see PrixingActivity#onStart()
	 */
	public void onStart() {
		LocatorManager locatorManager = (LocatorManager) getPrixingService("prixing:locator");
		// Runtime permissions are requested only when starting network updates fails and the
		// platform is API 23 or later, where Activity.requestPermissions exists.
		// refreshAfterGPSRightPermissionsGranted retries the updates.
		if (!locatorManager.startNetworkUpdates(mProxy.getActivity().getApplicationContext()) && Build.VERSION.SDK_INT >= 23) {

			// Launch request permissions for runtime
			String permissionsString[] = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
			mProxy.getActivity().requestPermissions(permissionsString, GPS_PERMISSIONS_REQUEST_CODE);
		}

	}

	/**
	 * @see PrixingActivity#onResume()
	 */
	public void onResume() {
		// Set first, so the data change replayed below and any broadcast during the rest of
		// onResume are dispatched immediately.
		mIsVisible = true;

		// Restore previous Menu state
		if (sMenuSavedState != null) {
			// The static state is whatever the last paused helper saved, so the menu keeps its
			// state when moving between activities.
			mRootView.getMenu().onRestoreInstanceState(sMenuSavedState);
		}

		registerLocalReceiver(mUserScoreChangedReceiver, new IntentFilter("fr.drasaria.beamy.action.USER_SCORE_CHANGED"));

		// Manage data changes, in case received while not visible
		if (mDataChangedFlag) {
			mDataChangedFlag = false;
			dispatchDataChanged(mDataChangedExtras);
			mDataChangedExtras = null;
		}

		SynchronizationManager syncManager = (SynchronizationManager) getPrixingService("prixing:sync");
		if (syncManager != null && syncManager.shouldSynchronize()) {
			syncManager.sync();
		}

		updateUserCount();
		// The cached count is shown before the observer is registered; onPause unregisters this
		// observer.
		syncManager.registerUserCountObserver(mUserCountObserver);
		if (syncManager.shouldSyncUserCount()) {
			syncManager.syncUserCount();
		}

		// Runs asynchronously; mAsyncQueryListener updates the offers button when the result
		// arrives.
		updateOffersSum();

		updateMyProfile();
		updateMyLocation();
		// Paired with the unregister calls at the start of onPause.
		registerLocalReceiver(mProfileUpdaterReceiver, new IntentFilter("fr.drasaria.beamy.SYNC_CHANGED"));
		registerLocalReceiver(mLocationUpdaterReceiver, new IntentFilter("fr.drasaria.beamy.action.LOCATION_CHANGED"));

		PrixingConnectivityManager prixingConnectivity = (PrixingConnectivityManager) getPrixingService("prixin:connectivity");
		// Listening starts on each resume and stops in onStop.
		prixingConnectivity.listen();
	}

	private void updateOffersSum() {

		// Counts offers whose date_start is before and date_end after the current epoch seconds
		// from SQLite strftime('%s','now'), and that have no Coupons row with status 'accepted';
		// the listener reads the result from column 0.
		mNotifyingAsyncQueryHandler.startQuery(OFFERS_SUM, null, PrixingContract.Offers.CONTENT_URI,
				Offer.Query.PROJECTION_SUM,
				"(date_start< strftime('%s','now') AND date_end > strftime('%s','now')) AND NOT EXISTS (SELECT * FROM Coupons WHERE offer_id=Offers._id AND status='accepted')", null, null);

	}

	/**
	 * @see PrixingActivity#onPause()
	 */
	public void onPause() {

		unregisterLocalReceiver(mLocationUpdaterReceiver);
		unregisterLocalReceiver(mProfileUpdaterReceiver);

		// Unregister for observers
		SynchronizationManager syncManager = (SynchronizationManager) getPrixingService("prixing:sync");
		if (syncManager != null) {
			syncManager.unregisterUserCountObserver(mUserCountObserver);
		}

		// Pending API traces are flushed on each pause.
		getApiRunner().flushTraces();

		unregisterLocalReceiver(mUserScoreChangedReceiver);

		// Keep Menu state.
		sMenuSavedState = mRootView.getMenu().onSaveInstanceState();

		// Cleared last, so data changes that arrive after this point are stored for the next
		// onResume, and API errors are dropped.
		mIsVisible = false;
	}

	/**
	 * @see PrixingActivity#onStop()
	 */
	public void onStop() {
		LocatorManager locatorManager = (LocatorManager) getPrixingService("prixing:locator");
		// Paired with startNetworkUpdates in onStart.
		locatorManager.stopNetworkUpdates();

		PrixingConnectivityManager prixingConnectivity = (PrixingConnectivityManager) getPrixingService("prixin:connectivity");
		prixingConnectivity.stopListening();
	}

	/**
	 * @see PrixingActivity#onDestroy()
	 */
	public void onDestroy() {
		// These receivers were registered in onCreate, so they are removed only when the activity
		// is destroyed.
		unregisterLocalReceiver(mDataChangedReceiver);
		unregisterLocalReceiver(mApiErrorReceiver);
		unregisterLocalReceiver(mServiceUnavailableReceiver);
		mIsDestroyed = true;
	}

	/**
	 * @see PrixingActivity#onRestart()
	 */
	public void onRestart() {
		// An activity coming back to the foreground shows its content with the menu closed.
		mRootView.close();
	}

	/**
	 * @see PrixingActivity#onRestoreInstanceState(Bundle)
	 */
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		ensureLayout();
	}

	/**
	 * @see PrixingActivity#setHostContentView(int)
	 */
	@Override
	public void setHostContentView(int layoutResID) {
		// All existing children of the content view are replaced; if no TitleBarHost was found in
		// the layout, nothing is inflated.
		ensureLayout();

		if (mTitleBarHost != null) {
			mTitleBarHost.getContentView().removeAllViews();
			LayoutInflater.from(this.mProxy.getActivity()).inflate(layoutResID, mTitleBarHost.getContentView());
		}
	}

	/**
	 * @see PrixingActivity#setHostContentView(View)
	 */
	@Override
	public void setHostContentView(View view) {
		ensureLayout();

		if (mTitleBarHost != null) {
			mTitleBarHost.getContentView().removeAllViews();
			mTitleBarHost.getContentView().addView(view);
		}
	}

	/**
	 * @see PrixingActivity#setHostContentView(View, ViewGroup.LayoutParams)
	 */
	@Override
	public void setHostContentView(View view, ViewGroup.LayoutParams params) {
		ensureLayout();

		if (mTitleBarHost != null) {
			mTitleBarHost.getContentView().removeAllViews();
			mTitleBarHost.getContentView().addView(view, params);
		}
	}

	/**
	 * @see PrixingActivity#ensureLayout()
	 */
	@Override
	public void ensureLayout() {

		// mRootView is assigned only in onContentChanged, so once setContentView has triggered
		// that hook, later calls do nothing.
		if (!verifyLayout()) {
			mProxy.getActivity().setContentView(createLayout());
		}
	}

	/**
	 * @see PrixingActivity#verifyLayout()
	 */
	@Override
	public boolean verifyLayout() {
		return mRootView != null;
	}

	/**
	 * @see PrixingActivity#createLayout()
	 */
	@Override
	public int createLayout() {
		// Default layout set by ensureLayout; it must contain pi_root_view and pi_title_bar_host,
		// which onContentChanged looks up.
		return R.layout.pi_content;
	}

	/**
	 * Low-level internal hook that operates only when pre-requisite objects are verified. Otherwise, the host activity will self-host in
	 * a RootView.
	 */
	public void onContentChanged() {

		this.mMenuPrixing = (HeadedItemView) mProxy.getActivity().findViewById(R.id.menu_s_prixing);
		this.mMenuMyProfile = (HeadedItemView) mProxy.getActivity().findViewById(R.id.menu_s_my_profile);
		this.mUserImage = (AsyncImageView) mProxy.getActivity().findViewById(R.id.app_menu_user_image);
		this.mUserText = (TextView) mProxy.getActivity().findViewById(R.id.app_menu_user_text);
		this.mMenuButtonMyPosition = (AppMenuItemView) mProxy.getActivity().findViewById(R.id.btn_menu_my_position);
		this.mMenuConnect = mProxy.getActivity().findViewById(R.id.btn_menu_my_profile);
		this.mMenuButtonOffers = (AppMenuItemView) mProxy.getActivity().findViewById(R.id.btn_menu_offers);
		this.mMenuButtonValidEmail = (AppMenuItemView) mProxy.getActivity().findViewById(R.id.btn_menu_valid_email);
		// The validation button is the only menu view checked for null here; its subtitle is fixed
		// once per content change.
		if (mMenuButtonValidEmail != null)
			mMenuButtonValidEmail.setSubtitle(R.string.menu_f_invalid_email_subtitle);

		this.mRootView = (RootView) mProxy.getActivity().findViewById(R.id.pi_root_view);
		this.mTitleBarHost = (TitleBarHost) mProxy.getActivity().findViewById(R.id.pi_title_bar_host);
		// A new TitleBar is created on each content change, and its items are rebuilt by
		// invalidateTitleBarItems at the end of this method.
		this.mTitleBar = new TitleBar(mProxy.getPrixingActivity());

		// Set listeners and scheduled transitions.
		this.mRootView.setOnRootViewMenuListener(this.mOnRootViewMenuListener);
		this.mRootView.addOnLayoutListener(this.mOnRootViewLayoutListener);
		this.mRootView.setActiveViewArrowRangeComputer(this.mSelectionArrowRangeComputer);

		// Set state for the menu.
		final int featureIdOrOrdinal = mProxy.getActivity().getIntent().getIntExtra(EXTRA_FEATURE, -1);
		// Without the extra, the ordinal is -1 and values()[-1] throws; the catch leaves the menu
		// with no active view. An ordinal within range selects that feature's button.
		try {
			// Note that this throws for invocations for features which are not defined in the Feature table
			View menuItemView = mProxy.getActivity().findViewById(Feature.values()[featureIdOrOrdinal].buttonId);
			this.mRootView.setActiveView(menuItemView);
		} catch (Exception e) {
			// Do not set open state for menu.
		}

		// If the activity is modally oriented (is intended to be presented like a dialog), convey the host
		// into "modal" form. The host will become non-draggable and the application menu is disabled.

		final Intent intent = mProxy.getActivity().getIntent();
		if (intent.getBooleanExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", false)) {

			// Locking the root view stops the menu from being dragged open. Style 2 gets display
			// options 2; any other style, including the default 1, gets 0.
			mRootView.lock();

			final int style = intent.getIntExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 1);
			if (style != 2) {
				mTitleBar.setDisplayOptions(0);
			} else {
				mTitleBar.setDisplayOptions(2);
			}
			mHasApplicationMenu = false;
		}

		// Set up activity-specific properties, as determined by the PrixingActivity implementer.
		final Bundle properties = mProxy.getPrixingActivity().getProperties();
		if (properties != null) {

			// Do not show the TitleBar for properties where explicitly set for hiding them.
			if (properties.getBoolean("prixingProperty:isTitleBarVisible", true) == false) {
				mTitleBar.hideNow();
			}

			// Only enable the application menu when we expect it (defaults to whether the intent indicates "modal").
			mHasApplicationMenu = properties.getBoolean("prixingProperty:hasApplicationMenu", mHasApplicationMenu);
			if (mHasApplicationMenu == false) {
				mRootView.lock();
				mTitleBar.setDisplayOptions(0);
			}
		}

		// Set the content background, as directed by the PrixingActivity implementer.

		final int thisLayoutStyle = mProxy.getPrixingActivity().getLayoutStyle();
		final View contentView = mTitleBarHost.getContentView();

		// Layout style -1 clears the content background, 1 uses the light grey color, 2 the login
		// drawable, and any other value white, including 0, which getLayoutStyle returns by
		// default.
		if (thisLayoutStyle != -1) {
			switch (thisLayoutStyle) {
				case 1:
					contentView.setBackgroundColor(mProxy.getActivity().getResources().getColor(R.color.ultra_light_grey));
					break;

				case 2:
					contentView.setBackgroundResource(R.drawable.login_background);
					break;

				default:
					contentView.setBackgroundColor(mProxy.getActivity().getResources().getColor(R.color.white));
					break;
			}
		} else {
			ViewAdditions.setBackground(contentView, null);
		}

		// It's about time we squashed the damn window background.
		mProxy.getActivity().getWindow().setBackgroundDrawable(null);

		// Walks the menu view tree so every tagged feature view starts its feature when clicked.
		this.setListeners(this.mRootView.getMenu());

		// Lets the host add its items to the fresh TitleBar.
		this.invalidateTitleBarItems();
	}

	/**
	 * Set application Menu-specific OnClickListeners for activity delivery.
	 */
	private void setListeners(ViewGroup root) {

		// Depth-first; a tagged view gets the listener, and its own children are not searched.
		final int itemCount = root.getChildCount();
		for (int i = 0; i < itemCount; i++) {

			final View item = root.getChildAt(i);
			if (APP_FEATURE_TAG.equals(item.getTag())) {

				item.setOnClickListener(mMenuOnClickListener);

			} else if (item instanceof ViewGroup) {

				setListeners((ViewGroup) item);
			}
		}
	}

	/**
	 * Reimplementation of the Activity hook, which allows PrixingWidgets to be declared using shortcuts (i.e., the "prixing." prefix)
	 * just as View and any other subclass.
	 */
	public View onCreateView(String name, Context context, AttributeSet attrs) {

		// Names without the prefix return null immediately.
		if (!TextUtils.isEmpty(name) && name.startsWith(PRIXING_PREFIX)) {
			try {
				final LayoutInflater inflater = mProxy.getActivity().getLayoutInflater();
				// For example, "prixing.Foo" is created as
				// fr.drasaria.android.prixing.widget.Foo. On failure null is returned, leaving
				// the name to the inflater's own handling.
				return inflater.createView(name.substring(PRIXING_PREFIX.length()), PRIXING_WIDGET_PREFIX, attrs);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public RootView getRootView() {
		// Accessing the root view or title bar creates the layout on demand, so callers never see
		// the fields before setContentView.
		ensureLayout();
		return mRootView;
	}

	/**
	 * @see PrixingActivity#getTitleBar()
	 */
	@Override
	public TitleBar getTitleBar() {
		ensureLayout();
		return mTitleBar;
	}

	/**
	 * @see PrixingActivity#dispatchTitleBarItemSelected(TitleBarItem)
	 */
	@Override
	public boolean dispatchTitleBarItemSelected(TitleBarItem item) {
		return mProxy.getPrixingActivity().onTitleBarItemSelected(item);
	}

	/**
	 * @see PrixingActivity#dispatchCreateTitleBarItems(TitleBar)
	 */
	@Override
	public boolean dispatchCreateTitleBarItems(TitleBar titleBar) {
		return mProxy.getPrixingActivity().onCreateTitleBarItems(titleBar);
	}

	/**
	 * @see PrixingActivity#invalidateTitleBarItems()
	 */
	@Override
	public void invalidateTitleBarItems() {

		// The bar is cleared first, so each rebuild holds only the items the host adds in
		// onCreateTitleBarItems.
		mTitleBar.clear();
		mProxy.getPrixingActivity().dispatchCreateTitleBarItems(mTitleBar);
		mTitleBar.invalidateItems();
	}

	/**
	 * @see PrixingActivity#onTitleChanged(CharSequence, int)
	 */
	public void onTitleChanged(CharSequence title, int color) {

		// The color argument is not used; only the title text reaches the TitleBar, once one
		// exists.
		if (mTitleBar != null) {
			mTitleBar.setTitle(title);
		}
	}

	/**
	 * @see PrixingActivity#onTitleBarItemSelected(TitleBarItem)
	 */
	@Override
	public boolean onTitleBarItemSelected(TitleBarItem item) {
		return false;
	}

	/**
	 * @see PrixingActivity#onGlobalLayout()
	 */
	@Override
	public void onGlobalLayout() {

	}

	/**
	 * @see PrixingActivity#onBack()
	 */
	@Override
	public boolean onBack() {

		// Back first closes an open menu and consumes the key; with the menu closed it returns
		// false so the host handles back.
		if (mRootView.isOpened()) {
			mRootView.animateClose();
			return true;
		}
		return false;
	}

	private void dispatchGlobalLayout() {
		mProxy.getPrixingActivity().onGlobalLayout();
	}

	@Override
	public void toggleTitleBar() {

		final TitleBar titleBar = getTitleBar();
		// Taps during a show or hide animation are ignored; a shown bar hides again after 4000 ms.
		if (!titleBar.isTransitioning()) {
			if (titleBar.isShowing()) {
				hideTitleBar();
			} else {
				showTitleBar(TITLE_BAR_HIDE_DELAY);
			}
		}
	}

	@Override
	public void lockTitleBar() {

		// Locking shows a hidden bar. The hide timer is still posted, but hideTitleBar does
		// nothing while locked.
		if (!mIsTitleBarLocked) {
			mIsTitleBarLocked = true;
			if (!mTitleBar.isShowing()) {
				showTitleBar(TITLE_BAR_HIDE_DELAY);
			}
		}
	}

	@Override
	public void unlockTitleBar() {

		// If the bar is showing when unlocked, showTitleBar restarts the 4000 ms timer so it then
		// hides normally.
		if (mIsTitleBarLocked) {
			mIsTitleBarLocked = false;
			if (mTitleBar.isShowing()) {
				showTitleBar(TITLE_BAR_HIDE_DELAY);
			}
		}
	}

	@Override
	public PrixingActivityProxy getProxy() {
		return mProxy;
	}

	/**
	 * Listen for user interaction events. This is the default behavior for the {@link PrixingActivity} framework -- it manages the
	 * TitleBar dismisser behavior for ALL activities.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Each touch pushes the next hide 4000 ms later. Returning false leaves the event to
		// normal dispatch.
		if (mHasTitleBarDismisser) {
			mHandler.removeCallbacks(mTitleBarHideRunnable);
			mHandler.postDelayed(mTitleBarHideRunnable, TITLE_BAR_HIDE_DELAY);
		}

		return false;
	}

	/**
	 * @see Activity#onKeyUp(int, KeyEvent)
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// The search key always opens ScanActivity with CLEAR_TOP; the menu key toggles the menu
		// only when an application menu is allowed.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent intent = new Intent(mProxy.getActivity(), ScanActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mProxy.getActivity().startActivity(intent);
			return true;

		} else if (keyCode == KeyEvent.KEYCODE_MENU && mHasApplicationMenu) {
			mRootView.animateToggle();
			return true;
		}

		return false;
	}

	/**
	 * Use the current Intent (Activity.getIntent()) to top up the accompanying parameter Intent.
	 */
	public void augmentIntent(Intent intent) {

		final Intent activityIntent = mProxy.getActivity().getIntent();

		// Extras already set on the outgoing intent win. Otherwise the current feature and modal
		// flag are copied, so a screen opened from a modal News screen also opens as a modal News
		// screen.
		if (!intent.hasExtra(EXTRA_FEATURE)) {
			intent.putExtra(EXTRA_FEATURE, activityIntent.getIntExtra(EXTRA_FEATURE, Feature.Unknown.ordinal()));
		}
		if (!intent.hasExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL")) {
			intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL",
					activityIntent.getBooleanExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", false));
		}
	}

	/**
	 * @see PrixingActivity#startFeature(Feature)
	 * @see PrixingActivity#startFeature(Feature, IntentExtrasAjuster)
	 */
	@Override
	public boolean startFeature(Feature feature) {
		return startFeature(feature, null);
	}

	/**
	 * Starts the given feature, letting the given ajuster (or else the feature's own) adjust the intent extras.
	 */
	@Override
	public boolean startFeature(Feature feature, IntentExtrasAjuster ajuster) {
		// A null feature starts nothing, so the menu click listener closes the menu.
		if (feature == null)
			return false;

		ensureLayout();
		final Activity activity = mProxy.getActivity();
		final Intent intent = new Intent(activity, feature.target);
		intent.putExtra(EXTRA_FEATURE, feature.ordinal());
		if (ajuster != null) {
			ajuster.adjustIntentExtras(intent);
		} else if (feature.ajuster != null) {
			feature.ajuster.adjustIntentExtras(intent);
		}
		// When the menu is open or moving, the target gets NO_ANIMATION. Its onPostCreate then
		// opens its own menu and closes it after the first layout, which continues the slide
		// visually.
		if ((mRootView.isOpened()) || (mRootView.isMoving())) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}

		// A different feature opens normally. The same feature in a different class replaces the
		// stack without a transition. The same feature in the same class returns false.
		if (shouldOpenTarget(intent)) {

			// Starting from HomeActivity clears activities above the target when it is already in
			// the task.
			if (activity.getClass().equals(HomeActivity.class)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}

			activity.startActivity(intent);
			return true;

		} else if (!activity.getClass().equals(feature.target)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.overridePendingTransition(0, 0);
			return true;
		} else {
			return false;
		}

	}

	@Override
	public void refreshAfterGPSRightPermissionsGranted() {
		// Called after location permissions are granted, to retry the updates that failed in
		// onStart.
		LocatorManager locatorManager = (LocatorManager) getPrixingService("prixing:locator");
		locatorManager.startNetworkUpdates(mProxy.getActivity().getApplicationContext());
	}

	private boolean shouldOpenTarget(Intent intent) {
		if (intent != null) {
			final int unknownFeatureId = Feature.Unknown.ordinal();
			// Example: current News and target News give false; current News and target Unknown
			// give true; a current Unknown always gives true.
			final int currentFeatureId = mProxy.getActivity().getIntent().getIntExtra(EXTRA_FEATURE, unknownFeatureId);

			// If we're in an unknown feature, always open the target.
			if (currentFeatureId == unknownFeatureId) {
				return true;
			}

			// Return true if target feature is different from current feature.
			return intent.getIntExtra(EXTRA_FEATURE, unknownFeatureId) != currentFeatureId;
		}
		return false;
	}

	/**
	 * Apply a short delay, to ensure the first animation doesn't collide with others.
	 */
	private void animateCloseDelayed() {
		// The 150 ms delay lets the first layout pass finish before the close animation starts.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mRootView.animateClose();
			}
		}, ANIMATION_CLOSE_DELAY);
	}

	@Override
	public boolean isCompatDestroyed() {
		return this.mIsDestroyed;
	}

	private void showTitleBar(long delay) {
		if (!getTitleBar().isTransitioning()) {
			getTitleBar().show();
			// Any real delay schedules the hide. The -1 value skips it unless the bar is locked,
			// and a locked bar is not hidden anyway.
			if (delay != TITLE_BAR_NEVER_HIDE || mIsTitleBarLocked) {
				mHandler.removeCallbacks(mTitleBarHideRunnable);
				mHandler.postDelayed(mTitleBarHideRunnable, delay);
			}
		}
	}

	private void hideTitleBar() {
		// A locked bar, or one that is already animating, stays as it is.
		if (!getTitleBar().isTransitioning() && !mIsTitleBarLocked) {
			getTitleBar().hide();
		}
	}

	@Override
	public Bundle getProperties() {
		// Returning null makes onContentChanged skip the property checks, keeping the title bar
		// and the modal-derived menu setting.
		return null;
	}

	@Override
	public void onDataChanged(Bundle extras) {
		// A bundle without this key yields 0 and matches no case; action 1 refreshes the profile
		// and action 9 re-runs the offers sum query.
		int action = extras.getInt("fr.drasaria.android.prixing.extra.DATA_CHANGED");
		switch (action) {
			case 1:
				updateMyProfile();
				break;
			case 9:
				updateOffersSum();
				break;
		}
	}

	@Override
	public void onApiErrorReceived(Bundle extras) {
		// The message comes from the broadcast extras and is shown as a style 2 crouton over the
		// host activity.
		Crouton.makeText(mProxy.getPrixingActivity(), extras.getString("fr.drasaria.android.prixing.extra.ERROR_MESSAGE"), 2).show();
	}

	@Override
	public void onServiceUnavailable(Bundle extras) {

	}

	@Override
	public int getLayoutStyle() {
		// 0 selects the white content background in onContentChanged.
		return 0;
	}

	@Override
	public int getTitleBarDimisserId() {
		return NO_ID;
	}

	@Override
	public boolean onCreateTitleBarItems(TitleBar titlebar) {
		return false;
	}

	@Override
	public PrixingApplication getBeamy() {
		// This and the following accessors delegate to mPrixingContextHelper, which was built from
		// the same host activity in the constructor.
		return mPrixingContextHelper.getBeamy();
	}

	@Override
	public RemoteImageLoader getImageLoader() {
		return mPrixingContextHelper.getImageLoader();
	}

	@Override
	public AsyncApiRunner getApiRunner() {
		return mPrixingContextHelper.getApiRunner();

	}

	@Override
	public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		mPrixingContextHelper.registerLocalReceiver(receiver, intentFilter);
	}

	@Override
	public void unregisterLocalReceiver(BroadcastReceiver receiver) {
		mPrixingContextHelper.unregisterLocalReceiver(receiver);

	}

	@Override
	public Object getPrixingService(String key) {
		return mPrixingContextHelper.getPrixingService(key);
	}

	@Override
	public File getTempDir() {
		return mPrixingContextHelper.getTempDir();
	}

	private void dispatchDataChanged(Bundle extras) {
		// The host's onDataChanged runs, and this helper's own version runs only if the host
		// forwards the call.
		mProxy.getPrixingActivity().onDataChanged(extras);
	}

	private void dispatchApiErrorReceived(Bundle extras) {
		mProxy.getPrixingActivity().onApiErrorReceived(extras);
	}

	private void dispatchServiceUnavailable(Bundle extras) {
		mProxy.getPrixingActivity().onServiceUnavailable(extras);
	}

	/**
	 * Uses Google Analytics to send a screen view called <tt>path</tt>
	 */
	public void sendView(String path) {
		// The screen name is set on the shared default tracker and stays set for later hits sent
		// through it.
		Tracker t = getBeamy().getDefaultTracker();
		t.setScreenName(path);
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Uses Google Analytics to send an Event with the requested
	 * parameters
	 */
	public void sendEvent(String category, String action, String label,
			long value) {
		// Each call builds one event hit from the four values and sends it through the
		// application's default tracker.
		Tracker t = getBeamy().getDefaultTracker();

		// Build and send an Event.
		t.send(new HitBuilders.EventBuilder().setCategory(category)
				.setAction(action).setLabel(label).setValue(value).build());
	}

}
