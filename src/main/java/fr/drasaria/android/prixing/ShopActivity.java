/*
 * Shows the detail screen for one shop, whose id comes in as a long intent extra. A CursorLoader
 * reads the shop row from the content provider and refreshUi fills the header and adds or updates
 * card fragments. If the row is missing, the shop is fetched from the REST API, saved into the
 * provider, and the loader is restarted, which brings control back to refreshUi. The user's own
 * rating and the review list are fetched separately into mCurrentRating and mReviewsData, and
 * refreshUi runs again when that request ends. Further flows handle adding a shop photo (pick,
 * crop, upload) and checking the shop's position (map pick, then POST).
 */
package fr.drasaria.android.prixing;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.drasaria.android.prixing.api.Command;
import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.database.CursorAdditions;
import fr.drasaria.android.prixing.dialog.ErrorReportDialog;
import fr.drasaria.android.prixing.dialog.ShopReviewDialog;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.ImageUtils;
import fr.drasaria.android.prixing.util.cropimage.CropImageActivity;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.BannerView;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.android.prixing.widget.PopupMenu;
import fr.drasaria.android.prixing.widget.PopupMenuItem;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.util.Helper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the loader callbacks for the shop cursor, the overflow popup menu listener and the
 * listeners of the products, reviews and actions card fragments.
 */
public class ShopActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, PopupMenu.OnPopupMenuItemClickListener,
		ShopProductsCardFragment.OnShopProductsCardFragmentListener,
		ShopReviewsCardFragment.OnShopReviewsCardFragmentListener,
		ShopActionsCardFragment.OnShopActionsCardFragmentListener {

	/**
	 * Column list passed to the loader together with its column indexes; each index must equal the
	 * position of its column in PROJECTION, so adding or moving a column means changing both.
	 */
	private interface ShopQuery {
		String[] PROJECTION = {
				"Shops.name", // 0
				"Shops.logo", // 1
				"Chains.logo", // 2
				"address", // 3
				"postalcode", // 4
				"city", // 5
				"telephone", // 6
				"info", // 7
				"is_favorite", // 8
				"latitude", // 9
				"longitude", // 10
				"url", // 11
				"ratings", // 12
				"products_count", // 13
				"Chains.name", // 14
		};

		int NAME = 0;
		int SHOP_LOGO = 1;
		int CHAIN_LOGO = 2;
		int ADDRESS = 3;
		int POSTALCODE = 4;
		int CITY = 5;
		int TELEPHONE = 6;
		int INFO = 7;
		int IS_FAVORITE = 8;
		int LATITUDE = 9;
		int LONGITUDE = 10;
		int URL = 11;
		int RATINGS = 12;
		int PRODUCTS_COUNT = 13;
		int CHAINS_NAME = 14;
	}

	/**
	 * Required long extra; when it is missing the default -1 makes onCreate finish the activity
	 * before any layout is set.
	 */
	public static final String EXTRA_SHOP_ID = "fr.drasaria.beamy.extra.SHOP_ID";

	/**
	 * Tags under which the card fragments are added, so refreshUi can find an existing card and
	 * update it instead of adding a second one.
	 */
	private static final String FRAGMENT_PRODUCTS = "fragment:products";
	private static final String FRAGMENT_TIMETABLES = "fragment:timetables";
	private static final String FRAGMENT_REVIEWS = "fragment:reviews";
	private static final String FRAGMENT_ACTIONS = "fragment:actions";

	/**
	 * Item id given to the popup menu item and matched in onPopupMenuItemClicked.
	 */
	private static final int CHECK_POSITION = 0xCAFE;
	private static final int REPORT_AN_ERROR = 0xBEEF;

	private long mShopId;
	private Cursor mCursor;
	private PopupMenu mPopupMenu;
	private TitleBarItem mOverflowItem;

	/**
	 * Request codes that onActivityResult switches on; they must stay distinct from each other.
	 */
	private static final int IMAGE_FROM_CAMERA = 102;
	private static final int IMAGE_FROM_GALLERY = 103;
	private static final int FROM_CROP = 104;
	private static final int FROM_PLACE_POINT = 101;

	/**
	 * Request code matched in onRequestPermissionsResult to reopen the image picker once both
	 * permissions are granted.
	 */
	private static final int REQUEST_CODE_PERMISSIONS_ADD_PHOTOS = 3456;
	
	/**
	 * Empty means the user has no rating for this shop; refreshUi then offers the add-review
	 * action.
	 */
	private String mCurrentRating = "";
	
	/**
	 * JSON array text of the shop reviews, or null when the API returned none; it is forwarded to
	 * the list screen by onSeeAllReviews.
	 */
	private String mReviewsData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mShopId = getIntent().getLongExtra(EXTRA_SHOP_ID, -1);
		// Stopping here also means onCreateLoader never runs with a negative id from this path.
		if (mShopId < 0) {
			finish();
			return;
		}

		setHostContentView(R.layout.shop_activity);
		// restartLoader discards any previous loader with id 0, so the shop row is always queried
		// again.
		getSupportLoaderManager().restartLoader(0, null, this);

		// On indique que l'utilisateur à consulter cette boutique
		PrixingApplication.getInstance().getApiRunner().postTrace("Shop", mShopId, "view");

	    // On récupère la note attribuée par l'utilisateur pour cette boutique,
        // si elle existe
        if (UserManager.get(this).isLoggedAndHasConfirmedEmail()) {
			// The review request needs a logged-in user with a confirmed email; for anyone else
			// mCurrentRating stays empty.
			requestCurrentRating();
        }

        BannerView banner = ((BannerView) findViewById(R.id.banner));
		// The banner is set up only once, even when the activity is created again with the same
		// view.
		if (!banner.isInitialized()) {
			banner.init(null, this, getString(R.string.banner_ad_detail_magasin));
			banner.autoHideOnScrollViewScroll((ScrollView) findViewById(R.id.scrollview));
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        sendView("Magasins - Détails magasin");
    }

	@Override
	public boolean onCreateTitleBarItems(TitleBar titleBar) {
		// Kept so openPopupMenu can anchor the popup on this item's view.
		mOverflowItem = titleBar.add(R.id.tb_more, 0, R.drawable.ic_tb_more_overflow);

		return true;
	}

	@Override
	public boolean onTitleBarItemSelected(TitleBarItem item) {
		switch (item.getId()) {
			case R.id.tb_more:
				openPopupMenu();
				return true;
		}

		return super.onTitleBarItemSelected(item);
	}

	@Override
	public void onPopupMenuItemClicked(PopupMenu popupMenu, int position, int menuItemId) {
		// Only CHECK_POSITION opens a dialog; every click, whatever its id, ends with the menu
		// dismissed.
		switch (menuItemId) {
			case CHECK_POSITION:
				new HoloDialogBuilder(this)
						.setCancelable(false)
						.setTitle(R.string.verifier_position)
						.setMessage(R.string.verifier_position_info)
						.setPositiveButton(R.string.verifier, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The picked position comes back in onActivityResult under
								// FROM_PLACE_POINT.
								Intent pickIntent = new Intent(ShopActivity.this, PlacePointActivity.class);
								pickIntent.setAction("fr.drasaria.beamy.action.PICK_LOCATION");
								pickIntent.putExtra("fr.drasaria.beamy.extra.TITLE", getString(R.string.magasin_localisation));
								startActivityForResult(pickIntent, FROM_PLACE_POINT);
								dialog.dismiss();

								sendView("Magasins - Détails magasin - Vérifier la position");

								// Prépare l'évènement
								if (mCursor != null && !mCursor.isClosed()) {
									String chainName = mCursor.getString(ShopQuery.CHAINS_NAME);
									long productShopId = mShopId;
									String storeName = mCursor.getString(ShopQuery.NAME);
									// Latitude and longitude are joined with a colon, e.g.
									// "48.85:2.35".
									String geoloc = mCursor.getString(ShopQuery.LATITUDE) + ":" + mCursor.getString(ShopQuery.LONGITUDE);
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
									String hnId = prefs.getString("hn_id", "0");

						        	// Envoie l'évènement
									sendEvent("Basic-event", "Display", "Magasins - Détails magasin - Vérifier la position"
											+ " - " + chainName
											+ " - " + productShopId
											+ " - " + storeName
											+ " - " + geoloc
											+ " - " + hnId, 0L);
						        }
							}
						})
						.setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
				break;
		}

		popupMenu.dismiss();
	}

	@Override
	public void onDataChanged(Bundle extras) {
		super.onDataChanged(extras);

		// Only data-changed type 7 reloads the shop row; other types are left to the base class.
		int dataType = extras.getInt("fr.drasaria.android.prixing.extra.DATA_CHANGED");
		switch (dataType) {
			case 7:
				getSupportLoaderManager().restartLoader(0, null, this);
				break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Without a valid shop id no loader is created.
		if (mShopId < 0)
			return null;

		// The shop id is appended to the shops content URI, so the query returns at most this
		// shop's row.
		Uri uri = ContentUris.withAppendedId(PrixingContract.Shops.CONTENT_WITH_CHAINS_AND_CATEGORIES_URI, mShopId);

		return new CursorLoader(this, uri, ShopQuery.PROJECTION, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (data == null)
			return;

		// A row means the local copy exists; otherwise requestShop fetches it, and its handler
		// restarts the loader after saving, which lands here again with a row.
		if (data.moveToFirst()) {
			// The cursor belongs to the loader; it is only read here and never closed.
			mCursor = data;
			refreshUi();
		} else {
			requestShop();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Nothing
	}

	@Override
	public void onProductsClicked() {
	}

	@Override
	public void onFavoriteAction() {
		sendView("Magasins - Détails magasin - Favoris");

		// Prépare l'évènement
		if (mCursor != null && !mCursor.isClosed()) {
			String chainName = mCursor.getString(ShopQuery.CHAINS_NAME);
			long productShopId = mShopId;
			String storeName = mCursor.getString(ShopQuery.NAME);
			String geoloc = mCursor.getString(ShopQuery.LATITUDE) + ":" + mCursor.getString(ShopQuery.LONGITUDE);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String hnId = prefs.getString("hn_id", "0");

        	// Envoie l'évènement
			sendEvent("Basic-event", "Tap", "Magasins - Détails magasin - Favoris"
					+ " - " + chainName
					+ " - " + productShopId
					+ " - " + storeName
					+ " - " + geoloc
					+ " - " + hnId, 0L);
        }

		// Toggles the favorite state according to the flag in the current cursor row.
		if (CursorAdditions.getBoolean(mCursor, ShopQuery.IS_FAVORITE))
			SynchronizationManager.get(this).removeShopFromFavorites(mShopId);
		else
			SynchronizationManager.get(this).addShopToFavorites(mShopId);
	}

	@Override
	public void onAddReview() {
		// checkForConfirmedUser decides whether the review dialog may open; when it returns false
		// nothing else happens here.
		if (UserManager.get(this).checkForConfirmedUser(this))
		{
            final ShopReviewDialog dialog = new ShopReviewDialog(this, mCurrentRating, mShopId);
            dialog.setOnShopReviewDialogListener(new ShopReviewDialog.OnShopReviewDialogListener() {
				@Override
				public void onReviewUpdated(String ratingResult) {
					// The new rating is stored at once, then the reviews are fetched again and the
					// screen is redrawn so the add-review action reflects it.
					mCurrentRating = ratingResult;
					requestCurrentRating(); // On récupère les reviews, car elles ont pu changer
					refreshUi();			// Et on met à jour l'UI
				}
			});

            dialog.show();
        }
	}

	@Override
	public void onSeeAllReviews() {
		if (!TextUtils.isEmpty(mReviewsData) || "[]".equals(mReviewsData))
		{
			Intent intent = new Intent(this, ShopReviewsListActivity.class);
			intent.putExtra("fr.drasaria.beamy.extra.REVIEWS_DATA", mReviewsData);
			startActivity(intent);
		}
	}

	/**
	 * Redraws everything from the current cursor row; it runs after each load, after a review
	 * update and when the review request ends, and sends a display event each time.
	 */
	private void refreshUi() {
		if ((mCursor == null) || (mCursor.isClosed()))
			return;

		if ( (mCursor != null) && (!mCursor.isClosed()) ) {
			// L'utilisateur a consulter un magasin
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String chainName = mCursor.getString(ShopQuery.CHAINS_NAME);
			long productShopId = mShopId;
			String storeName = mCursor.getString(ShopQuery.NAME);
			String geoloc = mCursor.getString(ShopQuery.LATITUDE) + ":" + mCursor.getString(ShopQuery.LONGITUDE);
			String hnId = prefs.getString("hn_id", "0");

        	// Envoie l'évènement
			sendEvent("Basic-event", "Display", "Magasins - Détails magasin"
					+ " - " + chainName
					+ " - " + productShopId
					+ " - " + storeName
					+ " - " + geoloc
					+ " - " + hnId, 0L);
        }

		// Header data
		String logoUrl = mCursor.getString(ShopQuery.SHOP_LOGO);
		// The shop logo falls back to the chain logo only when it is null; an empty logo string is
		// not replaced but is then treated as no logo by the check below.
		if (logoUrl == null)
			logoUrl = mCursor.getString(ShopQuery.CHAIN_LOGO);

		AsyncImageView image = (AsyncImageView) findViewById(com.hcnx.hello.R.id.image);
		final View imageContainer = findViewById(R.id.shop_image_container);

		// With a logo the image is shown fitted and the container is not clickable; without one a
		// placeholder is shown and a tap starts the add-photo flow.
		if (!TextUtils.isEmpty(logoUrl)) {
			image.setUrl(logoUrl);
			image.setDefaultImageDrawable(null);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageContainer.setOnClickListener(null);
			imageContainer.setClickable(false);
		} else {
			image.setUrl(null);
			image.setDefaultImageResource(R.drawable.ic_add_photo_center);
			image.setScaleType(ImageView.ScaleType.CENTER);

			imageContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Both storage and camera permissions must be granted to open the picker;
					// otherwise they are requested on Android M and later, and on older versions
					// the tap does nothing.
					if (ContextCompat.checkSelfPermission(ShopActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(ShopActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
						ImageUtils.showImagePickerDialog(ShopActivity.this, IMAGE_FROM_CAMERA, IMAGE_FROM_GALLERY);
					} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSIONS_ADD_PHOTOS);
					}
				}
			});

			imageContainer.setClickable(true);
		}

		((TextView) findViewById(R.id.shop_name)).setText(mCursor.getString(ShopQuery.NAME));
		((TextView) findViewById(R.id.shop_address)).setText(ShopsActivity.buildShopFullAddress(
				mCursor.getString(ShopQuery.ADDRESS),
				mCursor.getString(ShopQuery.POSTALCODE),
				mCursor.getString(ShopQuery.CITY)));

		// The products card is shown only for a positive count; with zero products no card is
		// added, and an existing card is left as it is.
		int prodCount = mCursor.getInt(ShopQuery.PRODUCTS_COUNT);

		// Nombre de produits dans ce magasin (Products card)
		if (prodCount > 0) {
			ShopProductsCardFragment fragment = (ShopProductsCardFragment) getSupportFragmentManager()
					.findFragmentByTag(FRAGMENT_PRODUCTS);

			if (fragment != null) {
				fragment.setProductCount(prodCount);
			} else {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.shop_container_products, ShopProductsCardFragment.newInstance(prodCount), FRAGMENT_PRODUCTS)
						.commitAllowingStateLoss();
				// Running the transaction now makes the card findable by its tag on the next
				// refreshUi, so a quick second call updates it instead of adding a duplicate.
				getSupportFragmentManager().executePendingTransactions(); // Récupère la référence, elle sert pour la suite
			}
		}

		// Horaires de magasin
		if (!TextUtils.isEmpty(mCursor.getString(ShopQuery.INFO))) {
			// The raw info text is inserted into the R.string.open format before being shown as
			// timetables.
			String info = getResources().getString(R.string.open, mCursor.getString(ShopQuery.INFO));

			ShopTimetableCardFragment fragment = (ShopTimetableCardFragment) getSupportFragmentManager()
					.findFragmentByTag(FRAGMENT_TIMETABLES);

			if (fragment != null) {
				fragment.setTimetables(info);
			} else {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.shop_container_timetables, ShopTimetableCardFragment.newInstance(info), FRAGMENT_TIMETABLES)
						.commitAllowingStateLoss();
				getSupportFragmentManager().executePendingTransactions(); // Récupère la référence, elle sert pour la suite
			}
		}

		// Notes de la boutique (Reviews card)
		String ratings = mCursor.getString(ShopQuery.RATINGS);
		ShopReviewsCardFragment fragmentReviews = (ShopReviewsCardFragment) getSupportFragmentManager()
				.findFragmentByTag(FRAGMENT_REVIEWS);

		if (!TextUtils.isEmpty(ratings)) {
			// Ratings are expected as four comma-separated values, e.g. "12,4.5,4.0,3.8" gives 4
			// parts with 12 > 0, so setData(12, 4.5, 4.0, 3.8); "0,0,0,0" or a three-part string
			// shows the empty state.
			String[] ratingsInfos = ratings.split(",");
			if (ratingsInfos.length == 4 && (Integer.valueOf(ratingsInfos[0])) > 0) {
				fragmentReviews.setEmpty(false);
				fragmentReviews.setData(Integer.valueOf(ratingsInfos[0]), Float.valueOf(ratingsInfos[1]),
						Float.valueOf(ratingsInfos[2]), Float.valueOf(ratingsInfos[3]));
			} else {
				fragmentReviews.setEmpty(true);
			}
		} else {
			fragmentReviews.setEmpty(true);
		}
		// The add-review action is offered only while the user has no rating.
		fragmentReviews.setAddReview(TextUtils.isEmpty(mCurrentRating));

		String chainName = mCursor.getString(ShopQuery.CHAINS_NAME);
		String telephone = mCursor.getString(ShopQuery.TELEPHONE);
		String website = mCursor.getString(ShopQuery.URL);
		// Nullable Double so a missing coordinate stays null instead of becoming 0.
		Double latitude = (mCursor.isNull(ShopQuery.LATITUDE) ? null : mCursor.getDouble(ShopQuery.LATITUDE));
		Double longitude = (mCursor.isNull(ShopQuery.LONGITUDE) ? null : mCursor.getDouble(ShopQuery.LONGITUDE));
		String shopName = mCursor.getString(ShopQuery.NAME);

		// The actions card is shown only when there is a phone number, a website, or both
		// coordinates; a single coordinate is not enough.
		if (!TextUtils.isEmpty(telephone) || !TextUtils.isEmpty(website)
				|| (latitude != null && longitude != null)) {
			ShopActionsCardFragment fragmentActions = (ShopActionsCardFragment) getSupportFragmentManager()
					.findFragmentByTag(FRAGMENT_ACTIONS);
			if (fragmentActions != null) {
				fragmentActions.setData(mShopId, telephone, latitude, longitude, shopName, chainName, website,
						CursorAdditions.getBoolean(mCursor, ShopQuery.IS_FAVORITE));
			} else {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.shop_container_actions,
								ShopActionsCardFragment.newInstance(mShopId, telephone, latitude, longitude, shopName, chainName, website,
										CursorAdditions.getBoolean(mCursor, ShopQuery.IS_FAVORITE)), FRAGMENT_ACTIONS)
						.commitAllowingStateLoss();
				getSupportFragmentManager().executePendingTransactions(); // Récupère la référence, elle sert pour la suite
			}
		}

		// Signaler une erreur sur ce magasin
		((Button) findViewById(R.id.btn_shop_container_error)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Four error choices for this store id, each label paired by position with the
				// boolean at the same index.
				new ErrorReportDialog(ShopActivity.this, "store", String.valueOf(mShopId), new String[]{
						getString(R.string.magasin_erreur_nom),
						getString(R.string.magasin_erreur_existe),
						getString(R.string.magasin_erreur_position),
						getString(R.string.magasin_erreur_info)
				}, new boolean[]{
						true,
						false,
						false,
						true
				}, new HandlerHelper.ReportHandler(ShopActivity.this)).show();

				sendView("Magasins - Détails magasin - Signaler erreur");

				// Prépare l'évènement
				if (mCursor != null && !mCursor.isClosed()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String chainName = mCursor.getString(ShopQuery.CHAINS_NAME);
					long productShopId = mShopId;
					String storeName = mCursor.getString(ShopQuery.NAME);
					String geoloc = mCursor.getString(ShopQuery.LATITUDE) + ":" + mCursor.getString(ShopQuery.LONGITUDE);
					String hnId = prefs.getString("hn_id", "0");

		        	// Envoie l'évènement
					sendEvent("Basic-event", "Display", "Magasins - Détails magasin - Signaler erreur"
							+ " - " + chainName
							+ " - " + productShopId
							+ " - " + storeName
							+ " - " + geoloc
							+ " - " + hnId, 0L);
		        }
			}
		});

		if (!TextUtils.isEmpty(website)) {
			// Final copy so the click listener below can capture the URL.
			final String transformedWebsite = website;

			findViewById(R.id.shop_container_website).setVisibility(View.VISIBLE);
			((Button) findViewById(R.id.btn_shop_container_website)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When no app can open the URL, the exception is swallowed and the tap does
					// nothing.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(transformedWebsite)));
					} catch (ActivityNotFoundException ex) {
					}
				}
			});
		} else {
			findViewById(R.id.shop_container_website).setVisibility(View.GONE);
		}

		// Refreshes the title bar items after the content has changed.
		invalidateTitleBarItems();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Camera and gallery results produce an image file that is sent to cropping; the crop
		// result is shown and uploaded; a place-point result is posted as a position check.
		super.onActivityResult(requestCode, resultCode, resultData);

		File image = null;

		switch (requestCode) {
			case IMAGE_FROM_CAMERA:
				if (resultCode == Activity.RESULT_OK)
					image = ImageUtils.getImageFileFromCamera(this);
				break;
			case IMAGE_FROM_GALLERY:
				if (resultCode == Activity.RESULT_OK)
					image = ImageUtils.getImageFileFromGallery(this, resultData);
				break;
			case FROM_CROP:
				if (resultCode == Activity.RESULT_OK) {
					File result = PrixingApplication.getInstance().getDiskCache()
							.getPhotoTemporaryFile(this);
					// Decodes the cropped temporary file with the value 200 passed to
					// Helper.decodeFile, then shows it and disables the add-photo tap as if a logo
					// existed.
					Bitmap bitmap = Helper.decodeFile(result, 200);

					AsyncImageView image_product = (AsyncImageView) findViewById(com.hcnx.hello.R.id.image);
					final View imageContainer = findViewById(R.id.shop_image_container);

					image_product.setDefaultImageBitmap(bitmap);
					image_product.setUrl(null);
					image_product.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imageContainer.setOnClickListener(null);
					imageContainer.setClickable(false);

					saveShopImage(bitmap);

					// The temporary file can go once saveShopImage has turned the bitmap into
					// base64 for the request body.
					result.delete(); // on supprime l'image temporaire
				}
				break;
			case FROM_PLACE_POINT: // On récupère la position géométriqe de la
								   // boutique
				if (resultCode == Activity.RESULT_OK) {
					Bundle extras = resultData.getExtras();
					// Coordinates arrive as integers; a 0 in either one is taken as no position
					// and nothing is sent.
					int latitude = extras.getInt("fr.drasaria.beamy.extra.LATITUDE");
					int longitude = extras.getInt("fr.drasaria.beamy.extra.LONGITUDE");

					if (latitude != 0 && longitude != 0) {
						sendVerifiedPosition(latitude, longitude);
					}
				}
				break;
		}

		// The crop screen writes to the same temporary photo file that the FROM_CROP branch reads
		// back.
		if (image != null) {
			Intent imageCrop = new Intent(this, CropImageActivity.class);
			imageCrop.putExtra("image-path", image.getPath());
			imageCrop.putExtra("result-path",
					PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(this).getPath());
			startActivityForResult(imageCrop, FROM_CROP);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode){
			case REQUEST_CODE_PERMISSIONS_ADD_PHOTOS:
				// Both permissions are checked again instead of reading grantResults, so the
				// picker opens only if both are now granted.
				if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
							ImageUtils.showImagePickerDialog(ShopActivity.this, IMAGE_FROM_CAMERA, IMAGE_FROM_GALLERY);
				}
		}
	}

	/* appel REST */

	private void saveShopImage(Bitmap bitmap) {
		try {
			JSONObject data = new JSONObject();
			// The bitmap is sent base64-encoded in the JSON body of a PUT on this shop; the
			// handler saves any returned shop.
			data.put("image_data", ImageUtils.convertBitmapToBase64(bitmap));
			getApiRunner().requestRails("PUT",
					"v3/shops/" + mShopId, data,
					mApiSaveShopImageHandler);
		} catch (JSONException ex) {
			PrixingApplication.getInstance().reportExceptionToCapptain(ex);
		}
	}

	private void requestShop() {
		// The handler saves the returned shop into the provider and restarts the loader.
		getApiRunner().requestRails("GET", "v3/shops/" + mShopId, mApiRequestShopHandler);
	}

	private void openPopupMenu() {
		// The popup is built once, on first use, and reused on later opens.
		if (mPopupMenu == null) {
			mPopupMenu = new PopupMenu(this, getTitleBar().getViewForItem(mOverflowItem));
			mPopupMenu.setOnPopupMenuItemClickListener(this);
			mPopupMenu.setPopupMenuItems(
					PopupMenuItem.createItem(CHECK_POSITION, getString(R.string.verifier_position)));
		}

		mPopupMenu.show();
	}

	/* Rest calls */

	private void sendVerifiedPosition(int latitude, int longitude) {
		Bundle bundle = new Bundle();
		bundle.putString("shop_id", String.valueOf(mShopId));
		// Integer coordinates are scaled by 1E6, e.g. 48856600 / 1E6 gives "48.8566".
		bundle.putString("latitude", String.valueOf(latitude / 1E6));
		bundle.putString("longitude", String.valueOf(longitude / 1E6));
		getApiRunner()
				.requestRails("POST", "v3/shop_position_checks", bundle, new HandlerHelper.ReportHandler(this));
	}

	/* Json requests */

	private HandlerHelper.BasicHandler mApiRequestShopHandler = new HandlerHelper.BasicHandler(this) {
		// Reset at api_init, set once a "shop" object has been saved, and read at api_eof so the
		// loader restarts only after a successful save.
		private boolean mSuccess;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			try {
				switch (msg.what) {
					case R.id.api_init:
						mSuccess = false;
						break;
					case R.id.api_result_ok:
						JSONObject res = new JSONObject(msg.getData().getString("json"));

						if (res.has("shop")) {
							JSONObject shops = res.getJSONObject("shop");

							PrixingContract.Shops.saveJSONObjectFromApi(shops, getContentResolver());

							mSuccess = true;
						}
						break;
					case R.id.api_eof:
						if (mSuccess)
							getSupportLoaderManager().restartLoader(0, null, ShopActivity.this);
						break;
				}
			} catch (JSONException ex) {
				PrixingApplication.getInstance().reportExceptionToCapptain(ex);
			}
		}
	};

	private HandlerHelper.ReportHandler mApiSaveShopImageHandler = new HandlerHelper.ReportHandler(this) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Starts as an empty object so has("shop") is false when the message carries no JSON.
			JSONObject res = new JSONObject();

			try {
				Bundle data = msg.getData();
				if (data != null && data.containsKey("json")) {
					res = new JSONObject(data.getString("json"));
				}

				if (msg.what == R.id.api_result_ok) {
					if (res.has("shop")) {
						JSONObject shops = res.getJSONObject("shop");

						PrixingContract.Shops.saveJSONObjectFromApi(shops, getContentResolver());

					}
				}
			} catch (JSONException ex) {
				getBeamy().reportExceptionToCapptain(ex);
			}
		}
	};

	/**
	 * On api_result_ok it stores the user's rating and the review list when present; on api_eof it
	 * redraws the screen so the cards pick up both values.
	 */
	private Handler mApiRequestReviewHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case R.id.api_eof:
						refreshUi();
						break;

					case R.id.api_result_ok:
						JSONObject res = new JSONObject(msg.getData().getString("json"));

						if (res.has("shop_review"))
						{
							JSONObject user_review = res.getJSONObject("shop_review");
							// mCurrentRating changes only when the response has a "shop_review"
							// object; otherwise the previous value stays.
							mCurrentRating = user_review.getString("ratings");
						}
						if (res.has("shop_reviews")) {
							String reviews_data = res.getString("shop_reviews");
							// An empty string or "[]" is stored as null so the see-all action is
							// disabled.
							if (!TextUtils.isEmpty(reviews_data) && !"[]".equals(reviews_data))
							{
								setReviewsData(reviews_data);
							}
							else
							{
								setReviewsData(null);
							}
						}
						break;
				}
			} catch (JSONException ex) {
				PrixingApplication.getInstance().reportExceptionToCapptain(ex);
			}
		}
	};

	private void requestCurrentRating() {
		// GET on this shop's reviews with empty parameters; the reply goes to
		// mApiRequestReviewHandler.
		PrixingApplication.getInstance().getApiRunner()
				.requestRails("GET", Command.V4.Shops.Reviews(mShopId), new Bundle(), mApiRequestReviewHandler);
	}

	private void setReviewsData(String reviewsData) {
		mReviewsData = reviewsData;
		ShopReviewsCardFragment reviewFragment = (ShopReviewsCardFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_REVIEWS);
		if (reviewFragment != null)
		{
			// The see-all action is enabled only when review data is present; without a reviews
			// card only the field is updated.
			reviewFragment.setSeeAllReviewsEnabled(!TextUtils.isEmpty(mReviewsData));
		}
	}
}
