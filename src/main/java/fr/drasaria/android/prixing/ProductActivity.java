/*
 * Shows one product's sheet, identified by an EAN or a product ID from the launching intent, and
 * lets the user act on it. CreateProductHandlerTask picks the data source, either the product JSON
 * cached in the Products table or a download built by downloadStream. Either way a ProductHandler
 * parses it and feeds mProductHandlerCallback, which fills the header views and inserts one card
 * fragment per section. The cards and the popup menu call back into the activity, which opens
 * other screens, changes likes, favourites, reviews, prices and images, and writes those changes
 * back into the cached JSON. refresh and setDoneReading share mIsDoneReading and mRequestCount, so
 * only one load runs at a time and user reloads are limited. onDone either stamps downloaded JSON
 * with a JHeader and stores it, or checks the header of cached JSON and downloads again when it is
 * stale.
 */
package fr.drasaria.android.prixing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;

import fr.drasaria.android.prixing.api.Command;
import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.ContentManager;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.dialog.ErrorReportDialog;
import fr.drasaria.android.prixing.dialog.ProductReviewDialog;
import fr.drasaria.android.prixing.http.HttpConnection;
import fr.drasaria.android.prixing.http.PrixingHttpClient;
import fr.drasaria.android.prixing.http.PrixingHttpConnectionBuilder;
import fr.drasaria.android.prixing.json.ParcelableJSONArray;
import fr.drasaria.android.prixing.model.Category;
import fr.drasaria.android.prixing.model.Price;
import fr.drasaria.android.prixing.model.Product;
import fr.drasaria.android.prixing.model.ProductFavorite;
import fr.drasaria.android.prixing.model.Review;
import fr.drasaria.android.prixing.provider.DatabaseHandler;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.ImageUtils;
import fr.drasaria.android.prixing.util.JSONArrayUtils;
import fr.drasaria.android.prixing.util.StringUtils;
import fr.drasaria.android.prixing.util.ViewUtils;
import fr.drasaria.android.prixing.util.cropimage.CropImageActivity;
import fr.drasaria.android.prixing.widget.AnimatedRatingBar;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.BannerView;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.android.prixing.widget.PopupMenu;
import fr.drasaria.android.prixing.widget.PopupMenuItem;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.scanner.ScanActivity;
import fr.drasaria.beamy.type.Banner;
import fr.drasaria.util.Helper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interface of every card fragment it inserts and of the popup menu, so
 * taps inside the cards and on menu entries arrive as calls on this activity.
 */
@SuppressLint("NewApi")
public class ProductActivity extends BaseActivity implements ProductReviewsCardFragment.OnProductReviewsItemFragmentListener, ProductPromotionsCardFragment.OnProductPromotionCardFragmentListener, ProductOffersCardFragment.OnProductOfferCardFragmentListener, ProductPricesCardFragment.OnProductPricesItemFragmentListener, ProductInformationCardFragment.OnProductInformationCardFragmentListener, ProductActionsCardFragment.OnProductActionsCardFragmentListener, PopupMenu.OnPopupMenuItemClickListener {
	/**
	 * Intent extra keys. The EAN takes precedence over the product ID in both onCreate and
	 * downloadStream. The search flag sets the origin sent with downloads, and onDone checks the
	 * scanner flag first, then the search flag, to pick the history origin.
	 */
	public static final String EXTRA_PRODUCT_EAN = "fr.drasaria.beamy.extra.PRODUCT_EAN";
	public static final String EXTRA_PRODUCT_ID = "fr.drasaria.beamy.extra.PRODUCT_ID";
	public static final String EXTRA_FROM_SEARCH = "fr.drasaria.beamy.extra.FROM_SEARCH";
	public static final String EXTRA_FROM_SCANNER = "fr.drasaria.beamy.extra.FROM_SCANNER";
	public static final String EXTRA_CATEGORY_ID = "fr.drasaria.beamy.extra.CATEGORY_ID";
	/**
	 * Keys under which onSaveInstanceState stores the parsed product and the information card, so
	 * onCreate can redraw without loading again.
	 */
	private static final String SAVE_PRODUCT_INFO = "bundle:product_info";
	private static final String SAVE_INFORMATION_CARD = "bundle:information_card";
	/**
	 * Fragment tags. insertFragment uses them to find and remove an earlier copy of the same card
	 * before adding the new one, and the review dialog listener looks up the review card by
	 * FRAGMENT_REVIEW.
	 */
	private static final String FRAGMENT_SHOPELIA = "fragment:shopelia";
	private static final String FRAGMENT_PROMOTIONS = "fragment:promotions";
	private static final String FRAGMENT_OFFERS = "fragment:offers";
	private static final String FRAGMENT_GENERIC = "fragment:generic";
	private static final String FRAGMENT_PRICES = "fragment:prices";
	private static final String FRAGMENT_REVIEW = "fragment:review";
	private static final String FRAGMENT_ACTIONS = "fragment:actions";
	private static final String FRAGMENT_INFORMATION = "fragment:information";
	/**
	 * Age after which cached product JSON is downloaded again: 1000 * 60 * 60 * 24 = 86,400,000
	 * ms, which is 24 hours, compared in onDone against the JHeader timestamp.
	 */
	private static final long MODEL_REFRESH_DELAY = 1000 * 60 * 60 * 24;
	/**
	 * Returned by SendProductImage when a bitmap is null or building or sending the request
	 * throws; onPostExecute treats every other value as no local error.
	 */
	private static final int RESULT_ERROR = -2;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. ADD_TO_LIST,
	 * ADD_IMAGE, REPORT_AN_ERROR and SHARE_PRODUCT below are popup menu item IDs instead, matched
	 * in onPopupMenuItemClicked.
	 */
	private static final int IMAGE_FROM_CAMERA = 512;
	private static final int IMAGE_FROM_GALLERY = 256;
	private static final int IMAGE_FROM_CROPPING = 768;
	private static final int FROM_REVIEWS = 1024;
	private static final int ADD_PRICE = 1536;
	private static final int REPORT_AN_ERROR = 0xBEEF;
	private static final int ADD_TO_LIST = 0xFEED;
	private static final int CREATE_PRODUCT = 1280;
	private static final int ADD_IMAGE = 3567;
	private static final int RETURN_FROM_LIST = 1234;
	private static final int FROM_GALLERY = 1792;
	private static final int SHARE_PRODUCT = 0xCAFE;
	public static final String LOG_TAG = "ProductActivity";
	/**
	 * Limit checked by setDoneReading: once mRequestCount has reached it when a load ends,
	 * reloading stays disabled.
	 */
	private static final long MAX_REQUEST_COUNT = 5;
	/**
	 * Product on screen. It is null until the first handleProductInfo call, and most menu and card
	 * actions either return early or read its fields.
	 */
	private ProductInfo mProductInfo;
	/**
	 * True while no load is running. refresh returns at once while it is false, so two loads never
	 * overlap.
	 */
	private boolean mIsDoneReading = true;
	/**
	 * Product ID, taken from the intent or saved state and replaced with the parsed ID in onDone.
	 * It keys the cache row, list entries and the trace.
	 */
	private long mProductId;
	/**
	 * EAN from the intent. handleProductInfo overwrites it with the product's first EAN, which
	 * cache lookups and the error report then use.
	 */
	private String mProductEan;
	private PopupMenu mPopupMenu;
	private TitleBarItem mOverflowItem;
	private ProductInformationCardFragment.InformationCard mInformationCard;
	private ScrollView mScrollView;
	private BannerView mBannerView;
	/**
	 * Position in the large image URLs of the image the header is trying to load; the load-failure
	 * listener advances it.
	 */
	private int mCurrentImageIndex = 0;

	/**
	 * Category from the intent extra, 0 when absent. onCreate looks up its name so analytics
	 * labels can carry both.
	 */
	private int mCategoryId;
	private String mCategoryName;
	/**
	 * Request code for the storage and camera permission prompt made by the add-image listener.
	 */
	public static final int REQUEST_CODE_PERMISSIONS_ADD_PHOTOS = 555;

	/**
	 * Reads the intent, sets up the views, then either redraws a saved product or starts the first
	 * load. The category name is looked up last, and the trace is posted at the end.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.product_d_title_sheet);
		// Origin sent with the download request; a user-initiated refresh later replaces it with
		// "reload".
		mOrigin = "scanner";
		if (getIntent().getBooleanExtra(EXTRA_FROM_SEARCH, false)) {
			mOrigin = "search";
		}
		mProductEan = getIntent().getStringExtra(EXTRA_PRODUCT_EAN);
		mCategoryId = getIntent().getIntExtra(EXTRA_CATEGORY_ID, 0);
		// With no EAN the product ID extra is used, 0 when absent. With an EAN the title shows
		// that code until the product loads.
		if (TextUtils.isEmpty(mProductEan)) {
			mProductId = getIntent().getLongExtra(EXTRA_PRODUCT_ID, 0L);
		} else {
			setTitle(mProductEan);
		}
		setHostContentView(R.layout.product_activity);
		findViewById(R.id.product_image_container).setOnClickListener(mOnClickListener);
		mStatefulView = (StatefulView) findViewById(R.id.product_sheet_stateful_view);
		mStatefulView.setOnActionClickListener(mOnActionClickListener);
		((ViewGroup) findViewById(R.id.product_items_container)).setClipChildren(false);

		// The non-clipping setting is also passed down through ViewUtils, with the stateful view's
		// ID given as an argument.
		ViewUtils.setChildClipping((ViewGroup) findViewById(R.id.product_items_container), false,
				R.id.product_sheet_stateful_view);
		if ((savedInstanceState != null) && savedInstanceState.containsKey(SAVE_INFORMATION_CARD)) {
			mInformationCard = savedInstanceState
					.getParcelable(SAVE_INFORMATION_CARD);
		}
		// A saved product is redrawn straight away without a load. mBannerView is assigned only
		// further down, so this redraw returns from handleProductInfo before the banner and
		// EAN-title steps.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(SAVE_PRODUCT_INFO)) {
			mProductInfo = savedInstanceState.getParcelable(SAVE_PRODUCT_INFO);
			mProductId = mProductInfo.id;
			findViewById(R.id.product_info_layout).setVisibility(View.VISIBLE);
			mProductHandlerCallback.handleProductInfo(mProductInfo);
		}
		// Only a fresh start loads here. refresh(false) reads the cache first when a row exists,
		// and the stateful view shows the loading state until onDone or onError.
		if (savedInstanceState == null) {
			refresh(false);
			mStatefulView.setState(StatefulView.State.Loading);
		}

		// Synchronous query on the main thread for the category name; the cursor is closed whether
		// or not a row matched.
		if (mCategoryId > 0) {
			Cursor c = getContentResolver().query(PrixingContract.Categories.CONTENT_URI, Category.Query.PROJECTION, "_id==?",
					new String[] { String.valueOf(mCategoryId) }, null);
			if (c != null) {
				if (c.moveToFirst()) {
					mCategoryName = c.getString(c.getColumnIndex("name"));
				}
				c.close();
			}
		}
		mScrollView = (ScrollView) findViewById(R.id.scrollview);
		mBannerView = (BannerView) findViewById(R.id.banner);

		postTrace();
	}

	@Override
	protected void onResume() {
		super.onResume();
		sendView("Fiche produit");
	}

	/**
	 * Adds the product to the "__history" list through ContentManager; origin is 0 for the scanner
	 * and 1 for search, as passed by onDone.
	 */
	private void addProductToHistory(int origin) {
		ContentManager.get(this).addItemToList(mProductId, "Product",
				"__history", 1, null, 0, null, origin, true, false,
				0L);
	}

	/**
	 * Posts a "view" trace for mProductId. Called from onCreate, where the ID is still the intent
	 * value, or 0 when the sheet was opened by EAN and nothing was restored.
	 */
	private void postTrace() {
		getApiRunner().postTrace("Product", mProductId, "view");
	}

	/**
	 * Adds the scan and overflow buttons. The overflow item is kept because openPopupMenu anchors
	 * the popup to its view.
	 */
	@Override
	public boolean onCreateTitleBarItems(TitleBar titleBar) {
		titleBar.add(R.id.tb_scan, TitleBarItem.Type.Scan);
		mOverflowItem = titleBar.add(R.id.tb_more, 0, R.drawable.ic_tb_more_overflow);
		return true;
	}

	/**
	 * Only the fields that are set are saved, which is why onCreate checks each key before reading
	 * it back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mProductInfo != null) {
			outState.putParcelable(SAVE_PRODUCT_INFO, mProductInfo);
		}
		if (mInformationCard != null) {
			outState.putParcelable(
					SAVE_INFORMATION_CARD, mInformationCard);
		}
	}

	/**
	 * Every title-bar tap is ignored until the product has loaded. Scan opens ScanActivity with
	 * CLEAR_TOP, so a scanner already in the task is brought back and the activities above it are
	 * closed.
	 */
	@Override
	public boolean onTitleBarItemSelected(TitleBarItem item) {
		if (mProductInfo == null) {
			return true;
		}
		switch (item.getId()) {
		case R.id.tb_scan:
			Intent i = new Intent(this, ScanActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case R.id.tb_favorite:
			toggleFavorite();
			break;
		case R.id.tb_more:
			openPopupMenu();
			break;
		default:
			return super.onTitleBarItemSelected(item);
		}
		return true;
	}

	/**
	 * Asks whether to create a product that was not found. Declining or cancelling finishes this
	 * activity; accepting opens ProductCreationActivity for CREATE_PRODUCT, provided the user is
	 * confirmed.
	 */
	private void showCreateProductDialog() {
		AlertDialog.Builder alertBox = new HoloDialogBuilder(this);
		alertBox.setTitle(getString(R.string.produit_introuvable));
		alertBox.setNegativeButton(getString(R.string.non), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
		});
		alertBox.setMessage(getString(R.string.produit_introuvable_info));
		alertBox.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (UserManager.get(ProductActivity.this).checkForConfirmedUser(ProductActivity.this)) {
							Intent intent = new Intent(ProductActivity.this, ProductCreationActivity.class);
							intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
							intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
							intent.putExtra("extras:ean",
									mProductEan);
							startActivityForResult(intent, CREATE_PRODUCT);
						}
					}
				});
		alertBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				try {
					dialog.cancel();
					finish();
				} catch (Exception e) {
				}
			}
		});
		// show throws BadTokenException when the activity's window token is no longer valid; the
		// dialog is then dropped.
		try {
			alertBox.show();
		} catch (WindowManager.BadTokenException e) {
		}
	}

	/**
	 * Handles the results of every screen this activity starts for result. Non-OK results do
	 * nothing, except that a failed creation reopens the creation question.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closing the creation screen without success asks again, so the user either creates the
		// product or leaves the sheet.
		if (requestCode == CREATE_PRODUCT && resultCode != Activity.RESULT_OK) {
			showCreateProductDialog();
		}

		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		File imageFile = null;
		switch (requestCode) {

		case CREATE_PRODUCT:
			// After creation the product is downloaded, not read from the cache.
			refresh(true);
			break;
		case FROM_REVIEWS:
			// The counter is set to -1. refresh(false) lowers it to -2 and setDoneReading(true)
			// raises it back to -1, so later user reloads count up from there.
			mRequestCount = -1;
			refresh(false);
			break;
		case FROM_GALLERY:
			// The counter is reset to 0 and a forced download follows; when it ends,
			// setDoneReading raises the counter to 1.
			mRequestCount = 0;
			refresh(true);
			break;
		case RETURN_FROM_LIST:
			// The chosen list's name and UUID come back in the result. The product is added to
			// that list, and a message naming the list is shown.
			String listName = data.getStringExtra("fr.drasaria.beamy.extra.LIST_NAME");
			String listUuid = data.getStringExtra("fr.drasaria.beamy.extra.LIST_UUID");
			ContentManager.get(this).addItemToList(mProductId, "Product", listUuid, 1, null, 0, null, 0, false, true, 0L);
			Crouton.makeText(this, getString(R.string.ajout_liste_produit_ok, listName), 1).show();
			break;
		// Gallery and camera picks only resolve the image file here; the block after the switch
		// sends it to cropping.
		case IMAGE_FROM_GALLERY:
			imageFile = ImageUtils.getImageFileFromGallery(this, data);
			break;
		case IMAGE_FROM_CAMERA:
			imageFile = ImageUtils.getImageFileFromCamera(this);
			break;
		case IMAGE_FROM_CROPPING:
			// The cropped image is read from the temporary photo file, shown at once in the
			// header, and uploaded in the background. The file is deleted afterwards; the bitmap
			// was decoded first, so the upload works without the file.
			File avatarFile = PrixingApplication.getInstance().getDiskCache()
					.getPhotoTemporaryFile(this);
			Bitmap bitmap = Helper.decodeFile(avatarFile, 800);
			((AsyncImageView) findViewById(com.hcnx.hello.R.id.image)).setImageBitmap(bitmap);
			// From API 11 on, plain execute runs tasks one at a time, so the thread-pool executor
			// is used to let this task run alongside others.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new SendProductImage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
			} else {
				new SendProductImage().execute(bitmap);
			}
			avatarFile.delete();
			break;
		case ADD_PRICE:
			// A price was added. The product's local in-store prices are read from the database
			// and written into the cached product JSON, and the sheet is then reread from that
			// cache.
			DatabaseHandler.run(this,
					new DatabaseHandler.QueryRunnable<List<Price>>() {

						@Override
						public List<Price> run(Context context,
								ContentResolver contentResolver) {
							// Selects this product's in-store prices with a positive value,
							// cheapest first. Columns are read by position from
							// PROJECTION_WITH_SHOPS, so reordering that projection changes what
							// lands in each Price field.
							Cursor cursor = contentResolver
									.query(PrixingContract.Prices.CONTENT_URI_WITH_SHOPS_AND_CHAINS_AND_CATEGORIES,
											Price.Query.PROJECTION_WITH_SHOPS,
											"Prices.product_id="
													+ String.valueOf(mProductId)
													+ " AND value>0 AND is_online=0", null,
											"Prices.value ASC");
							List<Price> results = new ArrayList<Price>(
									cursor.getCount());
							while (cursor.moveToNext()) {
								Price p = new Price();
								p.id = cursor.getLong(0);
								p.value = cursor.getInt(3);
								p.currency = cursor.getString(4);
								p.shop_name = cursor.getString(5);
								p.shop_logo = cursor.getString(7);
								results.add(p);
							}
							cursor.close();
							return results;
						}

						@Override
						public void onPostQuery(List<Price> result) {
							super.onPostQuery(result);
							final List<Price> data = result;
							ProductDataHandler
									.load(ProductActivity.this, mProductId,
											new ProductDataHandler.OnProductCacheLoadedListener() {

												@Override
												public void onProductCacheParsed(
														final JSONArray jsonContainer) {
													try {

														// Locates the local-prices array in the cached
														// container and overwrites its first n slots with
														// the n database rows, in the same cheapest-first
														// order. A row that fails to convert is skipped and
														// leaves its slot as it was.
														JSONArray jPrices = ProductDataHandler
																.findJSonArray(
																		jsonContainer,
																		ProductHandler.Key.PRICES_LOCAL
																				.getName(),
																		1);
														for (int i = 0; i < data
																.size(); i++) {
															try {
																jPrices.put(i,
																		data.get(i)
																				.toJson());
															} catch (Exception e) {

															}
														}
														// The refresh runs only after the cache save reports
														// completion, so the reread sees the new prices.
														ProductDataHandler
																.save(ProductActivity.this,
																		jsonContainer,
																		new ProductDataHandler.OnProductCacheSavedListener() {

																			@Override
																			public void onProductCacheSaved() {
																				refresh(false);
																			}
																		});
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											});
						}
					});
			break;
		default:
			break;
		}
		// Sends the chosen image to CropImageActivity with a temporary file as the output path;
		// the crop result comes back as IMAGE_FROM_CROPPING.
		if (imageFile != null) {
			Intent croppingIntent = new Intent(this, CropImageActivity.class);
			croppingIntent.putExtra("image-path", imageFile.getPath());
			File destinationFile = PrixingApplication.getInstance()
					.getDiskCache().getPhotoTemporaryFile(this);
			croppingIntent.putExtra("result-path", destinationFile.getPath());
			startActivityForResult(croppingIntent, IMAGE_FROM_CROPPING);
		}
	}

	/**
	 * Handles the entries built in openPopupMenu. The popup is dismissed after every click,
	 * unknown IDs included.
	 */
	@Override
	public void onPopupMenuItemClicked(PopupMenu popup, int index, int id) {
		switch (id) {
		case ADD_TO_LIST:
			// Opens the list picker as a modal; the chosen list arrives in onActivityResult as
			// RETURN_FROM_LIST.
			Intent somethingElseIntent = new Intent(this, ListsActivity.class);
			somethingElseIntent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL",
					true);
			somethingElseIntent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE",
					2);
			somethingElseIntent.putExtra("fr.drasaria.beamy.extra.PICK_LIST",
					true);
			startActivityForResult(somethingElseIntent, RETURN_FROM_LIST);
			break;
		case ADD_IMAGE:
			// Reuses the add-image click handler, which checks the user and the permissions before
			// offering camera or gallery.
			mOnAddImageClickListener.onClick(getRootView());
			sendView("Fiche produit - Ajout image");
			if (mProductInfo != null) {
				// Analytics label: the category ID and name when both are known, otherwise 0 and
				// the text null, followed by the product ID and title. The same pattern recurs in
				// the other actions below.
				if (mCategoryId > 0 && mCategoryName != null && mCategoryName.length() > 0) {
					sendEvent("Basic-event", "Display", "Fiche produit - Ajout image - " + mCategoryId + " - " + mCategoryName + " - " + mProductInfo.id + " - " + mProductInfo.title, 0L);
				} else {
					sendEvent("Basic-event", "Display", "Fiche produit - Ajout image - " + 0 + " - " + "null" + " - " + mProductInfo.id + " - " + mProductInfo.title, 0L);
				}
			}
			break;
		case REPORT_AN_ERROR:
			// Opens the error report for the current EAN with four choices; the boolean array is
			// passed alongside, one flag per choice.
			new ErrorReportDialog(
					this,
					"product",
					mProductEan,
					new String[] { getString(R.string.fiche_erreur_produit),
							getString(R.string.fiche_erreur_image),
							getString(R.string.fiche_erreur_texte),
							getString(R.string.fiche_erreur_fautes) },
					new boolean[] { false, false, true, true },
					new HandlerHelper.ReportHandler(this)).show();
			sendView("Fiche produit - Signaler erreur");
			if (mProductInfo != null) {
				if (mCategoryId > 0 && mCategoryName != null && mCategoryName.length() > 0) {
					sendEvent("Basic-event", "Display", "Fiche produit - Signaler erreur - " + mCategoryId + " - " + mCategoryName + " - " + mProductInfo.id + " - " + mProductInfo.title, 0L);
				} else {
					sendEvent("Basic-event", "Display", "Fiche produit - Signaler erreur - " + 0 + " - " + "null" + " - " + mProductInfo.id + " - " + mProductInfo.title, 0L);
				}
			}
			break;
		case SHARE_PRODUCT:
			shareProduct();
			break;
		case R.id.tb_refresh:
			refresh(true);
			break;
		default:
			break;
		}
		popup.dismiss();
	}
	
	/**
	 * Shares a plain-text line made of the title, the brand and a product page address ending with
	 * the first EAN; with no EAN the address has no code. The analytics calls run whether or not a
	 * share app was found.
	 */
	public void shareProduct() {
		if (mProductInfo == null) {
			return;
		}
		StringBuilder s = new StringBuilder();
		s.append(mProductInfo.title);
		s.append(" - ");
		s.append(mProductInfo.brand);
		s.append(" http://www.pricecheck.example/product/");
		if (mProductInfo.eans != null && mProductInfo.eans.size() > 0) {
			s.append(mProductInfo.eans.get(0));
		}
		try {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT,
					s.toString());
			share.setType("text/plain");
			share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(share);
		} catch (ActivityNotFoundException e) {
			Crouton.makeText(this, R.string.partager_erreur_email,
					2).show();
		}
		sendView("Fiche produit - Partage");
		if (mProductInfo != null) {
			if (mCategoryId > 0 && mCategoryName != null && mCategoryName.length() > 0) {
				sendEvent("Basic-event", "Display", "Fiche produit - Partage - " + mCategoryId + " - " + mCategoryName + " - " + mProductInfo.id + " - " + mProductInfo.title, 0L);
			} else {
				sendEvent("Basic-event", "Display", "Fiche produit - Partage - " + 0 + " - " + "null" + " - " + mProductInfo.id + " - " + mProductInfo.title, 0L);
			}
		}
	}

	/**
	 * Opens an empty review dialog (rating 0, no text) for a confirmed user.
	 * mOnProductReviewDialogListener then applies the server's answer to the review card.
	 */
	@Override
	public void onActionReview(ProductActionsCardFragment fragment) {
		if (UserManager.get(this).checkForConfirmedUser(this)) {
			ProductReviewDialog dialog = new ProductReviewDialog(this,
					0, null, mProductInfo.id);
			dialog.setOnProductReviewDialogListener(mOnProductReviewDialogListener);
			dialog.show();
			sendView("Fiche produit - Avis - Edition");
			if (mProductInfo != null) {
				if (mCategoryId > 0 && mCategoryName != null && mCategoryName.length() > 0) {
					sendEvent("Basic-event", "Display", "Fiche produit - Avis - Edition - " + mCategoryId + " - " + mCategoryName + " - " + mProductInfo.id + " - " + mProductInfo.title, 0L);
				} else {
					sendEvent("Basic-event", "Display", "Fiche produit - Avis - Edition - " + 0 + " - " + "null" + " - " + mProductInfo.id + " - " + mProductInfo.title, 0L);
				}
			}
		}
	}

	/**
	 * Opens every promotion of the actions card at once. Entries that are not JSON objects are
	 * skipped, and an object without an id gives 0. For [{id:12}, "x", {id:7}] the builder holds
	 * "12,7," and onPromotionClicked receives "12,7".
	 */
	@Override
	public void onActionPromo(ProductActionsCardFragment fragment) {
		if (fragment == null || fragment.getPromos() == null) {
			return;
		}
		ParcelableJSONArray promos = fragment.getPromos();
		Object o = null;
		final int count = promos.length();
		StringBuilder programIds = new StringBuilder();
		for (int i = 0; i < count; i++) {
			o = promos.opt(i);
			if (!(o instanceof JSONObject)) {
				continue;
			}
			final JSONObject obj = (JSONObject) o;
			programIds.append(obj.optLong("id")).append(",");
		}
		final String ids = programIds.toString();
		// Drop the trailing comma
		onPromotionClicked(ids.length() > 0 ? ids.substring(0, ids.length() - 1) : ids);
	}

	/**
	 * Likes the product. setLikeState changes the cached JSON and sends the like, and its returned
	 * count, -1 when a step failed, decides whether the in-memory product is updated. The method
	 * returns early when the fragment or its promotions are null.
	 */
	@Override
	public void onActionLike(ProductActionsCardFragment fragment) {
		if (fragment == null || fragment.getPromos() == null) {
			return;
		}
		ProductDataHandler.load(this, mProductInfo.id,
				new ProductDataHandler.OnProductCacheLoadedListener() {

					@Override
					public void onProductCacheParsed(final JSONArray jsonContainer) {
						int likesCount = setLikeState(jsonContainer, true);
						if (likesCount > -1) {
							mProductInfo.liked = true;
							mProductInfo.likes_count = likesCount;
						}
					}
				});
				sendEvent("Basic-event", "Tap", "Fiche produit - Like - " + mProductInfo.id + " - " + mProductInfo.title, 0L);
	}

	@Override
	public void onActionShare(ProductActionsCardFragment fragment) {
		shareProduct();
	}

	/**
	 * Toggles the favourite, then logs a tap event; the event is sent even when toggleFavorite did
	 * nothing for an unconfirmed user.
	 */
	@Override
	public void onActionFavorite(ProductActionsCardFragment fragment) {
		toggleFavorite();
		sendEvent("Basic-event", "Tap", "Fiche produit - Favoris - " + mProductInfo.id + " - " + mProductInfo.title, 0L);
	}

	/**
	 * Pre-fills the review dialog with the user's own review when the card holds one, so the
	 * dialog edits it instead of starting from rating 0. Nothing opens when the card has no review
	 * model.
	 */
	@Override
	public void onAddReview(ProductReviewsCardFragment fragment) {
		if (UserManager.get(this).checkForConfirmedUser(this)) {
			ProductReviewsCardFragment.ReviewCard reviewCard = fragment
					.getReviewCard();
			if (reviewCard != null) {
				String comment = null;
				int rating = 0;
				if (reviewCard.myReview != null) {
					comment = reviewCard.myReview.content;
					rating = reviewCard.myReview.rating;
				}
				ProductReviewDialog dialog = new ProductReviewDialog(this,
						rating, comment, mProductInfo.id);
				dialog.setOnProductReviewDialogListener(mOnProductReviewDialogListener);
				dialog.show();
			}
		}
	}

	/**
	 * Hands the loaded reviews, the product ID and the total count to the full list. Its OK
	 * result, FROM_REVIEWS, rereads the sheet from the cache.
	 */
	@Override
	public void onSeeAllReviews(ProductReviewsCardFragment fragment) {
		Intent intent = new Intent(this,
				ProductReviewsListActivity.class);
		intent.putParcelableArrayListExtra(
				"extras:reviews",
				fragment.getReviewCardModel().reviews);
		intent.putExtra("extras:product_id",
				mProductInfo.id);
		intent.putExtra(
				"extras:reviews_count",
				mProductInfo.reviewsCount);
		intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
		intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
		startActivityForResult(intent, FROM_REVIEWS);
		if (mProductInfo != null) {
			if (mCategoryId > 0 && mCategoryName != null && mCategoryName.length() > 0) {
				sendEvent("Basic-event", "Display", "Fiche produit - Liste avis - " + mCategoryId + " - " + mCategoryName + " - " + mProductInfo.id + " - " + mProductInfo.title, 0L);
			} else {
				sendEvent("Basic-event", "Display", "Fiche produit - Liste avis - " + 0 + " - " + "null" + " - " + mProductInfo.id + " - " + mProductInfo.title, 0L);
			}
		}
	}

	/**
	 * Opens the promotions list for the given comma-separated IDs in a modal, passing the
	 * product's brand under SPLIT_PROMOTIONS.
	 */
	@Override
	public void onPromotionClicked(String promotionIds) {
		Intent i = new Intent(this, PromotionsListActivity.class);
		i.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
		i.putExtra("fr.drasaria.beamy.extra.PROMOTION_IDS", promotionIds);
		i.putExtra("fr.drasaria.beamy.extra.FROM_CATALOGUE", false);
		i.putExtra("fr.drasaria.beamy.extra.EXTRA_REQUEST_PROMOTION_IDS", true);
		i.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
		i.putExtra("fr.drasaria.beamy.extra.SPLIT_PROMOTIONS", mProductInfo.brand);
		startActivity(i);
	}

	/**
	 * Opens one offer in a modal, with OFFER_SHOW_PROMO set to false.
	 */
	@Override
	public void onOfferClicked(long offerId) {
		Intent intent = new Intent(this, OfferActivity.class);
		intent.putExtra("fr.drasaria.beamy.extra.OFFER_ID", offerId);
		intent.putExtra("fr.drasaria.beamy.extra.OFFER_SHOW_PROMO", false);
		intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
		intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
		startActivity(intent);
	}

	/**
	 * Opens the price editor for a confirmed user, passing the product's ID, title and first large
	 * image when there is one. An OK result, ADD_PRICE, copies the new local prices into the
	 * cache.
	 */
	@Override
	public void onAddPrice() {
		if (!UserManager.get(this).checkForConfirmedUser(this)) {
			return;
		}
		Intent newPrice = new Intent(this, PriceEditActivity.class);
		newPrice.putExtra(EXTRA_PRODUCT_ID, mProductInfo.id);
		newPrice.putExtra("fr.drasaria.beamy.extra.PRODUCT_NAME",
				mProductInfo.title);
		if (mProductInfo.images.first.size() > 0) {
			newPrice.putExtra("fr.drasaria.beamy.extra.PRODUCT_IMAGE_URL", mProductInfo.images.first.get(0));
		}
		newPrice.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
		newPrice.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE",
				2);
		startActivityForResult(newPrice,
				ADD_PRICE);
		if (mProductInfo != null) {
			if (mCategoryId > 0 && mCategoryName != null && mCategoryName.length() > 0) {
				sendEvent("Basic-event", "Display", "Fiche produit - Prix - Edition - " + mCategoryId + " - " + mCategoryName + " - " + mProductInfo.id + " - " + mProductInfo.title, 0L);
			} else {
				sendEvent("Basic-event", "Display", "Fiche produit - Prix - Edition - " + 0 + " - " + "null" + " - " + mProductInfo.id + " - " + mProductInfo.title, 0L);
			}
		}
	}

	/**
	 * Opens the full price list with the product's ID, title and first image. The analytics tag is
	 * built the same way as the event labels.
	 */
	@Override
	public void onSeeAllPrices(int localCount, int onlineCount) {
		Intent i = new Intent(this, ProductPricesActivity.class);
		i.putExtra(EXTRA_PRODUCT_ID, mProductInfo.id);
		i.putExtra("fr.drasaria.beamy.extra.PRODUCT_NAME",
				mProductInfo.title);
		if (mProductInfo.images.first.size() > 0) {
			i.putExtra("fr.drasaria.beamy.extra.PRODUCT_IMAGE_URL", mProductInfo.images.first.get(0));
		}
		i.putExtra("extras:product_id", mProductInfo.id);
		i.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
		i.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
		if (mProductInfo != null) {
			if (mCategoryId > 0 && mCategoryName != null && mCategoryName.length() > 0) {
				i.putExtra("tag_analytics", mCategoryId + " - " + mCategoryName + " - " + mProductInfo.id + " - " + mProductInfo.title);
			} else {
				i.putExtra("tag_analytics", 0 + " - " + "null" + " - " + mProductInfo.id + " - " + mProductInfo.title);
			}
		}
		// Open the online prices tab when there are no local prices
		if (localCount == 0 && onlineCount != 0) {
			i.putExtra("extras:default_tab",
					4);
		}
		startActivity(i);
	}

	/**
	 * Shows the information card's general and extra content in full. Nothing happens until
	 * handleInformationCard or a restore has set the card.
	 */
	@Override
	public void onInformationClicked() {
		if (mInformationCard == null) {
			return;
		}
		Intent intent = new Intent(this,
				ProductInformationActivity.class);
		intent.putExtra("fr.drasaria.beamy.extra.generalContent",
				mInformationCard.generalContent);
		intent.putExtra("fr.drasaria.beamy.extra.extraContent",
				mInformationCard.extraContent);
		intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
		intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
		if (mProductInfo != null) {
			if (mCategoryId > 0 && mCategoryName != null && mCategoryName.length() > 0) {
				intent.putExtra("tag_analytics", mCategoryId + " - " + mCategoryName + " - " + mProductInfo.id + " - " + mProductInfo.title);
			} else {
				intent.putExtra("tag_analytics", 0 + " - " + "null" + " - " + mProductInfo.id + " - " + mProductInfo.title);
			}
		}
		startActivity(intent);
	}

	/**
	 * Starts a load unless one is running. A user-initiated load always downloads and shows the
	 * title-bar spinner; any other load uses the cache when there is one. Non-user loads lower the
	 * counter so that the increment in setDoneReading cancels out: 0 becomes -1 here and 0 again
	 * after the load. User loads are not lowered, so each one that finishes adds 1.
	 */
	private void refresh(boolean userInitiated) {
		if (!mIsDoneReading) {
			return;
		}
		if (userInitiated) {
			mOrigin = "reload";
			getTitleBar().setLoading(true);
		}
		if (!userInitiated) {
			mRequestCount--;
		}

		// Marks the load as running before the task starts, so a second refresh call returns
		// early.
		setDoneReading(false);
		mCreateProductHandler = new CreateProductHandlerTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mCreateProductHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userInitiated);
		} else {
			mCreateProductHandler.execute(userInitiated);
		}
	}

	/**
	 * Starts or ends the running state and limits further loads. Ending a load allows another only
	 * while mRequestCount is below MAX_REQUEST_COUNT, and each time it allows one it adds 1. From
	 * 0 with only user reloads, finishes raise the counter to 1, 2, 3, 4, 5; the finish that then
	 * sees 5 leaves mIsDoneReading false, so later refresh calls return at once and title-bar item
	 * 1 stays disabled.
	 */
	private void setDoneReading(boolean isDoneReading) {
		if (isDoneReading) {
			getTitleBar().setLoading(false);
		}
		// Reloading is only allowed a limited number of times
		boolean enabled = (mRequestCount < MAX_REQUEST_COUNT) && isDoneReading;
		getTitleBar().getItem(1).setEnabled(enabled);
		mIsDoneReading = enabled;
		if (enabled) {
			mRequestCount++;
		}
	}

	/**
	 * Builds the overflow popup once, anchored to the overflow item's view, and reuses it.
	 * setFavoriteItemBar discards it, so the next open builds it again.
	 */
	private void openPopupMenu() {
		if (mPopupMenu == null) {
			mPopupMenu = new PopupMenu(this,
					getTitleBar().getViewForItem(mOverflowItem));
			mPopupMenu.setOnPopupMenuItemClickListener(this);
			mPopupMenu.setPopupMenuItems(
					PopupMenuItem.createItem(ADD_TO_LIST,
							getString(R.string.product_d_add_to_list)),
					PopupMenuItem.createItem(ADD_IMAGE,
							getString(R.string.product_d_add_image)),
					PopupMenuItem.createItem(REPORT_AN_ERROR,
							getString(R.string.product_d_report_error)),
					PopupMenuItem.createItem(SHARE_PRODUCT,
							getString(R.string.product_d_share)),
					PopupMenuItem.createItem(R.id.tb_refresh,
							getString(R.string.product_d_refresh)));
		}
		mPopupMenu.show();
	}

	/**
	 * Metadata object appended as the last element of product JSON when it is cached: the write
	 * time in milliseconds and whether the user was logged in with a confirmed email. onDone
	 * compares it with the clock and the current login state to decide whether the cache is still
	 * usable.
	 */
	public static final class JHeader {
		private interface JSonKey {
			String UPDATE_DATE = "updated_at";
			String IS_REGISTERED = "is_registered";
		}

		public final long updated_at;
		public final boolean is_registered;
		private final boolean mIsValid;

		/**
		 * Describes a cache written now, under the current login state.
		 */
		public JHeader(Context context) {
			mIsValid = true;
			updated_at = System.currentTimeMillis();
			is_registered = UserManager.get(context)
					.isLoggedAndHasConfirmedEmail();
		}

		/**
		 * Reads a stored header. Both keys must be present; otherwise the header is invalid with
		 * time 0, and onDone then downloads again.
		 */
		public JHeader(final JSONObject from) {
			if (from.has(JSonKey.IS_REGISTERED)
					&& from.has(JSonKey.UPDATE_DATE)) {
				updated_at = from.optLong(JSonKey.UPDATE_DATE);
				is_registered = from.optBoolean(JSonKey.IS_REGISTERED);
				mIsValid = true;
			} else {
				updated_at = 0;
				is_registered = false;
				mIsValid = false;
			}
		}

		public boolean isValid() {
			return mIsValid;
		}

		/**
		 * Builds the object onDone appends; a JSONException only logs and leaves the object partly
		 * filled.
		 */
		public JSONObject toJSON() {
			JSONObject header = new JSONObject();
			try {
				header.put(JSonKey.UPDATE_DATE, updated_at);
				header.put(JSonKey.IS_REGISTERED, is_registered);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return header;
		}
	}

	/**
	 * Writes the updated review card into the cached product JSON in the background. It finds the
	 * cached product by EAN, or by ID when no EAN is known, replaces the element whose first key
	 * is "reviews" with {"reviews": card}, and sets reviews_count on the product object in element
	 * 0. The array is returned, and then saved, only when a reviews element was found; otherwise
	 * null is returned and nothing is written.
	 */
	private class SaveReviewsTask extends AsyncTask<JSONObject, Void, JSONArray> {

		@Override
		protected JSONArray doInBackground(JSONObject... params) {
			Product product = null;
			if (mProductEan != null) {
				product = Product.findByEan(mProductEan, ProductActivity.this);
			} else {
				product = Product.findById(mProductId, ProductActivity.this);
			}
			JSONArray result = null;
			if (product != null && !TextUtils.isEmpty(product.rawJson)) {
				try {
					JSONArray array = new JSONArray(product.rawJson);
					JSONObject object = null;
					int length = array.length();
					for (int i = 0; i < length; i++) {
						object = array.getJSONObject(i);
						if (object.names().getString(0).equals("reviews")) {
							object = new JSONObject();
							object.put("reviews", params[0]);
							array.put(i, object);
							result = array;
							break;
						}
					}
					// This edit goes into the same array already held in result, so the saved JSON
					// carries the new count as well.
					object = array.getJSONObject(0);
					object = object.getJSONObject("product");
					object.put("reviews_count", mProductInfo.reviewsCount);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			super.onPostExecute(result);
			if (result != null) {
				saveProductJSON(result, result.toString());
			}
		}

	}

	/**
	 * Stores the new totals on info and redraws the rating bar. With zero reviews the bar becomes
	 * invisible but keeps its space in the layout.
	 */
	private void updateReviewTotalRating(ProductInfo info, double averageRating,
			int reviewsCount) {
		info.averageReview = averageRating;
		info.reviewsCount = reviewsCount;
		AnimatedRatingBar avg = (AnimatedRatingBar) findViewById(R.id.rating);
		if (info.reviewsCount == 0) {
			avg.setVisibility(View.INVISIBLE);
		} else {
			avg.setVisibility(View.VISIBLE);
			avg.setRating((float) info.averageReview, true);
		}
	}

	/**
	 * Upserts the product row on a plain background thread: the full JSON plus title, brand,
	 * rating totals, EANs and the first URL of images.first, read from mProductInfo when the
	 * thread runs. The row is inserted with mProductId as _id when no row has that ID, and updated
	 * otherwise.
	 */
	private void saveProductJSON(final JSONArray jsonContainer,
			final String json) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				ContentResolver contentResolver = getContentResolver();
				ContentValues cv = new ContentValues();
				cv.put("json", json);
				cv.put("title", mProductInfo.title);
				cv.put("brand", mProductInfo.brand);
				cv.put("ratings_average",
						String.valueOf(mProductInfo.averageReview));
				cv.put("ratings_count",
						String.valueOf(mProductInfo.reviewsCount));
				// Each EAN is enclosed by commas: ["111", "222"] is stored as ",111,222,".
				cv.put("ean", "," + StringUtils.join(getEans(jsonContainer), ",") + ",");
				if (mProductInfo.images.first.size() > 0) {
					cv.put("url_img_small", mProductInfo.images.first.get(0));
				}
				Product existing = Product.findById(mProductId, ProductActivity.this);
				if (existing == null) {
					cv.put("_id", mProductId);
					contentResolver.insert(PrixingContract.Products.CONTENT_URI, cv);
				} else {
					contentResolver.update(PrixingContract.Products.CONTENT_URI, cv,
							"_id=?",
							new String[] { String.valueOf(mProductId) });
				}
			}
		}.start();

	}

	/**
	 * Reads the eans array of the product object in element 0; if any level is absent, the result
	 * is an empty array instead of an exception.
	 */
	private String[] getEans(final JSONArray jsonContainer) {
		if (jsonContainer == null || jsonContainer.length() <= 0) {
			return new String[0];
		}
		JSONObject iterator = jsonContainer.optJSONObject(0);
		if (iterator == null) {
			return new String[0];
		}
		JSONObject product = iterator.optJSONObject("product");
		if (product == null) {
			return new String[0];
		}
		return JSONArrayUtils.toStringArrayNoException(product.optJSONArray("eans"));
	}

	/**
	 * Builds a network handler for the product. It sets mSaveData so later callbacks store what
	 * they receive, uses the EAN endpoint when the intent carries an EAN and the ID endpoint
	 * otherwise, and sends the current origin with the request. With neither extra the activity
	 * finishes and null is returned, which onPostExecute skips.
	 */
	private ProductHandler downloadStream() {
		mSaveData = true;
		String url;
		if (getIntent().hasExtra(EXTRA_PRODUCT_EAN)) {
			url = Command.V4.Products
					.Product(getIntent().getStringExtra(EXTRA_PRODUCT_EAN));
		} else if (getIntent().hasExtra(EXTRA_PRODUCT_ID)) {
			url = Command.V4.Products
					.Product(getIntent().getLongExtra(EXTRA_PRODUCT_ID, 0));
		} else {
			finish();
			return null;
		}
		Bundle b = new Bundle();
		b.putString("origin", mOrigin);
		HttpConnection connection = new PrixingHttpConnectionBuilder(this, b).get(
				PrixingHttpClient.getPrixingBaseUrl(this) + url).create();
		return new ProductHandler(connection, this, mProductHandlerCallback);
	}

	/**
	 * Tells the handler callbacks whether the data came from the network and must be stored;
	 * downloadStream sets it, and reading the cache clears it.
	 */
	private boolean mSaveData = false;
	/**
	 * Counter for the reload limit in setDoneReading; refresh and onActivityResult show how it
	 * moves.
	 */
	private int mRequestCount = 0;
	private String mOrigin;
	private StatefulView mStatefulView;
	private CreateProductHandlerTask mCreateProductHandler;

	/**
	 * Chooses the data source off the main thread and starts parsing on the main thread. The
	 * Boolean parameter is the userInitiated flag from refresh: true forces a download, false
	 * reads the cached JSON when there is one.
	 */
	private class CreateProductHandlerTask extends AsyncTask<Boolean, Void, ProductHandler> {
		private String mCachedJson;
		private ProductInfo mProductInfoFromCache;

		@Override
		protected ProductHandler doInBackground(Boolean... params) {
			ProductHandler handler = null;
			boolean oldMasterPolicy = params.length > 0 ? params[0] : false;
			// Because of the short-circuit, hasJSONCached runs only when the flag is false; for
			// user-initiated loads the cache fields stay null and no cached summary is shown.
			if (oldMasterPolicy || !hasJSONCached()) {
				handler = downloadStream();
			} else {
				mSaveData = false;
				StringReader reader = new StringReader(mCachedJson);
				ProductHandler.ProductHandlerCallback callback = mProductHandlerCallback;
				handler = new ProductHandler(reader, ProductActivity.this, callback);
			}
			return handler;
		}

		/**
		 * Looks up the cached row by EAN, or by ID when no EAN is known. It keeps the row's raw
		 * JSON and a ProductInfo built from its columns. A row with empty JSON still yields that
		 * ProductInfo but counts as not cached.
		 */
		private boolean hasJSONCached() {
			Product p = null;
			if (mProductEan != null) {
				p = Product.findByEan(mProductEan, ProductActivity.this);
			} else {
				p = Product.findById(mProductId, ProductActivity.this);
			}
			if (p != null) {
				mCachedJson = p.rawJson;
				mProductInfoFromCache = new ProductInfo(p);
			}
			return p != null && !TextUtils.isEmpty(p.rawJson);
		}

		/**
		 * Runs on the main thread. It starts the handler, then renders the cached row's summary
		 * through the same callback the handler uses and sends the display event.
		 */
		@Override
		protected void onPostExecute(ProductHandler result) {
			if (result != null) {
				result.startReading();
			}
			if (mProductInfoFromCache != null) {
				mProductHandlerCallback.handleProductInfo(mProductInfoFromCache);
				if (mProductInfo != null) {
					if (mCategoryId > 0 && mCategoryName != null && mCategoryName.length() > 0) {
						sendEvent("Basic-event", "Display", "Fiche produit - " + mCategoryId + " - " + mCategoryName + " - " + mProductInfo.id + " - " + mProductInfo.title, 0L);
					} else if (mProductInfo.id != 0 && mProductInfo.title != null){
						sendEvent("Basic-event", "Display", "Fiche produit - " + 0 + " - " + "null" + " - " + mProductInfo.id + " - " + mProductInfo.title, 0L);
					}
				}
			}
		}
		
	}
	
	/**
	 * Tapping the image area opens the images. One image goes to the fullscreen viewer with its
	 * URL taken from images.second; several open the gallery with both URL lists and the image
	 * IDs; none does nothing. The casts hold because every ProductInfo constructor builds the
	 * lists as ArrayList. An OK result from either screen, FROM_GALLERY, triggers a fresh
	 * download.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mProductInfo == null) {
				return;
			}
			Intent intent = null;
			if (mProductInfo.images.first.size() == 1) {
				intent = new Intent(ProductActivity.this, ImageFullscreenActivity.class);
				intent.putExtra("fr.drasaria.beamy.extra.IMAGE_URL",
						mProductInfo.images.second.get(0));
			} else if (mProductInfo.images.first.size() > 1) {
				intent = new Intent(ProductActivity.this, ProductGalleryActivity.class);
				intent.putStringArrayListExtra(
						"fr.drasaria.beamy.extra.BIG_IMAGES_URLS",
						(ArrayList<String>) mProductInfo.images.first);
				intent.putExtra("fr.drasaria.beamy.extra.IMAGES_IDS", mProductInfo.imagesIds);
				intent.putExtra("fr,drasaria.beamy.extra.PRODUCT_ID", mProductInfo.id);
				intent.putStringArrayListExtra(
						"fr.drasaria.beamy.extra.SMALL_IMAGES_URLS",
						(ArrayList<String>) mProductInfo.images.second);
			}
			if (intent != null) {
				intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL",
						true);
				intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE",
						2);
				startActivityForResult(intent, FROM_GALLERY);
			}
		}
	};
	/**
	 * The retry button of the error state forces a download; the empty state's button does
	 * nothing.
	 */
	private StatefulView.OnActionClickListener mOnActionClickListener = new StatefulView.OnActionClickListener() {

		@Override
		public void onEmptyActionClicked(StatefulView source) {
		}

		@Override
		public void onErrorActionClicked(StatefulView source) {
			refresh(true);
		}
	};
	/**
	 * Applies review changes confirmed by the server to the review card, the header rating and the
	 * cache. Both methods stop when the activity is closing or no review card is present.
	 */
	private ProductReviewDialog.OnProductReviewDialogListener mOnProductReviewDialogListener = new ProductReviewDialog.OnProductReviewDialogListener() {
		
		@Override
		public void onReviewUpdated(int newRating, String message, JSONObject responseData) {
			if (isFinishing() || isCompatDestroyed()) {
				return;
			}
			ProductReviewsCardFragment reviewsCard = 
					(ProductReviewsCardFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_REVIEW);
			if (reviewsCard == null) {
				return;
			}
			// The user's review is built locally, with the user's first name and the current time,
			// rather than read from the response.
			Review review = new Review();
			review.content = message;
			review.rating = newRating;
			review.username = UserManager.get(ProductActivity.this).getUser().getFirstName();
			review.date = System.currentTimeMillis();
			ProductReviewsCardFragment.ReviewCard reviewCard = reviewsCard.getReviewCard();
			Review previous = reviewCard.myReview;
			// Totals come from the response; optInt and optDouble give 0 and NaN when a key is
			// absent.
			reviewCard.totalCount = responseData.optInt("reviews_count");
			reviewCard.totalAverageRating = responseData.optDouble("reviews_average");
			updateReviewTotalRating(mProductInfo, reviewCard.totalAverageRating,
					reviewCard.totalCount);
			reviewCard.myReview = review;
			// A first review is added to the card; an edited one replaces the previous entry.
			if (previous == null) {
				reviewsCard.addReview(review);
			} else {
				reviewsCard.replaceReview(previous, review);
			}
			// The card's JSON goes to SaveReviewsTask so the next cache read shows the change;
			// failures in toJSONObject are only logged.
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new SaveReviewsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							reviewCard.toJSONObject());
				} else {
					new SaveReviewsTask().execute(reviewCard.toJSONObject());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onReviewDeleted(JSONObject responseData) {
			if (isFinishing() || isCompatDestroyed()) {
				return;
			}
			ProductReviewsCardFragment reviewsCard = 
					(ProductReviewsCardFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_REVIEW);
			if (reviewsCard == null) {
				return;
			}
			ProductReviewsCardFragment.ReviewCard reviewCard = reviewsCard.getReviewCard();
			// Without response data the count drops by one and the average keeps its old value.
			if (responseData != null) {
				reviewCard.totalCount = responseData
						.optInt("reviews_count");
				reviewCard.totalAverageRating = responseData
						.optDouble("reviews_average");
			} else {
				reviewCard.totalCount--;
			}
			updateReviewTotalRating(mProductInfo, reviewCard.totalAverageRating,
					reviewCard.totalCount);
			
			Review previous = reviewCard.myReview;
			reviewCard.myReview = null;
			if (previous != null) {
				reviewsCard.removeReview(previous);
			}
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new SaveReviewsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							reviewCard.toJSONObject());
				} else {
					new SaveReviewsTask().execute(reviewCard.toJSONObject());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private ProductPricesCardFragment.PriceCard mPriceCard;
	/**
	 * Offers the camera-or-gallery picker to a confirmed user once storage and camera permissions
	 * are both granted. Otherwise, on API 23 and later, it asks for both, and
	 * onRequestPermissionsResult shows the picker if they are then granted; below API 23 nothing
	 * happens.
	 */
	private View.OnClickListener mOnAddImageClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			boolean showDialog = UserManager.get(ProductActivity.this)
					.checkForConfirmedUser(ProductActivity.this);
			if (showDialog) {
				if (ContextCompat.checkSelfPermission(ProductActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(ProductActivity.this, Manifest.permission.CAMERA)
						== PackageManager.PERMISSION_GRANTED) {
					ImageUtils.showImagePickerDialog(ProductActivity.this,
							IMAGE_FROM_CAMERA, IMAGE_FROM_GALLERY);
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						requestPermissions(new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.CAMERA
						}, REQUEST_CODE_PERMISSIONS_ADD_PHOTOS);
					}
				}
			}
		}
	};

	/**
	 * Receives the outcome of the upload sent by SendProductImage. On success the response JSON
	 * describes the new image with id, large and small. That object is appended to images_urls in
	 * the cached JSON and the cache is saved. The in-memory URL lists and ID array each grow by
	 * one, and the header is redrawn. Failures in that update are ignored, and the success message
	 * shows regardless.
	 */
	private HandlerHelper.ReportHandler mImageUpdloadHandler = new HandlerHelper.ReportHandler(this) {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case R.id.api_result_ok:
				if (isCompatDestroyed() || isFinishing()) {
					break;
				}
				try {
					final JSONObject object = new JSONObject(
							msg.getData().getString("json"));
					ProductDataHandler.load(getApplicationContext(), mProductInfo.id,
							new ProductDataHandler.OnProductCacheLoadedListener() {

								@Override
								public void onProductCacheParsed(
										final JSONArray jsonContainer) {
									try {
										JSONObject element = jsonContainer.getJSONObject(0);
										element = element.getJSONObject("product");
										JSONArray images = element.getJSONArray("images_urls");
										images.put(object);
										
										ProductDataHandler.save(ProductActivity.this,
												jsonContainer, null);
										mProductInfo.images.first.add(object.getString("large"));
										mProductInfo.images.second.add(object.getString("small"));
										// Arrays.copyOf grows the ID array by one slot for the new
										// ID: [5, 9] becomes [5, 9, 0], then [5, 9, 42].
										mProductInfo.imagesIds = Arrays.copyOf(mProductInfo.imagesIds, mProductInfo.imagesIds.length + 1);
										mProductInfo.imagesIds[mProductInfo.imagesIds.length - 1] = object.getLong("id");
										mProductHandlerCallback.handleProductInfo(mProductInfo);
									} catch (Exception e) {}
								}
							});
				} catch (Exception e) {
				}
				Crouton.makeText(ProductActivity.this,
						R.string.product_image_upload_succeed, 1)
						.show();
				break;
			// api_init and api_eof are ignored; any other message counts as a failed upload.
			case R.id.api_init:
			case R.id.api_eof:
				break;
			default:
				onImageUploadError();
				break;
			}
		}
	};

	private View.OnClickListener mOnLikeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final CheckBox likeButton = (CheckBox) v;
			if (UserManager.get(ProductActivity.this).checkForConfirmedUser(ProductActivity.this)) {
				final boolean liked = likeButton.isChecked();
				likeButton.setEnabled(false);
				getTitleBar().setLoading(true);
				ProductDataHandler.load(ProductActivity.this, mProductInfo.id,
						new ProductDataHandler.OnProductCacheLoadedListener() {

							@Override
							public void onProductCacheParsed(final JSONArray jsonContainer) {
								int likesCount = setLikeState(jsonContainer, liked);
								if (likesCount > -1) {
									mProductInfo.liked = liked;
									mProductInfo.likes_count = likesCount;
									likeButton.setChecked(liked);
									likeButton.setText(String.valueOf(likesCount));
								}
							}
						});
			} else {
				likeButton.setChecked(false);
			}
		}
	};

	private void onImageUploadError() {
		Crouton.makeText(this, getString(R.string.product_image_upload_failed), 2).show();
	}

	private class SendProductImage extends AsyncTask<Bitmap, Void, Integer> {

		@Override
		protected Integer doInBackground(final Bitmap... params) {
			int result = -1;
			for (Bitmap i : params) {
				if (i == null) {
					return RESULT_ERROR;
				}
				try {
					Bundle data = new Bundle();
					data.putString("product_id",
							String.valueOf(mProductInfo.id));
					data.putString("create_image", "base64://"
							+ ImageUtils.convertBitmapToBase64(i));
					getApiRunner().requestRails(
							"POST",
							Command.V4.Products.Images(mProductInfo.id),
							data, mImageUpdloadHandler);
				} catch (Exception e) {
					// The exception is reported through the application object before the error
					// result is returned.
					PrixingApplication.getInstance()
							.reportExceptionToCapptain(e);
					return RESULT_ERROR;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == RESULT_ERROR) {
				onImageUploadError();
			}
		}
	}

	/**
	 * Answer to the add-image permission request. It re-checks the user and both permissions
	 * instead of reading the results array, and shows the picker only when both are granted.
	 */
	@Override
	public void onRequestPermissionsResult(int permissionRequestId, @NonNull final String[] permissions,
			@NonNull final int[] results) {
		super.onRequestPermissionsResult(permissionRequestId, permissions, results);
		if (permissionRequestId == REQUEST_CODE_PERMISSIONS_ADD_PHOTOS) {
			boolean showDialog = UserManager.get(ProductActivity.this)
					.checkForConfirmedUser(ProductActivity.this);
			if (showDialog) {
				if (ContextCompat.checkSelfPermission(ProductActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(ProductActivity.this, Manifest.permission.CAMERA)
						== PackageManager.PERMISSION_GRANTED) {
					ImageUtils.showImagePickerDialog(ProductActivity.this,
							IMAGE_FROM_CAMERA, IMAGE_FROM_GALLERY);
				}
			}
		}
	}

	/**
	 * Parsed header data of a product, built from the API's product object, from a cached Products
	 * row, or from a Parcel. images pairs large URLs in first with small URLs in second, index for
	 * index.
	 */
	public static class ProductInfo implements Parcelable {
		private static final String ROOT_TAG = "product";

		private static final class JsonKey {
			private static final String ID = "id";
			private static final String TITLE = "title";
			private static final String IMAGE_URLS = "images_urls";
			private static final String SCAN_COUNT = "scan_count";
			private static final String REVIEWS_AVERAGE = "reviews_average";
			private static final String REVIEWS_COUNT = "reviews_count";
			private static final String BRAND = "brand";
			private static final String EANS = "eans";
			private static final String LIKED = "liked";
			private static final String LIKES_COUNT = "like_count";
			private static final String BANNER = "banner";
			private static final String FAVORITED = "favorited";

			private static final class ImageUrl {
				private static final String ID = "id";
				private static final String SMALL = "small";
				private static final String LARGE = "large";
			}
		}

		/**
		 * Path fragment that marks a placeholder image; URLs containing it are dropped.
		 */
		private static final String NO_IMAGE = "images/product_images/no_/no_image";

		/**
		 * Raw product object, kept only by the JSON constructor and not written to a Parcel.
		 */
		JSONObject json;
		long id;
		String title;
		int scanCount;
		double averageReview;
		int reviewsCount;
		String brand;
		Pair<List<String>, List<String>> images;
		long[] imagesIds;

		int medianPrice;
		String medianPriceText;
		ArrayList<String> eans;
		boolean liked;
		int likes_count;
		boolean favorited;
		Banner banner;

		public ProductInfo() {
		}

		public ProductInfo(JSONObject json) throws JSONException {
			this.json = json;
			this.id = json.optLong(JsonKey.ID);
			this.title = json.optString(JsonKey.TITLE);
			this.brand = json.optString(JsonKey.BRAND);
			this.scanCount = json.optInt(JsonKey.SCAN_COUNT);
			// averageReview defaults to -1 when the key is absent.
			this.averageReview = json.optDouble(JsonKey.REVIEWS_AVERAGE, -1);
			this.reviewsCount = json.optInt(JsonKey.REVIEWS_COUNT, 0);
			JSONArray imagesJSONArray = json.optJSONArray(JsonKey.IMAGE_URLS);
			// Without images_urls the constructor stops here. images and imagesIds are left empty,
			// and the price, EAN, like, favourite and banner fields keep their Java defaults
			// instead of the fallbacks below.
			if (imagesJSONArray == null) {
				this.images = new Pair<List<String>, List<String>>(
						new ArrayList<String>(), new ArrayList<String>());
				this.imagesIds = new long[0];
				return;
			}
			int length = imagesJSONArray.length();
			this.images = new Pair<List<String>, List<String>>(
					new ArrayList<String>(length), new ArrayList<String>(length));
			// imagesIds gets one slot per array element, skipped placeholders included, so it can
			// be longer than the URL lists and its positions can differ from theirs.
			this.imagesIds = new long[length];
			JSONObject obj;
			for (int i = 0; i < length; i++) {
				obj = imagesJSONArray.getJSONObject(i);
				this.imagesIds[i] = obj
						.optLong(JsonKey.ImageUrl.ID);
				String large = obj.optString(JsonKey.ImageUrl.LARGE); 
				String small = obj.optString(JsonKey.ImageUrl.SMALL);
				// Both URLs have the development host rewritten to the production host.
				large = large.replace("dev.pricecheck.example", "pricecheck.example");
				small = small.replace("dev.pricecheck.example", "pricecheck.example");
				// Placeholder images are skipped
				if (large != null && small != null && !large.contains(NO_IMAGE) && !small.contains(NO_IMAGE)) {
					this.images.first.add(large);
					this.images.second.add(small);
				}
			}
			// Fallbacks: median price -1 and empty text. liked and favorited are stored as 1 or 0
			// integers in the JSON.
			this.medianPrice = json.optInt("price_median", -1);
			this.medianPriceText = json.optString("price_average_text", "");
			this.eans = JSONArrayUtils.toArrayList(json
					.optJSONArray(JsonKey.EANS));
			this.liked = json.optInt(JsonKey.LIKED, 0) == 1;
			this.likes_count = json.optInt(JsonKey.LIKES_COUNT, 0);
			this.favorited = json.optInt(JsonKey.FAVORITED, 0) == 1;
			// The banner is parsed only when present; otherwise it stays null, and
			// handleProductInfo passes null to the banner view.
			if (json.has(JsonKey.BANNER)) {
				banner = new Banner(json.getJSONObject(JsonKey.BANNER));
			}
		}

		/**
		 * Summary from a cached Products row. The one image URL fills both halves of images
		 * through the same list object, so adding to one list adds to the other. imagesIds, eans
		 * and banner stay null, and scan count, median price and likes stay 0.
		 */
		public ProductInfo(Product p) {
			this.id = p.id;
			this.title = p.title;
			this.averageReview = p.ratingsAverage;
			this.reviewsCount = p.ratingsCount;
			this.brand = p.brand;
			List<String> images = new ArrayList<String>(1);
			images.add(p.imageUrl);
			this.images = new Pair<List<String>, List<String>>(images, images);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Writes fields in the exact order the Parcel constructor reads them, so the two must
		 * change together. json, imagesIds and banner are not written, so a restored instance has
		 * them null. Each image is written as a large and small pair, with "" when the small list
		 * is shorter.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(id);
			dest.writeString(title);
			dest.writeString(brand);
			dest.writeInt(scanCount);
			dest.writeDouble(averageReview);
			dest.writeInt(reviewsCount);
			int imagesSize = images.first.size();
			dest.writeInt(imagesSize);
			for (int i = 0; i < imagesSize; i++) {
				dest.writeString(images.first.get(i));
				dest.writeString(i < images.second.size() ? images.second.get(i) : "");
			}
			dest.writeInt(medianPrice);
			dest.writeString(medianPriceText);
			dest.writeList(eans);
			dest.writeByte(liked ? (byte) 1 : (byte) 0);
			dest.writeInt(likes_count);
			dest.writeByte(favorited ? (byte) 1 : (byte) 0);
		}

		public static final Parcelable.Creator<ProductInfo> CREATOR = new Parcelable.Creator<ProductInfo>() {
			public ProductInfo createFromParcel(Parcel in) {
				return new ProductInfo(in);
			}

			public ProductInfo[] newArray(int size) {
				return new ProductInfo[size];
			}
		};

		/**
		 * Reads back in writeToParcel order, two strings per image pair.
		 */
		private ProductInfo(Parcel source) {
			id = source.readLong();
			title = source.readString();
			brand = source.readString();
			scanCount = source.readInt();
			averageReview = source.readDouble();
			reviewsCount = source.readInt();
			int imagesSize = source.readInt();
			images = new Pair<List<String>, List<String>>(new ArrayList<String>(imagesSize), new ArrayList<String>(imagesSize));
			for (int i = 0; i < imagesSize; i++) {
				images.first.add(source.readString());
				images.second.add(source.readString());
			}
			medianPrice = source.readInt();
			medianPriceText = source.readString();
			eans = source.readArrayList(String.class.getClassLoader());
			liked = source.readByte() == 1;
			likes_count = source.readInt();
			favorited = source.readByte() == 1;
		}
	}

	/**
	 * Receives parsed sections from ProductHandler and turns each into header views or a card
	 * fragment, working on the activity's fields. onDone, onError and onNeedDownload end a load.
	 */
	private final ProductHandler.ProductHandlerCallback mProductHandlerCallback = new ProductHandler.ProductHandlerCallback() {

		// Makes the given info the current product and fills the header: title, brand, scan count
		// (hidden at 0 or below), rating and first image. With no image the view shows an
		// add-photo icon and becomes an add-image button. The banner is set up once, with a touch
		// listener that hides it while the scroll view is away from the top.
		@Override
		public void handleProductInfo(final ProductInfo productInfo) {
			mProductInfo = productInfo;
			View productInfoLayout = findViewById(R.id.product_info_layout);
			// The fade-in runs only the first time the info layout appears.
			if (productInfoLayout.getVisibility() != View.VISIBLE) {
				productInfoLayout.setVisibility(View.VISIBLE);
				productInfoLayout.startAnimation(AnimationUtils.loadAnimation(
						ProductActivity.this, android.R.anim.fade_in));
			}
			((TextView) findViewById(R.id.product_title))
					.setText(productInfo.title);
			((TextView) findViewById(R.id.product_brand))
					.setText(productInfo.brand);
			((TextView) findViewById(R.id.product_scans_count))
					.setText(getResources().getQuantityString(R.plurals.scancount, productInfo.scanCount, productInfo.scanCount));
			findViewById(R.id.product_scans_count).setVisibility((productInfo.scanCount <= 0) ? View.INVISIBLE : View.VISIBLE);
			updateReviewTotalRating(mProductInfo, mProductInfo.averageReview, mProductInfo.reviewsCount);
			List<String> urls = productInfo.images.first;
			AsyncImageView imageView = (AsyncImageView) findViewById(com.hcnx.hello.R.id.image);
			if (!urls.isEmpty()) {
				mCurrentImageIndex = 0;
				imageView.setOnAsyncImageViewLoadListener(mAsyncImageViewLoadListener);
				imageView.setUrl(urls.get(0));
			} else {
				imageView.setImageResource(R.drawable.ic_add_photo_center);
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setOnClickListener(mOnAddImageClickListener);
			}
			// Drops the cached popup and rebuilds the title-bar items.
			setFavoriteItemBar(mProductInfo.favorited);
			if (mBannerView == null) {
				return;
			}
			if (!mBannerView.isInitialized()) {
				mBannerView.init(mProductInfo.banner, ProductActivity.this, null);
				mScrollView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (v.getScrollY() > 0) {
							mBannerView.hide();
						} else {
							mBannerView.show();
							
						}
						return false;
					}
				});
				
			}
			// The title switches to the product's first EAN, which also becomes mProductEan for
			// later cache lookups and error reports.
			if (mProductInfo.eans != null && mProductInfo.eans.size() > 0) {
				mProductEan = mProductInfo.eans.get(0);
				setTitle(mProductEan);
			}
		}
		
		// Keeps the card for onInformationClicked and for state saving, then shows it.
		@Override
		public void handleInformationCard(
				final ProductInformationCardFragment.InformationCard card) {
			mInformationCard = card;
			insertFragment(	R.id.product_container_information,
					ProductInformationCardFragment.newInstance(card),
					FRAGMENT_INFORMATION);
		}

		@Override
		public void handleCustomCard(final ProductGenericCardFragment.CustomCard card) {
			insertFragment(R.id.product_container_custom,
					ProductGenericCardFragment.newInstance(card),
					FRAGMENT_GENERIC);
		}

		@Override
		public void handleOfferCard(final long offerId,
				final String offerName, final String offerPrice,
				final String offerStore, final String logoUrl) {
			insertFragment(R.id.product_container_offers,
					ProductOffersCardFragment.newInstance(offerId, offerName,
							offerPrice, offerStore, logoUrl), FRAGMENT_OFFERS);
		}

		// With at least one promotion, stores the promotions in the database in the background and
		// shows the promotions card. The actions card is inserted either way, with the same array.
		@Override
		public void handlePromotionCard(final int promotionsCount,
				final ParcelableJSONArray promotions) {
			final ParcelableJSONArray array = promotions;
			if (promotionsCount > 0) {
				DatabaseHandler.run(ProductActivity.this,
						new DatabaseHandler.QueryRunnable<Void>() {

							@Override
							public Void run(Context context,
									ContentResolver contentResolver) {
								try {
									PrixingContract.Promotions
											.saveJSONArrayFromApi(array,
													contentResolver);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								return null;
							}
						});
				insertFragment(
						R.id.product_container_promotions,
						ProductPromotionsCardFragment.newInstance(
								promotionsCount, getResources(), promotions),
						FRAGMENT_PROMOTIONS);
			}
			handleActionsCard(promotions);
		}

		// Builds the actions card from the current like count and favourite flag, so
		// handleProductInfo must have run first.
		public void handleActionsCard(ParcelableJSONArray array) {
			insertFragment(R.id.product_container_actions,
					ProductActionsCardFragment.newInstance(
							mProductInfo.likes_count,
							array, mProductInfo.favorited, getResources()),
					FRAGMENT_ACTIONS);
		}

		// The card's total is overwritten with the count from the product header.
		@Override
		public void handleReviewCard(final ProductReviewsCardFragment.ReviewCard card) {
			card.totalCount = mProductInfo.reviewsCount;
			insertFragment(R.id.product_container_reviews,
					ProductReviewsCardFragment.newInstance(card),
					FRAGMENT_REVIEW);
		}

		// Keeps the card in mPriceCard, fills in the product ID and median price, and stores it
		// only for network data. onDone calls this again with isComplete set, replacing the
		// earlier price card fragment.
		@Override
		public void handlePriceCard(final ProductPricesCardFragment.PriceCard card) {
			mPriceCard = card;
			card.productId = mProductInfo.id;
			card.medianPrice = mProductInfo.medianPrice;
			card.medianPriceText = mProductInfo.medianPriceText;
			if (mSaveData) {
				mPriceCard.save(ProductActivity.this);
			}
			insertFragment(
					R.id.product_container_prices,
					ProductPricesCardFragment.newInstance(
							ProductActivity.this, card), FRAGMENT_PRICES, true);
		}

		private void insertFragment(int containerViewId,
				final PrixingFragment<?> fragment, final String tag) {
			insertFragment(containerViewId, fragment, tag, true);
		}

		// Replaces the card in its container after removing any fragment with the same tag. It
		// does nothing once the activity is finishing or destroyed, and commits allowing state
		// loss so a load that ends after onSaveInstanceState does not throw. Without animation,
		// the old card's view is hidden at once.
		private void insertFragment(int containerViewId,
				final PrixingFragment<?> fragment, final String tag,
				boolean isAnimated) {
			if (isFinishing() || isCompatDestroyed()) {
				return;
			}
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			if (isAnimated) {
				transaction.setCustomAnimations(
						android.R.anim.fade_in, android.R.anim.fade_out);
			} else {
				transaction.setCustomAnimations(0, 0);
			}
			if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
				Fragment fragmentToRemove = getSupportFragmentManager().findFragmentByTag(tag);
				if (!isAnimated && fragmentToRemove.getView() != null) {
					fragmentToRemove.getView().setVisibility(View.GONE);
				}
				transaction.remove(fragmentToRemove);
			}
			transaction.replace(containerViewId, fragment, tag);
			transaction.commitAllowingStateLoss();
		}

		// Ends a load. It re-enables reloading, takes the parsed ID as mProductId, shows the data,
		// adds the product to history (origin 0 for the scanner, 1 for search), and completes the
		// price card even when the data had none.
		@Override
		public void onDone(final JSONArray jsonContainer) {
			setDoneReading(true);
			mProductId = mProductInfo.id;
			mStatefulView.setState(StatefulView.State.Data);
			if (getIntent().getBooleanExtra(EXTRA_FROM_SCANNER, false)) {
				addProductToHistory(0);
			} else if (getIntent().getBooleanExtra(EXTRA_FROM_SEARCH, false)) {
				addProductToHistory(1);
			}
			if (mPriceCard == null) {
				mPriceCard = new ProductPricesCardFragment.PriceCard();
			}
			mPriceCard.isComplete = true;
			mProductHandlerCallback.handlePriceCard(mPriceCard);
			// Network data: the JHeader is appended and the whole array, header included, is
			// written to the Products table.
			if (mSaveData) {
				try {
					// A trailing header records when and for whom the cache was written
					jsonContainer.put(jsonContainer.length(), new JHeader(
							ProductActivity.this).toJSON());
					String json = jsonContainer.toString();
					saveProductJSON(jsonContainer, json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// Cached data: the last element is read as the header. A download is forced when
				// the cache is more than 24 hours old, when the header is invalid, or when the
				// login state changed since it was written. A header written at 1,000,000 ms is
				// stale from 87,400,001 ms on, since 1,000,000 + 86,400,000 = 87,400,000. A last
				// element that is not an object also forces a download.
				try {
					JSONObject header = jsonContainer.getJSONObject(jsonContainer.length() - 1);
					JHeader h = new JHeader(header);
					if (System.currentTimeMillis() > h.updated_at + MODEL_REFRESH_DELAY ||
							!h.isValid() ||
							(h.is_registered != UserManager.get(ProductActivity.this).isLoggedAndHasConfirmedEmail() ||
							mPriceCard == null)) {
						refresh(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					refresh(true);
				}

			}
		}

		// Ends the load. A FileNotFoundException while the intent carries an EAN leads to the
		// creation dialog; any other error shows the error state with its retry button.
		@Override
		public void onError(Throwable e) {
			setDoneReading(true);
			if (e instanceof FileNotFoundException && getIntent().hasExtra(EXTRA_PRODUCT_EAN)) {
				showCreateProductDialog();
			} else {
				mStatefulView.setState(StatefulView.State.Error);
			}
		}

		// The handler asks for fresh data. The running flag is cleared first, because refresh
		// returns while a load is marked running; then a download is forced.
		@Override
		public void onNeedDownload() {
			setDoneReading(true);
			refresh(true);
		}

	};

	/**
	 * Turns the product's favourite on or off, on the server and in the favourites list.
	 */
	private void toggleFavorite() {
		if (UserManager.get(this).checkForConfirmedUser(this)) {
			// The flip is applied locally first (flag, favourites table, title bar), and onError
			// reverts all three when the request fails.
			mProductInfo.favorited = !mProductInfo.favorited;
			ProductFavorite.setProductFavorited(this, mProductInfo.id, mProductInfo.favorited);
			setFavoriteItemBar(mProductInfo.favorited);
			AsyncCallback callback = new AsyncCallback() {
				@Override
				public void onComplete(HttpResponse httpResponse) {
					// On success the favourite is mirrored in the "__favorites" list, or its local
					// record is removed, depending on the flag at the time the response arrives.
					if (mProductInfo.favorited) {
						ContentManager.get(ProductActivity.this).addItemToList(mProductId, 
								"Product", "__favorites", 1, null, 0, null,
								0, false, false, 0L);
					} else {
						ProductFavorite.destroy(mProductId, getApplicationContext());
					}
				}
				
				@Override
				public void onError(Exception e) {
					super.onError(e);
					Toast.makeText(ProductActivity.this, R.string.operation_canceled, Toast.LENGTH_LONG).show();
					mProductInfo.favorited = !mProductInfo.favorited;
					ProductFavorite.setProductFavorited(ProductActivity.this, mProductInfo.id, mProductInfo.favorited);
					setFavoriteItemBar(mProductInfo.favorited);
				}
			};
			// The new state chooses the request: POST adds the favourite and DELETE removes it.
			if (mProductInfo.favorited) {
				new PrixingHttpClient(this).post(Command.V4.Products.Favorites(mProductInfo.id), PrixingHttpClient.obtainDefaultParameterMap(this), callback);
			} else {
				new PrixingHttpClient(this).delete(Command.V4.Products.Favorites(mProductInfo.id), PrixingHttpClient.obtainDefaultParameterMap(this), callback);
			}
		}
	}

	/**
	 * Discards the cached popup and asks the title bar to rebuild its items.
	 */
	private void setFavoriteItemBar(boolean isFavorited) {
		mPopupMenu = null;
		invalidateTitleBarItems();
	}

	private AsyncImageView.OnAsyncImageViewLoadListener mAsyncImageViewLoadListener = new AsyncImageView.OnAsyncImageViewLoadListener() {

		@Override
		public void onLoadingStarted(AsyncImageView imageView) {

		}

		@Override
		public void onLoadingFailed(AsyncImageView imageView, Exception e) {
			// Fall back to the next image of the product
			mCurrentImageIndex++;
			// With three URLs, a failure at 0 tries 1, then 2; after a third failure the index is
			// 3 and no further URL is tried.
			if (mProductInfo != null &&
					mCurrentImageIndex < mProductInfo.images.first.size()) {
				imageView.setUrl(mProductInfo.images.first.get(mCurrentImageIndex));
			}
		}

		@Override
		public void onLoadingEnded(AsyncImageView imageView, Bitmap bitmap) {

		}
	};


	/**
	 * Applies a like or unlike to the cached JSON at once, sends it to the server, and returns the
	 * cached like count after the change, or -1 when any step throws. If the request fails, the
	 * cache is reloaded, the opposite change is applied, and the in-memory product's liked flag
	 * and count are reset.
	 */
	private int setLikeState(final JSONArray jsonContainer, final boolean like) {
		int likesCount = -1;
		try {
			updateLike(jsonContainer, like);
			AsyncCallback callback = new AsyncCallback() {
				@Override
				public void onComplete(HttpResponse httpResponse) {

				}
				
				@Override
				public void onError(Exception e) {
					super.onError(e);
					Toast.makeText(ProductActivity.this, R.string.operation_canceled, Toast.LENGTH_LONG).show();
					try {
						ProductDataHandler.load(ProductActivity.this, mProductInfo.id, new ProductDataHandler.OnProductCacheLoadedListener() {
							
							@Override
							public void onProductCacheParsed(final JSONArray jsonContainer) {
								try {
									updateLike(jsonContainer, !like);
									mProductInfo.liked = !like;
									mProductInfo.likes_count = jsonContainer.getJSONObject(0).getJSONObject("product").optInt("like_count", mProductInfo.likes_count);
								} catch (JSONException je) {
								}
							}
						});
					} catch (Exception ex) {
					}
				}
			};
			if (like) {
				new PrixingHttpClient(this).post(Command.V4.Products.Like(mProductInfo.id), PrixingHttpClient.obtainDefaultParameterMap(this), callback);
			} else {
				new PrixingHttpClient(this).delete(Command.V4.Products.Like(mProductInfo.id), PrixingHttpClient.obtainDefaultParameterMap(this), callback);
			}
			// For a cached like_count of 4 and like set to true, this reads 5, because updateLike
			// has already changed the container.
			JSONObject product = jsonContainer.getJSONObject(0).getJSONObject("product");
			likesCount = product.optInt("like_count", -1);
		} catch (Exception e) {
			
		}
		return likesCount;
	}

	/**
	 * Sets liked to 1 or 0 and moves like_count by one in the product object of element 0,
	 * treating an absent count as 0, then saves the container to the cache.
	 */
	private void updateLike(final JSONArray jsonContainer, boolean like)
			throws JSONException {
		jsonContainer.getJSONObject(0).getJSONObject("product").put("liked", like ? 1 : 0);
		jsonContainer.getJSONObject(0).getJSONObject("product").put("like_count", jsonContainer.getJSONObject(0).getJSONObject("product").optInt("like_count",0) + (like ? 1 : -1));
		ProductDataHandler.save(this,
				jsonContainer,
				null);
	}

}
