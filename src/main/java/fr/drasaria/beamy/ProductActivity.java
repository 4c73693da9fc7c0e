/*
 * Shows one product, identified by its EAN, and lets the user act on it. The product is loaded
 * from local storage by `getDataHelper()` when a copy exists, and fresh data is requested through
 * the API runner. Replies arrive as `Message`s on `Handler` subclasses: `ApiHandler` merges the
 * product, online prices, local prices, reviews and banner into `mProduct` and rebuilds the lists,
 * while the other handlers apply the results of user writes such as reviews, prices, votes and
 * favorites. `updateMenuListView` rebuilds the menu as an `ArrayMenuAdapter`, whose LIKE cell also
 * binds the vote widgets that `updateVoteBoxUI` updates. Taps move a two-panel view flipper
 * between the menu (`mPanelNumber` 1) and a detail view (2). `saveProduct` persists `mProduct`
 * through `ProductSaveTask` instances, running only one at a time.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.drasaria.android.prixing.view.animation.AnimationHelper;
import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.map.PricesMapActivity;
import fr.drasaria.beamy.scanner.ScanActivity;
import fr.drasaria.beamy.type.Banner;
import fr.drasaria.beamy.type.InfoScan;
import fr.drasaria.beamy.type.InternetPrice;
import fr.drasaria.beamy.type.LocalPrice;
import fr.drasaria.beamy.type.LocalPriceGroup;
import fr.drasaria.beamy.type.Product;
import fr.drasaria.beamy.type.Review;
import fr.drasaria.beamy.type.Store;
import fr.drasaria.beamy.type.User;
import fr.drasaria.beamy.util.Logger;
import fr.drasaria.beamy.widget.BannerView;
import fr.drasaria.beamy.widget.MyViewFlipper;
import fr.drasaria.beamy.widget.StatusBox;
import fr.drasaria.beamy.widget.TipBox;
import fr.drasaria.beamy.widget.TitleBar;
import fr.drasaria.util.Helper;
import fr.drasaria.widget.WebViewDialog;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, GestureDetector.OnGestureListener {
	public static final String TAG = "ProductActivity";

	/**
	 * onFling compares the horizontal distance between the down and up events against
	 * SWIPE_MIN_DISTANCE, and the absolute horizontal velocity against SWIPE_THRESHOLD_VELOCITY; a
	 * swipe must exceed both to change panel.
	 */
	private final static int SWIPE_MIN_DISTANCE = 150;
	private final static int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Origin codes record which extra carried the EAN into onCreate. requestProductApiCall sends
	 * an "origin" parameter only for scanner, refresh, search and banner. ApiHandler adds the
	 * product to history only for scanner, search and banner.
	 */
	private static final int FROM_SCANNER = 1;
	private static final int FROM_LIST = 2;
	private static final int FROM_RECOVERY = 3;
	private static final int FROM_REFRESH = 4;
	private static final int FROM_ADD_PRODUCT = 5;
	private static final int FROM_SEARCH = 6;
	private static final int FROM_BANNER = 7;
	                  
	/**
	 * Request codes passed to startActivityForResult and matched by the switch in
	 * onActivityResult.
	 */
	public static final int RETURN_FROM_LIST = 1;
	private static final int RETURN_FROM_ADD_PRODUCT = 2;
	public static final int RETURN_FROM_CHECKIN = 3;
	public static final int RETURN_FROM_FACEBOOK_LOGIN = 4;
	private static final int RETURN_FROM_GALLERY = 5;
	private static final int RETURN_FROM_LOCATION = 6;
	private static final int RETURN_FROM_LOGIN = 7;
	private static final int RETURN_FROM_CHALLENGE = 8;

	private int mOrigin;
	/**
	 * Sent as "banner_id" only when mOrigin is FROM_BANNER; in every other case it keeps its
	 * default of 0.
	 */
	private int mBannerId = 0;

	private TextView mTextViewTitle;
	private TextView mTextViewCompany;
	private WebView mWebViewPanel;
	private ListView mListViewMenu;
	private ListView mListViewInternetPrices;
	private ListView mListViewLocalPriceGroups;
	private ListView mListViewLocalPrices;
	private ListView mListViewReviews;
	private ImageView mImageViewProduct;
	private ProgressBar mProgressBarProductImage;
	private TextView mImageCount;
	private MyViewFlipper mViewFlipper;
	private GestureDetector mGestureDetector;
	private BannerView mBannerView;
	/**
	 * When false, mListViewLocalPriceGroups shows local prices grouped by store. When true, the
	 * same ListView shows the flat list of every local price. The title-bar button set up in the
	 * LOCAL_PRICE menu case flips this flag.
	 */
	private boolean mListMode = false;
	/**
	 * 1 while the menu panel is shown and 2 after animateToNextPanel; the back key and right
	 * swipes return only when it equals 2.
	 */
	private int mPanelNumber;
	/**
	 * Stays null until a cached copy or a server reply provides a product, so nearly every method
	 * checks it before use.
	 */
	private Product mProduct;
	private String mEan;
	private TextView mUserInfoText;
	private ImageView mUserInfoImage;
	private ProgressBar mUserInfoProgress;
	private RelativeLayout mUserInfoLayout;
	private LinearLayout mWebViewPanelLayout;
	private LinearLayout mLayoutLocalPrice;
	private ImageView mLocalPriceDetailLogo;
	private TextView mLocalPriceDetailName;
	/**
	 * The store group whose prices are open in the local-price detail layout. While it is non-null
	 * with more than one price, animateToPreviousPanel slides back to the group list instead of
	 * flipping the whole panel.
	 */
	private LocalPriceGroup mLocalPriceGroup;
	
	private LinearLayout mHeaderClassic;
	private RelativeLayout mHeaderCustom;
	private ImageView mImageCustomLeft;
	private ImageView mImageCustomRight;
	private TextView mLoaderText;
	private ProgressBar mLoaderProgress;
	private Button mLoaderButton;
	private FrameLayout mHeader;
	
	/**
	 * These vote and favorite widgets are assigned only in ArrayMenuAdapter.getView when the LIKE
	 * cell is inflated. Until that cell has been drawn they are null, and updateVoteBoxUI depends
	 * on them.
	 */
	private LinearLayout mLayoutUp;
	private FrameLayout mButtonUp;
	private LinearLayout mLayoutDown;
	private FrameLayout mButtonDown;
	private LinearLayout mLayoutFavorite;
	private ProgressBar mProgressUp;
	private ProgressBar mProgressDown;
	private ProgressBar mProgressFavorite;
	private TextView mUpCount;
	private TextView mDownCount;
	private TextView mFavoriteCount;
	private ImageView mUpVote;
	private ImageView mDownVote;
	private ImageView mFavorite;
	   
	/**
	 * Holds the thread of the latest request started through it. requestProductApiCall interrupts
	 * it when a product request is still marked running. The add_image and add_product requests in
	 * onActivityResult also overwrite it.
	 */
	private Thread mApiThread;
	/**
	 * Set by ApiHandler on api_init and cleared on api_eof. While it is true, the price and review
	 * menu cells show a spinner in place of their arrow.
	 */
	private boolean mIsApiRequestRunning;
	/**
	 * Set when the EDIT_DATA menu cell opens AddProductActivity. On a successful return it adds
	 * "edit" to the add_product request. The product-not-found reply clears it.
	 */
	private boolean mIsProductEditing; 
	
	private ApiHandler mApiHandler;
	private ApiAddRequestHandler mApiAddRequestHandler;
	
	/**
	 * This first instance is never executed; it exists so that the first saveProduct call sees
	 * isRunning as false and starts a fresh task.
	 */
	private ProductSaveTask mProductSaveTask = new ProductSaveTask();
	
	/**
	 * Handles the messages of a product request. api_init marks the request running and clears
	 * mHasError. Each api_result_ok merges one section of the reply into mProduct. api_eof closes
	 * the request. Any message code not listed in the switch is treated as an error, and mHasError
	 * lets api_eof choose between saving the product and showing the failure screen.
	 */
	private class ApiHandler extends Handler {
		private boolean mHasError;
		
		@Override
		public void handleMessage(Message msg) {
			// Starts as an empty object, so a message without a "json" extra fails every has()
			// test below; for api_result_ok that leaves only the menu rebuild.
			JSONObject json = new JSONObject();
			try {
				String json_debug = "";
				JSONArray onlinePrices ;
				JSONArray localPrices ;
				JSONArray reviews ;
				
				Bundle bundle = msg.getData();
				if (bundle != null && bundle.containsKey("json")) {
					json_debug = bundle.getString("json");
					Logger.log(TAG, "starting_decoding");
					json = new JSONObject(json_debug);
					Logger.log(TAG, "end_decoding");
				}
				switch (msg.what) {
				case R.id.api_init:
					Logger.log(TAG, "api_init");
					mIsApiRequestRunning = true;
					mTitleBar.setProgressVisible(true);
					mHasError = false;
					break;

				case R.id.api_result_ok:
					// The branches are exclusive and checked in this order, so a reply holding
					// both "product" and "prices_online" only runs the product branch. The price
					// and review branches require mProduct, so such a section arriving before any
					// product exists is dropped.
					if (json.has("product")) {
						// MAIN PRODUCT
						mProduct = new Product(json.getJSONObject("product"));
						if (mProduct != null) {
							// Only fresh scans, searches and banner taps go into history; opening
							// from a list, restoring state or refreshing do not add an entry.
							if (mOrigin == FROM_SCANNER || mOrigin == FROM_SEARCH || mOrigin == FROM_BANNER) {
								mBeamy.addToHistory(mProduct);
							}							
							mBeamy.getDataHelper().updateListEntries(mProduct);
							// updateMenuListView initialises the banner only when the view is not
							// yet initialised. Destroying it here lets the menu rebuild at the end
							// of this case set it up again with the new product's banner.
							if (mProduct.hasBanner() && mBannerView.isInitialized()) {
								mBannerView.destroy();
							}
							updateUiWithProduct();
						} else {
							Bundle b = new Bundle();
							b.putString("json", json_debug);
							getCapptainAgent().sendError("Product from API is null", b) ;
							Helper.showAlert(ProductActivity.this, R.string.erreur, R.string.api_invalid_result, R.drawable.icon_small);
							finish();
						}
					}
					else if (json.has("prices_online") && mProduct != null) {
						// ONLINE PRICES
						onlinePrices = json.getJSONArray("prices_online");
						InternetPrice online_price;
						for (int i = 0; i < onlinePrices.length(); i++) {
							online_price = new InternetPrice(onlinePrices.getJSONObject(i));
							mProduct.addInternetPrice(online_price);
						}
						// Sorted once, after all entries of the reply are appended, and the
						// adapter is rebuilt from the sorted list.
						mProduct.sortInternetPricesByPrice();
						updateInternetPriceListView();
					}
					else if (json.has("prices_local") && mProduct != null) {
						// LOCAL PRICES
						localPrices = json.getJSONArray("prices_local");
						LocalPrice localprice;
						for (int i = 0; i < localPrices.length(); i++) {
							localprice = new LocalPrice(localPrices.getJSONObject(i));
							mProduct.addLocalPrice(localprice);
						}
						// The order follows the stored preference, which is the same one the sort
						// button built in toggleLocalPriceButton1 flips.
						if (mBeamy.getPreferences().isSortLocalPricesByPrice()) {
							mProduct.sortLocalPricesByPrice();
						} else {
							mProduct.sortLocalPricesByDistance();
						}
						updateLocalPriceListView();
					}
					else if (json.has("reviews") && mProduct != null) {
						// REVIEWS
						reviews = json.getJSONArray("reviews");
						Review review;
						for (int i = 0; i < reviews.length(); i++) {
							review = new Review(reviews.getJSONObject(i));
							mProduct.addReview(review);
						}
						// The stored preference picks date or rating order; the review panel's
						// sort button flips the same preference.
						if (mBeamy.getPreferences().isSortReviewByDate()) {
							mProduct.sortReviewsByDate();
						} else {
							mProduct.sortReviewsByRating();
						}
						updateReviewListView();
					} else if (json.has("message")) {
						try {
							AlertDialog.Builder alert = new AlertDialog.Builder(ProductActivity.this);
							alert.setTitle(getString(R.string.message));
							alert.setMessage(json.getString("message"));
							alert.setIcon(R.drawable.icon_small);
							alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									finish();
								}
							});
							alert.show();
						} catch (WindowManager.BadTokenException e) {
							// The activity window may already be gone when the alert is shown.
						}
	
					} else if (json.has("banner")) {
						// Attaches the banner to the current product and redraws the header; the
						// menu rebuild below then initialises the BannerView from it.
						mProduct.setBanner(new Banner(json.getJSONObject("banner")));
						updateUiWithProduct();					
					}

					// Update menu with counts in all cases.
					updateMenuListView();
					break;

				case R.id.api_process_score:
					Logger.log(TAG, "api_process_score");
					// The score string is passed unparsed to processScore.
					mBeamy.processScore(json.getString("score"));
					break;

				case R.id.api_error_product_not_found:
					Logger.log(TAG, "api_error_product_not_found");
					// Cleared so that a later add_product submission from the not-found flow is
					// sent without the "edit" flag.
					mIsProductEditing = false;
					try {
						AlertDialog.Builder alert = new AlertDialog.Builder(ProductActivity.this);
						alert.setTitle(getString(R.string.produit_introuvable));
						alert.setIcon(R.drawable.icon_small);
						// "No" closes the screen. "OK" opens AddProductActivity for this EAN,
						// whose result comes back as RETURN_FROM_ADD_PRODUCT; if the user cancels
						// there while mProduct is still null, onActivityResult closes this screen.
						alert.setNegativeButton(getString(R.string.non), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
								finish();
							}
						});
						alert.setMessage(
								getString(R.string.produit_introuvable_info));
						alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								new Intent();
								Intent intent;
								intent = new Intent(ProductActivity.this, AddProductActivity.class);
								intent.putExtra("ean", mEan);
								startActivityForResult(intent, RETURN_FROM_ADD_PRODUCT);
							}
						});
						alert.show();
					} catch (WindowManager.BadTokenException e) {
						// The activity window may already be gone when the alert is shown.
					}
	
					break;

					// Ends the request: it hides the title-bar progress and rebuilds the menu so
					// the price and review spinners disappear. The product is saved only when no
					// error was seen. The failure screen appears only when there was an error and
					// no product to show; for example, a cached product with a network error stays
					// on screen unsaved and unchanged.
					case R.id.api_eof:
						Logger.log(TAG, "api_eof");
						mIsApiRequestRunning = false;
						mTitleBar.setProgressVisible(false);
						updateMenuListView();
						if (!mHasError) {
							saveProduct();
						}
						if (mHasError && mProduct == null) {
							setFailMode();
						}
						break;
						
					// Any other message code, such as api_error_io_exception, marks the request as
					// failed and lets notifyError report it to the user.
					default:
						Logger.log(TAG, "api_error");
						mHasError = true;
						mBeamy.notifyError(ProductActivity.this, msg);
						break;
				}
			} catch (JSONException e) {
				// A reply that fails to parse also counts as an error, so api_eof skips the save.
				mHasError = true;
				mBeamy.reportError(ProductActivity.this, e);
			}
		}
	}

	/**
	 * Handles replies to user writes: review add, edit and delete; price add; product and image
	 * submission; and error reports. Each successful kind shows its own toast. api_init reloads
	 * the product from local storage and redraws the menu, local-price and review lists before the
	 * server answers.
	 */
	private class ApiAddRequestHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			JSONObject json = new JSONObject();
			try {
				Bundle bundle = msg.getData();
				if (bundle != null && bundle.containsKey("json")) {
					String json_debug = bundle.getString("json");
					json = new JSONObject(json_debug);
				}

				switch (msg.what) {
				case R.id.api_init:
					// loadProduct may yield null; each update method called next checks mProduct
					// before drawing.
					mProduct = mBeamy.getDataHelper().loadProduct(mEan);
					updateMenuListView();
					updateLocalPriceListView();
					updateReviewListView();
					break;
				
				case R.id.api_result_ok:
					if (json.has("add_review")) {
						StatusBox.toast(ProductActivity.this, R.string.ajout_avis_ok, 2500, 0);
					} else if (json.has("edit_review")) {
						StatusBox.toast(ProductActivity.this, R.string.editer_avis_ok, 2500, 0);
					} else if (json.has("del_review")) {
						StatusBox.toast(ProductActivity.this, R.string.supprimer_avis_ok, 2500, 0);
					} else if (json.has("add_price")) {
						// Records the new price locally against the checked-in location id, using
						// the price value echoed back in the reply.
						float priceF = Float.valueOf(json.getString("price"));
						mBeamy.getDataHelper().insertPriceEntry(mEan, priceF, mBeamy.getCheckedInLocationId(), 1);
						LocalPrice price = new LocalPrice();
						price.setPrice(priceF);
						price.setStore(Beamy.getInstance().getCheckinStore());
						price.setDate(new Date());
						price.setCurrency(price.getCurrency());
						if (Beamy.getInstance().getUser_2() != null) {
							price.setUser(Beamy.getInstance().getUser_2());
						} else {
							price.setUser(User.getAnonymousUser());
						}
						if (mProduct != null) {
							// Re-sorts the current local prices using the stored preference before
							// the list is rebuilt.
							if(mBeamy.getPreferences().isSortLocalPricesByPrice()) {
								mProduct.sortLocalPricesByPrice();
							} else {
								mProduct.sortLocalPricesByDistance();
							}
						}
						updateLocalPriceListView();
						StatusBox.toast(ProductActivity.this, R.string.ajout_prix_ok, 2500, 0);
					} else if (json.has("price_invalid")) {
						// Shown for 4500 ms rather than the 2500 ms used for the other outcomes.
						StatusBox.toast(ProductActivity.this, R.string.rapport_prix_invalide, 4500, 1);
					} else if (json.has("add_product")) {
						StatusBox.toast(ProductActivity.this, R.string.rapport_succes, 2500, 0);
					} else if (json.has("edit_product")) {
						StatusBox.toast(ProductActivity.this, R.string.rapport_succes_edit, 2500, 0);
					} else if (json.has("add_image")) {
						StatusBox.toast(ProductActivity.this, R.string.rapport_succes_image, 2500, 0);
					} else if (json.has("error_report")) {
						StatusBox.toast(ProductActivity.this, R.string.envoi_alert_ok, 2500, 0);
					} 
					break;
				case R.id.api_process_score:	
					mBeamy.processScore(json.getString("score"));
					break;

				default:
					break;
				}
			} catch (JSONException e) {
				// A malformed reply is only reported; the screen is left as it is.
				mBeamy.reportExceptionToCapptain(e);
            }
		}
	}

	/**
	 * Rebuilds the menu when a CHECK_OUT broadcast arrives, because the ADD_PRICE and LOCAL_PRICE
	 * cells read the check-in state when they are drawn.
	 */
	private BroadcastReceiver mCheckedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateMenuListView();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered first and paired with unregisterReceiver in onDestroy, so the early finish()
		// calls below still leave a matching unregister.
		registerReceiver(mCheckedOutReceiver, new IntentFilter(
				"fr.drasaria.beamy.intent.action.CHECK_OUT"));

		// Uses this activity as its OnGestureListener; dispatchTouchEvent feeds it every touch
		// event.
		mGestureDetector = new GestureDetector(this);
		mApiHandler = new ApiHandler();
		mApiAddRequestHandler = new ApiAddRequestHandler();

		// Must come before the findViewById calls below, which look up views in this layout.
		setContentView(R.layout.fiche_produit);

		// mTitleBar is inherited from BaseActivity. Button 1 opens the location picker, and its
		// RETURN_FROM_LOCATION result triggers a refresh.
		mTitleBar = new TitleBar(this);
		mTitleBar.showButton1(R.drawable.ic_title_refresh, new LocationListener());
		mPanelNumber = 1;

		mViewFlipper = (MyViewFlipper) findViewById(R.id.beam_result_viewflipper);
		mImageViewProduct = (ImageView) findViewById(R.id.beam_result_product_image);
		mTextViewTitle = (TextView) findViewById(R.id.beam_result_product_title);
		mUserInfoText = (TextView) findViewById(R.id.fiche_produit_user_info_text);
		mUserInfoImage = (ImageView) findViewById(R.id.fiche_produit_user_info_image);
		mUserInfoProgress = (ProgressBar) findViewById(R.id.fiche_produit_user_info_progress);
		mUserInfoLayout = (RelativeLayout) findViewById(R.id.fiche_produit_user_info);
		mWebViewPanelLayout = (LinearLayout) findViewById(R.id.fiche_produit_tab_informations);
		mTextViewCompany = (TextView) findViewById(R.id.beam_result_product_company);
		mWebViewPanel = (WebView) findViewById(R.id.beam_result_webview_panel);
		final WebSettings webSettings = mWebViewPanel.getSettings();
		// JavaScript is enabled for the information panel, which shows either the product's HTML
		// description or its product URL.
		webSettings.setJavaScriptEnabled(true);
		mProgressBarProductImage = (ProgressBar) findViewById(R.id.beam_result_progress_product_image);
		mListViewMenu = (ListView) findViewById(R.id.beam_result_listview);
		mListViewInternetPrices = (ListView) findViewById(R.id.fiche_produit_tab_prix_internet);
		mListViewLocalPriceGroups = (ListView) findViewById(R.id.fiche_produit_tab_prix_local);
		mListViewLocalPrices = (ListView) findViewById(R.id.fiche_produit_tab_prix_local_detail);
		mListViewReviews = (ListView) findViewById(R.id.fiche_produit_tab_avis);
		mLayoutLocalPrice = (LinearLayout) findViewById(R.id.fiche_produit_tab_prix_local_detail_layout);
		mLocalPriceDetailLogo = (ImageView) findViewById(R.id.fiche_produit_tab_prix_local_logo);
		mLocalPriceDetailName = (TextView) findViewById(R.id.fiche_produit_tab_prix_local_name);
		mImageCount = (TextView) findViewById(R.id.count);
		mBannerView = (BannerView) findViewById(R.id.banner);
		mHeaderClassic = (LinearLayout) findViewById(R.id.header_classic);
		mHeaderCustom = (RelativeLayout) findViewById(R.id.header_custom);
		mImageCustomLeft = (ImageView) findViewById(R.id.header_custom_image_left);
		mImageCustomRight = (ImageView) findViewById(R.id.header_custom_image_right);
		mLoaderText = (TextView) findViewById(R.id.loader_text);
		mLoaderProgress = (ProgressBar) findViewById(R.id.loader_progress);
		mLoaderButton = (Button) findViewById(R.id.loader_button);
		mHeader = (FrameLayout) findViewById(R.id.header);
		
		// The retry button on the failure screen shows the loader again and sends a new request
		// with origin "refresh".
		mLoaderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setLoadingMode();
				refreshProduct();
			}
		});

		// Restoring after recreation: the EAN saved by onSaveInstanceState is reloaded from local
		// storage. A new request is made only when there is no cached copy or its scan time is
		// more than Helper.ONE_DAY milliseconds old.
		if (savedInstanceState != null) {
			mEan = savedInstanceState.getString("ean");
			if (mEan != null) {
				mOrigin = FROM_RECOVERY;
				mTitleBar.setInfoText("EAN " + mEan);
			    mProduct = mBeamy.getDataHelper().loadProduct(mEan);
			    if (mProduct == null || (new Date().getTime() - mProduct.getScanTime() > Helper.ONE_DAY)) {
			    	requestProductApiCall();
			    }
			    // Runs even when mProduct is null, because updateUiWithProduct and every list
			    // update method check for null themselves.
			    finalizeUiWithProduct();
			} else {
				getCapptainAgent().sendError("ProductActivity: savedInstanceState.EAN est null", null) ;
				finish();
			}
		} else if (getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			// Scanner and banner openings always request fresh data and show the cached copy
			// meanwhile if one exists. Search and list openings request only when the cache is
			// missing or older than a day.
			if (extras.containsKey("ean")) {
				mEan = extras.getString("ean");
				mOrigin = FROM_SCANNER;
				mProduct = mBeamy.getDataHelper().loadProduct(mEan);
		     	requestProductApiCall();
		     	if (mProduct != null) {
		     		finalizeUiWithProduct();
		     	}
			} else if (extras.containsKey("ean_from_search")) { 
				mEan = extras.getString("ean_from_search");
				mOrigin = FROM_SEARCH;
				mProduct = mBeamy.getDataHelper().loadProduct(mEan);
			    if (mProduct == null || (new Date().getTime() - mProduct.getScanTime() > Helper.ONE_DAY)) {
			    	requestProductApiCall();
			    }
			    finalizeUiWithProduct();	     	
			} else if (extras.containsKey("ean_from_list")) { 
				mEan = extras.getString("ean_from_list");
				mOrigin = FROM_LIST;
				mProduct = mBeamy.getDataHelper().loadProduct(mEan);
			    if (mProduct == null || (new Date().getTime() - mProduct.getScanTime() > Helper.ONE_DAY)) {
			    	requestProductApiCall();
			    }
			    finalizeUiWithProduct();
			} else if (extras.containsKey("ean_from_banner")) {
				mEan = extras.getString("ean_from_banner");
				mOrigin = FROM_BANNER;
				// Stored so requestProductApiCall can send it as "banner_id".
				mBannerId = extras.getInt("banner_id");
				mProduct = mBeamy.getDataHelper().loadProduct(mEan);
		     	requestProductApiCall();
		     	if (mProduct != null) {
		     		finalizeUiWithProduct();
		     	}
			} else if (extras.containsKey("ean_from_refresh")) { 
				mEan = extras.getString("ean_from_refresh");
				mOrigin = FROM_REFRESH;
				// A refresh loads nothing from storage, so mProduct stays null and the loading
				// screen shows until the reply arrives.
				requestProductApiCall();
			}
			
			// Common code between all cases:
			mTitleBar.setInfoText("EAN " + mEan);
			// A score passed by the launching screen is processed once, at creation.
			if (extras.containsKey("score")) {
				mBeamy.processScore(extras.getString("score"));
			}
		} else {
			// finish() does not end onCreate, so the code below still runs. mEan stays null, so
			// the session event at the end is skipped.
			getCapptainAgent().sendError("ProductActivity: impossible obtenir EAN", null) ;
			finish();
		}

		// One listener serves every list; onItemClick and onItemLongClick tell the lists apart by
		// comparing the adapter argument with each ListView field.
		mListViewMenu.setOnItemClickListener(this);
		mListViewReviews.setOnItemClickListener(this);
		mListViewLocalPrices.setOnItemClickListener(this);
		mListViewLocalPriceGroups.setOnItemClickListener(this);
		mListViewInternetPrices.setOnItemClickListener(this);
		mListViewReviews.setOnItemLongClickListener(this);
		mListViewLocalPrices.setOnItemLongClickListener(this);
		mListViewLocalPriceGroups.setOnItemLongClickListener(this);
		mListViewInternetPrices.setOnItemLongClickListener(this);
		
		// The loader shows until a product exists; updateUiWithProduct switches to product mode
		// itself when a reply supplies one.
		if (mProduct == null) {
			setLoadingMode();
		} else {
			setProductMode();
		}

		if (mEan!= null) {		
			Bundle bundle = new Bundle();
			bundle.putString("ean", mEan);
			getCapptainAgent().sendSessionEvent("show_product", bundle);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mCheckedOutReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the EAN is kept; after recreation, onCreate rebuilds everything else from local
		// storage or a new request.
		outState.putString("ean", mEan);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * One of three screen states, along with setProductMode and setFailMode. Loading and failure
	 * hide the product header, and only failure offers the retry button.
	 */
	private void setLoadingMode() {
		mHeader.setVisibility(View.GONE);
		mLoaderText.setVisibility(View.VISIBLE);
		mLoaderProgress.setVisibility(View.VISIBLE);
		mLoaderButton.setVisibility(View.GONE);
		mLoaderText.setText(getString(R.string.patientez));
	}
	
	private void setProductMode() {
		mHeader.setVisibility(View.VISIBLE);
		mLoaderText.setVisibility(View.GONE);
		mLoaderProgress.setVisibility(View.GONE);
		mLoaderButton.setVisibility(View.GONE);
	}
	
	private void setFailMode() {
		mHeader.setVisibility(View.GONE);
		mLoaderText.setVisibility(View.VISIBLE);
		mLoaderProgress.setVisibility(View.GONE);
		mLoaderButton.setVisibility(View.VISIBLE);
		mLoaderText.setText(getString(R.string.loadfail));
	}

	/**
	 * Refresh the UI with the known product and stop the progress indicator.
	 */
	public void finalizeUiWithProduct(){
		updateUiWithProduct();
		updateAllListView();
		// Hiding the progress here does not cancel a request started earlier in onCreate. The
		// handler was created on this thread, so its api_init message is handled after onCreate
		// returns and shows the progress again.
		mTitleBar.setProgressVisible(false);
	}

	/**
	 * Reflects only ApiHandler's flag; vote, favorite and other write requests do not change it.
	 */
	public boolean isProductApiCallRunning() {
		return mIsApiRequestRunning;
	}

	/**
	 * Launch request to server to get product, prices and reviews.
	 */
	public void requestProductApiCall() {

		// Every product request carries the EAN and the search radius from preferences; the origin
		// and location mode are added below.
		Bundle params = new Bundle();
		params.putString("ean", mEan);
		params.putString("radius", mBeamy.getPreferences().getSearchRadius());
		
		// FROM_LIST, FROM_RECOVERY and FROM_ADD_PRODUCT match no case, so no "origin" is sent for
		// them.
		switch (mOrigin) {
			case FROM_SCANNER:
				params.putString("origin", "scanner");
				break;
			case FROM_REFRESH:
				params.putString("origin", "refresh");
				break;
			case FROM_SEARCH:
				params.putString("origin", "search");
				break;
			case FROM_BANNER:
				params.putString("origin", "banner");
				params.putString("banner_id", String.valueOf(mBannerId));
				break;
		}
		
		// Location mode 1 sends "local". Mode 2 sends the checked-in store's coordinates, or falls
		// back to "local" when not checked in. Mode 3 sends the stored favorite store ids. Any
		// other value sends no mode.
		switch (mBeamy.getPreferences().getLocationMode()) {
			case 1:
				params.putString("mode", "local");
				break;
				
			case 2:
				if (mBeamy.isUserCheckedIn()) {
					params.putString("mode", "checkin");
					params.putString("checkin_lat", String.valueOf(mBeamy.getCheckinStore().getLat()));
					params.putString("checkin_lng", String.valueOf(mBeamy.getCheckinStore().getLng()));
				} else {
					params.putString("mode", "local");
				}
				break;
				
			case 3:
				params.putString("mode", "favorites");
				params.putString("favorites", mBeamy.getPreferences().getString("store_favorites_id"));
				break;			
		}
		
		// Interrupts the previous product request when the running flag is set. That flag becomes
		// true only once api_init has been handled.
		if (isProductApiCallRunning()) {
			mApiThread.interrupt();
		}
		mApiThread = mBeamy.getApiRunner().request("POST", "product", params, mApiHandler);
	}
	
	/**
	 * Re-requests with origin "refresh"; it does nothing when no EAN is known.
	 */
	private void refreshProduct() {
		if (mEan != null) {
			mOrigin = FROM_REFRESH;
			requestProductApiCall();
		}
	}

	/**
	 * Taps on the vote and favorite controls are ignored until a product is loaded.
	 */
	private View.OnClickListener mVoteUpClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mProduct != null) {
				voteUp();
			}
		}

	};

	private View.OnClickListener mVoteDownClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mProduct != null) {
				voteDown();
			}
		}

	};

	private View.OnClickListener mFavoriteClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mProduct != null) {
				toggleFavorite();
			}
		}

	};

	/**
	 * Resets the vote box after a vote or favorite request: it restores counts and buttons and
	 * hides the spinners. voteUser -1 highlights the down icon, 1 the up icon and 0 neither; any
	 * other value leaves both icons as they were.
	 */
	private void updateVoteBoxUI() {
		if (mProduct != null) {
			mUpCount.setText(String.valueOf(mProduct.voteUp));
			mDownCount.setText(String.valueOf(mProduct.voteDown));
			mFavoriteCount.setText(String.valueOf(mProduct.favoriteCount));
			mLayoutUp.setVisibility(View.VISIBLE);
			mLayoutDown.setVisibility(View.VISIBLE);
			mLayoutFavorite.setVisibility(View.VISIBLE);
			mProgressUp.setVisibility(View.GONE);
			mProgressDown.setVisibility(View.GONE);
			mProgressFavorite.setVisibility(View.GONE);
			mButtonUp.setEnabled(true);
			mButtonDown.setEnabled(true);
			switch (mProduct.voteUser) {
			case -1:
				mUpVote.setImageDrawable(getResources().getDrawable(R.drawable.vote_up));
				mDownVote.setImageDrawable(getResources().getDrawable(R.drawable.vote_down_ok));
				break;
			case 0:
				mUpVote.setImageDrawable(getResources().getDrawable(R.drawable.vote_up));
				mDownVote.setImageDrawable(getResources().getDrawable(R.drawable.vote_down));
				break;
			case 1:
				mUpVote.setImageDrawable(getResources().getDrawable(R.drawable.vote_up_ok));
				mDownVote.setImageDrawable(getResources().getDrawable(R.drawable.vote_down));
				break;
			}

			mFavorite.setImageDrawable(getResources().getDrawable(
					mProduct.isFavorite ? R.drawable.ic_fav_small_on : R.drawable.ic_fav_small_off));
		}
	}

	private void voteUp() {
		// Toggles the vote: when the user already voted up (1) it sends 0 to withdraw, otherwise
		// it sends 1. The down button stays disabled and a spinner replaces the up count until
		// mVoteHandler's api_eof calls updateVoteBoxUI.
		int vote = (mProduct.voteUser == 1 ? 0 : 1);
		mButtonDown.setEnabled(false);
		mLayoutUp.setVisibility(View.INVISIBLE);
		mProgressUp.setVisibility(View.VISIBLE);

		Bundle params = new Bundle();
		params.putString("ean", mEan);
		params.putString("vote", String.valueOf(vote));

		mBeamy.getApiRunner().request("POST", "add_product_vote", params, mVoteHandler);
	}

	private void voteDown() {
		// Mirror of voteUp: an existing down vote (-1) is withdrawn by sending 0, otherwise -1 is
		// sent.
		int vote = (mProduct.voteUser == -1 ? 0 : -1);
		mButtonUp.setEnabled(false);
		mLayoutDown.setVisibility(View.INVISIBLE);
		mProgressDown.setVisibility(View.VISIBLE);

		Bundle params = new Bundle();
		params.putString("ean", mEan);
		params.putString("vote", String.valueOf(vote));

		mBeamy.getApiRunner().request("POST", "add_product_vote", params, mVoteHandler);
	}

	private void toggleFavorite() {
		// Unfollowing sends favorite "0" directly. Following goes through FollowProductDialog,
		// which reports to the same favorite handler.
		if (mProduct.isFavorite) {
			Bundle params = new Bundle();
			params.putString("ean", mEan);
			params.putString("favorite", "0");
			mBeamy.getApiRunner().request("POST", "set_product_favorite", params, mApiFavoriteHandler);
		} else {
			FollowProductDialog dialog = new FollowProductDialog(this, mApiFavoriteHandler, mEan);
			dialog.show();
		}
	}

	/**
	 * On api_result_ok, the server's vote and counts replace the product's. On api_eof, the vote
	 * box is redrawn and the product saved. An I/O error is shown to the user and the product is
	 * saved as it stands.
	 */
	private Handler mVoteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject json = new JSONObject();
			try {
				Bundle bundle = msg.getData();
				if (bundle != null && bundle.containsKey("json")) {
					json = new JSONObject(bundle.getString("json"));
				}
				switch (msg.what) {
				case R.id.api_result_ok:
					mProduct.voteUser = json.getInt("vote");
					mProduct.voteUp = json.getInt("up");
					mProduct.voteDown = json.getInt("down");
					break;
				case R.id.api_eof:
					updateVoteBoxUI();
					saveProduct();
					break;
				case R.id.api_error_io_exception:
					mBeamy.notifyError(ProductActivity.this, msg);
					saveProduct();
					break;
				}
			} catch (JSONException e) {
				mBeamy.reportExceptionToCapptain(e);
			}
		}
	};

	/**
	 * api_init swaps the star for a spinner. api_result_ok stores the server's favorite state and
	 * count and mirrors the state in the local favorite list. api_eof redraws the vote box.
	 */
	private Handler mApiFavoriteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject json = new JSONObject();
			try {
				Bundle bundle = msg.getData();
				if (bundle != null && bundle.containsKey("json")) {
					json = new JSONObject(bundle.getString("json"));
				}
				switch (msg.what) {
				case R.id.api_init:
					mLayoutFavorite.setVisibility(View.INVISIBLE);
					mProgressFavorite.setVisibility(View.VISIBLE);
					break;
				case R.id.api_result_ok:
					mProduct.isFavorite = (json.getInt("favorite") == 1);
					mProduct.favoriteCount = json.getInt("favorites");
					if (mProduct.isFavorite) {
						// Builds the favorite-list entry from the product with image index 0, the
						// last known location and the current check-in.
						InfoScan info = new InfoScan(mProduct.getEan(),
								mBeamy.getLastKnownLocation(),
								mBeamy.getCheckedInLocationId(),
								mBeamy.getCheckedInLocationName(),
								mProduct.getPreferredImageUrl(0),
								mProduct.getTitle(),
								mProduct.getScanTime());
						mBeamy.getDataHelper().insertListEntryInFavorite(info);
					} else {
						mBeamy.getDataHelper().removeListEntryFromFavorite(mProduct.getEan());
					}
					saveProduct();
					break;
				case R.id.api_eof:
					updateVoteBoxUI();
					break;
				case R.id.api_error_io_exception:
					mBeamy.notifyError(ProductActivity.this, msg);
					break;
				}
			} catch (JSONException e) {
				mBeamy.reportExceptionToCapptain(e) ;
			}
		}
	};

	/**
	 * Rebuilds the whole menu adapter on each call; the order of the add() calls below is the
	 * order of the rows. When the product has a banner, the BannerView is set up once, and a
	 * scroll listener shows it only while the first row is visible.
	 */
	public void updateMenuListView() {
		if (mProduct != null) {
			
			// Banner
			//
			if (mProduct.hasBanner() && ! mBannerView.isInitialized()) {
				mBannerView.init(mProduct.getBanner(), this, mEan);
				mListViewMenu.setOnScrollListener(new AbsListView.OnScrollListener() {
					
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}
					
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						if (firstVisibleItem == 0) {
							// firstVisibleItem is 0 only when the list is scrolled to the top, so
							// scrolling down hides the banner.
							mBannerView.show();
						} else {
							mBannerView.hide();
						}
					}
				});
			} else if (mBannerView.isInitialized() && ! mProduct.hasBanner() ) {
				// The product lost its banner, so the existing banner view is torn down.
				mBannerView.destroy();
			}

			// Menu Cells
			//
			ArrayList<MenuCellContent> content = new ArrayList<MenuCellContent>();
			if (mProduct.getBanner() != null) {
				// A blank first row added only when the product has a banner. EMPTY, LIKE and
				// FB_LIKE cells inflate their own layouts, so their title and icon values are not
				// shown.
				content.add(new MenuCellContent(R.string.fiche_informations, R.drawable.ic_info, ArrayMenuAdapter.EMPTY));
			}
			content.add(new MenuCellContent(R.string.fiche_informations, R.drawable.ic_info, ArrayMenuAdapter.LIKE));
			
			// Challenge cell
			if (mProduct.hasTheme() && mProduct.getTheme().hasChallenge() &&
					mBeamy.hasUser() && ! mBeamy.getUser_2().hasBadge(mProduct.getTheme().getChallengeBadge())) {
				content.add(new MenuCellContent(R.string.challenge, R.drawable.ic_challenge, ArrayMenuAdapter.CHALLENGE));
			}
			
			// Info cell
			content.add(new MenuCellContent(R.string.fiche_informations, R.drawable.ic_info, ArrayMenuAdapter.INFORMATION));

			// Additives
			if (mProduct.hasAdditives()) {
				content.add(new MenuCellContent(R.string.fiche_info_sante, R.drawable.ic_health, ArrayMenuAdapter.HEALTH));
			}
			
			// Prices
			if (mProduct.getInternetPriceCount() > 0) {
				content.add(new MenuCellContent(R.string.fiche_prix_online, R.drawable.ic_internet_price, ArrayMenuAdapter.INTERNET_PRICE));
			}
			if (mProduct.getLocalPriceCount() > 0) {
				content.add(new MenuCellContent(R.string.fiche_prix_local, R.drawable.ic_local_price, ArrayMenuAdapter.LOCAL_PRICE));
			}
			
			if (mProduct.getDiscussionsParent().size() >= 0) {
				content.add(new MenuCellContent(R.string.fiche_discussion, R.drawable.ic_discussion, ArrayMenuAdapter.DISCUSSION));
			}
			
			// Reviews
			if (mProduct.getReviewCount() > 0) {
				content.add(new MenuCellContent(R.string.fiche_avis, R.drawable.ic_review, ArrayMenuAdapter.REVIEW));
			}
			
			content.add(new MenuCellContent(R.string.fiche_partager, R.drawable.ic_share, ArrayMenuAdapter.SHARE));

			// Write into Product
			content.add(new MenuCellContent(R.string.fiche_ajouter_prix, R.drawable.ic_add_price, ArrayMenuAdapter.ADD_PRICE));
			content.add(new MenuCellContent(R.string.fiche_ajouter_liste, R.drawable.ic_add_list, ArrayMenuAdapter.ADD_LIST));
			content.add(new MenuCellContent(R.string.fiche_ajouter_avis, R.drawable.ic_add_review, ArrayMenuAdapter.ADD_REVIEW));
			content.add(new MenuCellContent(R.string.fiche_ajouter_image, R.drawable.ic_add_photo, ArrayMenuAdapter.ADD_IMAGE));
			
			// Editing is offered only to the user whose id matches the product's creator, or to a
			// user flagged as editor.
			if (mProduct.getUser() != null && mBeamy.getUser_2() != null && 
					(mProduct.getUser().getIdUser() == mBeamy.getUser_2().getIdUser() || mBeamy.getUser_2().isEditor())) {
				content.add(new MenuCellContent(R.string.fiche_editer_produit, R.drawable.ic_edit, ArrayMenuAdapter.EDIT_DATA)); 
			}

			// Last things
			content.add(new MenuCellContent(R.string.fiche_signaler_erreur, R.drawable.ic_alert, ArrayMenuAdapter.REPORT_ERROR));
			// The guarantee row depends on substring matches against the product category, so
			// getCategory must not return null here.
			if (mProduct.getCategory().contains("Image & Son") || mProduct.getCategory().contains("Électroménager") || mProduct.getCategory().contains("Micro & Multimedia")) {
				content.add(new MenuCellContent(R.string.fiche_garantie_privee, R.drawable.ic_garantie_privee, ArrayMenuAdapter.GUARANTEE_PRIVEE));
			}
			// The last row hosts the adapter's shared web view, built in the ArrayMenuAdapter
			// constructor.
			content.add(new MenuCellContent(R.string.fiche_partager, 0, ArrayMenuAdapter.FB_LIKE));
			mListViewMenu.setAdapter(new ArrayMenuAdapter(this, content));
		}
	}

	public void updateInternetPriceListView() {
		if (mProduct != null) {
			mListViewInternetPrices.setAdapter(new ArrayInternetPriceAdapter(this, mProduct.getInternetPrices()));
		}
	}

	public void updateLocalPriceListView() {
		if (mProduct != null) {
			// Both modes fill mListViewLocalPriceGroups, so click handlers must check mListMode to
			// know whether a position refers to a price or to a group.
			if (mListMode) {
				ArrayLocalPriceDetailAdapter adapter = new ArrayLocalPriceDetailAdapter(this, mProduct.getLocalPrices());
				mListViewLocalPriceGroups.setAdapter(adapter);
			} else {
				ArrayLocalPriceGroupAdapter adapter = new ArrayLocalPriceGroupAdapter(this, mProduct.getLocalPriceGroups());
				mListViewLocalPriceGroups.setAdapter(adapter);
			}
		}
	}

	public void updateReviewListView() {
		if (mProduct != null) {
			mListViewReviews.setAdapter(new ArrayReviewAdapter(this, mProduct.getReviews()));
			// A themed product has its own rating bar in the custom header, so the matching view
			// is picked by hasTheme.
			RatingBar rating = (RatingBar) findViewById(mProduct.hasTheme() ? R.id.header_custom_rating : R.id.beam_result_product_rating_bar);
			rating.setRating(mProduct.getReviewAverageRating());
		}
	}

	public void updateAllListView() {
		updateInternetPriceListView();
		updateLocalPriceListView();
		updateReviewListView();
		updateMenuListView();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
		// Long-pressing someone else's review, any review when not logged in, or a review with no
		// user offers an error report, provided the review has a server id above 0. For the user's
		// own review, id 0 shows a reload notice and any other id offers edit or delete.
		if (adapter == mListViewReviews) {
			final Review review = mProduct.getReview(position);
			final int pos = position;
			if (! mBeamy.hasUser() || review.getUser() == null || review.getUser().getIdUser() != mBeamy.getUser_2().getIdUser()) {
				if (review.getId() > 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(getString(R.string.attention));
					alert.setIcon(R.drawable.icon_small);
					alert.setMessage(getString(R.string.envoyer_alerte_avis));
					alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								JSONObject errors = new JSONObject();
								JSONArray array = new JSONArray();
								array.put(review.getId());
								errors.put("errors", array);
								errors.put("type", "review");
								errors.put("target", mEan);
								mBeamy.getApiRunner().request("POST", "report_error", errors, mApiAddRequestHandler);
							} catch (JSONException e) {
                                mBeamy.reportExceptionToCapptain(e) ;
                            }
						}
					});
					alert.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					alert.show();
				}
			} else {
				// Review not yet saved on the server
				if (review.getId() == 0) {
					Helper.showAlert(this, R.string.attention, R.string.avis_reload, R.drawable.icon_small);
					
				} else {
					// Item order here must match the switch below: 0 edits and 1 deletes.
					CharSequence[] items = { getString(R.string.editer_avis), getString(R.string.supprimer_avis) };
					
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setIcon(R.drawable.icon_small);
					builder.setTitle(R.string.choisissez);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							case 0:
								// Edit review
								AddReviewDialog dialog_add = new AddReviewDialog(ProductActivity.this, mApiAddRequestHandler, mEan, pos);
								dialog_add.show();
								break;
							case 1:
								// Delete review
								AlertDialog.Builder alert = new AlertDialog.Builder(ProductActivity.this);
								alert.setTitle(getString(R.string.attention));
								alert.setIcon(R.drawable.icon_small);
								alert.setMessage(R.string.supprimer_avis_confirmer);
								alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// The review is removed from mProduct and saved locally
										// before the delete request is sent. The review list is
										// redrawn when mApiAddRequestHandler handles api_init and
										// reloads the product from storage.
										mProduct.getReviews().remove(review);
										saveProduct();
										try {
											JSONObject json = new JSONObject();
											json.put("ean", mEan);
											json.put("del", "true");
											json.put("id", review.getId());
											
											mBeamy.getCapptainAgent().sendSessionEvent("del_review", null);
											mBeamy.getApiRunner().request("POST", "add_review", json, mApiAddRequestHandler);
										} catch (JSONException e) {
                                            Beamy.getInstance().reportExceptionToCapptain(e) ;
                                        }
									}
								});
								alert.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.cancel();
									}
								});
								alert.show();
								break;
							}
					    }
					});
					builder.show();
				}
			}
		} else if (adapter == mListViewLocalPrices || (adapter == mListViewLocalPriceGroups && mListMode)) {
			// In list mode the position indexes the product's flat price list; otherwise it
			// indexes the open group. Long presses on the group list in group mode do not reach
			// this branch.
			LocalPrice selected_price = null; 
			if (mListMode) {
				selected_price = mProduct.getLocalPrice(position);
			} else if (mLocalPriceGroup != null) {
				selected_price = mLocalPriceGroup.getPrice(position);
			}
			
			if (selected_price != null) {
				final LocalPrice price = selected_price;
				// Only prices with a server id above 0 can be reported.
				if (price.getId() > 0) {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(getString(R.string.attention));
					alert.setIcon(R.drawable.icon_small);
					alert.setMessage(getString(R.string.envoyer_alerte_prix));
					alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								JSONObject errors = new JSONObject();
								JSONArray array = new JSONArray();
								array.put(price.getId());
								errors.put("errors", array);
								errors.put("type", "local_price");
								errors.put("target", mEan);
								mBeamy.getApiRunner().request("POST", "report_error", errors, mApiAddRequestHandler);
							} catch (JSONException e) {
                                mBeamy.reportExceptionToCapptain(e) ;
                            }
						}
					});
					alert.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					alert.show();
				}
			}
		} else if (adapter == mListViewInternetPrices) {
			// Every internet price can be reported: by id when it has one, otherwise by its offer
			// URL.
			final InternetPrice price = mProduct.getInternetPrice(position);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.attention));
			alert.setIcon(R.drawable.icon_small);
			alert.setMessage(getString(R.string.envoyer_alerte_prix));
			alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						JSONObject errors = new JSONObject();
						JSONArray array = new JSONArray();
						// If the price has no ID, send its URL instead.
						if (price.getId() > 0) {
							array.put(price.getId());
						} else {
							array.put(price.getUrlOffer());
						}
						errors.put("errors", array);
						errors.put("type", "internet_price");
						errors.put("target", mEan);
						mBeamy.getApiRunner().request("POST", "report_error", errors, mApiAddRequestHandler);
					} catch (JSONException e) {
                        mBeamy.reportExceptionToCapptain(e) ;
                    }
				}
			});
			alert.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
		}
		// Returning false reports the long click as not consumed.
		return false;
	}

	@Override
	public void onItemClick(final AdapterView<?> adapter, View view, int itemPosition,
			long id) {
		if (adapter == mListViewMenu) {
			MenuCellContent cell = (MenuCellContent) adapter.getItemAtPosition(itemPosition);
			// The four detail views are hidden first, so each case shows only the one it opens
			// before flipping to panel 2. Cases that start another activity, and rows with no case
			// here, do not flip.
			mWebViewPanelLayout.setVisibility(View.GONE);
			mListViewInternetPrices.setVisibility(View.GONE);
			mListViewLocalPriceGroups.setVisibility(View.GONE);
			mListViewReviews.setVisibility(View.GONE);
			switch (cell.id) {
				case ArrayMenuAdapter.INFORMATION:
					mWebViewPanelLayout.setVisibility(View.VISIBLE);
					mTitleBar.setInfoText(getString(R.string.fiche_informations));
					animateToNextPanel();
					break;

				case ArrayMenuAdapter.REVIEW:
					if (mProduct != null) {
						mListViewReviews.setVisibility(View.VISIBLE);
						// In the review panel, button 1 flips the stored sort preference and
						// re-sorts, and button 2 opens the add-review dialog.
						mTitleBar.showButton1(R.drawable.ic_title_sort, new View.OnClickListener() {
							public void onClick(View v) {
								if (mBeamy.getPreferences().isSortReviewByDate()) {
									mProduct.sortReviewsByRating();
									mBeamy.getPreferences().setSortReviewByDate(false);
								} else {
									mProduct.sortReviewsByDate();
									mBeamy.getPreferences().setSortReviewByDate(true);
								}
								updateReviewListView();
							}
						});
						mTitleBar.showButton2(R.drawable.ic_title_add, new View.OnClickListener() {
							public void onClick(View v) {
								AddReviewDialog dialog = new AddReviewDialog(ProductActivity.this, mApiAddRequestHandler, mEan);
								dialog.show();
							}
						});
						mTitleBar.setInfoText(getString(R.string.fiche_avis));
						animateToNextPanel();
					}
					break;

				case ArrayMenuAdapter.INTERNET_PRICE:
					if (mProduct != null && mProduct.getInternetPriceCount() > 0) {
						mListViewInternetPrices.setVisibility(View.VISIBLE);
						mTitleBar.setInfoText(getString(R.string.fiche_prix_online));
						animateToNextPanel();
					}
					break;

				case ArrayMenuAdapter.LOCAL_PRICE:
					if (mProduct != null && mProduct.getLocalPriceCount() > 0) {
						mListViewLocalPriceGroups.setVisibility(View.VISIBLE);
						// Button 1 depends on mListMode. Button 2 flips the mode, first closing
						// any open group detail so the positions match the new adapter.
						toggleLocalPriceButton1();
						mTitleBar.showButton2(R.drawable.ic_title_list, new View.OnClickListener() {
							public void onClick(View v) {
								if (mLocalPriceGroup != null) {
									animateToPreviousPanel();
								}
								mListMode = ! mListMode;
								updateLocalPriceListView();
								toggleLocalPriceButton1();
							}
						});
						// The info text includes the current search radius; the group list is
						// shown, the detail layout hidden and any open group forgotten.
						mTitleBar.setInfoText(getString(R.string.fiche_prix_local_rayon, mBeamy.getPreferences().getSearchRadius()));
						mListViewLocalPriceGroups.setVisibility(View.VISIBLE);
						mLayoutLocalPrice.setVisibility(View.GONE);
						mLocalPriceGroup = null;
						animateToNextPanel();
					}
					break;

				case ArrayMenuAdapter.DISCUSSION:
					Intent intent = new Intent(this, DiscussionActivity.class);
					intent.putExtra("ean", mEan);
					startActivity(intent);
					break;

				case ArrayMenuAdapter.ADD_PRICE:
					// Adding a price requires a check-in. Otherwise the store list opens in
					// check-in mode, and a successful RETURN_FROM_CHECKIN opens the price dialog.
					if (mBeamy.isUserCheckedIn()) {
						AddPriceDialog dialog_price = new AddPriceDialog(this, mApiAddRequestHandler, mEan);
						dialog_price.show();
					} else {
						Intent intentStore = new Intent(this, StoreListActivity.class);
						intentStore.putExtra("checkin", true);
						startActivityForResult(intentStore, RETURN_FROM_CHECKIN);
					}
					break;

				case ArrayMenuAdapter.ADD_REVIEW:
					AddReviewDialog dialog_add = new AddReviewDialog(this, mApiAddRequestHandler, mEan);
					dialog_add.show();
					break;

				case ArrayMenuAdapter.HEALTH:
					// Reuses the intent variable declared in the DISCUSSION case, which Java
					// allows because all cases share one switch scope.
					intent = new Intent(this, AdditiveListActivity.class);
					intent.putExtra("ean", mEan);
					startActivity(intent);
					break;

				case ArrayMenuAdapter.ADD_LIST:
					intent = new Intent(this, ScanListViewActivity.class);
					intent.putExtra("add_ean", mEan);
					startActivityForResult(intent, RETURN_FROM_LIST);
					break;

				case ArrayMenuAdapter.REPORT_ERROR:
					String ean = mEan;
					String[] contents = {
							getString(R.string.fiche_erreur_produit),
							getString(R.string.fiche_erreur_image),
							getString(R.string.fiche_erreur_texte),
							getString(R.string.fiche_erreur_fautes) };
					// Preselects the third and fourth report options; the first two start
					// unchecked.
					boolean[] checked = new boolean[contents.length];
					checked[2] = true;
					checked[3] = true;
					// This handler reacts only to success, with a toast; other messages are
					// ignored.
					Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
								case R.id.api_result_ok:
									StatusBox.toast(ProductActivity.this, R.string.fiche_erreur_ok, 2500, 0);
									break;
							}
						}
					};
					ErrorReportDialog dialog_error = new ErrorReportDialog(this, "product", ean, contents, checked, handler);
					dialog_error.show();
					break;

				case ArrayMenuAdapter.CHALLENGE:
					// Opens the scanner with the theme's overlay image and the target EAN;
					// RETURN_FROM_CHALLENGE checks the scanned EAN against this product.
					intent = new Intent();
					intent.setClass(this, fr.drasaria.beamy.scanner.ScanActivity.class);
					intent.putExtra("theme_url", mProduct.getTheme().getUrlImageLayer());
					intent.putExtra("target_ean", mProduct.getEan());
					startActivityForResult(intent, RETURN_FROM_CHALLENGE);
					break;
					
				case ArrayMenuAdapter.ADD_DATA:
					// updateMenuListView never builds a row with this id.
					break;

				case ArrayMenuAdapter.EDIT_DATA:
					// Marks the coming AddProductActivity result as an edit, so the add_product
					// request carries "edit".
					mIsProductEditing = true;
					Intent add_product_intent = new Intent(this, AddProductActivity.class);
					add_product_intent.putExtra("ean", mEan);
					add_product_intent.putExtra("edit", "true");
					startActivityForResult(add_product_intent, RETURN_FROM_ADD_PRODUCT);
					break;
					
				case ArrayMenuAdapter.ADD_IMAGE:
					intent = new Intent(this, AddProductActivity.class);
					intent.putExtra("ean", mEan);
					intent.putExtra("photo", "true");
					startActivityForResult(intent, RETURN_FROM_ADD_PRODUCT);
					break;

				case ArrayMenuAdapter.GUARANTEE_PRIVEE:
					intent = new Intent(this, GuaranteeActivity.class);
					intent.putExtra("ean", mEan);
					startActivity(intent);
					break;

				case ArrayMenuAdapter.SHARE:
					// Builds the text "title - company" plus the product page link ending in the
					// EAN; the " - company" part is left out when the company is null or empty.
					StringBuilder share_text = new StringBuilder();
					share_text.append(mProduct.getTitle());
					if (mProduct.getCompany() != null && mProduct.getCompany().length() > 0) {
						share_text.append(" - ").append(mProduct.getCompany());
					}
					share_text.append(" http://www.shop.example/product/").append(
							mProduct.getEan());
					try {
						Uri uri = Uri.parse("mailto:"); 
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND,
								uri);
						emailIntent.putExtra(Intent.EXTRA_TEXT, share_text.toString());
						emailIntent.setType("text/plain");
						emailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						startActivity(emailIntent);
					} catch (ActivityNotFoundException e) {
						StatusBox.toast(this, R.string.partager_erreur_email, 4500, 1);
					}
					break;
			}

		} else if (adapter == mListViewInternetPrices) {
			// Open the offer page
			if (mProduct != null) {
				// Opens the offer URL in whichever app views it; a null or empty URL, or no app to
				// handle it, leaves the screen unchanged.
				String url = mProduct.getInternetPrice(itemPosition).getUrlOffer();
				if (url != null && url.length() > 0) {
					try {
						Uri uri = Uri.parse(url);
						Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						startActivity(myIntent);
					} catch (ActivityNotFoundException e) {
						// Do nothing.
					}
				}
			}
		} else if (adapter == mListViewLocalPriceGroups) {
			if (mProduct != null) {
				if (mListMode) {
					// In list mode each row is a single price and opens PriceActivity directly.
					launchPriceActivity(mProduct.getLocalPrices().get(itemPosition));
		
				} else {
					try {
						mLocalPriceGroup = mProduct.getLocalPriceGroups().get(itemPosition);
						// A group with several prices slides out to the left while its price list
						// slides in from the right. A single-price group skips the detail list and
						// opens that price directly.
						if (mLocalPriceGroup.count() > 1) {
							mBeamy.getImageLoader().load(mLocalPriceDetailLogo, mLocalPriceGroup.getUrlLogo());
							mLocalPriceDetailName.setText(mLocalPriceGroup.getName());
							mListViewLocalPrices.setAdapter(new ArrayLocalPriceAdapter(this, mLocalPriceGroup.getPrices()));
							Animation a = AnimationHelper.outToLeftAnimation(new Animation.AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
									mLayoutLocalPrice.setAnimation(AnimationHelper.inFromRightAnimation(null));
									mLayoutLocalPrice.setVisibility(View.VISIBLE);									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									mListViewLocalPriceGroups.setVisibility(View.GONE);
								}
							});
							mListViewLocalPriceGroups.setAnimation(a);
							a.start();
							mListViewLocalPriceGroups.invalidate();
						} else {
							launchPriceActivity(mLocalPriceGroup.getPrices().get(0));
						}
					} catch (IndexOutOfBoundsException e) {
						mBeamy.reportExceptionToCapptain(e);
					}
				}
			}
		} else if (adapter == mListViewLocalPrices) {
			// Rows of the detail list index the prices of the open group.
			if (mLocalPriceGroup != null) {
				launchPriceActivity(mLocalPriceGroup.getPrices().get(itemPosition));
			}
		} else if (adapter == mListViewReviews) {
			if (mProduct != null) {
				String url = mProduct.getReview(itemPosition).getUrlReview();
				if (url != null && url.length() > 0) {
					try {
						Uri uri = Uri.parse(url);
						Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						startActivity(myIntent);
					} catch (ActivityNotFoundException e) {
						// Do nothing
					}
				}
			}
		}
	}

	/**
	 * In list mode button 1 flips the stored price-or-distance sort preference and re-sorts. In
	 * group mode it opens PricesMapActivity with all groups serialized as a JSON string.
	 */
	private void toggleLocalPriceButton1() {
		if (mListMode) {
			mTitleBar.showButton1(R.drawable.ic_title_sort, new View.OnClickListener() {
				public void onClick(View v) {
					if (mBeamy.getPreferences().isSortLocalPricesByPrice()) {
						mProduct.sortLocalPricesByDistance();
						mBeamy.getPreferences().setSortLocalPricesByPrice(false);
					} else {
						mProduct.sortLocalPricesByPrice();
						mBeamy.getPreferences().setSortLocalPricesByPrice(true);
					}
					updateLocalPriceListView();
				}
			});
		} else {
			mTitleBar.showButton1(R.drawable.ic_title_map2, new View.OnClickListener() {
				public void onClick(View v) {
					try {
						Intent intent = new Intent(ProductActivity.this, PricesMapActivity.class);
						intent.putExtra("groups", mProduct.getLocalPriceGroupsAsJSONArray().toString());
						startActivity(intent);
					} catch (JSONException e) {
						mBeamy.reportExceptionToCapptain(e);
					}
				}

			});

		}
	}
	
	/**
	 * Sends PriceActivity a JSON array with the chosen price first, followed by any prices nested
	 * in it, along with its store as JSON and the EAN.
	 */
	public void launchPriceActivity(LocalPrice price) {
		try {
			Intent intent = new Intent(ProductActivity.this, PriceActivity.class);
			JSONArray json_array = new JSONArray();
			json_array.put(price.toJSONObject());
			if (price.getPrices() != null) {
				for (LocalPrice p: price.getPrices()) {
					json_array.put(p.toJSONObject());
				}
			}
			intent.putExtra("price", json_array.toString());
			Store store = price.getStore();
			intent.putExtra("store", store.toJSONObject().toString());
			intent.putExtra("ean", mEan);
			startActivity(intent);
		} catch (JSONException e) {
			mBeamy.reportExceptionToCapptain(e);
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back on panel 2 is consumed. When a group detail is open, the first press returns to the
		// group list and a second press returns to the menu.
		if (keyCode == KeyEvent.KEYCODE_BACK && mPanelNumber == 2) {
			animateToPreviousPanel();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		return super.onTouchEvent(me);
	}

	/**
	 * A left swipe is one where the down point is more than 150 px right of the up point; a right
	 * swipe is the reverse. Either also needs a horizontal speed above 200. For example, down at
	 * x=400 and up at x=200 is a 200 px left swipe.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null) {
			return false;
		}
		if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && canGoToNextPanel()) {
			animateToNextPanel();
			return true;
		} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && canGoToPreviousPanel()) {
			animateToPreviousPanel();
			return true;
		}
		return false;
	}

	/**
	 * Forward swipes never advance; panel 2 is entered only from a menu tap.
	 */
	private boolean canGoToNextPanel() {
		return false;
	}

	private boolean canGoToPreviousPanel() {
		return mPanelNumber == 2;
	}

	public void onLongPress(MotionEvent e) {}
	public boolean onDown(MotionEvent e) {return false;}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {return false;}
	public void onShowPress(MotionEvent e) {}
	public boolean onSingleTapUp(MotionEvent e) {return false;}
	
	/**
	 * Views receive every event first; the gesture detector's result is then returned in place of
	 * the views' result, so swipes are detected over the lists too.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		super.dispatchTouchEvent(me);
		return mGestureDetector.onTouchEvent(me);
	}

	/**
	 * The detail content was chosen by the caller's visibility changes before this flip.
	 */
	private void animateToNextPanel() {
		mPanelNumber++;
		mViewFlipper.setInAnimation(AnimationHelper.inFromRightAnimation(null));
		mViewFlipper.setOutAnimation(AnimationHelper.outToLeftAnimation(null));
		mViewFlipper.showNext();
	}

	private void animateToPreviousPanel() {
		// With a multi-price group open, the detail layout slides right, the group list comes
		// back, the group is cleared and the panel number stays at 2. Otherwise the flipper
		// returns to the menu and the title bar gets back its menu buttons: location refresh, EAN
		// text and barcode scanner.
		if (mLocalPriceGroup != null && mLocalPriceGroup.count() > 1) {
			Animation a = AnimationHelper.outToRightAnimation(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					mListViewLocalPriceGroups.setAnimation(AnimationHelper.inFromLeftAnimation(null));
					mListViewLocalPriceGroups.setVisibility(View.VISIBLE);									
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mLayoutLocalPrice.setVisibility(View.GONE);
				}
			});
			mLayoutLocalPrice.setAnimation(a);
			a.start();
			mLayoutLocalPrice.invalidate();
			mLocalPriceGroup = null;
		} else {
			mPanelNumber--;
			mViewFlipper.setInAnimation(AnimationHelper.inFromLeftAnimation(null));
			mViewFlipper.setOutAnimation(AnimationHelper.outToRightAnimation(null));
			mListViewMenu.requestFocus();
			mTitleBar.showButton1(R.drawable.ic_title_refresh, new LocationListener());
			mTitleBar.setInfoText("EAN " + mEan);
			mTitleBar.showButton2(R.drawable.ic_title_barcode, new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ProductActivity.this, ScanActivity.class);
					startActivity(intent);
				}
			});
			mViewFlipper.showPrevious();
		}
	}

	private void updateUiWithProduct() {
		if (mProduct != null) {
			// A themed product shows the custom header with the theme's two images, and none of
			// the classic header fields below are filled.
			if (mProduct.hasTheme()) {
				mHeaderClassic.setVisibility(View.GONE);
				mHeaderCustom.setVisibility(View.VISIBLE);
				mBeamy.getImageLoader().load(mImageCustomLeft, mProduct.getTheme().getUrlImageLeft());
				mBeamy.getImageLoader().load(mImageCustomRight, mProduct.getTheme().getUrlImageRight());
			} else {
				mHeaderClassic.setVisibility(View.VISIBLE);
				mHeaderCustom.setVisibility(View.GONE);

				String title = mProduct.getTitle();
				mTextViewTitle.setText(title);
				// The text size shrinks as the title grows: under 20 chars gives 22sp, under 30
				// gives 18sp, under 50 gives 16sp, and longer titles get 12sp. A 25-character
				// title gets 18sp.
				if (title.length() < 20) {
					mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				} else if (title.length() < 30) {
					mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				}  else if (title.length() < 50) {
					mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				} else {
					mTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				}
				
				mTextViewCompany.setText(mProduct.getCompany());

				String html = mProduct.getDescription();
				// Without an HTML description, the information panel loads the product URL
				// instead.
				if (html == null) {
					mWebViewPanel.loadUrl(mProduct.getUrlProduct());
				} else {
					mWebViewPanel.loadDataWithBaseURL(null, html, "text/html",
							"UTF-8", null);
				}
				// When images exist, image index 1 is loaded. A tap opens the single-image viewer
				// for one image, or the gallery for several, whose return reloads the product. The
				// count badge appears only above one image.
				if (mProduct.getImageCount() > 0) {
					mBeamy.getImageLoader().load(mImageViewProduct, mProgressBarProductImage,
							mProduct.getPreferredImageUrl(1));
					if (mProduct.getImageCount() == 1) {
						mImageViewProduct.setOnClickListener(new View.OnClickListener() {
			
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(ProductActivity.this, ImageViewActivity.class);
								intent.putExtra("ean", mEan);
								intent.putExtra("notitlebar", "true");
								startActivity(intent);
							}
						});
					} else {
						mImageViewProduct.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(ProductActivity.this, GalleryActivity.class);
								intent.putExtra("ean", mEan);
								intent.putExtra("notitlebar", "true");
								startActivityForResult(intent, RETURN_FROM_GALLERY);
							}
						});
					}
					if (mProduct.getImageCount() > 1) {
						mImageCount.setText(String.valueOf(mProduct.getImageCount()));
						mImageCount.setVisibility(View.VISIBLE);
					}
				} else {
					// With no image, a centered add-photo icon replaces it and a tap opens
					// AddProductActivity in photo mode.
					mProgressBarProductImage.setVisibility(View.INVISIBLE);
					mImageViewProduct.setScaleType(ImageView.ScaleType.CENTER);
					mImageViewProduct.setImageDrawable(getResources().getDrawable(R.drawable.ic_add_photo));
					mImageViewProduct.setVisibility(View.VISIBLE);
					mImageViewProduct.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent;
							intent = new Intent(ProductActivity.this, AddProductActivity.class);
							intent.putExtra("ean", mEan);
							intent.putExtra("photo", "true");
							startActivityForResult(intent, RETURN_FROM_ADD_PRODUCT);
						}
					});
				}
	
				if (mProduct.getUser() != null) {
					mUserInfoLayout.setVisibility(View.VISIBLE);
					mUserInfoText.setText(getString(R.string.fiche_creee_par, mProduct.getUser().getUserName()));
					mBeamy.getImageLoader().load(mUserInfoImage, mUserInfoProgress, mProduct.getUser().getPictureUrl());
				}
			}
			// The scan count view sits in the themed or the classic header; the plural form is
			// chosen from scanCount.
			TextView scanCount = (TextView) findViewById(mProduct.hasTheme() ? R.id.header_custom_scancount : R.id.scancount);
			scanCount.setText(getResources().getQuantityString(R.plurals.scancount, mProduct.scanCount, mProduct.scanCount));
			// Drawing a product also ends the loading or failure screen.
			setProductMode();
		}
	}

	private void saveProduct() {
		// Only one save runs at a time. A call during a save only sets isPending, and
		// onPostExecute then starts one more save; for example, three calls during one save lead
		// to one extra save. A new task instance is created because an AsyncTask runs only once.
		if (! mProductSaveTask.isRunning) {
			mProductSaveTask = new ProductSaveTask();
			mProductSaveTask.execute();
		} else {
			mProductSaveTask.isPending = true;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
 		Logger.log (TAG, "Back in activity:" + requestCode);
		Bundle bundle = null;
		if (intent != null) {
			bundle = intent.getExtras();
		}
		switch (requestCode) {
		case RETURN_FROM_LIST:
			Logger.log(TAG, "Return from list activity");
			
			if (resultCode == Activity.RESULT_OK) {
				// The picked list's name and id come from the result extras; the product is added
				// to that list and a toast names it.
				String list_name = bundle.getString("list_name");
				int id_list = bundle.getInt("id_list");
				InfoScan info = new InfoScan(mProduct.getEan(), mBeamy.getLastKnownLocation(),
											 mBeamy.getCheckedInLocationId(), mBeamy.getCheckedInLocationName(),
											 mProduct.getPreferredImageUrl(0),
											 mProduct.getTitle(), mProduct.getScanTime());
				mBeamy.getDataHelper().insertListEntry(id_list, info);
				StatusBox.toast(this, getString(R.string.ajout_liste_produit_ok, list_name), 2500, 0);
			}
			break;

		case RETURN_FROM_ADD_PRODUCT:
			Logger.log(TAG, "Return from AddProductActivity");
			if (resultCode == Activity.RESULT_OK) {
				try {
					JSONObject params = new JSONObject();
					// The product is reloaded from local storage first. A result carrying
					// "add_photo" uploads only the image. Otherwise it is treated as a product add
					// or edit: history, header and menu are updated and name, brand and reference
					// are sent along with the image fields.
					mProduct = mBeamy.getDataHelper().loadProduct(mEan);
					boolean add_photo = false;
					if (bundle != null) {
						params.put("imageS", bundle.getString("bitmap64S"));
						params.put("imageL", bundle.getString("bitmap64L"));
						params.put("source", bundle.getInt("source"));
						add_photo = bundle.containsKey("add_photo");
					}
					params.put("ean", mEan);
					if (add_photo) {
						getCapptainAgent().sendSessionEvent("add_image", null);
						mApiThread = mBeamy.getApiRunner().request("POST", "add_image_v2", params, mApiAddRequestHandler);
					} else {
						mOrigin = FROM_ADD_PRODUCT;
						mBeamy.addToHistory(mProduct);
						updateUiWithProduct();
						updateMenuListView();
						
						params.put("name", mProduct.getTitle());
						params.put("brand", mProduct.getCompany());
						params.put("reference", mProduct.getReference());
						if (mIsProductEditing) {
							params.put("edit", "true");
							getCapptainAgent().sendSessionEvent("edit_product", null);
						} else {
							getCapptainAgent().sendSessionEvent("add_product", null);
						}
						mApiThread = mBeamy.getApiRunner().request("POST", "add_product", params, mApiAddRequestHandler);
					}
					
					mBeamy.getDataHelper().updateListEntries(mProduct);
					updateUiWithProduct();
					
				} catch (JSONException e) {
					mBeamy.reportExceptionToCapptain(e);
				}
			} else if (mProduct == null) {
				finish(); 
			}
			break;
			
		case RETURN_FROM_CHECKIN:
			Logger.log(TAG, "Return from checkin");
			if (resultCode == Activity.RESULT_OK) {
	    		// A successful check-in reopens the price dialog the user was trying to reach.
	    		AddPriceDialog dialog_price = new AddPriceDialog(this, mApiAddRequestHandler, mEan);
				dialog_price.show();
			} else {
				StatusBox.toast(this, R.string.checkin_obligatoire, 2500, 1);
			}
			break;
		case RETURN_FROM_FACEBOOK_LOGIN:
			Logger.log(TAG, "Return from facebook login");
			if (resultCode == Activity.RESULT_OK) {
				ShareDialog share = new ShareDialog(ProductActivity.this, mEan);
				share.show();
				StatusBox.toast(ProductActivity.this, R.string.facebook_like_connect, 4500, 0);
			}
			break;
			
		case RETURN_FROM_GALLERY:
			Logger.log(TAG, "Return from image gallery");
			// The product is reloaded from storage and list entries are updated whatever result
			// code the gallery returns.
			mProduct = mBeamy.getDataHelper().loadProduct(mEan);
			mBeamy.getDataHelper().updateListEntries(mProduct);
			updateUiWithProduct();
			break;

		case RETURN_FROM_LOCATION:
			if (resultCode == Activity.RESULT_OK) {
				refreshProduct();
			}
			break;
			
		case RETURN_FROM_LOGIN:
			break;
			
		case RETURN_FROM_CHALLENGE:
			if (resultCode == Activity.RESULT_OK) {
				// When the scanned EAN matches this product, the theme's badge and challenge score
				// are sent. The reply's api_eof rebuilds the menu so the challenge row is
				// re-evaluated, and a score in the reply is processed.
				final String eanTarget = bundle.getString("ean");
				if (eanTarget != null && eanTarget.equals(mProduct.getEan())) {
					Bundle b = new Bundle();
					b.putString("badge", mProduct.getTheme().getChallengeBadge());
					b.putString("score", String.valueOf(mProduct.getTheme().getChallengeScore()));
					mBeamy.getApiRunner().request("POST", "get_badge", b, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							JSONObject json = new JSONObject();
							try {
								Bundle bundle = msg.getData();
								if (bundle != null && bundle.containsKey("json")) {
									json = new JSONObject(bundle.getString("json"));
								}

								switch (msg.what) {
								case R.id.api_eof:
									updateMenuListView();
									break;
								case R.id.api_process_score:
									mBeamy.processScore(json.getString("score"));
									break;
								}
							} catch (JSONException e) {
								mBeamy.reportExceptionToCapptain(e);
							}
						}
					});
				}
			}
			break;
		}
	}
	
	/**
	 * Title-bar button 1 listener; its RETURN_FROM_LOCATION result with RESULT_OK refreshes the
	 * product.
	 */
	private class LocationListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ProductActivity.this, LocationPickerActivity.class);
			startActivityForResult(intent, RETURN_FROM_LOCATION);
		}	
	}

	/**
	 * One menu row: a string resource id, a drawable id, and the ArrayMenuAdapter id that getView
	 * and onItemClick switch on.
	 */
	class MenuCellContent {
		int title;
		int icon;
		int id;
		public MenuCellContent(int title, int icon, int id) {
			this.title = title;
			this.icon = icon;
			this.id = id;
		}
	}

	/**
	 * Builds a new view for every row rather than recycling, since rows use different layouts. The
	 * widget fields below are overwritten on each getView call and end up holding the last bound
	 * row's views.
	 */
	class ArrayMenuAdapter extends ArrayAdapter<MenuCellContent> {

		public static final int EMPTY = 17;
		public static final int LIKE = 16;
		public static final int REFRESH = 15;
		public static final int HEALTH = 14;
		public static final int FB_LIKE = 13;
		public static final int SHARE = 12;
		public static final int ADD_IMAGE = 11;
		public static final int ADD_DATA = 10;
		public static final int REPORT_ERROR = 7;
		public static final int EDIT_DATA = 8;
		public static final int ADD_LIST = 6;
		public static final int ADD_REVIEW = 5;
		public static final int ADD_PRICE = 4;
		public static final int REVIEW = 3;
		public static final int LOCAL_PRICE = 2;
		public static final int INTERNET_PRICE = 1;
		public static final int INFORMATION = 0;
		public static final int CHALLENGE = 18;
		public static final int DISCUSSION = 19;
		public static final int GUARANTEE_PRIVEE = 20;

		Activity mContext;
		ArrayList<MenuCellContent> mContent;

		TextView mLabel;
		TextView mCount;
		ImageView mIcon;
		ImageView mFleche;
		TextView mPrice;
		TextView mDistance;
		LinearLayout mLayoutPrix;
		LinearLayout mLayoutAdditif;
		ProgressBar mProgress;
		RatingBar mRating;
		ImageView mAlert[];
		TextView mACount[];
		TipBox mTipBox;
		WebView mWebView;
		View mView;
		
		ArrayMenuAdapter(Activity context, ArrayList<MenuCellContent> content){
			super(context, R.layout.fiche_produit_menu_cell, content);
			mContext = context;
			mContent = content;
			// One web view per adapter, so each menu rebuild loads the like-plugin page for this
			// EAN again. Cookies are enabled process-wide by CookieManager.
			mView = View.inflate(mContext, R.layout.fiche_produit_menu_cell_webview, null);
			mWebView = (WebView) mView.findViewById(R.id.share_webview);
			mWebView.setScrollContainer(false); 
			mWebView.setBackgroundColor(0);

			final WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setDefaultTextEncodingName( "UTF-8" );
			CookieManager.getInstance().setAcceptCookie(true);
			mWebView.loadUrl("http://www.facebook.com/plugins/like.php?layout=standard&show_faces=false&action=recommend&colorscheme=light&href=http://www.shop.example/product/" + mEan);
			mWebView.setWebViewClient(new WebViewClient() {
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	            	// A login URL opens in WebViewDialog, which is given a finish URL. Returning
	            	// false still lets this web view load the URL itself.
	            	if (url.indexOf("facebook.com/login.php") > 0) {
	            		Intent intent = new Intent(ProductActivity.this, WebViewDialog.class);
	            		intent.putExtra("url", url);
	            		intent.putExtra("url_finish", "facebook.com/connect/connect");
	            		startActivity(intent);
	            	}
	                return false;
	            }
	        });
		}
		
		@Override 
		public View getView(int position, View convertView, ViewGroup parent) {
			View view; 
			switch (mContent.get(position).id) {
			case LIKE: 
				// Binds the vote-box widgets into the activity fields and fills them at once
				// through updateVoteBoxUI.
				view = View.inflate(mContext, R.layout.fiche_produit_menu_like_cell, null);

				mUpCount = (TextView) view.findViewById(R.id.upcount);
				mDownCount = (TextView) view.findViewById(R.id.downcount);
				mFavoriteCount = (TextView) view.findViewById(R.id.favoritecount);			
				mUpVote = (ImageView) view.findViewById(R.id.up);
				mDownVote = (ImageView) view.findViewById(R.id.down);
				mFavorite = (ImageView) view.findViewById(R.id.favorite);
				mLayoutUp = (LinearLayout) view.findViewById(R.id.layout_up);
				mButtonUp = (FrameLayout) view.findViewById(R.id.button_up);
				mButtonUp.setOnClickListener(mVoteUpClickListener );
				mLayoutDown = (LinearLayout) view.findViewById(R.id.layout_down);
				mButtonDown = (FrameLayout) view.findViewById(R.id.button_down);
				mButtonDown.setOnClickListener(mVoteDownClickListener);
				mLayoutFavorite = (LinearLayout) view.findViewById(R.id.layout_favorite);
				mLayoutFavorite.setOnClickListener(mFavoriteClickListener);
				mProgressUp = (ProgressBar) view.findViewById(R.id.progress_up);
				mProgressDown = (ProgressBar) view.findViewById(R.id.progress_down);
				mProgressFavorite = (ProgressBar) view.findViewById(R.id.progress_favorite);
				updateVoteBoxUI();
				break;
				
			case REFRESH:
				view = mTipBox;
				break;
				
			case FB_LIKE:
				view = mView;
				break;
				
			case EMPTY:
				view = View.inflate(mContext, R.layout.empty_cell, null);
				break;
				
			default:
				view = View.inflate(mContext, R.layout.fiche_produit_menu_cell, null);
	
				mLabel = (TextView) view.findViewById(R.id.fiche_produit_menu_cell_label);
				mCount = (TextView) view.findViewById(R.id.fiche_produit_menu_cell_count);
				mPrice = (TextView) view.findViewById(R.id.fiche_produit_menu_cell_price);
				mDistance = (TextView) view.findViewById(R.id.fiche_produit_menu_cell_distance);
				mIcon = (ImageView) view.findViewById(R.id.fiche_produit_menu_cell_image);
				mFleche = (ImageView) view.findViewById(R.id.fiche_produit_menu_cell_fleche);
				mProgress = (ProgressBar) view.findViewById(R.id.fiche_produit_menu_cell_progress);
				mRating = (RatingBar) view.findViewById(R.id.rating);
				mLayoutPrix = (LinearLayout) view.findViewById(R.id.layout_prix);
				mLayoutAdditif = (LinearLayout) view.findViewById(R.id.layout_additif);
				
				mIcon.setImageResource(mContent.get(position).icon);
				mLabel.setText(getString(mContent.get(position).title));
				mCount.setVisibility(View.GONE);
				mPrice.setVisibility(View.GONE);
				mDistance.setVisibility(View.GONE);
				mFleche.setVisibility(View.VISIBLE);
				mProgress.setVisibility(View.GONE);
				mRating.setVisibility(View.GONE);
	
				// The view arrays follow the ids from additif_rouge at index 0 to additif_gris at
				// index 4. The loop maps slot i to additive level 4 - i, so slot 0 shows the count
				// for level 4, and levels with a count of 0 stay hidden.
				mAlert = new ImageView[5];
				mAlert[0] = (ImageView) view.findViewById(R.id.additif_rouge);
				mAlert[1] = (ImageView) view.findViewById(R.id.additif_orange);
				mAlert[2] = (ImageView) view.findViewById(R.id.additif_jaune);
				mAlert[3] = (ImageView) view.findViewById(R.id.additif_vert);
				mAlert[4] = (ImageView) view.findViewById(R.id.additif_gris);
	
				mACount = new TextView[5];
				mACount[0] = (TextView) view.findViewById(R.id.additif_rouge_nb);
				mACount[1] = (TextView) view.findViewById(R.id.additif_orange_nb);
				mACount[2] = (TextView) view.findViewById(R.id.additif_jaune_nb);
				mACount[3] = (TextView) view.findViewById(R.id.additif_vert_nb);
				mACount[4] = (TextView) view.findViewById(R.id.additif_gris_nb);
	
				switch (mContent.get(position).id) {
				case INFORMATION:
					if (mProduct != null && mProduct.hasMedianPrice()) {
						mPrice.setText(getString(R.string.moyenne_nationale) + " " + mProduct.getMedianPriceFormat());
						mPrice.setVisibility(View.VISIBLE);
					}
					break;
				case REVIEW:
					if (mProduct != null && mProduct.getReviewCount() > 0) {
						mCount.setVisibility(View.VISIBLE);
						mCount.setText("(" + mProduct.getReviewCount() + ")");
					} else {
						mFleche.setVisibility(View.INVISIBLE);
					}
					// While a product request runs, a spinner takes the arrow's place in this row.
					if (isProductApiCallRunning()) {
						mProgress.setVisibility(View.VISIBLE);
						mFleche.setVisibility(View.INVISIBLE);
					}
					break;
				case DISCUSSION:
					if (mProduct != null) {
						mCount.setVisibility(View.VISIBLE);
						mCount.setText("(" + mProduct.getDiscussionsCount() + ")");
					}
					break;
				case HEALTH:
					if (mProduct != null ) {
						mLayoutPrix.setVisibility(View.GONE);
						mLayoutAdditif.setVisibility(View.VISIBLE);
						for (int i = 0; i < 5 ; i++) {
							int count = mProduct.getAdditivesCount(4 - i);
							if (count > 0) {
								mAlert[i].setVisibility(View.VISIBLE);
								mACount[i].setVisibility(View.VISIBLE);
								mACount[i].setText("x" + count);
							}
						}
					} 
					break;
				case INTERNET_PRICE:
					if (mProduct != null && mProduct.getInternetPriceCount() > 0) {
						mCount.setVisibility(View.VISIBLE);
						mCount.setText("(" + mProduct.getInternetPriceCount() + ")");
						mPrice.setVisibility(View.VISIBLE);
						// Shows the best internet price followed by its store name.
						mPrice.setText(mProduct.getBestInternetPrice().getPriceFormat() + " " + mProduct.getBestInternetPrice().getStore().getName());
					} else {
						mFleche.setVisibility(View.INVISIBLE);
					}
					if (isProductApiCallRunning()) {
						mProgress.setVisibility(View.VISIBLE);
						mFleche.setVisibility(View.INVISIBLE);
					}
					break;
				case ADD_PRICE:
					if (mBeamy.isUserCheckedIn()) {
						mPrice.setText(mBeamy.getCheckedInLocationName());
						mPrice.setVisibility(View.VISIBLE);
					}
					break;
				case ADD_LIST:
					// Lists that already contain this EAN are named under the add-to-list row.
					String result = mBeamy.getDataHelper().selectListsContainingEan(mEan);
					if (result != null && result.length() > 0) {
						mPrice.setText(getString(R.string.present_dans, result));
						mPrice.setVisibility(View.VISIBLE);
					}
					break;
				case LOCAL_PRICE:
					if (mProduct != null && mProduct.getLocalPriceCount() > 0) {
						mCount.setVisibility(View.VISIBLE);
						mCount.setText("(" + mProduct.getLocalPriceCount() + ")");
						mPrice.setVisibility(View.VISIBLE);
						// When the checked-in store has a price, it appears on the first line. The
						// best local price and its store follow, with the best price's distance
						// beside them.
						String price = "";
						if (mBeamy.isUserCheckedIn()) {
							LocalPrice local_price = mProduct.getLocalPriceByStoreId(mBeamy.getCheckedInLocationId());
							if (local_price != null) {
								price += local_price.getPriceFormat() + " " + mBeamy.getCheckedInLocationName() + "\n";
							}
						}
						price += mProduct.getBestLocalPrice().getPriceFormat() + " " + mProduct.getBestLocalPrice().getStore().getName();
						mPrice.setText(price);
						mDistance.setText(mProduct.getBestLocalPrice().getDistanceFormat());
						mDistance.setVisibility(View.VISIBLE);
					} else {
						mFleche.setVisibility(View.INVISIBLE);
					}
					if (isProductApiCallRunning()) {
						mProgress.setVisibility(View.VISIBLE);
						mFleche.setVisibility(View.INVISIBLE);
					}
					break;
				case CHALLENGE:
					// The row is only built when the product has a theme with a challenge, so
					// getTheme() is non-null here.
					mPrice.setText(mProduct.getTheme().getChallengeText());
					mPrice.setVisibility(View.VISIBLE);
					break;
				}
				break;
			}
			return view;
		}
	}

	/**
	 * Recycles row views through a tag holder. A price is highlighted when its cents equal the
	 * product's best internet price, so tied prices are all highlighted.
	 */
	class ArrayInternetPriceAdapter extends ArrayAdapter<InternetPrice> {

		Activity mContext;
		ArrayList<InternetPrice> mContent;

		ArrayInternetPriceAdapter(Activity context,
				ArrayList<InternetPrice> content) {
			super(context, R.layout.fiche_produit_prix_internet_cell, content);
			mContext = context;
			mContent = content;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			MyTag tag;
			if (convertView == null) {
				tag = new MyTag();
				view = View.inflate(mContext, R.layout.fiche_produit_prix_internet_cell, null);
				tag.logo = (ImageView) view.findViewById(R.id.fiche_produit_prix_internet_cell_logo);
				tag.price = (TextView) view.findViewById(R.id.fiche_produit_prix_internet_cell_prix);
				tag.store = (TextView) view.findViewById(R.id.fiche_produit_prix_internet_cell_store);
				view.setTag(tag);
			} else {
				view = convertView;
				tag = (MyTag) view.getTag();
			}
			InternetPrice price = mContent.get(position);
			if (price != null) {
				tag.price.setTextColor(getResources().getColor(price.getPriceInCents() == mProduct.getBestInternetPriceInCents() ? R.color.best_price: R.color.black));
				tag.price.setText(price.getPriceFormat());
				tag.store.setText(price.getStore().getName());
				mBeamy.getImageLoader().load(tag.logo, price.getStore().getUrlLogo());
			}
			return view;
		}

		private class MyTag {
			ImageView logo;
			TextView price;
			TextView store;
		}
	}

	/**
	 * Lists the prices of one store group; a price equal in cents to the product's best local
	 * price is highlighted.
	 */
	class ArrayLocalPriceAdapter extends ArrayAdapter<LocalPrice> {

		Activity mContext;
		ArrayList<LocalPrice> mContent;

		ArrayLocalPriceAdapter(Activity context, ArrayList<LocalPrice> content) {
			super(context, R.layout.fiche_produit_prix_local_cell, content);
			mContext = context;
			mContent = content;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			MyTag tag;
			if (convertView == null) {
				tag = new MyTag();
				view = View.inflate(mContext, R.layout.fiche_produit_prix_local_cell, null);
				tag.price = (TextView) view.findViewById(R.id.fiche_produit_prix_local_cell_prix);
				tag.address = (TextView) view.findViewById(R.id.fiche_produit_prix_local_cell_adresse);
				tag.zipcity = (TextView) view.findViewById(R.id.fiche_produit_prix_local_cell_cpville);
				tag.distance = (TextView) view.findViewById(R.id.fiche_produit_prix_local_cell_distance);
				tag.date = (TextView) view.findViewById(R.id.fiche_produit_prix_local_cell_date);
				view.setTag(tag);
			} else {
				view = convertView;
				tag = (MyTag) view.getTag();
			}
			if (mContent.get(position).getPriceInCents() == mProduct.getBestLocalPrice().getPriceInCents()) {
				tag.price.setTextColor(getResources().getColor(R.color.best_price));
			} else {
				tag.price.setTextColor(getResources().getColor(R.color.black));
			}
			tag.price.setText(mContent.get(position).getPriceFormat());
			tag.address.setText(mContent.get(position).getStore().getAddress());
			tag.zipcity.setText(mContent.get(position).getStore().getZip() + " " + mContent.get(position).getStore().getCity());
			tag.distance.setText(mContent.get(position).getDistanceFormat());
			tag.date.setText(mContext.getResources().getString(R.string.prix_releve, Helper.buildRelativeDate(mContent.get(position).getDate())));
			return view;
		}

		private class MyTag {
			TextView price;
			TextView address;
			TextView zipcity;
			TextView distance;
			TextView date;
		}
	}

	/**
	 * Used for the flat list mode. It adds the store name and logo, preferring the chain's logo
	 * when the store has a chain.
	 */
	class ArrayLocalPriceDetailAdapter extends ArrayAdapter<LocalPrice> {

		Activity mContext;
		ArrayList<LocalPrice> mContent;

		ArrayLocalPriceDetailAdapter(Activity context, ArrayList<LocalPrice> content) {
			super(context, R.layout.fiche_produit_prix_local_detail_cell, content);
			mContext = context;
			mContent = content;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			MyTag tag;
			if (convertView == null) {
				tag = new MyTag();
				view = View.inflate(mContext, R.layout.fiche_produit_prix_local_detail_cell, null);
				tag.price = (TextView) view.findViewById(R.id.fiche_produit_prix_local_detail_cell_prix);
				tag.name = (TextView) view.findViewById(R.id.fiche_produit_prix_local_detail_cell_name);
				tag.address = (TextView) view.findViewById(R.id.fiche_produit_prix_local_detail_cell_adresse);
				tag.zipcity = (TextView) view.findViewById(R.id.fiche_produit_prix_local_detail_cell_cpville);
				tag.distance = (TextView) view.findViewById(R.id.fiche_produit_prix_local_detail_cell_distance);
				tag.date = (TextView) view.findViewById(R.id.fiche_produit_prix_local_detail_cell_date);
				tag.logo = (ImageView) view.findViewById(R.id.fiche_produit_prix_local_detail_cell_logo);
				view.setTag(tag);
			} else {
				view = convertView;
				tag = (MyTag) view.getTag();
			}
			if (mContent.get(position).getPriceInCents() == mProduct.getBestLocalPrice().getPriceInCents()) {
				tag.price.setTextColor(getResources().getColor(R.color.best_price));
			} else {
				tag.price.setTextColor(getResources().getColor(R.color.black));
			}
			Store store = mContent.get(position).getStore();
			tag.price.setText(mContent.get(position).getPriceFormat());
			tag.name.setText(store.getName());
			tag.address.setText(store.getAddress());
			tag.zipcity.setText(store.getZip() + " " + store.getCity());
			tag.distance.setText(mContent.get(position).getDistanceFormat());
			tag.date.setText(mContext.getResources().getString(R.string.prix_releve, Helper.buildRelativeDate(mContent.get(position).getDate())));
			mBeamy.getImageLoader().load(tag.logo, store.getChain() != null ? store.getChain().getUrlLogo() : store.getUrlLogo());
			return view;
		}

		private class MyTag {
			TextView price;
			TextView name;
			TextView address;
			TextView zipcity;
			TextView distance;
			TextView date;
			ImageView logo;
		}
	}
	
	/**
	 * The layout passed to super is not used, because getView inflates the group cell layout
	 * itself. A group is highlighted when the product has a best local price and the group's best
	 * price equals it in cents.
	 */
	class ArrayLocalPriceGroupAdapter extends ArrayAdapter<LocalPriceGroup> {

		Activity mContext;
		ArrayList<LocalPriceGroup> mContent;

		ArrayLocalPriceGroupAdapter(Activity context, ArrayList<LocalPriceGroup> content) {
			super(context, R.layout.fiche_produit_prix_local_cell, content);
			mContext = context;
			mContent = content;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			MyTag tag;
			if (convertView == null) {
				tag = new MyTag();
				view = View.inflate(mContext, R.layout.fiche_produit_prix_group_cell, null);
				tag.price = (TextView) view.findViewById(R.id.fiche_produit_prix_group_cell_prix);
				tag.store = (TextView) view.findViewById(R.id.fiche_produit_prix_group_cell_store);
				tag.count = (TextView) view.findViewById(R.id.fiche_produit_prix_group_cell_count);
				tag.distance = (TextView) view.findViewById(R.id.fiche_produit_prix_group_cell_distance);
				tag.logo = (ImageView) view.findViewById(R.id.fiche_produit_prix_group_cell_logo);

				view.setTag(tag);
			} else {
				view = convertView;
				tag = (MyTag) view.getTag();
			}
			LocalPriceGroup group = mContent.get(position);
			if (mProduct.hasBestLocalPrice() && group.getBestPrice().getPriceInCents() == mProduct.getBestLocalPrice().getPriceInCents()) {
				tag.price.setTextColor(getResources().getColor(R.color.best_price));
			} else {
				tag.price.setTextColor(getResources().getColor(R.color.black));
			}

			tag.price.setText(group.getBestPrice().getPriceFormat());
			tag.store.setText(group.getName());
			// A single-store group shows one distance, and larger groups show the min-to-max
			// range.
			if (group.count() == 1) {
				tag.distance.setText(getResources().getString(R.string.local_price_group_distance_single, group.getMinDistance()));
			} else {
				tag.distance.setText(getResources().getString(R.string.local_price_group_distance, group.getMinDistance(), group.getMaxDistance()));
			}
			// The count text is followed by the plural form of the store word for the same count.
			tag.count.setText(mContext.getResources().getString(R.string.local_price_group_count, group.count()) + " " + mContext.getResources().getQuantityString(R.plurals.magasin, group.count()));
			mBeamy.getImageLoader().load(tag.logo, group.getUrlLogo());
			return view;
		}

		private class MyTag {
			TextView price;
			TextView store;
			TextView count;
			TextView distance;
			ImageView logo;
		}
	}
	
	/**
	 * Rows show the nickname, a relative date when one exists, the site, the title only when
	 * present, the content and the rating. The user picture loads with a spinner when the review
	 * has a user.
	 */
	class ArrayReviewAdapter extends ArrayAdapter<Review> {

		Activity mContext;
		ArrayList<Review> mContent;

		ArrayReviewAdapter(Activity context, ArrayList<Review> content) {
			super(context, R.layout.fiche_produit_avis_cell, content);
			mContext = context;
			mContent = content;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			MyTag tag;
			if (convertView == null) {
				tag = new MyTag();
				view = View.inflate(mContext, R.layout.fiche_produit_avis_cell, null);
				tag.pseudo = (TextView) view.findViewById(R.id.fiche_produit_avis_cell_pseudo);
				tag.date = (TextView) view.findViewById(R.id.fiche_produit_avis_cell_date);
				tag.site = (TextView) view.findViewById(R.id.fiche_produit_avis_cell_site);
				tag.rating = (RatingBar) view.findViewById(R.id.fiche_produit_avis_cell_rating);
				tag.titre = (TextView) view.findViewById(R.id.fiche_produit_avis_cell_titre);
				tag.content = (TextView) view.findViewById(R.id.fiche_produit_avis_cell_content);
				tag.progress = (ProgressBar) view.findViewById(R.id.fiche_produit_avis_cell_progress);
				tag.image = (ImageView) view.findViewById(R.id.fiche_produit_avis_cell_image);
				view.setTag(tag);
			} else {
				view = convertView;
				tag = (MyTag) view.getTag();
			}
			tag.pseudo.setText(mContent.get(position).getNickname());
			if (mContent.get(position).hasDate()) {
				tag.date.setText(Helper.buildRelativeDateFromToday(mContent.get(position).getDate()));
			} else {
				tag.date.setText("");
			}
			tag.site.setText(mContent.get(position).getSite());
			if (mContent.get(position).getTitle() != null) {
				tag.titre.setVisibility(View.VISIBLE);
				tag.titre.setText(mContent.get(position).getTitle());
			} else {
				tag.titre.setVisibility(View.GONE);
			}
			tag.content.setText(mContent.get(position).getContent());
			tag.rating.setRating(mContent.get(position).getRating());
			if (mContent.get(position).getUser() != null) {
				tag.progress.setVisibility(View.VISIBLE);
				mBeamy.getImageLoader().load(tag.image, tag.progress, mContent.get(position).getUser().getPictureUrl());
			} else {
				tag.progress.setVisibility(View.GONE);
				tag.image.setVisibility(View.GONE);
			}
			return view;
		}

		private class MyTag {
			TextView pseudo;
			TextView date;
			TextView site;
			RatingBar rating;
			TextView titre;
			TextView content;
			ProgressBar progress;
			ImageView image;
		}
	}

	/**
	 * Saves mProduct to local storage off the UI thread. isRunning is set in onPreExecute and
	 * cleared in onPostExecute, both on the UI thread. isPending on this instance makes
	 * onPostExecute start one more save through saveProduct.
	 */
	private class ProductSaveTask extends AsyncTask<Void, Void, Boolean> {

		public boolean isRunning = false;
		public boolean isPending = false;
		
		@Override
		protected void onPreExecute() {
			isRunning = true;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			if (mProduct != null) {
				mBeamy.getDataHelper().saveProduct(mProduct);
			}
			return true;
		}

		protected void onPostExecute(Boolean success) {
			isRunning = false;
			if (isPending) {
				saveProduct();
			}
		}

		protected void onCancelled() {
			
		}
	}
	
}
