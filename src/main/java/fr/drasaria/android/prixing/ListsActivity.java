/*
 * Shows the user's shopping lists from the content provider in a ListView, filtered by a search
 * query and sorted by an order kept in the default preferences. A tap either opens the list's
 * items screen or, in pick mode, returns the list to the caller as a result. A single cursor
 * loader with id 0 is rebuilt through onDataChanged whenever the order, the query or the provider
 * data changes, and onLoadFinished swaps the new cursor into the adapter. Long-pressing a list
 * opens an action menu to rename it, change its icon, empty, delete or share it. Icon changes pass
 * through the image picker, camera or gallery, then the crop screen, and end in
 * setImageInformation, which relies on the shared state in mPickedListUuid and mDialog. Sync-state
 * broadcasts, received only between onResume and onPause, show or hide a bottom bar.
 */
package fr.drasaria.android.prixing;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.android.prixing.adapter.ListsAdapter;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.ListsSynchronizationManager;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.dialog.ListEditDialog;
import fr.drasaria.android.prixing.model.List;
import fr.drasaria.android.prixing.model.Shop;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.ImageUtils;
import fr.drasaria.android.prixing.util.cropimage.CropImageActivity;
import fr.drasaria.android.prixing.widget.BannerView;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.android.prixing.widget.PopupMenu;
import fr.drasaria.android.prixing.widget.PopupMenuItem;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.util.Helper;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity is its own listener for item clicks, long clicks, loader callbacks and popup
 * clicks, so those callbacks tell events apart by position or popup id rather than by listener
 * instance.
 */
public class ListsActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor>, PopupMenu.OnPopupMenuItemClickListener {
	public static final String EXTRA_LIST_SHOP_NAME   					   = "fr.drasaria.beamy.extra.LIST_SHOP_NAME";
	public static final String EXTRA_LIST_NAME   						   = "fr.drasaria.beamy.extra.LIST_NAME";
	public static final String EXTRA_SHOULD_PICK_LIST					   = "fr.drasaria.beamy.extra.PICK_LIST";
	public static final String EXTRA_SHOULD_PICK_ITEMS					   = "fr.drasaria.beamy.extra.PICK_ITEMS";
	public static final String EXTRA_LIST_UUID 							   = "fr.drasaria.beamy.extra.LIST_UUID";
	/**
	 * The ORDER_* values are the radio item values of the sort popup and also the ints saved under
	 * LISTS_PREFERED_ORDER; onCreateLoader turns them into ORDER BY clauses, and any unknown value
	 * falls back to creation time.
	 */
	public static final int ORDER_TIME = 1;
	public static final int ORDER_NAME = 2;
	public static final int ORDER_UPDATE = 3;
	public static final int ORDER_COUNT = 4;
	/**
	 * These request codes let onRequestPermissionsResult decide whether to open the image picker
	 * or the edit dialog once permissions come back.
	 */
	private static final int REQUEST_CODE_PERMISSIONS_ADD_PHOTOS = 8765;
	private static final int REQUEST_CODE_PERMISSIONS_ADD_PHOTOS_DIALOG = 8766;
	private static final String POSITION = "position";
	private static final int POPUP_SORT = 0;
	/**
	 * Sentinel meaning there is no saved scroll position waiting to be applied.
	 */
	private static final int INVALID_POSITION = -1;
	private static final int RETURN_FROM_PICKED_LIST_ITEMS = 210;
	private static final int RETURN_FROM_LIST_CREATION = 647;
	private static final String LISTS_PREFERED_ORDER = "lists:loader:lists";
	private StatefulView mStatefulView;
	private LinearLayout mSyncBar;
	private TextView mSyncBarText;
	private ListView mListView;
	private SharedPreferences mPreferences;
	private ListsAdapter mAdapter;
	private ListEditDialog mDialog;
	/**
	 * Last bitmap chosen as a logo; updateListLogoNow encodes it as base64 when no URL is given.
	 */
	private Bitmap mBitmap;
	/**
	 * Uuid of the long-pressed list; while it is non-null, setImageInformation applies image
	 * results directly to that list instead of to the edit dialog.
	 */
	private String mPickedListUuid;
	/**
	 * First visible row saved across recreation; onLoadFinished applies it once, then resets it to
	 * INVALID_POSITION.
	 */
	private int mPosition;
	private boolean mShouldPickList;
	private boolean mShouldPickItems;
	/**
	 * Search text used by onCreateLoader; null or empty means no name filter.
	 */
	private String mQuery;
	private LoaderManager mLoaderManager;
	private int mOrder;
	private TitleBarItem mRefreshItem;

	interface ListsActivityUpdatableFragment {
		public void onSearchQueryChanged(String searchQueryText);
		public void reloadData();
		public void setLoading(boolean loading);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When launched with a list uuid, the activity forwards straight to that list's items
		// screen and finishes, skipping the layout and loader setup entirely.
		String listUuid = getIntent().getStringExtra(EXTRA_LIST_UUID);
		if (!TextUtils.isEmpty(listUuid)) {
			final Intent intent = new Intent(this, ListItemsActivity.class);
			intent.putExtra(EXTRA_LIST_UUID, listUuid);
			startActivity(intent);
			finish();
			return;
		}
		setHostContentView(R.layout.lists_activity);
		mShouldPickList = getIntent().getBooleanExtra(EXTRA_SHOULD_PICK_LIST, false);
		mShouldPickItems = getIntent().getBooleanExtra(EXTRA_SHOULD_PICK_ITEMS, false);

		mLoaderManager = getSupportLoaderManager();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to creation-time order when no preference has been saved yet.
		mOrder = mPreferences.getInt(LISTS_PREFERED_ORDER, ORDER_TIME);

		if (savedInstanceState != null) {
			// Restores the row saved in onSaveInstanceState so the first load after recreation
			// scrolls back to it.
			mPosition = savedInstanceState.getInt(POSITION, INVALID_POSITION);
		}
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setFastScrollEnabled(true);
     	mStatefulView = (StatefulView)findViewById(R.id.state);
        mSyncBar = (LinearLayout)findViewById(R.id.sync_bar);
        mSyncBarText = (TextView)findViewById(R.id.sync_bar_text);
		mAdapter = new ListsAdapter(this);
		mListView.setAdapter(mAdapter);
		findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createList();
			}
		});
		// Both pick modes hide the top bar, so the screen only serves to choose a list.
		findViewById(R.id.top_bar).setVisibility(mShouldPickItems || mShouldPickList ? View.GONE : View.VISIBLE);
		// initLoader reuses an existing loader with id 0, or builds one via onCreateLoader; its
		// results arrive in onLoadFinished.
		mLoaderManager.initLoader(0, null, this);

		BannerView bannerView = (BannerView)findViewById(R.id.banner);
		// The banner is set up only once, even if this code runs again on the same view.
		if (!bannerView.isInitialized()) {
			bannerView.init(null, this, getString(R.string.banner_ad_liste_courses));
			bannerView.autoHideOnListViewScroll(mListView);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the first visible row; onCreate reads it back and onLoadFinished scrolls to it.
		outState.putInt(POSITION, mListView.getFirstVisiblePosition());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateTitleBarItems(TitleBar titleBar) {
		// The sort button is only offered outside the pick modes.
		if (!mShouldPickItems && !mShouldPickList) {
			titleBar.add(R.id.tb_sort, TitleBarItem.Type.Sort);
		}
		return true;
	}

	/**
	 * Opens the creation screen for a result; onActivityResult then either returns the new list to
	 * the caller or opens its items.
	 */
	private void createList() {
		final Intent intent = new Intent(this, ListCreateActivity.class);
		intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
		intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
		startActivityForResult(intent, RETURN_FROM_LIST_CREATION);
	}

	@Override
	public boolean onTitleBarItemSelected(TitleBarItem item) {
		switch (item.getId()) {
			case R.id.tb_refresh: {
				// A sync is requested only when UserManager confirms the user; otherwise nothing
				// is started here.
				if (UserManager.get(this).checkForConfirmedUser(this)) {
					ListsSynchronizationManager.get(this).requestListsSynchronization();
				}
				break;
			}
			case R.id.tb_sort: {
				final PopupMenu popup = new PopupMenu(this, getTitleBar().getViewForItem(item), POPUP_SORT);
				popup.setOnPopupMenuItemClickListener(this);
				// The radio item matching mOrder is checked, and the choice comes back through
				// onPopupMenuItemClicked under POPUP_SORT.
				popup.setPopupMenuItems(
					PopupMenuItem.createRadioItem(ORDER_TIME,   getString(R.string.order_creation),  mOrder == ORDER_TIME),
					PopupMenuItem.createRadioItem(ORDER_UPDATE, getString(R.string.order_update), mOrder == ORDER_UPDATE),
					PopupMenuItem.createRadioItem(ORDER_NAME,   getString(R.string.order_listname),      mOrder == ORDER_NAME),
					PopupMenuItem.createRadioItem(ORDER_COUNT,  getString(R.string.order_count),         mOrder == ORDER_COUNT)
				);
				popup.show();
				break;
			}
		}
		return super.onTitleBarItemSelected(item);
	}
	
	@Override
	public void onPopupMenuItemClicked(PopupMenu popupMenu, int position, int value) {
		switch (popupMenu.getId()) {
			case POPUP_SORT: {
				// value is the ORDER_* constant of the chosen radio item; commit writes it
				// synchronously before the loader is restarted.
				mOrder = value;
				mPreferences.edit().putInt(LISTS_PREFERED_ORDER, mOrder).commit();
				onDataChanged(mQuery, mOrder);
				break;
			}
		}
		// The popup is dismissed whatever its id.
		popupMenu.dismiss();
	}

	/**
	 * restartLoader discards the old loader and calls onCreateLoader again, which reads mQuery and
	 * mOrder, so both must be assigned before the restart.
	 */
	public void onDataChanged(String query, int order) {
		mQuery = query;
		mOrder = order;
		mLoaderManager.restartLoader(0, null, this);
	}

	private void updateListLogoNow(final String listUuid, String logoUrl) {
		if (TextUtils.isEmpty(logoUrl) && mBitmap != null) {
			logoUrl = "base64://" + ImageUtils.convertBitmapToBase64(mBitmap);
		}
		List.updateLogo(listUuid, logoUrl, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		File resizedImage = null;
		switch(requestCode) {
			case RETURN_FROM_LIST_CREATION: {
				if (resultCode == RESULT_OK) {
					// In pick mode the creation result is passed unchanged back to whoever started
					// this activity.
					if (mShouldPickList) {
						setResult(RESULT_OK, data);
						finish();
					} else {
						final String listName = data.getStringExtra(EXTRA_LIST_SHOP_NAME);
						final String listUuid = data.getStringExtra(EXTRA_LIST_UUID);
						final Intent intent = new Intent(this, ListItemsActivity.class);
						intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
						intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
						intent.putExtra(EXTRA_LIST_UUID, listUuid);
						intent.putExtra(EXTRA_LIST_SHOP_NAME, listName);
						intent.putExtra(EXTRA_SHOULD_PICK_ITEMS, mShouldPickItems);
						startActivity(intent);
					}
				}				
				break;
			}
				
			// photo taken with the camera
			case 100: {
				// Camera and gallery results only set resizedImage; the crop step at the end of
				// the method takes over from there.
				if (resultCode == RESULT_OK) {
					resizedImage = ImageUtils.getImageFileFromCamera(this);
				}
				break;
			}

			// image picked from the gallery
			case 101: {
				if (resultCode == RESULT_OK) {
					resizedImage = ImageUtils.getImageFileFromGallery(this, data);
				}
				break;
			}

			// icon picked by url
			case 102: {
				if (resultCode == RESULT_OK) {
					setImageInformation(null, data.getStringExtra("fr.drasaria.beamy.extra.PICKED_ICON_URL"));
				}
				break;
			}

			case 103: {
				if (resultCode == RESULT_OK) {
					setImageInformation(null, data.getStringExtra("fr.drasaria.beamy.extra.PICKED_ICON_URL"));				
				}
				break;
			}

			// cropped image
			case 104:{
				// The crop screen writes into the same temporary file named in result-path below;
				// it is decoded into the logo bitmap and then deleted.
				if (resultCode == RESULT_OK) {
					final File tmp = PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(this);
					setImageInformation(Helper.decodeFile(tmp, 200), null);
					tmp.delete();
				}
				break;
			}
			// When the items screen reports a pick, this activity also returns OK and closes, so
			// the caller gets its result.
			case RETURN_FROM_PICKED_LIST_ITEMS: {
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				break;
			}
		}
		// Only the camera and gallery branches set resizedImage, so only they lead to cropping,
		// and its result comes back as request 104.
		if (resizedImage != null) {
			final Intent crop = new Intent(this, CropImageActivity.class);
			crop.putExtra("image-path", resizedImage.getPath());
			crop.putExtra("result-path", PrixingApplication.getInstance().getDiskCache().getPhotoTemporaryFile(ListsActivity.this).getPath());
			startActivityForResult(crop, 104);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Columns are read by index from List.Query.PROJECTION: 1 is the list uuid, 2 the name, 8
		// the shop uuid.
		mAdapter.getCursor().moveToPosition(position);
		final String listName = mAdapter.getCursor().getString(2);
		final String listUuid = mAdapter.getCursor().getString(1);
		final String shopUuid = mAdapter.getCursor().getString(8);
		String shopName = null;

		// A null or empty shop uuid skips the provider lookup, leaving shopName null so no shop
		// extra is sent.
		if (shopUuid != null && shopUuid.length() > 0) {
			final Cursor shopCursor = getContentResolver().query(PrixingContract.Shops.CONTENT_URI, Shop.Query.PROJECTION_SHOP_ONLY, "_id==?", new String[] { shopUuid }, null);
			if (shopCursor != null)  {
				if (shopCursor.moveToFirst()) {
					shopName = shopCursor.getString(shopCursor.getColumnIndex("name"));
				}
				shopCursor.close();
			}
		}
		// In pick mode the tap ends the activity with the list's uuid and name as the result.
		if (mShouldPickList) {
			final Intent intent = new Intent();
			intent.putExtra(EXTRA_LIST_UUID, listUuid);
			intent.putExtra(EXTRA_LIST_NAME, listName);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			final Intent intent = new Intent(this, ListItemsActivity.class);
			intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
			intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
			intent.putExtra(EXTRA_LIST_UUID, listUuid);
			if (shopName != null) {
				intent.putExtra(EXTRA_LIST_SHOP_NAME, shopName);
			}
			intent.putExtra(EXTRA_SHOULD_PICK_ITEMS, mShouldPickItems);
			// Started for a result so that a successful item pick also closes this screen.
			startActivityForResult(intent, RETURN_FROM_PICKED_LIST_ITEMS);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
		mAdapter.getCursor().moveToPosition(position);
		mPickedListUuid = mAdapter.getCursor().getString(1);
		// Lists rejected by List.isNotHistoryOrFavorite get no menu, and the long press is
		// reported as unhandled.
		if (!List.isNotHistoryOrFavorite(mPickedListUuid)) {
			return false;
		}
		// The order of these labels is what the switch indexes 0 to 4 below rely on.
		final CharSequence[] items = { 
			getString(R.string.list_items_rename_list),
			getString(R.string.edit_icon),
			getString(R.string.list_items_empty_list),
			getString(R.string.list_items_delete_list),
			getString(R.string.share_list_title)
		};
		final HoloDialogBuilder builder = new HoloDialogBuilder(ListsActivity.this);
		builder.setTitle(R.string.action);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
					case 0: {
						mDialog = new ListEditDialog(ListsActivity.this, mPickedListUuid, new DialogCallback());
						// Clearing the uuid makes later image results go to the dialog through
						// setImageInformation rather than straight to the list.
						mPickedListUuid = null;
						if (ContextCompat.checkSelfPermission(ListsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(ListsActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
							mDialog.show();
						} else {
							// Below Android M nothing is requested, so the dialog does not open
							// when a permission is missing.
							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA }, REQUEST_CODE_PERMISSIONS_ADD_PHOTOS_DIALOG);
							}
						}
						break;
					}
					case 1: {
						// mPickedListUuid is kept here, so the picked or cropped image is applied
						// directly to this list.
						if (ContextCompat.checkSelfPermission(ListsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(ListsActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
							ImageUtils.showImagePickerDialog(ListsActivity.this, 100, 101, 102, 103, null);
						} else {
							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA }, REQUEST_CODE_PERMISSIONS_ADD_PHOTOS);
							}
						}
						break;
					}
					case 2: {
						final HoloDialogBuilder builder = new HoloDialogBuilder(ListsActivity.this);
						builder.setTitle(R.string.attention);
						builder.setMessage(R.string.list_empty_confirmation);
						builder.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
						builder.setPositiveButton(getString(R.string.confirmer), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								List.deleteAllItems(mPickedListUuid, ListsActivity.this);
							}
						});
						builder.show();
						break;
					}
					case 3: {
						final HoloDialogBuilder builder = new HoloDialogBuilder(ListsActivity.this);
						builder.setTitle(R.string.attention);
						builder.setMessage(R.string.list_deletion_confirmation);
						builder.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
						builder.setPositiveButton(getString(R.string.confirmer), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								List.delete(mPickedListUuid, ListsActivity.this);
							}
						});
						builder.show();
						break;
					}
					case 4: {
						// Sharing only starts for a logged-in user with a confirmed email;
						// otherwise the choice does nothing.
						if (UserManager.get(ListsActivity.this).isLoggedAndHasConfirmedEmail()) {
							final Intent intent = new Intent(ListsActivity.this, ListShareActivity.class);
							intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
							intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
							intent.putExtra(EXTRA_LIST_UUID, mPickedListUuid);
							startActivity(intent);
						}
						break;
					}
				}
			}
		});
		builder.show();
		return true;
	}

	/**
	 * Forwards the edit dialog's changes to the List model; logo updates go through
	 * updateListLogoNow, so a bitmap chosen earlier is sent as base64.
	 */
	public class DialogCallback implements ListEditDialog.Callback {

		@Override
		public void updateListName(String listUuid, String newName) {
			List.updateName(listUuid, newName, ListsActivity.this);
		}

		@Override
		public void updateListLogo(final String listUuid, String logoUrl) {
			updateListLogoNow(listUuid, logoUrl);
		}

		@Override
		public void createList(String listName, String logoUrl) {
			
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    if (requestCode == REQUEST_CODE_PERMISSIONS_ADD_PHOTOS) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				ImageUtils.showImagePickerDialog(ListsActivity.this, 100, 101, 102, 103, null);
			}
	    } else if (requestCode == REQUEST_CODE_PERMISSIONS_ADD_PHOTOS_DIALOG) {
	    	mDialog.show();
	    }
	}

	/**
	 * A long-pressed list takes priority over the dialog, and with neither nothing happens.
	 * Callers pass either a bitmap (crop) or a URL (icon pickers); in the first branch mBitmap is
	 * replaced even by null, so a URL result drops any earlier bitmap.
	 */
	private void setImageInformation(Bitmap bitmap, String url) {
		if (mPickedListUuid != null) {
			mBitmap = bitmap;
			updateListLogoNow(mPickedListUuid, url);
		}
		else if (mDialog != null) {
			if (bitmap != null) {
				mDialog.setLogo(bitmap);
				mBitmap = bitmap;
			} else {
				mDialog.setLogoUrl(url);
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle extras) {
		ArrayList<String> parameters = new ArrayList<>();
		String selection = "deleted=0";	
		String orderBy = null;
		switch (mOrder) {
			case ORDER_NAME:
				orderBy = "name";
				break;
			case ORDER_UPDATE:
				orderBy = "updated_at DESC";
				break;
			case ORDER_COUNT:
				// Lists with equal counts are ordered by latest update.
				orderBy = "CNT DESC, updated_at DESC";
				break;
			case ORDER_TIME:
			default:
				orderBy = "created_at";
				break;
		}
		if (!TextUtils.isEmpty(mQuery)) {
			final ArrayList<String> conditions = new ArrayList<>();
			String[] tokens = mQuery.split("\\s+");
			for (final String token : tokens) {
				final String pattern = "%" + token + "%";
				conditions.add("(name LIKE ?)");
				parameters.add(pattern);
			}
			selection += " AND " + TextUtils.join(" AND ", conditions);
		}
		if (mShouldPickItems) {
			// When picking items, only lists whose CNT is above zero are shown.
			selection += " AND CNT > 0";
		}
		return new CursorLoader(this, PrixingContract.Lists.CONTENT_URI, List.Query.PROJECTION, selection, parameters.toArray(new String[parameters.size()]), orderBy);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor or zero rows shows the empty state; otherwise the list state is shown.
		if (cursor == null || cursor.getCount() == 0) {
        	mStatefulView.setState(StatefulView.State.Empty);
		} else {
	    	mStatefulView.setState(StatefulView.State.Data);
		}
		mAdapter.swapCursor(cursor);
		// The saved position is applied once and then reset, so later reloads keep the user's
		// current scroll.
		if (mPosition != INVALID_POSITION) {
			mListView.setSelection(mPosition);
			mPosition = INVALID_POSITION;
		}
	}

	@Override
	public void onDataChanged(Bundle data) {
		super.onDataChanged(data);
        if (data != null) {
        	// Only one change code reloads the lists; other codes are ignored, and a missing key
        	// reads as 0.
        	final int changed = data.getInt("fr.drasaria.android.prixing.extra.DATA_CHANGED");
        	if (changed == 18) {
        		onDataChanged(mQuery, mOrder);
        	}
        }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onPause means broadcasts only arrive while the
		// screen is in the foreground.
		registerLocalReceiver(mSyncStateChangedReceiver, new IntentFilter("fr.drasaria.beamy.SYNC_CHANGED"));
		// The current state is applied at once, so a sync already running when the screen returns
		// still shows the bar.
		onSyncStateChanged(SynchronizationManager.get(this).getSyncState());

		sendView("Listes de courses - Liste de listes de courses");
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterLocalReceiver(mSyncStateChangedReceiver);
	}

	private BroadcastReceiver mSyncStateChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extra must hold the exact name of a SyncState constant, as valueOf requires.
			onSyncStateChanged(SynchronizationManager.SyncState.valueOf(intent.getStringExtra("fr.drasaria.beamy.extra.NEW_STATE")));
		}
	};

	/**
	 * Only the list-syncing and list-idle states change the bar; any other state leaves it as it
	 * is.
	 */
	private void onSyncStateChanged(SynchronizationManager.SyncState state) {
		if (SynchronizationManager.SyncState.SyncingLists == state) {
			showSyncBar(getString(R.string.sync_lists));
			if (mRefreshItem != null) {
				mRefreshItem.setLoading(true);
			}
		} else if (SynchronizationManager.SyncState.ListsIdle == state) {
			hideSyncBar();
			if (mRefreshItem != null) {
				mRefreshItem.setLoading(false);
			}
		}

	}

	private void showSyncBar(String text) {
		mSyncBarText.setText(text);
		// The slide-in animation starts before the bar is made visible, so it appears already
		// animating.
		mSyncBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.in_from_bottom));
		mSyncBar.setVisibility(View.VISIBLE);
	}

	private void hideSyncBar() {
		final Animation animOut = AnimationUtils.loadAnimation(this, R.anim.out_to_bottom);
		animOut.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) { }
			@Override public void onAnimationRepeat(Animation animation) { }
			// The bar is set to GONE only when the animation ends, so it stays visible while it
			// slides out.
			@Override public void onAnimationEnd(Animation animation) {
				mSyncBar.setVisibility(View.GONE);
			}
		});
		// Animates only when the bar is visible, so an already hidden bar is left untouched.
		if (mSyncBar.getVisibility() == View.VISIBLE) {
			mSyncBar.startAnimation(animOut);
		}
	}
}
