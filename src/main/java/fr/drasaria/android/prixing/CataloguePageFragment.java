/*
 * Shows one catalogue page as a zoomable image and overlays a clickable zone plus an add-to-list
 * badge for each promotion on that page. newInstance packs the page data into arguments, onCreate
 * reads them back, and onCreateView builds the views and starts the small image, whose success may
 * chain the large one. The zones come from a cursor loader and are redrawn only once both that
 * cursor and the first layout (which fixes the zoom scale) are available. Page-changed broadcasts,
 * received between onStart and onStop, decide whether this page is the one on screen, which moves
 * the shared touch listener and starts or cancels the large image. Per-promotion counts in the
 * current list are held as strings under "<id>-Promotion" keys and are updated by adding and
 * undoing.
 */
package fr.drasaria.android.prixing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.ContentManager;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.dialog.ListPickerDialog;
import fr.drasaria.android.prixing.image.ImageRequest;
import fr.drasaria.android.prixing.model.ListItem;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.FeatureListsAdjuster;
import fr.drasaria.android.prixing.view.animation.AnimationHelper;
import fr.drasaria.android.prixing.widget.EnhancedFrameLayout;
import fr.drasaria.android.prixing.widget.OnLayoutListenerable;
import fr.drasaria.android.prixing.widget.ScrollableView;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.android.prixing.widget.UndoBar;
import fr.drasaria.android.prixing.widget.UndoBarController;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarHost;
import fr.drasaria.beamy.R;

import java.util.HashMap;

/**
 * Acts as the callbacks for a single loader, PROMOS_ID_TOKEN_BIS; any other loader id throws
 * UnsupportedOperationException.
 */
public class CataloguePageFragment extends PrixingFragment<Void> implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Keys of the arguments Bundle, written by newInstance and read in onCreate or later through
	 * getArguments(); TARGET_PAGE is compared with the PAGE value to tell whether this page was
	 * the one targeted when the pager was built.
	 */
	private static final String URL_SMALL = "url_small";
	private static final String URL_BIG = "url_big";
	private static final String PROMOTION_ID = "promotion_id";
	private static final String CATALOGUE_ID = "catalogue_id";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String PAGE = "number";
	private static final String PAGE_ID = "page_id";
	private static final String TITLE = "title";
	private static final String CHAIN_LOGO_URL = "chain_logo_url";
	private static final String FROM_LIST = "from_list";
	private static final String TARGET_PAGE = "target_page";

	// Loader id for the promotion zones of this page
	private static final int PROMOS_ID_TOKEN_BIS = 200;

	private String mUrlSmall;
	private String mUrlLarge;
	private EnhancedFrameLayout mEnhancedFrameLayout;
	private ScrollableView mScrollableView;
	private StatefulView mStatefulView;
	/**
	 * Decimal counts keyed "<promotionId>-Promotion"; a missing key means the promotion is not in
	 * the current list, shown as the plus icon. Rebuilt on every onResume.
	 */
	private HashMap<String, String> mItemsCountCache;
	/**
	 * Belongs to the loader: set in onLoadFinished and nulled in onLoaderReset, and never closed
	 * here.
	 */
	private Cursor mZonesCursor;
	/**
	 * mWidth and mHeight are the page size in the units of the zone coordinates, used for the fit
	 * scale; mAddToCartSize is the badge side in pixels.
	 */
	private int mWidth, mHeight, mPageNumber, mAddToCartSize;
	private MyListPickerCallback mCallback;
	private UndoBarController mUndoBarController;
	private View.OnTouchListener mContentTouchListener;
	/**
	 * Each is non-null only while its request is in flight, because every callback ends by
	 * clearing it, and the load methods use that null as their guard.
	 */
	private ImageRequest mLowResRequest, mHighResRequest;
	/**
	 * mIsScrollableViewLaidOut gates refreshZones because the zoom scale is first set on layout;
	 * mIsUserVisible follows the last page-changed broadcast.
	 */
	private boolean mIsHighResLoaded, mIsScrollableViewLaidOut, mIsUserVisible;

	/**
	 * Handles a page change; a missing page extra reads as -1 and is ignored. The newly selected
	 * page takes the shared content view's touch listener, requests its large image and reloads
	 * zones if it has no cursor yet, while every other page cancels its in-flight large request.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent i) {
			if ("fr.drasaria.beamy.action.PAGE_CHANGED".equals(i.getAction())) {
				int selectedPage = i.getIntExtra(
						"fr.drasaria.beamy.extra.SELECTED_PAGE_NUMBER", -1);
				if (selectedPage == -1) {
					return;
				}

				mIsUserVisible = selectedPage == mPageNumber;
				if (mIsUserVisible) {
					getActivity().findViewById(R.id.pi_content_view)
							.setOnTouchListener(mContentTouchListener);
					loadHighResImage();
					// onResume already restarts the loader, so a restart here is needed only when
					// no cursor has arrived.
					if (mZonesCursor == null) {
						getLoaderManager().restartLoader(
								PROMOS_ID_TOKEN_BIS, null,
								CataloguePageFragment.this);
					}
				} else {
					if (mHighResRequest != null) {
						mHighResRequest.cancel();
					}
				}
				// Runs for both outcomes, so the zones are rebuilt against the current cursor and
				// zoom.
				refreshZones();
			}
		}
	};
	private StatefulView.OnActionClickListener mOnActionClickListener = new StatefulView.OnActionClickListener() {
		@Override
		public void onEmptyActionClicked(StatefulView emptyView) {
		}

		@Override
		public void onErrorActionClicked(StatefulView errorView) {
			// Retry after an error; loadLowResImage does nothing if a request is still pending.
			loadLowResImage();
		}
	};

	/**
	 * Drives the state view: Loading on start, Data with the bitmap on success, Error on failure.
	 */
	private ImageRequest.Callback mLowResCallback = new ImageRequest.Callback() {
		@Override
		public void onImageRequestStarted(ImageRequest request) {
			mStatefulView.setState(StatefulView.State.Loading);
		}

		@Override
		public void onImageRequestEnded(ImageRequest request, Bitmap output) {
			// Cleared first so that a later retry passes the null guard in loadLowResImage.
			clearRequest();
			mStatefulView.setState(StatefulView.State.Data);
			mScrollableView.setDrawable(new BitmapDrawable(getResources(),
					output));

			// Chains the large image only for the visible or initially targeted page, e.g.
			// TARGET_PAGE 3 with PAGE 3 loads it at once, while page 4 waits for a broadcast
			// selecting it.
			if (mIsUserVisible
					|| getArguments().getInt(TARGET_PAGE) == getArguments()
							.getInt((PAGE)))
				loadHighResImage();
		}

		@Override
		public void onImageRequestFailed(ImageRequest request, Exception e) {
			clearRequest();
			mStatefulView.setState(StatefulView.State.Error);
		}

		@Override
		public void onImageRequestCancelled(ImageRequest request) {
			clearRequest();
		}

		@Override
		public void onResume() {
		}

		@Override
		public void onPause() {
		}

		@Override
		public boolean onSlowConnection() {
			return true;
		}

		// Detaches the callback and drops the request, so a new load can be started.
		private void clearRequest() {
			mLowResRequest.callback = null;
			mLowResRequest = null;
		}

	};

	/**
	 * Replaces the small image only on success; on failure or cancellation the small image stays,
	 * and mIsHighResLoaded stays false so a later page selection can request it again.
	 */
	private ImageRequest.Callback mHighResCallback = new ImageRequest.Callback() {
		@Override
		public void onImageRequestStarted(ImageRequest request) {
		}

		@Override
		public void onImageRequestEnded(ImageRequest request, Bitmap output) {
			mIsHighResLoaded = true;
			mScrollableView.setDrawable(new BitmapDrawable(getResources(),
					output));
			clearRequest();
		}

		@Override
		public void onImageRequestFailed(ImageRequest request, Exception e) {
			clearRequest();
		}

		@Override
		public void onImageRequestCancelled(ImageRequest request) {
			clearRequest();
		}

		@Override
		public void onResume() {
		}

		@Override
		public void onPause() {
		}

		@Override
		public boolean onSlowConnection() {
			return true;
		}

		private void clearRequest() {
			mHighResRequest.callback = null;
			mHighResRequest = null;
		}

	};

	/**
	 * Fits the whole page in the view. Example: view 1080x1600 and page 2000x2800 give min(0.54,
	 * 0.571) = 0.54, which becomes both the minimum and the current zoom.
	 */
	private OnLayoutListenerable.OnLayoutListener mOnLayoutListener = new OnLayoutListenerable.OnLayoutListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			int w = right - left;
			int h = bottom - top;
			int oldW = oldRight - oldLeft;
			int oldH = oldBottom - oldTop;
			// A relayout with an unchanged size returns here, so it does not reset the zoom the
			// user chose.
			if (oldW == w && oldH == h) {
				return;
			}

			float scale = Math.min(((float) w) / ((float) mWidth),
					((float) h) / ((float) mHeight));
			mScrollableView.setMinimumZoomScale(scale);
			mScrollableView.setZoomScale(scale);
			mIsScrollableViewLaidOut = true;
			refreshZones();
		}
	};

	/**
	 * Zone sizes depend on the zoom scale, so the overlays are rebuilt once a zoom gesture ends.
	 */
	private ScrollableView.onZoomListener mOnZoomListener = new ScrollableView.onZoomListener() {
		@Override
		public void onZoomBegin(ScrollableView view) {
		}

		@Override
		public void onZoom(ScrollableView view) {
		}

		@Override
		public void onZoomEnd(ScrollableView view) {
			refreshZones();
		}
	};

	/**
	 * Stores everything in the arguments Bundle rather than in fields, so the values are still
	 * there when the system recreates the fragment.
	 */
	public static CataloguePageFragment newInstance(CatalogueActivity.Page page,
			long promotionId, long catalogueId, int width, int height,
			String title, String chainLogoUrl, boolean fromList, int targetPage) {
		CataloguePageFragment fragment = new CataloguePageFragment();
		Bundle args = new Bundle();
		args.putString(URL_SMALL, page.urlSmall);
		args.putString(URL_BIG, page.urlBig);
		args.putInt(PAGE, page.number);
		args.putLong(PAGE_ID, page.id);
		args.putLong(CATALOGUE_ID, catalogueId);
		args.putLong(PROMOTION_ID, promotionId);
		args.putInt(WIDTH, width);
		args.putInt(HEIGHT, height);
		args.putString(TITLE, title);
		args.putString(CHAIN_LOGO_URL, chainLogoUrl);
		args.putBoolean(FROM_LIST, fromList);
		args.putInt(TARGET_PAGE, targetPage);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		mUrlSmall = args.getString(URL_SMALL);
		mUrlLarge = args.getString(URL_BIG);
		mWidth = args.getInt(WIDTH);
		mHeight = args.getInt(HEIGHT);
		mPageNumber = args.getInt(PAGE);

		mAddToCartSize = getResources().getDimensionPixelSize(
				R.dimen.add_to_list_catalogue);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout root must be an EnhancedFrameLayout, because it is cast to one to receive
		// layout changes.
		View v = inflater.inflate(R.layout.catalogue_page_item_view, container,
				false);

		// Add layout listener
		mEnhancedFrameLayout = (EnhancedFrameLayout) v;
		mEnhancedFrameLayout.addOnLayoutListener(mOnLayoutListener);

		// Setup scrollable view
		mScrollableView = (ScrollableView) v.findViewById(R.id.scrollable_view);
		// Only the maximum is fixed here; the minimum is set from the fit scale on the first
		// layout.
		mScrollableView.setMaximumZoomScale(3f);
		mScrollableView.setContentDimension(mWidth, mHeight);
		mScrollableView.setOnZoomListener(mOnZoomListener);

		// Setup state view
		mStatefulView = (StatefulView) v.findViewById(R.id.state);
		mStatefulView.setLoadingText(R.string.loading);
		mStatefulView.setErrorSpecs(R.string.catalogue_page_error_title, 0,
				R.drawable.ic_empty_prospectus, R.string.retry);
		mStatefulView.setOnActionClickListener(mOnActionClickListener);
		mStatefulView.setDataView(mScrollableView);
		mStatefulView.setState(StatefulView.State.Loading);

		// Start with the small image so the page shows quickly
		loadLowResImage();

		/**
		 * UndoBar Controller
		 */
		mCallback = new MyListPickerCallback();
		// The undo bar appears after each add. onUndo decrements the cached count (e.g. "2"
		// becomes "1", and "1" becomes "0", which removes the key and brings back the plus icon),
		// redraws the zones, removes the promotion from the current list and, unless the page was
		// opened from a list, offers a list picker.
		mUndoBarController = new UndoBarController(
				(UndoBar) v.findViewById(R.id.undo_bar),
				(TitleBarHost) getActivity().findViewById(
						R.id.pi_title_bar_host), new UndoBarController.UndoListener() {

					@Override
					public void onUndo(long promotionOperationId) {
						String key = promotionOperationId + "-Promotion";
						String countAsString = getItemsCountCache().get(key);
						if (countAsString != null) {
							int count = Integer.valueOf(countAsString);
							count--;
							String sCount = (String.valueOf(count));
							if (TextUtils.equals("0", sCount)) {
								getItemsCountCache().remove(key);
							} else {
								getItemsCountCache().put(key, sCount);
							}
						}
						refreshZones();
						ContentManager.get(getActivity())
								.removePromotionFromCurrentList(
										promotionOperationId);

						if (!getArguments().getBoolean(FROM_LIST)) {
							ListPickerDialog picker = new ListPickerDialog(
									getActivity(), mCallback);
							picker.show();
						}
					}

					@Override
					public void onClick() {
						// Tapping the bar opens the Lists feature on the currently checked-in
						// list.
						getPrixingActivity().startFeature(
								PrixingActivity.Feature.Lists,
								new FeatureListsAdjuster(DeviceManager.get(
										getActivity()).getCheckedInListUuid()));
					}
				});
		// Opening the lists is disabled when this page was reached from a list.
		mUndoBarController.setClickEnabled(!getArguments().getBoolean(
				FROM_LIST));

		// Any touch on the content hides the undo bar; returning false lets the touch continue to
		// the other handlers.
		mContentTouchListener = new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						mUndoBarController.hideUndoBar();
						return false;
					}
				};
		// Only the visible page installs its listener on the shared content view.
		if (mIsUserVisible || getArguments().getInt(TARGET_PAGE) == mPageNumber) {
			getActivity().findViewById(R.id.pi_content_view).setOnTouchListener(
					mContentTouchListener);
		}

		return v;
	}

	@Override
	public void onDestroyView() {
		// Pending requests are cancelled and both flags reset, because a recreated view needs a
		// new layout pass and a new large image.
		if (mLowResRequest != null) {
			mLowResRequest.cancel();
		}
		if (mHighResRequest != null) {
			mHighResRequest.cancel();
		}
		mIsScrollableViewLaidOut = false;
		mIsHighResLoaded = false;
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver is registered only while started, so page changes that happen while stopped
		// are not seen.
		getPrixingActivity().registerLocalReceiver(mReceiver,
				new IntentFilter("fr.drasaria.beamy.action.PAGE_CHANGED"));
	}

	@Override
	public void onStop() {
		super.onStop();
		getPrixingActivity().unregisterLocalReceiver(mReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt here so the badges reflect list changes made while this fragment was paused; the
		// loader restart then re-queries the zones.
		mItemsCountCache = ListItem
				.buildItemsCountForCurrentList(getActivity());
		getLoaderManager().restartLoader(PROMOS_ID_TOKEN_BIS, null, this);
	}

	/**
	 * Builds the map lazily; if the builder returns null, a throwaway empty map is returned, so
	 * puts into it are not kept.
	 */
	protected HashMap<String, String> getItemsCountCache() {
		if (mItemsCountCache == null) {
			mItemsCountCache = ListItem
					.buildItemsCountForCurrentList(getActivity());
		}
		return mItemsCountCache == null ? new HashMap<String, String>()
				: mItemsCountCache;
	}

	/**
	 * *********************
	 * LOADERS
	 * ***********************
	 */

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> cl = null;
		if (id == PROMOS_ID_TOKEN_BIS) {
			// The two selection arguments fill SELECTION's placeholders in order: catalogue id,
			// then page number.
			cl = new CursorLoader(getActivity(),
					PrixingContract.PromotionsPerCatalogues.CONTENT_URI,
					PromotionsPerCataloguesQuery.PROJECTION,
					PromotionsPerCataloguesQuery.SELECTION, new String[] {
							String.valueOf(getArguments().getLong(CATALOGUE_ID)),
							String.valueOf(mPageNumber) }, null);
		}
		else{
			throw new UnsupportedOperationException("Unknown loader id: " + id);
		}
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int id = loader.getId();
		if (id == PROMOS_ID_TOKEN_BIS) {
			// Stores the loader's cursor and redraws; nothing is drawn until the layout flag is
			// also set.
			mZonesCursor = data;
			refreshZones();
		}
		else{
			throw new UnsupportedOperationException("Unknown loader id: " + id);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int id = loader.getId();
		if (id == PROMOS_ID_TOKEN_BIS) {
			mZonesCursor = null;
		}
		else{
			throw new UnsupportedOperationException("Unknown loader id: " + id);
		}
	}

	/**
	 * The column index constants must match the order of PROJECTION.
	 */
	private interface PromotionsPerCataloguesQuery {

		public String SELECTION = "catalogue_id = ? AND page = ?";

		public String[] PROJECTION = new String[] { "promotion_id", // 0
				"x", // 1
				"y", // 2
				"w", // 3
				"h", // 4
		};

		int PROMOTION_ID = 0;
		int X_COLUMN = 1;
		int Y_COLUMN = 2;
		int WIDTH_COLUMN = 3;
		int HEIGHT_COLUMN = 4;
	}

	/**
	 * *****************
	 * PROMOS HANDLING
	 * *********************
	 */

	private void refreshZones() {
		// Remove all views
		mScrollableView.removeAllViews();

		// Every call removes all overlays, including a running fly-away image, and rebuilds them
		// from the whole cursor.
		if (mZonesCursor != null && mIsScrollableViewLaidOut) {
			// The cursor is reused across calls, so it is rewound before iterating.
			mZonesCursor.moveToPosition(-1);

			while (mZonesCursor.moveToNext()) {
				View zone = new View(getActivity());
				zone.setClickable(true);
				zone.setFocusable(true);
				final long promotionId = mZonesCursor
						.getLong(PromotionsPerCataloguesQuery.PROMOTION_ID);
				zone.setOnClickListener(new OnPromotionClickListener(
						promotionId));
				// The promotion passed in the arguments gets the highlight background.
				zone.setBackgroundResource(promotionId == getArguments()
						.getLong(PROMOTION_ID) ? R.drawable.list_selector_highlight
						: R.drawable.list_selector);

				// Width and height are multiplied by the current zoom while x and y are passed
				// unscaled; e.g. a 300-unit zone at zoom 0.5 is 150 pixels wide.
				final float scale = mScrollableView.getZoomScale();
				final ScrollableView.LayoutParams params = new ScrollableView.LayoutParams(
						0, 0);
				params.width = (int) (mZonesCursor
						.getInt(PromotionsPerCataloguesQuery.WIDTH_COLUMN) * scale);
				params.height = (int) (mZonesCursor
						.getInt(PromotionsPerCataloguesQuery.HEIGHT_COLUMN) * scale);
				params.mode = 2;
				params.gravity = Gravity.TOP;
				params.x = mZonesCursor
						.getInt(PromotionsPerCataloguesQuery.X_COLUMN);
				params.y = mZonesCursor
						.getInt(PromotionsPerCataloguesQuery.Y_COLUMN);
				mScrollableView.addView(zone, params);

				// Add to cart / good plan
				final TextView addToCart = new TextView(getActivity());
				addToCart.setGravity(Gravity.CENTER);
				addToCart.setTextAppearance(getActivity(), R.style.BoldText);
				addToCart.setTextColor(getResources().getColor(R.color.white));
				addToCart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				// Initial badge state comes from the cached count for this promotion.
				updateAddToCartImage(addToCart,
						getItemsCountCache().get(
								promotionId + "-Promotion"));
				// Animates, adds to the list and increments the count: a missing key gives "1",
				// "2" gives "3", and an unparsable value restarts at "1".
				addToCart.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						animatePromoArea(params);
						addToList(promotionId);

						String key = promotionId + "-Promotion";
						String countAsString = getItemsCountCache().get(key);
						int count = 1;
						if (countAsString != null) {
							try {
								count = Integer.valueOf(countAsString);
								count++;
							} catch (NumberFormatException e) {
								count = 1;
							}
						}
						String sCount = (String.valueOf(count));
						getItemsCountCache().put(key, sCount);
						updateAddToCartImage(addToCart, sCount);
					}
				});

				final ScrollableView.LayoutParams paramsCart = new ScrollableView.LayoutParams(
						0, 0);
				// Anchored at the zone's top-right corner, x + w and y, with TOP|RIGHT gravity.
				paramsCart.width = paramsCart.height = mAddToCartSize;
				paramsCart.mode = 2;
				paramsCart.gravity = Gravity.TOP | Gravity.RIGHT;
				paramsCart.x = mZonesCursor
						.getInt(PromotionsPerCataloguesQuery.X_COLUMN)
						+ mZonesCursor
								.getInt(PromotionsPerCataloguesQuery.WIDTH_COLUMN);
				paramsCart.y = mZonesCursor
						.getInt(PromotionsPerCataloguesQuery.Y_COLUMN);
				mScrollableView.addView(addToCart, paramsCart);
			}
		}
	}

	/**
	 * A null count shows the plus icon with no text; any count shows the red badge with the
	 * number.
	 */
	private void updateAddToCartImage(TextView addToCart, String sCount) {
		if (sCount == null) {
			addToCart.setBackgroundResource(R.drawable.ic_add_promo);
		} else {
			addToCart.setBackgroundResource(R.drawable.red_badge);
		}
		addToCart.setText(sCount);
	}

	/**
	 * Crops the zone out of the current bitmap and animates a copy downward while it fades.
	 * ratioSmall maps page units to bitmap pixels when the small image is shown: page 2000 wide
	 * and bitmap 1000 give 0.5, so x 400 becomes 200.
	 */
	private void animatePromoArea(final ScrollableView.LayoutParams params) {
		float zoomScale = mScrollableView.getZoomScale();
		Bitmap bitmap = ((BitmapDrawable) mScrollableView.getDrawable())
				.getBitmap();
		float ratioSmall = 1;
		if (bitmap.getWidth() < mWidth) {
			ratioSmall = ((float) bitmap.getWidth()) / ((float) mWidth);
		}
		int x = (int) (params.x * ratioSmall);
		int y = (int) (params.y * ratioSmall);
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		// params.width is already multiplied by the zoom, so dividing by it restores page units:
		// 150 px at zoom 0.5 is 300 units, times 0.5 is 150 bitmap pixels.
		int width = (int) (params.width / zoomScale * ratioSmall);
		int height = (int) (params.height / zoomScale * ratioSmall);
		// The clamps keep the crop inside the bitmap, which createBitmap requires.
		if (width > bitmap.getWidth()) {
			width = bitmap.getWidth();
		}
		if ((x + width) > bitmap.getWidth()) {
			width = bitmap.getWidth() - x;
		}
		if (height > bitmap.getHeight()) {
			height = bitmap.getHeight();
		}
		if ((y + height) > bitmap.getHeight()) {
			height = bitmap.getHeight() - y;
		}
		Bitmap promoImage = bitmap;
		if (promoImage != null && promoImage.getWidth() > 0
				&& promoImage.getHeight() > 0) {
			promoImage = Bitmap.createBitmap(promoImage, x, y, width, height);
		} else {
			promoImage = null;
		}

		final int[] coordinates = new int[2];
		mScrollableView.getLocationOnScreen(coordinates);

		final ImageView animatedView = new ImageView(getActivity());
		animatedView.setImageBitmap(promoImage);
		mScrollableView.addView(animatedView, params);
		// The copy moves toward the horizontal centre and down by a full display height, fading
		// from 1 to 0.3 over 500 ms; GoneAnimationListener is given the view.
		int translationX = DeviceManager.getDisplayWidth(getActivity()) / 2
				- params.x / 2 - width / 2;
		int translationY = DeviceManager.getDisplayHeight(getActivity());

		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE,
				translationX, TranslateAnimation.ABSOLUTE, 0,
				TranslateAnimation.ABSOLUTE, translationY));
		animationSet.addAnimation(new AlphaAnimation(1, 0.3f));
		animationSet.setInterpolator(new DecelerateInterpolator());
		animationSet.setDuration(500);
		animationSet
				.setAnimationListener(new AnimationHelper.GoneAnimationListener(
						animatedView));

		animatedView.startAnimation(animationSet);
	}

	/**
	 * ***********************
	 * IMAGE LOADING HANDLING
	 * *************************
	 */
	private void loadLowResImage() {
		// A request in flight makes this a no-op, so a repeated retry tap cannot start a second
		// load.
		if (mLowResRequest != null) {
			return;
		}
		mLowResRequest = ImageRequest.obtain();
		mLowResRequest.url = mUrlSmall;
		mLowResRequest.callback = mLowResCallback;
		mLowResRequest.cachePolicy = 7;
		mLowResRequest.load(getActivity());
	}

	private void loadHighResImage() {
		// The large image is requested once per view, unless a request is in flight or it has
		// already loaded.
		if (mHighResRequest != null || mIsHighResLoaded) {
			return;
		}
		mHighResRequest = ImageRequest.obtain();
		mHighResRequest.url = mUrlLarge;
		mHighResRequest.callback = mHighResCallback;
		mHighResRequest.cachePolicy = 7;
		mHighResRequest.load(getActivity());
	}

	/**
	 * ************************
	 * LISTS HANDLING
	 * **************************
	 */
	private void addToList(long promotionId) {
		// Adds the promotion to the current list, remembers it for the picker callback and shows
		// the undo bar with the checked-in list name.
		ContentManager.get(getActivity())
				.addPromotionToCurrentList(promotionId);

		// if the user selects a new list, we need to add this last promotion to
		// the new list
		mCallback.setPromotionId(promotionId);

		mUndoBarController.showUndoBar(Html.fromHtml(getActivity()
				.getResources().getString(
						R.string.promotion_added_to_list,
						DeviceManager.get(getActivity())
								.getCheckedInListName())), promotionId);
	}

	/**
	 * Needed because the mPromotionId can change during the lifecycle of
	 * this object.
	 */
	private class MyListPickerCallback implements
			ListPickerDialog.ListPickerCallback {

		/**
		 * The last promotion added; addToList overwrites it each time.
		 */
		private long mPromotionId;

		@Override
		public void onNewListSelected() {
			// After the user picks another list, the same promotion is added again, now to that
			// list.
			addToList(mPromotionId);
		}

		public void setPromotionId(long promotionId) {
			mPromotionId = promotionId;
		}
	}

	/**
	 * ********************
	 * POP IN HANDLING
	 * ************************
	 */
	private class OnPromotionClickListener implements View.OnClickListener {

		/**
		 * Fixed at creation, one listener per zone built in refreshZones.
		 */
		private long mPromotionId;

		public OnPromotionClickListener(long promotionId) {
			mPromotionId = promotionId;
		}

		@Override
		public void onClick(View v) {
			// Opens the promotion as a modal PromotionsListActivity, passing the catalogue's
			// title, chain logo and from-list flag.
			Intent i = new Intent(getActivity(), PromotionsListActivity.class);
			i.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
			i.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
			i.putExtra("fr.drasaria.beamy.extra.PROMOTION_ID", mPromotionId);
			i.putExtra("fr.drasaria.beamy.extra.CATALOGUE_ID", getArguments().getLong(CATALOGUE_ID));
			i.putExtra("fr.drasaria.beamy.extra.CATALOGUE_TITLE",
					getArguments().getString(TITLE));
			i.putExtra("fr.drasaria.beamy.extra.CATALOGUE_CHAIN_LOGO_URL",
					getArguments().getString(CHAIN_LOGO_URL));
			i.putExtra("fr.drasaria.beamy.extra.COMES_FROM_LIST",
					getArguments().getBoolean(FROM_LIST));
			startActivityForResult(i, 741);
		}

	}
}
