/*
 * Runs the app's home dashboard: a paged grid of menu tiles that open other screens, a header that
 * shows either a login prompt or the signed-in user's picture, score and badge count, an
 * unread-notification counter and an active-user count. On each resume it refreshes the user
 * section, which may fetch the profile through ApiHandler and ping the server through
 * mPingApiHandler. The ping handler receives a stream of JSON messages; an additive database
 * download arrives as dba_start, then one additive per message, then dba_end, after which
 * DbaSaveTask writes the collected entries to the database inside one transaction behind a
 * progress dialog. The static mAdditives list and mCount are shared between the ping handler and
 * the save task, and the task is handed across configuration changes through
 * onRetainNonConfigurationInstance.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.drasaria.android.prixing.view.animation.AnimationHelper;
import fr.drasaria.android.prixing.webkit.WebViewActivity;
import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.preference.MainPreferenceActivity;
import fr.drasaria.beamy.preference.UserPreferenceActivity;
import fr.drasaria.beamy.scanner.ScanActivity;
import fr.drasaria.beamy.type.Additive;
import fr.drasaria.beamy.type.Deal;
import fr.drasaria.beamy.type.InfoScan;
import fr.drasaria.beamy.type.Notification;
import fr.drasaria.beamy.type.Promotion;
import fr.drasaria.beamy.type.User;
import fr.drasaria.beamy.util.Logger;
import fr.drasaria.beamy.widget.PagedAdapter;
import fr.drasaria.beamy.widget.PagedView;
import fr.drasaria.beamy.widget.StatusBox;
import fr.drasaria.util.Helper;

import greendroid.widget.PageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "DashboardActivity";
	private static final boolean DEBUG = false;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int RETURN_FROM_LOGIN = 457;
	private static final int RETURN_FROM_PREFS = 789;

	/**
	 * Menu tile ids carried by MenuOption and switched on in onItemClick; they only need to be
	 * distinct, because the tile order comes from GridViewPagedAdapter and not from these values.
	 */
	private static final int SCAN = 1;
	private static final int SEARCH = 2;
	private static final int CART = 3;
	private static final int LIST = 4;
	private static final int STORES = 5;
	private static final int PARTICIPATE = 7;
	private static final int CASHBACK = 6;
	private static final int LIVESCAN = 8;
	private static final int FIDCARD = 9;
	private static final int PODS = 10;
	private static final int ADDITIVES = 11;
	private static final int OPTIONS = 12;
	private static final int USER = 13;
	private static final int GUARANTEE = 14;

	/**
	 * Current or last additive save task, kept so that onRetainNonConfigurationInstance can cancel
	 * it and pass it to the next instance of this activity.
	 */
	private AsyncTask<Void, Integer, Boolean> mSaveTask;
	private ProgressDialog mDialog;
	private ProgressDialog mPingDialog;
	private Beamy mBeamy;
	private LinearLayout mLoginLayout;
	private LinearLayout mUserLayout;
	private ImageView mImageUser;
	private TextView mUserLabel;
	private TextView mUserScore;
	private TextView mUserBadges;
	private TextView mUserCount;
	private TextView mNotificationCount;
	private ImageButton mNotificationButton;
	private RelativeLayout mNotificationLayout;
	private PageIndicator mPageIndicator;
	/**
	 * Raw additive JSON strings collected between dba_start and dba_end. The list is static, so it
	 * outlives a recreated activity, and DbaSaveTask reads it by index.
	 */
	private static ArrayList<String> mAdditives = new ArrayList<String>();
	/**
	 * Counts the additives received while downloading, and is then reset and reused by DbaSaveTask
	 * as the index of the next entry to save.
	 */
	private int mCount;
	/**
	 * Number of dashboard pages: 3 on small screens and 2 otherwise. It drives both the adapter's
	 * page count and the tile layout.
	 */
	private int mPageCount;
	private ProgressBar mProgress;
	private ImageButton mRefreshButton;
	/**
	 * Set after a successful login so that ApiHandler shows a modal sync dialog on the next
	 * profile fetch; it is cleared at api_eof.
	 */
	private boolean mShowProgressDialog = false;
	/**
	 * Set by the refresh button; both handlers then swap the refresh button for the spinner
	 * between api_init and api_eof.
	 */
	private boolean mShowProgressIcon = false;

	private Handler mApiHandler = new ApiHandler();

	/**
	 * Handles every ping response. mTotal stays -1 until a dba_start arrives and then keeps the
	 * announced additive count, which is used for the percentage and for the error toast.
	 */
	protected Handler mPingApiHandler = new Handler() {
		private int mTotal = -1;

		@Override
		public void handleMessage(Message msg) {
			try {
				JSONObject json = null;
				Bundle bundle = msg.getData();
				if (bundle != null && bundle.containsKey("json")) {
					// json stays null when the message has no payload; the api_result_ok and
					// api_process_score branches read json, so they rely on the payload being
					// present.
					json = new JSONObject(bundle.getString("json"));
				}
				switch (msg.what) {
				case R.id.api_init:
					if (mShowProgressIcon) {
						mProgress.setVisibility(View.VISIBLE);
						mRefreshButton.setVisibility(View.INVISIBLE);
					}
					break;

				case R.id.api_result_ok:
					// Update
					if (json.has("update")) {
						AlertDialog.Builder mAlert = new AlertDialog.Builder(DashboardActivity.this);
						mAlert.setTitle(getString(R.string.mise_a_jour));
						mAlert.setMessage(getString(R.string.telecharger_maj));
						mAlert.setIcon(R.drawable.icon_small);
						mAlert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Bundle args = new Bundle();
								args.putString("dba_version", String.valueOf(mBeamy.getPreferences().getInt("dba_version")));
								mBeamy.getApiRunner().request("POST", "ping", args, mPingApiHandler);
							}
						});
						mAlert.setNeutralButton(getString(R.string.desactiver), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Disabling turns off use_data_module, clears the stored additives
								// and resets dba_version to -1.
								mBeamy.getPreferences().setKey("use_data_module", false);
								mBeamy.getDataHelper().clearAdditives();
								mBeamy.getPreferences().setKey("dba_version", -1);
								dialog.cancel();
							}
						});
						mAlert.setNegativeButton(getString(R.string.plus_tard), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						});
						mAlert.show();

						// Message avec JSON
					} else {
						// Debut de la mise a jour DBA
						if (json.has("dba_start")) {
							// Starts a download from empty: the counter and the shared list are
							// reset, and mTotal records how many additives the server announced.
							mCount = 0;
							mAdditives.clear();
							mTotal = json.getInt("dba_start");
							showPingProgressDialog(R.string.maj_dba);

							// Reception d'un additif
						} else if (json.has("additive")) {
							mAdditives.add(json.getString("additive"));
							// The progress is an integer percentage of the announced total; for
							// example, with mTotal 200 the 50th additive gives 50*100/200 = 25.
							mPingDialog.setProgress(++mCount * 100 / mTotal);

							// Fin de la mise a jour DBA
						} else if (json.has("dba_end")) {
							// The new version is stored before saving. mCount is reset to 0 so
							// that DbaSaveTask starts at the first collected additive.
							mBeamy.getPreferences().setKey("dba_version", json.getInt("dba_end"));
							dismissPingProgressDialog();
							mCount = 0;
							mSaveTask = new DbaSaveTask().execute();

							// Reception d'un message avec juste une chaine
						} else if (json.has("message")) {
							Helper.showAlert(DashboardActivity.this, R.string.message, json.getString("message"), R.drawable.icon_small);

							// Reception des magasins favoris
						} else if (json.has("favorite_stores")) {
							mBeamy.getPreferences().setKey("store_favorites_id", json.getString("favorite_stores"));

							// Reception des produits favoris
						} else if (json.has("favorite_products")) {
							// Syncs local favorites with the server's comma-separated EAN list.
							// Matching local entries are marked found, missing ones are inserted,
							// and unmarked local entries are removed afterwards. Example: local
							// {A,B} with server "B,C," keeps B, inserts C, skips the empty piece
							// and removes A.
							ArrayList<InfoScan> mList = new ArrayList<InfoScan>();
							for (InfoScan scan : mBeamy.getDataHelper().selectScanList(mBeamy.getFavoriteListId())) {
								mList.add(scan);
							}
							for (String ean : json.getString("favorite_products").split(",")) {
								if (ean.length() == 0) {
									continue;
								}
								boolean bAdd = true;
								for (InfoScan scan : mList) {
									if (ean.equals(scan.ean)) {
										bAdd = false;
										scan.found = true;
										break;
									}
								}
								if (bAdd) {
									mBeamy.getDataHelper().insertListEntryInFavorite(ean);
								}
							}
							for (InfoScan scan : mList) {
								if (!scan.found) {
									mBeamy.getDataHelper().removeListEntryFromFavorite(scan.ean);
								}
							}

							// Reception de notifications
						} else if (json.has("notifications")) {
							// The server's last_ping is stored first; pingServer sends it back so
							// the server can tell which notifications are new.
							mBeamy.getPreferences().setLastPingServer(json.getLong("last_ping"));
							JSONArray notifications = json.getJSONArray("notifications");
							for (int i = 0; i < notifications.length(); i++) {
								Notification notif = new Notification(notifications.getJSONObject(i));
								mBeamy.getDataHelper().saveNotification(notif);
							}
							updateNotifications();
						}
					}
					break;

				case R.id.api_error_io_exception:
					dismissPingProgressDialog();
					// The error toast appears only once a download has been announced (mTotal >
					// 0). mTotal keeps its value afterwards, so later I/O errors on this handler
					// also show it.
					if (mTotal > 0) {
						StatusBox.toast(DashboardActivity.this, R.string.chargement_additif_erreur, 4500, 1);
					}
					break;

				case R.id.api_eof:
					if (mShowProgressIcon) {
						mProgress.setVisibility(View.INVISIBLE);
						mRefreshButton.setVisibility(View.VISIBLE);
						mShowProgressIcon = false;
					}
					break;

				case R.id.api_process_score:
					// The score payload is processed by mBeamy and the header is redrawn with the
					// updated user values.
					mBeamy.processScore(json.getString("score"));
					showUserLayout();
					break;
				}
			} catch (JSONException e) {
				// JSON errors are reported. Bad window tokens and illegal arguments, which dialogs
				// raise once the activity's window is gone, are swallowed.
				mBeamy.reportExceptionToCapptain(e);
			} catch (IllegalArgumentException e) {

			} catch (WindowManager.BadTokenException e) {

			}
		}
	};

	/**
	 * Binds the header views and their click targets, chooses the page count from the screen size,
	 * builds the paged menu, takes over a retained save task and shows a deal or promotion dialog
	 * when launched from a push.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mBeamy = Beamy.getInstance();
		setContentView(R.layout.dashboard);

		mImageUser = (ImageView) findViewById(R.id.dashboard_image_user);
		mUserLabel = (TextView) findViewById(R.id.dashboard_label_username);
		mUserScore = (TextView) findViewById(R.id.dashboard_label_userscore);
		mUserCount = (TextView) findViewById(R.id.title_dashboard_usercount);
		mUserBadges = (TextView) findViewById(R.id.dashboard_label_badges);
		mProgress = (ProgressBar) findViewById(R.id.title_dashboard_progress);
		mRefreshButton = (ImageButton) findViewById(R.id.title_dashboard_refresh);
		mNotificationButton = (ImageButton) findViewById(R.id.title_dashboard_notification);
		mNotificationCount = (TextView) findViewById(R.id.title_dashboard_notification_count);
		mNotificationLayout = (RelativeLayout) findViewById(R.id.title_dashboard_notification_layout);

		// Refresh when signed in re-fetches the profile, and its result leads to a ping; when
		// signed out it pings directly.
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mShowProgressIcon = true;
				if (mBeamy.hasUser()) {
					mBeamy.getApiRunner().request("GET", "me", mApiHandler);
				} else {
					pingServer();
				}
			}
		});

		View.OnClickListener startNotifLayout = new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DashboardActivity.this, NotificationActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		};

		mNotificationButton.setOnClickListener(startNotifLayout);
		mNotificationLayout.setOnClickListener(startNotifLayout);

		mUserLayout = (LinearLayout) findViewById(R.id.dashboard_user_layout);
		mUserLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(DashboardActivity.this, UserPreferenceActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		mLoginLayout = (LinearLayout) findViewById(R.id.dashboard_login_layout);
		mLoginLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The login screen is opened for a result, so that onActivityResult can prepare
				// the login before onResume fetches the user.
				startActivityForResult(new Intent(DashboardActivity.this, LoginActivity.class), RETURN_FROM_LOGIN);
			}
		});
		LinearLayout badgeLayout = (LinearLayout) findViewById(R.id.dashboard_badge_layout);
		badgeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mBeamy.hasUser()) {
					Intent intent = new Intent(DashboardActivity.this, BadgesActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					startActivityForResult(new Intent(DashboardActivity.this, LoginActivity.class), RETURN_FROM_LOGIN);
				}
			}
		});

		LinearLayout scoreLayout = (LinearLayout) findViewById(R.id.dashboard_score_layout);
		scoreLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mBeamy.hasUser()) {
					// Signed-in users get a web view whose URL carries the current API access
					// token as a query parameter; anyone else is sent to login.
					Intent intent = new Intent(DashboardActivity.this, WebViewActivity.class);
					intent.putExtra(WebViewActivity.EXTRA_TITLE, getString(R.string.info_score));
					intent.putExtra(WebViewActivity.EXTRA_URL, "https://www.api-host.example/api/api.pl?p=score_main&token="
							+ mBeamy.getApi().getAccessToken());
					startActivity(intent);
				} else {
					startActivityForResult(new Intent(DashboardActivity.this, LoginActivity.class), RETURN_FROM_LOGIN);
				}
			}
		});

		// The screen size bits are masked out of screenLayout and compared with the small bucket.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			mPageCount = 3;
		} else {
			mPageCount = 2;
		}

		// Keeps the indicator dot in step with the visible page. mPageIndicator is assigned just
		// below, which is before any page change can fire.
		PagedView pagedView = (PagedView) findViewById(R.id.paged_view);
		pagedView.setOnPageChangeListener(new PagedView.OnPagedViewChangeListener() {
			public void onStopTracking(PagedView pagedView) {
			}

			public void onStartTracking(PagedView pagedView) {
			}

			public void onPageChanged(PagedView pagedView, int previousPage, int newPage) {
				mPageIndicator.setActiveDot(newPage);
			}
		});
		pagedView.setAdapter(new GridViewPagedAdapter());

		mPageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
		mPageIndicator.setDotDrawable(getResources().getDrawable(R.drawable.gd_page_indicator_dot));
		mPageIndicator.setDotSpacing(10);
		mPageIndicator.setDotCount(mPageCount);
		mPageIndicator.setActiveDot(0);

		// Both header variants start hidden until updateUserInfo in onResume picks one.
		mLoginLayout.setVisibility(View.GONE);
		mUserLayout.setVisibility(View.GONE);

		mProgress.setVisibility(View.GONE);
		// A previous instance cancels its task in onRetainNonConfigurationInstance and returns it
		// here, so a cancelled task means the save was interrupted and a new task bound to this
		// activity is started; it resumes from whatever mCount holds when it runs.
		mSaveTask = (DbaSaveTask) getLastNonConfigurationInstance();
		if (mSaveTask != null && mSaveTask.isCancelled()) {
			mSaveTask = new DbaSaveTask().execute();
		}

		// Affichage d'un deal ou d'une promotion ?
		if (getIntent().hasExtra("push")) {
			// Show details
			Logger.log(TAG, "Push received");
			try {
				// The push extra carries the deal or promotion as a JSON string; malformed JSON is
				// reported and no dialog is shown.
				if (getIntent().hasExtra("deal")) {
					Deal deal = new Deal(new JSONObject(getIntent().getStringExtra("deal")));
					Logger.log(TAG, "It's a deal: " + deal.getTitle());

					DealDialog dialog = new DealDialog(DashboardActivity.this, DashboardActivity.this, deal);
					dialog.show();
				} else if (getIntent().hasExtra("promotion")) {
					Promotion promo = new Promotion(new JSONObject(getIntent().getStringExtra("promotion")));
					Logger.log(TAG, "It's a promotion: " + promo.getTitle());

					PromotionDialog dialog = new PromotionDialog(DashboardActivity.this, promo);
					dialog.show();
				}
			} catch (JSONException e) {
				mBeamy.reportExceptionToCapptain(e);
			}
		}
	}

	/**
	 * bFetchUser is false when ApiHandler calls this after a profile has just arrived, which stops
	 * the result from triggering another fetch.
	 */
	private void updateUserInfo(boolean bFetchUser) {
		if (mBeamy.hasUser()) {
			showUserLayout();
			if (!mBeamy.getUser_2().isUpToDate() && bFetchUser) {
				fetchUser();
			}
			if (mBeamy.shouldPingServer()) {
				pingServer();
			}
		} else {
			// Identifiants enregistres : on recupere l'utilisateur, sinon on propose la connexion
			if (mBeamy.setApiCredentials() && bFetchUser) {
				fetchUser();
			} else {
				showLoginLayout();
				if (mBeamy.shouldPingServer()) {
					pingServer();
				}
			}
		}
	}

	/**
	 * Shows the login prompt and puts dashes in the score and badge fields, since there is no user
	 * to read them from.
	 */
	private void showLoginLayout() {
		mLoginLayout.setVisibility(View.VISIBLE);
		mUserLayout.setVisibility(View.GONE);
		mUserScore.setText("-");
		mUserBadges.setText("-");
	}

	/**
	 * Fills the header from the current user: the picture loads asynchronously through the image
	 * loader, and the badge field shows the size of the badge list.
	 */
	private void showUserLayout() {
		mLoginLayout.setVisibility(View.GONE);
		mUserLayout.setVisibility(View.VISIBLE);
		mBeamy.getImageLoader().load(mImageUser, mBeamy.getUser_2().getPictureUrl());
		mUserLabel.setText(mBeamy.getUser_2().getUserName());
		mUserScore.setText(String.valueOf(mBeamy.getUser_2().getScore()));
		mUserBadges.setText(String.valueOf(mBeamy.getUser_2().getBadges().size()));
	}

	/**
	 * Requests the signed-in user's profile; the response goes to ApiHandler.
	 */
	private void fetchUser() {
		mBeamy.getApiRunner().request("GET", "me", mApiHandler);
	}

	/**
	 * Runs before onResume when the activity returns from another screen. After login it prepares
	 * the session and asks for the sync dialog, and onResume's updateUserInfo then fetches the
	 * user.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RETURN_FROM_LOGIN:
			if (resultCode == RESULT_OK) {
				mBeamy.prepareLogin();
				mShowProgressDialog = true;
			}

			break;
		case RETURN_FROM_PREFS:
			// After returning from the location settings, the scanner opens whatever the result
			// code is.
			Intent intent = new Intent(DashboardActivity.this, ScanActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Each resume restarts network location updates, which onPause removes, refreshes the user
	 * header and the notification badge, and asks the server for the active user count.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mBeamy.getLocatorManager().requestNetworkUpdates();
		updateUserInfo(true);
		updateNotifications();
		// The count stays hidden unless the server returns a positive value, which then fades in
		// with a plural-aware label.
		mUserCount.setVisibility(View.INVISIBLE);
		Bundle args = new Bundle();
		mBeamy.getApiRunner().request("GET", "get_active_usercount", args, new Handler() {
			public void handleMessage(Message msg) {
				// json starts as an empty object, so json.has is safe when the message carries no
				// payload.
				JSONObject json = new JSONObject();
				try {
					Bundle bundle = msg.getData();
					if (bundle != null && bundle.containsKey("json")) {
						json = new JSONObject(bundle.getString("json"));
					}
					switch (msg.what) {
					case R.id.api_result_ok:
						if (json.has("count")) {
							int count = json.getInt("count");
							if (count > 0) {
								mUserCount.setText(getResources()
										.getQuantityString(R.plurals.connectes, count, count));
								mUserCount.setAnimation(AnimationHelper.fadeIn(null));
								mUserCount.setVisibility(View.VISIBLE);
							}
						}
						break;
					default:
					}
				} catch (JSONException e) {
					mBeamy.reportExceptionToCapptain(e);
				}
			}
		});
	}

	/**
	 * Shows the counter layout with the number of unread notifications when there are any, and
	 * otherwise the plain notification button.
	 */
	private void updateNotifications() {
		int notificationsCount = mBeamy.getDataHelper().getUnreadNotificationsCount();
		if (notificationsCount > 0) {
			mNotificationLayout.setVisibility(View.VISIBLE);
			mNotificationButton.setVisibility(View.GONE);
			mNotificationCount.setText(String.valueOf(notificationsCount));
		} else {
			mNotificationLayout.setVisibility(View.GONE);
			mNotificationButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends a ping that reports the local additive database version, the device id and referrer
	 * when present, the favorite stores and the last ping time. Responses arrive in
	 * mPingApiHandler.
	 */
	public void pingServer() {
		mBeamy.pingServerDone();
		Bundle args = new Bundle();
		// The server compares dba_version with its own to decide on an update offer; it is -1
		// after the data module is disabled.
		int dbaVersion = mBeamy.getPreferences().getInt("dba_version");
		args.putString("check_version", "true");
		args.putString("dba_version", String.valueOf(dbaVersion));
		if (mBeamy.hasCapptainDeviceId()) {
			args.putString("capptain_id", mBeamy.getCapptainDeviceId());
		}
		String referrer = mBeamy.getPreferences().getString("referrer");
		if (referrer != null) {
			args.putString("referrer", referrer);
		}
		args.putString("favorite_stores", mBeamy.getPreferences().getString("store_favorites_id"));
		args.putString("last_ping", String.valueOf(mBeamy.getPreferences().getLastPingServer()));
		mBeamy.getApiRunner().request("POST", "ping", args, mPingApiHandler);
	}

	/**
	 * Stops location updates and dismisses both dialogs so that no window is left attached to a
	 * paused activity.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mBeamy.getLocatorManager().removeAllUpdates();
		if (mDialog != null) {
			mDialog.dismiss();
		}
		dismissPingProgressDialog();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		if (mSaveTask != null) {
			mSaveTask.cancel(true);
		}
		return mSaveTask;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves mCount minus 5, and onRestoreInstanceState clamps negatives to 0. Example: 120
		// becomes 115, so a resumed save redoes the last five entries, while 3 becomes -2 and then
		// 0.
		outState.putInt("count", mCount - 5);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mCount = savedInstanceState.getInt("count");
		if (mCount < 0) {
			mCount = 0;
		}
	}

	/**
	 * Writes the downloaded additives to the database off the UI thread and shows save progress in
	 * the shared ping dialog.
	 */
	private class DbaSaveTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			showPingProgressDialog(R.string.save_dba);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mPingDialog.setProgress(values[0]);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String json;
			// Starts at mCount so that a resumed task skips the entries already saved. Each save
			// raises mCount and publishes a percentage; for example, with 400 entries and mCount
			// at 99, the next step publishes 100*100/400 = 25.
			int i = mCount;
			try {
				// All saves share one transaction. A JSONException skips setTransactionSuccessful,
				// so endTransaction rolls back the whole batch, yet the task still returns true.
				mBeamy.getDataHelper().getDb().beginTransaction();
				while (i < mAdditives.size()) {
					json = mAdditives.get(i);
					Additive additive = new Additive(new JSONObject(json));
					mBeamy.getDataHelper().saveAdditive(additive.code, json);
					publishProgress(++mCount * 100 / mAdditives.size());
					i++;
				}
				mBeamy.getDataHelper().getDb().setTransactionSuccessful();
			} catch (JSONException e) {
				mBeamy.reportExceptionToCapptain(e);
			} finally {
				if (mBeamy.getDataHelper().getDb() != null) {
					mBeamy.getDataHelper().getDb().endTransaction();
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dismissPingProgressDialog();
		}

		@Override
		protected void onCancelled() {
			dismissPingProgressDialog();
		}
	}

	/**
	 * Any previous ping dialog is dismissed first, so only one is shown. The dialog is not
	 * cancelable, and showing it on a dead window is ignored.
	 */
	private void showPingProgressDialog(int message) {
		dismissPingProgressDialog();
		try {
			mPingDialog = new ProgressDialog(this);
			mPingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mPingDialog.setMessage(getString(message));
			mPingDialog.setCancelable(false);
			mPingDialog.show();
		} catch (WindowManager.BadTokenException e) {

		}
	}

	/**
	 * Dismisses the ping dialog only if it exists and is showing. Exceptions raised when the
	 * window is already detached are swallowed.
	 */
	private void dismissPingProgressDialog() {
		try {
			if (mPingDialog != null && mPingDialog.isShowing()) {
				mPingDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {

		} catch (Exception e) {

		}
	}

	/**
	 * Each grid cell is a MenuOption, and its id selects the screen to open. Most screens start
	 * with CLEAR_TOP, so an existing instance in the task is reused.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		MenuOption menuOption = (MenuOption) parent.getItemAtPosition(position);
		switch (menuOption.id) {
		case SCAN:
			// Network provider activé ?
			if (mBeamy.getLocatorManager().isNetworkProviderDisabled && mBeamy.getPreferences().getInt("notify_network") == 0) {
				AlertDialog.Builder mAlert = new AlertDialog.Builder(this);
				mAlert.setTitle(getString(R.string.attention));
				mAlert.setMessage(getString(R.string.network_disabled));
				mAlert.setIcon(R.drawable.icon_small);
				mAlert.setPositiveButton(getString(R.string.oui), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), RETURN_FROM_PREFS);
					}
				});
				mAlert.setNeutralButton(getString(R.string.non), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mBeamy.getPreferences().setKey("notify_network", 1);
						Intent intent = new Intent(DashboardActivity.this, ScanActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						dialog.cancel();
					}
				});
				mAlert.setNegativeButton(getString(R.string.plus_tard), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(DashboardActivity.this, ScanActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						dialog.cancel();
					}
				});
				mAlert.show();
			} else {
				Intent intent = new Intent(DashboardActivity.this, ScanActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			break;

		case SEARCH:
			Intent intent = new Intent(DashboardActivity.this, CategoryActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case CART:
			intent = new Intent(DashboardActivity.this, CartCompareActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case LIST:
			intent = new Intent(DashboardActivity.this, ScanListViewActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case STORES:
			intent = new Intent(DashboardActivity.this, StoreListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case PARTICIPATE:
			intent = new Intent(DashboardActivity.this, ParticipateActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case CASHBACK:
			intent = new Intent(DashboardActivity.this, CashbackTabActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case LIVESCAN:
			intent = new Intent(DashboardActivity.this, LiveScanActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case FIDCARD:
			intent = new Intent(DashboardActivity.this, FidCardListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case PODS:
			intent = new Intent(DashboardActivity.this, PodTabActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case ADDITIVES:
			intent = new Intent(DashboardActivity.this, AdditiveFullListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case OPTIONS:
			intent = new Intent(DashboardActivity.this, MainPreferenceActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case USER:
			intent = new Intent(DashboardActivity.this, UserPreferenceActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		
		case GUARANTEE:
			intent = new Intent(DashboardActivity.this, GuaranteeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}

	}

	/**
	 * Supplies one two-column GridView per dashboard page. The tiles are rebuilt on every getView,
	 * so they reflect the login state at that moment.
	 */
	private class GridViewPagedAdapter extends PagedAdapter {

		public int getCount() {
			return mPageCount;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int mPageIndicatorion, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new GridView(DashboardActivity.this);
			}

			ArrayList<MenuOption> content = new ArrayList<MenuOption>();

			// Tiles are laid out by page count. With 2 pages, page 0 has six tiles and page 1 has
			// five plus the optional cashback and profile tiles. With 3 pages, there are four
			// tiles per page and the profile tile is optional on the last page.
			switch (mPageCount) {
			case 2:
				switch (mPageIndicatorion) {
				case 0:
					content.add(new MenuOption(SCAN, R.string.dashboard_scan, R.drawable.ic_dashboard_barcode));
					content.add(new MenuOption(SEARCH, R.string.dashboard_search, R.drawable.ic_dashboard_search));
					content.add(new MenuOption(LIST, R.string.dashboard_listes, R.drawable.ic_dashboard_list));
					content.add(new MenuOption(STORES, R.string.dashboard_magasins, R.drawable.ic_dashboard_compass));
					content.add(new MenuOption(FIDCARD, R.string.dashboard_cartefid, R.drawable.ic_dashboard_cartefid));
					content.add(new MenuOption(PODS, R.string.promotions, R.drawable.ic_dashboard_promo));
					break;
				case 1:
					// The cashback tile is added only when a signed-in user's id equals one of
					// these two listed values.
					if (mBeamy.hasUser()
							&& (mBeamy.getUser_2().getIdUser() == 2 || mBeamy.getUser_2().getIdUser() == 4036)) {
						content.add(new MenuOption(CASHBACK, R.string.dashboard_cashback, R.drawable.ic_dashboard_cashback));
					}
					content.add(new MenuOption(PARTICIPATE, R.string.participez, R.drawable.ic_dashboard_participate));
					content.add(new MenuOption(CART, R.string.dashboard_comparer, R.drawable.ic_dashboard_compare));
					content.add(new MenuOption(LIVESCAN, R.string.dashboard_livescan, R.drawable.ic_dashboard_livescan));
					content.add(new MenuOption(ADDITIVES, R.string.dashboard_additifs, R.drawable.ic_dashboard_additifs));
					content.add(new MenuOption(OPTIONS, R.string.dashboard_preferences, R.drawable.ic_dashboard_settings));
					// The profile tile is offered only to signed-in users.
					if (mBeamy.hasUser()) {
						content.add(new MenuOption(USER, R.string.dashboard_profil, R.drawable.ic_dashboard_user));
					}
					break;
				}
				break;
			case 3:
				switch (mPageIndicatorion) {
				case 0:
					content.add(new MenuOption(SCAN, R.string.dashboard_scan, R.drawable.ic_dashboard_barcode));
					content.add(new MenuOption(SEARCH, R.string.dashboard_search, R.drawable.ic_dashboard_search));
					content.add(new MenuOption(LIST, R.string.dashboard_listes, R.drawable.ic_dashboard_list));
					content.add(new MenuOption(STORES, R.string.dashboard_magasins, R.drawable.ic_dashboard_compass));
					break;
				case 1:
					content.add(new MenuOption(FIDCARD, R.string.dashboard_cartefid, R.drawable.ic_dashboard_cartefid));
					content.add(new MenuOption(PODS, R.string.promotions, R.drawable.ic_dashboard_promo));
					content.add(new MenuOption(CART, R.string.dashboard_comparer, R.drawable.ic_dashboard_compare));
					content.add(new MenuOption(LIVESCAN, R.string.dashboard_livescan, R.drawable.ic_dashboard_livescan));
					break;
				case 2:
					content.add(new MenuOption(PARTICIPATE, R.string.participez, R.drawable.ic_dashboard_participate));
					content.add(new MenuOption(ADDITIVES, R.string.dashboard_additifs, R.drawable.ic_dashboard_additifs));
					content.add(new MenuOption(OPTIONS, R.string.dashboard_preferences, R.drawable.ic_dashboard_settings));
					if (mBeamy.hasUser()) {
						content.add(new MenuOption(USER, R.string.dashboard_profil, R.drawable.ic_dashboard_user));
					}
					break;
				}
				break;
			}

			((GridView) convertView).setNumColumns(2);
			((GridView) convertView).setAdapter(new DashboardGridAdapter(DashboardActivity.this, content));
			((GridView) convertView).setOnItemClickListener(DashboardActivity.this);

			// A recycled GridView is reused, but it always gets a new adapter built from this
			// page's tile list.
			return convertView;
		}
	}

	/**
	 * Renders a tile from a MenuOption by caching the label and image views in a tag, so recycled
	 * cells skip findViewById.
	 */
	class DashboardGridAdapter extends ArrayAdapter<MenuOption> {
		Activity mContext;
		ArrayList<MenuOption> mContent;

		DashboardGridAdapter(Activity context, ArrayList<MenuOption> items) {
			super(context, R.layout.dashboard_cell, items);
			mContext = context;
			mContent = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyTag myTag;
			if (convertView == null) {
				myTag = new MyTag();
				convertView = View.inflate(mContext, R.layout.dashboard_cell, null);
				myTag.name = (TextView) convertView.findViewById(R.id.label);
				myTag.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(myTag);
			} else {
				myTag = (MyTag) convertView.getTag();
			}
			// title and image hold resource ids, which are resolved to text and a drawable here.
			myTag.name.setText(mContext.getString(mContent.get(position).title));
			myTag.image.setImageDrawable(mContext.getResources().getDrawable(mContent.get(position).image));
			return convertView;
		}

		private class MyTag {
			TextView name;
			ImageView image;
		}
	}

	/**
	 * Describes one dashboard tile. The constructor takes (id, title, image), which is not the
	 * order the fields are declared in.
	 */
	class MenuOption {
		int id;
		int image;
		int title;

		public MenuOption(int id, int title, int image) {
			this.id = id;
			this.image = image;
			this.title = title;
		}
	}

	/**
	 * Handles the "me" profile responses: it shows progress, stores the received user, refreshes
	 * the header and makes sure a ping follows.
	 */
	private class ApiHandler extends Handler {

		public void handleMessage(Message msg) {
			try {
				JSONObject json = null;
				Bundle bundle = msg.getData();
				if (bundle != null && bundle.containsKey("json")) {
					json = new JSONObject(bundle.getString("json"));
				}
				switch (msg.what) {
				case R.id.api_init:
					if (mShowProgressIcon) {
						mProgress.setVisibility(View.VISIBLE);
						mRefreshButton.setVisibility(View.INVISIBLE);
					}
					if (mShowProgressDialog) {
						// An indeterminate, cancelable sync dialog, shown only after a fresh
						// login.
						mDialog = ProgressDialog.show(DashboardActivity.this, "",
								getString(R.string.synchronisation), true, true);
					}
					break;
				case R.id.api_result_ok:
					try {
						mBeamy.setUser(new User(json, true), true);
						// Ca charge l'image
						boolean bPinged = mBeamy.shouldPingServer();
						updateUserInfo(false);
						// Ca ping pour update notifications et autre
						if (!bPinged) {
							pingServer();
						}
					} catch (JSONException e) {
						mBeamy.reportError(DashboardActivity.this, e);
					}

					break;

				case R.id.api_process_score:
					break;

				case R.id.api_eof:
					if (mShowProgressIcon) {
						mProgress.setVisibility(View.INVISIBLE);
						mRefreshButton.setVisibility(View.VISIBLE);
						mShowProgressIcon = false;
					}
					// The sync dialog ends with the request, and the flag is cleared so that later
					// fetches run without it.
					if (mShowProgressDialog) {
						if (mDialog != null) {
							mDialog.dismiss();
						}
						mShowProgressDialog = false;
					}
					break;

				default:
					// Every other message code, such as the error results, is passed to
					// notifyError for display.
					mBeamy.notifyError(DashboardActivity.this, msg);
				}
			} catch (JSONException e) {
				mBeamy.reportExceptionToCapptain(e);
			} catch (WindowManager.BadTokenException e) {

			} catch (IllegalArgumentException e) {

			}
		}
	}
}
