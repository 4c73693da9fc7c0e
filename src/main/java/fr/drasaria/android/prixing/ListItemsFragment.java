/*
 * Shows the items of one shopping list and lets the user filter, sort, cross off and edit them,
 * while a cart bar shows totals that match the stored data. onResume and every search or sort
 * change go through onDataChanged. onDataChanged restarts the cursor loader that feeds the list
 * adapter and, for lists that show a cart, starts a new PrepareCartBarTask that recounts prices
 * and crossed items in the background. Taps are split by the x coordinate captured in the touch
 * listener: left of mCrossedLayoutPosition opens the item, right of it toggles the crossed flag
 * with a sliding snapshot animation. The overflow menu, long-click dialog and check-out view write
 * their changes through the model classes rather than touching the adapter. mActivity must be set
 * in onAttach before onCreate runs, because onCreate reads the loader manager and preferences from
 * it.
 */
package fr.drasaria.android.prixing;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.drasaria.android.prixing.adapter.ListItemsCartAdapter;
import fr.drasaria.android.prixing.adapter.ListItemsCartCategoryAdapter;
import fr.drasaria.android.prixing.adapter.ListItemsCartNormalAdapter;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.ListsSynchronizationManager;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.dialog.ListEditDialog;
import fr.drasaria.android.prixing.model.Category;
import fr.drasaria.android.prixing.model.Chain;
import fr.drasaria.android.prixing.model.FidelityCard;
import fr.drasaria.android.prixing.model.List;
import fr.drasaria.android.prixing.model.ListItem;
import fr.drasaria.android.prixing.model.Shop;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.util.ImageUtils;
import fr.drasaria.android.prixing.view.animation.AnimationHelper;
import fr.drasaria.android.prixing.widget.CartCheckOutView;
import fr.drasaria.android.prixing.widget.CartInfoHeader;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.android.prixing.widget.PopupMenu;
import fr.drasaria.android.prixing.widget.PopupMenuItem;
import fr.drasaria.android.prixing.widget.SearchView;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.scanner.ScanActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements the list, long-click, popup menu, loader, search and ListsActivity update callbacks
 * itself, so each of those components calls straight back into this fragment.
 */
public class ListItemsFragment extends PrixingFragment<Void> implements
	AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
	PopupMenu.OnPopupMenuItemClickListener, 
	LoaderManager.LoaderCallbacks<Cursor>, 
	ListsActivity.ListsActivityUpdatableFragment,
	SearchView.OnQueryListener {
	/**
	 * Marks mPosition as having no scroll position left to restore.
	 */
	private static final int INVALID_POSITION = -1;
	/**
	 * Argument keys read in onCreate and onResume; ARG_LIST_UUID selects the list that every query
	 * and model call targets.
	 */
	public static final String ARG_LIST_UUID = "arg:listUuid";
	public static final String ARG_LIST_SHOP_NAME = "arg:listShopName";
	/**
	 * When true, taps on rows do nothing: no item opens and nothing is crossed.
	 */
	public static final String ARG_SHOULD_PICK_ITEMS = "arg:shouldPickItems";

	private DeviceManager mDeviceManager;
	private ListItemsActivity mActivity;
	private LoaderManager mLoaderManager;
	private ListItemsCartAdapter mAdapter;
	
	/**
	 * Only the rename menu entry assigns this; setImageInformation and the permission callback use
	 * it afterwards.
	 */
	private ListEditDialog mDialog;
	
	private String mListUuid;
	/**
	 * Current search text; null or empty means onCreateLoader adds no title filter.
	 */
	private String mQuery;
    private SharedPreferences mPreferences;
    private boolean mShouldPickItems;

	private static final String POSITION = "position";
	/**
	 * First visible row to restore after recreation. The first onLoadFinished consumes it and then
	 * resets it to INVALID_POSITION.
	 */
	private int mPosition;
	
	/**
	 * Ids of the two popup menus; onPopupMenuItemClicked tells them apart with menu.getId().
	 */
	private static final int POPUP_SORT = 0;
	/**
	 * Preference key that holds the chosen sort order, a value from 1 to 3.
	 */
	public static final String LIST_ITEMS_PREFERED_ORDER = "lists:loader:listItems";
	/**
	 * Sort order: 1 time, 2 name, 3 category. It picks both the SQL ordering and the adapter
	 * class.
	 */
	private int mOrder;
	private static final int POPUP_MENU = 1;
	/**
	 * Item ids of the overflow menu; they only need to be unique within POPUP_MENU.
	 */
	private static final int RENAME_LIST = 0;
	private static final int DELETE_LIST = 1;
	private static final int EMPTY_LIST = 2;
	private static final int CROSS_ALL_LIST = 3;
	private static final int UNCROSS_ALL_LIST = 4;
	private static final int ADD_FROM_LIST = 5;
	private static final int EXPORT_LIST = 6;
	private static final int SHARE_LIST = 7;
	
	/**
	 * Request code matched in onRequestPermissionsResult to reopen the rename dialog.
	 */
	private static final int REQUEST_CODE_PERMISSIONS_ADD_PHOTOS = 6543;
	
	private TextView mTotal;
	private TextView mInfo, mSyncBarText;
	private SeekBar mSeekBar;
	private CartCheckOutView mCheckOutView;
	private LinearLayout mCartBar, mSyncBar;
	private ListView mListView;
	private StatefulView mStatefulView;
	private Button mShopInfo;
	
	private TitleBarItem mRefreshItem;
	
	private SearchView mSearchView;
	
	private int mCartSum;
	private int mCrossedItemsCount;
	/**
	 * Copies of the last counts applied by PrepareCartBarTask. onItemClick increments the crossed
	 * copy right away, so the floating header can update before the next recount finishes.
	 */
	private int mCrossedItemsCountCopy;
	private int mItemsCount;
	private int mItemsCountCopy;
	private int mProductsCount;
	private PrepareCartBarTask mPrepareCartBarTask;
	private CartInfoHeader mCartInfoHeader1;
	private CartInfoHeader mCartInfoHeader2;
	/**
	 * Screen x beyond which a tap toggles crossing; getLayoutPosition recomputes it.
	 */
	private float mCrossedLayoutPosition;
	/**
	 * X of the last ACTION_UP on the list. The touch listener records it before the click callback
	 * fires.
	 */
	private float mXPositionOnClick;
	/**
	 * Uuids already animated since the last cursor swap. Repeated taps on a row before the list
	 * reloads therefore don't start a second animation or write the flag twice.
	 */
	private ArrayList<String> mAnimatedUuid;
	/**
	 * Photo picked for the logo. It is encoded into the logo value when the dialog reports an
	 * empty url.
	 */
	private Bitmap mBitmap;
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Both branches show the dialog, so it opens once the permission prompt returns, whatever
		// the user chose.
		if(requestCode == REQUEST_CODE_PERMISSIONS_ADD_PHOTOS) {
			if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				mDialog.show();
			} else mDialog.show();
		}
	}
	
	/**
	 * Receives the rename dialog's results and writes them to the list through the List model.
	 */
	public class DialogCallback implements ListEditDialog.Callback {
		public void updateListName(String listUuid, String name) {
			List.updateName(listUuid, name, mActivity);
		}
		public void updateListLogo(String listUuid, String url) {
			List.updateLogo(listUuid, (TextUtils.isEmpty(url) && mBitmap != null) ? "base64://"+ImageUtils.convertBitmapToBase64(mBitmap) : url, mActivity);
		}
		/**
		 * Empty because this dialog only edits an existing list.
		 */
		public void createList(String url, String name) {}
	}
	
	/**
	 * Runs when the user checks out from a cart where every item is crossed.
	 */
	public class CheckOutCallback implements CartCheckOutView.Callback {
		public void onCheckOut(boolean shouldDelete, boolean shouldShowFidelityCards) {
			// Archiving starts first and runs on its own; the rest of the method doesn't wait for
			// it.
			List.ArchiveListAndSendReport archiveTask = new List.ArchiveListAndSendReport(mListUuid, shouldDelete, getActivity());
			archiveTask.execute();
			if(shouldShowFidelityCards) {
				// Stays 0 unless a valid checked-in shop resolves, through its main chain, to a
				// card id.
				long fidelityCardId = 0;
				long shopId = mDeviceManager.getCheckedInShopId();
				if(Shop.isValidId(shopId)) {
					Shop shop = Shop.get(shopId, getActivity());
					long chainId = Chain.getMainChainId(shop.chainId);
					fidelityCardId = FidelityCard.getFidelityCardId(chainId, getActivity());
				}
				// A valid card id opens that card as a modal; otherwise the general fidelity card
				// feature opens.
				if(FidelityCard.isValidId(fidelityCardId)) {
					Intent intent = new Intent(mActivity, FidelityCardActivity.class);
					intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
					intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
					intent.putExtra("fr.drasaria.beamy.extra.FIDELITY_CARD_ID", fidelityCardId);
					mActivity.startActivity(intent);
				} else mActivity.startFeature(PrixingActivity.Feature.FidelityCards);
			}
			// The thank-you text depends on whether the list was deleted or cleared; the screen
			// then closes.
			Toast.makeText(mActivity, shouldDelete ? R.string.cart_checkout_delete_thanks : R.string.cart_checkout_clear_thanks, Toast.LENGTH_LONG).show();
			getActivity().finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mActivity is already set here because onAttach runs before onCreate.
		mLoaderManager = mActivity.getSupportLoaderManager();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mDeviceManager = DeviceManager.get(mActivity);
        
		// Reset so that onLoadFinished installs a new adapter for the current order.
		mAdapter = null;
		// Without saved state, mPosition keeps its default of 0, so the first load scrolls to the
		// top row.
		if (savedInstanceState != null)
			mPosition = savedInstanceState.getInt(POSITION, INVALID_POSITION);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mListUuid = bundle.getString(ARG_LIST_UUID);
			mShouldPickItems = bundle.getBoolean(ARG_SHOULD_PICK_ITEMS);
		}
		mAnimatedUuid = new ArrayList<String>();
		setHasTitleBarItems(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Sort order: 1 = time, 2 = name, 3 = category (default)
		mOrder = mPreferences.getInt(LIST_ITEMS_PREFERED_ORDER, 3);
		// Asks for a list sync, then applies the current sync state at once, so the sync bar is
		// correct before any later state change arrives.
		ListsSynchronizationManager.get(getActivity()).requestListsSynchronization();
		onSyncStateChanged(SynchronizationManager.get(getActivity()).getSyncState());
		// Reloads with the kept query and the order just read.
		onDataChanged(mQuery, mOrder);
		onCheckIn();
		
		if(getActivity() != null) {
            ((BaseActivity) getActivity()).sendView("Listes de courses - Détails liste de courses - Edition produits");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // The shop name argument goes into the tracked event label; without arguments that
            // part of the label is empty.
            final String filter = getArguments() != null ? getArguments().getString(ARG_LIST_SHOP_NAME) : "";
            ((BaseActivity) getActivity()).sendEvent(
                    "Basic-event",
                    "Display",
                    "Listes de courses - Détails liste de courses - Edition produits - " + filter + " - " + prefs.getString("hn_id", "0"),
                    0L);
        }
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a ListItemsActivity; any other activity throws ClassCastException here.
		mActivity = (ListItemsActivity) activity;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the first visible row; onCreate reads it back into mPosition.
		outState.putInt(POSITION, mListView.getFirstVisiblePosition());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_items_fragment, container, false);
		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setFastScrollEnabled(true);
		// Returns false so the list still handles the touch. It only records the release x, which
		// onItemClick compares with mCrossedLayoutPosition.
		mListView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent motionEvent) {
				if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
					mXPositionOnClick = motionEvent.getX();
				}
				return false;
			}
		});
		
		// Computes the crossing threshold from the current screen width.
		getLayoutPosition();
		
		mStatefulView = (StatefulView) view.findViewById(R.id.state);
		mSyncBar = (LinearLayout) view.findViewById(R.id.sync_bar);
		mSyncBarText = (TextView) view.findViewById(R.id.sync_bar_text);
		mCartBar = (LinearLayout) view.findViewById(R.id.cart_bar);
		mTotal = (TextView) view.findViewById(R.id.total);
		mInfo = (TextView) view.findViewById(com.hcnx.hello.R.id.info);
		mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		mShopInfo = (Button) view.findViewById(R.id.shop);

		// The check-out view is layered over the whole layout. PrepareCartBarTask only shows it
		// once every counted item is crossed.
		mCheckOutView = new CartCheckOutView(mActivity, new CheckOutCallback());
		((FrameLayout) view.findViewById(R.id.layout)).addView(mCheckOutView,
				new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		// mCartInfoHeader1 scrolls with the list as its header. mCartInfoHeader2 floats at the top
		// of the frame, and only onItemClick shows it, when the list is scrolled past the first
		// row.
		mCartInfoHeader1 = new CartInfoHeader(mActivity);
		mListView.addHeaderView(mCartInfoHeader1);
		mCartInfoHeader2 = new CartInfoHeader(mActivity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
		float density = DeviceManager.getDensity(mActivity);
		// Side margins are margin_normal multiplied by the screen density.
		int dimension = (int) (getResources().getDimension(R.dimen.margin_normal)*density);
		params.setMargins(dimension, 0, dimension, 0);
		((FrameLayout) view.findViewById(R.id.layout)).addView(mCartInfoHeader2, params);
		mCartInfoHeader2.hideImmediately();
		
		mShopInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Picks or changes the reference shop for this list.
				ListItemsFragment.this.mDeviceManager.requestCheckIn(mActivity, true, ListItemsFragment.this.mListUuid);
			}
		});
		return view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Screen width changes on rotation, so the threshold is recomputed.
		getLayoutPosition();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Stops the cart recount so its result is never applied after the fragment has left its
		// activity.
		if(mPrepareCartBarTask != null) mPrepareCartBarTask.cancel(true);
	}
	
	// X coordinate beyond which a click toggles the crossed state instead of opening the item
	private void getLayoutPosition() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// With a 1080 px wide screen, a margin_large of 24 px and a cross_zone of 96 px, the
		// threshold is 960, so taps right of x 960 cross the item.
		mCrossedLayoutPosition = metrics.widthPixels - getResources().getDimension(R.dimen.margin_large) - getResources().getDimension(R.dimen.cross_zone);
	}

	@Override
	public boolean onCreateTitleBarItems(TitleBar titleBar) {
		// Adds search, sort and an overflow button; onTitleBarItemSelected matches their ids.
		titleBar.add(R.id.tb_search, TitleBarItem.Type.Search);
		titleBar.add(R.id.tb_sort, TitleBarItem.Type.Sort);
		titleBar.add(R.id.tb_more, 0, R.drawable.ic_tb_more_overflow);
		return true;
	}
	
	@Override
	public boolean onTitleBarItemSelected(TitleBarItem item) {
		int id = item.getId();
		if (id == R.id.tb_more) {
			// Anchored under the tapped title bar item. The POPUP_MENU id routes its clicks to the
			// overflow branch of onPopupMenuItemClicked.
			PopupMenu menu = new PopupMenu(mActivity, getPrixingActivity().getTitleBar().getViewForItem(item), POPUP_MENU);
			menu.setOnPopupMenuItemClickListener(this);
			menu.setPopupMenuItems(
					PopupMenuItem.createItem(RENAME_LIST, getString(R.string.list_items_rename_list)), 
					PopupMenuItem.createItem(DELETE_LIST, getString(R.string.list_items_delete_list)),
					PopupMenuItem.createItem(EMPTY_LIST, getString(R.string.list_items_empty_list)),
					PopupMenuItem.createItem(CROSS_ALL_LIST, getString(R.string.list_items_cross_all_items)),
					PopupMenuItem.createItem(UNCROSS_ALL_LIST, getString(R.string.list_items_uncross_all_items)),
					PopupMenuItem.createItem(ADD_FROM_LIST, getString(R.string.list_items_add_from_list)),
					PopupMenuItem.createItem(EXPORT_LIST, getString(R.string.list_items_export_list)),
					PopupMenuItem.createItem(SHARE_LIST, getString(R.string.list_items_share_list))
					);
			menu.show();
		} else if (id == R.id.tb_search) {
			enterSearchUi();
		} else if (id == R.id.tb_sort) {
			PopupMenu menu = new PopupMenu(mActivity, getPrixingActivity().getTitleBar().getViewForItem(item), POPUP_SORT);
			menu.setOnPopupMenuItemClickListener(this);
			// Radio item ids 1 to 3 equal the mOrder values, so the chosen id can be stored as the
			// order directly. The current order is shown checked.
			menu.setPopupMenuItems(
					PopupMenuItem.createRadioItem(1, getString(R.string.order_time), mOrder == 1),
					PopupMenuItem.createRadioItem(2, getString(R.string.order_name), mOrder == 2),
					PopupMenuItem.createRadioItem(3, getString(R.string.order_category), mOrder == 3)
					);
			menu.show();
		}
		return true;
	}
	
	@Override
	public void onPopupMenuItemClicked(PopupMenu menu, int position, int itemId) {
		switch (menu.getId()) {
		case POPUP_SORT:
			// commit writes synchronously, and onResume reads the value back.
			mOrder = itemId;
			mPreferences.edit().putInt(LIST_ITEMS_PREFERED_ORDER, mOrder).commit();
			onDataChanged(mQuery, mOrder);
			break;
		case POPUP_MENU:
			switch (itemId) {
			case RENAME_LIST:
				// Each rename creates a new dialog, which replaces mDialog.
				mDialog = new ListEditDialog(mActivity, mListUuid, new DialogCallback());
				if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					mDialog.show();
				} else {
					// Runtime permission requests only exist from Android M on. On older versions
					// the check above relies on install-time grants. From M on,
					// onRequestPermissionsResult opens the dialog.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSIONS_ADD_PHOTOS);
				}
				break;
			case DELETE_LIST:
					final HoloDialogBuilder deletionBuilder = new HoloDialogBuilder(mActivity);
					deletionBuilder.setTitle(R.string.attention);
					deletionBuilder.setMessage(R.string.list_deletion_confirmation);
					deletionBuilder.setNegativeButton(mActivity.getString(R.string.annuler), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
				    	}});
					deletionBuilder.setPositiveButton(mActivity.getString(R.string.confirmer), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The list is gone, so the screen closes too.
							List.delete(mListUuid, mActivity);
							getActivity().finish();
				    	}});
					deletionBuilder.show();
				break;
			case EMPTY_LIST:
				final HoloDialogBuilder emptyBuilder = new HoloDialogBuilder(mActivity);
				emptyBuilder.setTitle(R.string.attention);
				emptyBuilder.setMessage(R.string.list_empty_confirmation);
				emptyBuilder.setNegativeButton(mActivity.getString(R.string.annuler), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				emptyBuilder.setPositiveButton(mActivity.getString(R.string.confirmer), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the items are removed; the list and this screen remain.
						List.deleteAllItems(mListUuid, mActivity);
					}
				});
				emptyBuilder.show();
				break;
			case CROSS_ALL_LIST:
				List.crossAllItems(mListUuid, true, mActivity);
				break;
			case UNCROSS_ALL_LIST:
				List.crossAllItems(mListUuid, false, mActivity);
				break;
			case ADD_FROM_LIST:
					// Opens the lists screen as a modal in pick mode. The activity starts it, so
					// the result with code 7401 goes to the activity.
					Intent intent = new Intent(mActivity, ListsActivity.class);
					intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
					intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
					intent.putExtra("fr.drasaria.beamy.extra.PICK_ITEMS", true);
					mActivity.startActivityForResult(intent, 7401);
				break;
			case EXPORT_LIST:
				// Builds the text in the background and then opens a share chooser.
				new ExportListTask().execute();
				break;
			case SHARE_LIST:
				// Sharing is offered only to logged-in users with a confirmed email; for anyone
				// else the entry does nothing.
				if(UserManager.get(mActivity).isLoggedAndHasConfirmedEmail()) {
					Intent shareIntent = new Intent(mActivity, ListShareActivity.class);
					shareIntent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
					shareIntent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
					shareIntent.putExtra("fr.drasaria.beamy.extra.LIST_UUID", mListUuid);
					mActivity.startActivity(shareIntent);
				}
				break;
			}
		}
		// Dismissed after every entry, including ones that open a dialog or another screen.
		menu.dismiss();
	}

	private void enterSearchUi() {
		// Each time search opens, a new search view replaces the title bar content. A non-null
		// mSearchView is what marks search mode for onBackPressed.
		mSearchView = new SearchView(getActivity());
		mSearchView.setLoadingIndicatorEnabled(true);
		mSearchView.setQueryHint(getString(R.string.rechercher));
		mSearchView.setOnQueryListener(this);
		mSearchView.setSubmitButtonEnabled(true);
		getPrixingActivity().getTitleBar().setCustomView(mSearchView);
		mSearchView.requestFocus();
	}

	private void exitSearchUi() {
		getPrixingActivity().getTitleBar().setCustomView(null);
		// Passing null clears mQuery, so the loader returns to the unfiltered list before search
		// mode ends.
		onQueryTextChange(mSearchView, null);
		mSearchView = null;
	}
	
	@Override
	public boolean onQueryTextSubmit(SearchView view, String query) {
		// Filtering already happens on every text change, so submitting adds nothing.
		return true;
	}

	@Override
	public void onQueryTextChange(SearchView view, String newText) {
		onSearchQueryChanged(newText);
	}
	
	@Override
	public boolean onBackPressed() {
		// Back leaves search mode first; only the next back press is left to the activity.
		if (mSearchView != null) {
			exitSearchUi();
			return true;
		} else return false;
	}
	
	private boolean shouldShowCart() {
		// Lists that List.isNotHistoryOrFavorite rejects show no cart bar.
		return List.isNotHistoryOrFavorite(mListUuid);
	}
	
	/**
	 * Called with the image chosen for the logo. It expects mDialog to exist, which only the
	 * rename entry ensures. A bitmap is both shown and kept for DialogCallback; otherwise only the
	 * url is set.
	 */
	public void setImageInformation(Bitmap bitmap, String url) {
		if(bitmap != null) {
			mDialog.setLogo(bitmap);
			mBitmap = bitmap;
		} else mDialog.setLogoUrl(url);
	}
	
	private void onDataChanged(String query, int order) {
        mQuery = query;
        mOrder = order;
        // Loader id 1002 is the only id onLoadFinished handles. restartLoader drops the old query
        // so the new query and order apply.
        mLoaderManager.restartLoader(1002, null, this);
        if(shouldShowCart()) {
        	// The previous recount is cancelled so that only the newest one applies its counts to
        	// the bar.
        	if(mPrepareCartBarTask != null) mPrepareCartBarTask.cancel(true);
			mPrepareCartBarTask = new PrepareCartBarTask();
			mPrepareCartBarTask.execute();
        } else mCartBar.setVisibility(View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// An empty cursor has nothing to open or cross.
		if(mAdapter.getCursor().getCount() == 0) return;
		// List positions include the header row, so the header count is subtracted to reach the
		// cursor row. Tapping the header gives -1, and the move fails.
		if(!mAdapter.getCursor().moveToPosition(position - mListView.getHeaderViewsCount())) return;
		ListItem listItem = ListItem.fromListsActivityCursor(mAdapter.getCursor());
		if(!mShouldPickItems) {
			// Taps at or left of the threshold open the item's screen with the row id; taps
			// further right toggle the crossed flag.
			if(mXPositionOnClick <= mCrossedLayoutPosition) {
	        	Intent intent = new Intent(mActivity, ListItemActivity.class);
	            intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
	            intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
	            intent.putExtra("fr.drasaria.beamy.extra.LIST_ITEM_ID", id);
	            intent.putExtra("fr.drasaria.beamy.extra.LIST_UUID", mListUuid);
	            mActivity.startActivity(intent);
			} else {
				// Hidden items with quantity 0 can't be crossed, and a row already animated since
				// the last load is skipped.
				if(!mAnimatedUuid.contains(listItem.uuid) && listItem.quantity > 0) {
					mAnimatedUuid.add(listItem.uuid);
					View v = ((HeadedItemView)view).getContentView();
					// The real row is hidden while a bitmap copy slides away, so it looks like the
					// item is leaving its place.
					v.setVisibility(View.INVISIBLE);
					animateView(v, !listItem.crossed);
					// After the list reloads, the sort in onCreateLoader places the row according
					// to its new crossed flag.
					ListItem.updateCrossed(listItem.uuid, !listItem.crossed, mActivity);
					if(!listItem.crossed) {
						// The floating header is only needed once the list header has scrolled out
						// of view. Its counts come from the copies, which are incremented here
						// ahead of the next recount. Uncrossing doesn't change it.
						if(mListView.getFirstVisiblePosition() > 0) {
							mCartInfoHeader2.update(++mCrossedItemsCountCopy, mItemsCountCopy);
							mCartInfoHeader2.show();
						}
						// Crossing an item also posts a cart trace for its resource.
						PrixingApplication.getInstance().getApiRunner()
								.postTrace(listItem.resourceType, listItem.resourceId, "cart");
					}
				}
			}
		}
	}
	
	/**
	 * Slides a snapshot of the view down to the bottom of the fragment layout when crossing, or up
	 * toward the top of the screen when uncrossing. The snapshot fades to 30 % over 500 ms.
	 */
	private void animateView(View view, boolean crossed) {
		Bitmap bmp = ImageUtils.getBitmapFromView(view);
        int location[] = new int[2];
        view.getLocationOnScreen(location);
		
        ViewGroup layout = (ViewGroup) mActivity.findViewById(R.id.layout);
        int location2[] = new int[2];
        layout.getLocationOnScreen(location2);
		
        ImageView mImageView = new ImageView(mActivity);
		// The snapshot keeps the row's size and sits at the row's vertical offset inside the
		// layout, so it starts exactly over the hidden row.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());
		layoutParams.gravity = Gravity.TOP;
	    layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_large);
	    layoutParams.topMargin = location[1] - location2[1];
	    
	    mImageView.setImageBitmap(bmp);
	    layout.addView(mImageView, layoutParams);
		
		// Crossed items slide to the bottom of the layout, uncrossed ones to the top
		AnimationSet animSet = new AnimationSet(false);
		// Example: the layout is at screen y 100 and 1000 tall, and the row is at y 400. Crossing
		// moves the snapshot by 700, putting its top at the layout's bottom edge. Uncrossing moves
		// it by -400, to screen y 0.
		Animation translate = new TranslateAnimation(0, 0, 0, crossed ? layout.getHeight()+location2[1]-location[1] : -location[1] );
		Animation alpha = new AlphaAnimation(1.0f, 0.3f);
		animSet.addAnimation(translate);
		animSet.addAnimation(alpha);
		
		animSet.setInterpolator(new DecelerateInterpolator());
        animSet.setDuration(500);
        animSet.setAnimationListener(new AnimationHelper.GoneAnimationListener(mImageView));
        mImageView.startAnimation(animSet);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView <?> parent, View view, int position, long id) {
		Cursor cursor = mAdapter.getCursor();
		// Uses the same header offset as onItemClick. Returning false on a bad position leaves the
		// long press unhandled.
		if(!cursor.moveToPosition(position - mListView.getHeaderViewsCount())) return false;
		// Columns are read by index, so the indexes must match the columns returned for
		// CONTENT_WITH_ALL_URI. Column 15 gives the uuid, column 10 is zero for hidden items, and
		// column 2 holds the item type.
		final String uuid = cursor.getString(15);
		final boolean hidden = cursor.getInt(10) == 0;
		// GenericItem rows get a third entry that replaces the item by scanning; other types only
		// get delete and show/hide.
		final CharSequence[] items = new CharSequence[TextUtils.equals("GenericItem", cursor.getString(2)) ? 3 : 2 ];
		items[0] = getString(R.string.list_item_quickmenu_delete);
		items[1] = hidden ? getString(R.string.list_item_quickmenu_show) : getString(R.string.list_item_quickmenu_hide);
		if(items.length == 3) items[2] = getString(R.string.list_item_quickmenu_scan_replace);
		
		HoloDialogBuilder builder = new HoloDialogBuilder(mActivity);
	    builder.setTitle(R.string.action);
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	switch (which) {
				case 0:
					ListItem.delete(uuid, mActivity);
					break;
				case 1:
					// Showing sets the quantity to 1 and hiding sets it to 0. Quantity 0 also
					// keeps a row out of the cart counts and out of crossing.
					if(hidden) ListItem.updateQuantity(uuid, 1, null, mActivity);
					else ListItem.updateQuantity(uuid, 0, null, mActivity);
					break;
				case 2:
					// The uuid is stored on the activity before the scan starts, because the scan
					// result with code 4390 comes back to the activity rather than here.
					mActivity.setSelectedItemUuid(uuid);
					Intent intent = new Intent(mActivity, ScanActivity.class);
				    intent.putExtra("pick_item", "true");
				    mActivity.startActivityForResult(intent, 4390);
					break;
				}
	        }
	    });
	    builder.show();
		
		return true;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Builds the filtered, sorted query for loader 1002 from mListUuid, mQuery and mOrder. The
		// #TITLE# token is passed to the provider unchanged, in both the sort and the filter.
		String sortOrder = ""; String selection = ""; String[] selectionArgs;
		ArrayList<String> argsList = new ArrayList<String>();
		argsList.add(mListUuid);

		// Crossed items always come last, most recently crossed first
		switch (mOrder) {
		case 2:
			sortOrder = "CASE crossed WHEN 1 THEN -ListItems.updated_at ELSE #TITLE# END AS my_order";
			break;
		case 3:
			sortOrder = "CASE crossed WHEN 1 THEN -ListItems.updated_at ELSE Categories.absolute_rank END AS my_order";
			break;
		default:
			// Order 1, and any unknown value, sorts by creation time.
			sortOrder = "CASE crossed WHEN 1 THEN -ListItems.updated_at ELSE ListItems.created_at END AS my_order";
			break;
		}
		
		if (!TextUtils.isEmpty(mQuery)) {
			ArrayList<String> queries = new ArrayList<String>();
			
			// Each whitespace-separated word must appear in the title. For example, "red milk"
			// adds two LIKE clauses, with %red% and %milk%, joined by AND. A leading space
			// produces an empty first word, whose %% matches every title.
			String[] strings = mQuery.split("\\s+");
			for (String string : strings) {
				string = "%" + string + "%";
				queries.add("#TITLE# LIKE ?");
				argsList.add(string);
			}
			selection = "ListItems.list_uuid=? AND ListItems.deleted=0 AND "+TextUtils.join(" AND ", queries);
		} else selection = "ListItems.list_uuid=? AND ListItems.deleted=0";
		// The list uuid was added first, so it matches the first ? in the selection.
		selectionArgs = argsList.toArray(new String[argsList.size()]);
		
		return new CursorLoader(mActivity, PrixingContract.ListItems.CONTENT_WITH_ALL_URI, null, selection, selectionArgs, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {		
		switch (loader.getId()) {
		case 1002:
			// Name and time orders share the plain adapter, and category order uses the grouped
			// one. The adapter is only replaced when its class must change; other values keep the
			// current adapter.
			switch (mOrder) {
			case 2:
				if(!(mAdapter instanceof ListItemsCartNormalAdapter)) {
					mAdapter = new ListItemsCartNormalAdapter(mActivity);
					mListView.setAdapter(mAdapter);
				}
				break;
			case 3:
				if(!(mAdapter instanceof ListItemsCartCategoryAdapter)) {
					mAdapter = new ListItemsCartCategoryAdapter(mActivity);
					mListView.setAdapter(mAdapter);
				}
				break;
			case 1:
				if(!(mAdapter instanceof ListItemsCartNormalAdapter)) {
					mAdapter = new ListItemsCartNormalAdapter(mActivity);
					mListView.setAdapter(mAdapter);
				}
				break;
			default:
				break;
			}
			
			if(data == null || data.getCount() == 0) mStatefulView.setState(StatefulView.State.Empty);
			else mStatefulView.setState(StatefulView.State.Data);
			
			// A new cursor starts a new round of tap animations.
			mAnimatedUuid.clear();
			mAdapter.swapCursor(data);
			// The restored position is applied once, on the first load after creation.
			if (mPosition != INVALID_POSITION) {
				mListView.setSelection(mPosition);
				mPosition = INVALID_POSITION;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	@Override
	public void onSearchQueryChanged(String query) {
		// A new query keeps the current order.
		onDataChanged(query, mOrder);
	}
	
	@Override
	public void reloadData() {
		// Called through ListsActivityUpdatableFragment to reload with the current query and
		// order.
		onDataChanged(mQuery, mOrder);
	}
	
	@Override
	public void setLoading(boolean isLoading) {
		// Does nothing while mRefreshItem is null.
		if(mRefreshItem != null) mRefreshItem.setLoading(isLoading);
	}
	
	public void onSyncStateChanged(SynchronizationManager.SyncState syncState) {
		// Each list sync phase shows the bar with its own text, and ListsIdle hides it. Any other
		// state leaves the bar as it is.
		if(SynchronizationManager.SyncState.SyncingListItems == syncState) {
			showSyncBar(getString(R.string.sync_lists));
		} else if(SynchronizationManager.SyncState.SyncingListsProducts == syncState) {
			showSyncBar(getString(R.string.sync_products));
		} else if(SynchronizationManager.SyncState.SyncingListsPromotions == syncState) {
			showSyncBar(getString(R.string.sync_promotions));
		} else if(SynchronizationManager.SyncState.SyncingListsOffers == syncState) {
			showSyncBar(getString(R.string.sync_offers));
		} else if(SynchronizationManager.SyncState.SyncingListsGenericItems == syncState) {
			showSyncBar(getString(R.string.sync_generic));
		} else if(SynchronizationManager.SyncState.SyncingListsPrices == syncState) {
			showSyncBar(getString(R.string.sync_prices));
		} else if(SynchronizationManager.SyncState.ListsIdle == syncState) {
			hideSyncBar();
		}
	}
	
	private void showSyncBar(String string) {
		mSyncBarText.setText(string);
		// The slide-in replays on every call, including when the bar is already visible and only
		// the text changes.
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.in_from_bottom);
		mSyncBar.startAnimation(animation);
		mSyncBar.setVisibility(View.VISIBLE);
	}
	
	private void hideSyncBar() {
		final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.out_to_bottom);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {mSyncBar.setVisibility(View.GONE);}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
		// Only a visible bar slides out. GONE is set when the animation ends, so the bar stays on
		// screen while it moves.
		if(mSyncBar.getVisibility() == View.VISIBLE) mSyncBar.startAnimation(animation);
	}
	
	public void onCheckIn() {
		// When checked in, the button is white with the shop name; otherwise it is red and asks
		// the user to choose a reference shop.
		final boolean isCheckedIn = mDeviceManager.isCheckedInShop();
		mShopInfo.setBackgroundResource(isCheckedIn ? R.drawable.btn_default_white : R.drawable.btn_default_red);
		mShopInfo.setTextColor(getResources().getColor(isCheckedIn ? R.color.light_grey : R.color.white));
		mShopInfo.setText(isCheckedIn ? mDeviceManager.getCheckedInShopName() : getString(R.string.choose_reference_shop));
	}
	
	/**
	 * Recounts the cart off the main thread, counting only items with quantity above 0. Results
	 * are kept in the task's own fields and applied in onPostExecute.
	 */
	private class PrepareCartBarTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * onPreExecute takes contentResolver on the main thread. If the fragment has no activity,
		 * it stays null and doInBackground returns false. The count fields here shadow the
		 * fragment's fields of the same names.
		 */
		private ContentResolver contentResolver;
		private int mMissingPricesCount, mCartSum, mItemsCount, mProductsCount, mCrossedItemsCount;

		@Override
		protected void onPreExecute() {
			mCartSum = 0;
			mItemsCount = 0;
			mProductsCount = 0;
			mCrossedItemsCount = 0;
			mMissingPricesCount = 0;
			if(getActivity() != null) contentResolver = getActivity().getContentResolver();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if(contentResolver == null) return false;
			// Only rows with quantity above 0 are counted, so hidden items stay out of every
			// total.
			String order = "CASE crossed WHEN 1 THEN -ListItems.updated_at ELSE ListItems.created_at END AS my_order";
            String selection = "ListItems.list_uuid=? AND ListItems.deleted=0 AND quantity>0";
            Cursor cursor = contentResolver.query(PrixingContract.ListItems.CONTENT_WITH_ALL_URI, null, selection, new String[] { mListUuid }, order);
            if (CursorUtils.moveToFirst(cursor) && !isCancelled()) {
                do {
                    // Falls back to the promotion price when no regular price is known
                    int price = cursor.getInt(12);
                    if(price == 0) price = cursor.getInt(18);
                    int quantity = cursor.getInt(10);
                    mItemsCount++;
                    // Column 14 equal to 1 marks a crossed item.
                    if(cursor.getInt(14) == 1) mCrossedItemsCount++;
                    // Offers are priced but kept out of the sum, and a price still 0 after the
                    // fallback counts as missing. Example: 3 × 150 plus 1 × 200 gives 650, an
                    // Offer at 100 adds nothing, and an unpriced row raises the missing count to
                    // 1.
                    if(price > 0) {
                    	if(!TextUtils.equals(cursor.getString(2), "Offer")) {
                    		mCartSum += quantity*price;
                    	}
                    } else mMissingPricesCount++;
                    if(TextUtils.equals(cursor.getString(2), "Product")) {
                    	mProductsCount++;
                    }
                } while (cursor.moveToNext() && !isCancelled());
            }
            CursorUtils.closeQuietly(cursor);
            // A cancel during the loop leaves partial counts; the false result keeps them from
            // being shown.
            return !isCancelled();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				// The copies seed the floating header's counts that onItemClick uses.
				mCrossedItemsCountCopy = mCrossedItemsCount;
				mItemsCountCopy = mItemsCount;
				mCartInfoHeader1.update(mCrossedItemsCount, mItemsCount);
				// An empty cart hides the bar.
				if(mItemsCount == 0) mCartBar.setVisibility(View.GONE);
				else {
					mTotal.setText(FormatUtils.getValueFormat(mCartSum));
					mCartBar.setVisibility(View.VISIBLE);
				}
				if (mMissingPricesCount > 0) {
					mInfo.setText(getResources().getQuantityString(R.plurals.missing_prices_count, mMissingPricesCount, mMissingPricesCount));
					mSeekBar.setVisibility(View.VISIBLE);
				} else {
					mInfo.setText(null);
					mSeekBar.setVisibility(View.GONE);
				}
                // Secondary progress fills the whole bar and primary progress shows the priced
                // share: 5 items with 1 missing price give 4 of 5.
                mSeekBar.setMax(mItemsCount);
                mSeekBar.setSecondaryProgress(mItemsCount);
                mSeekBar.setProgress(mItemsCount-mMissingPricesCount);
				// Check-out is offered only when every counted item is crossed and there is at
				// least one item.
				if(mCrossedItemsCount == mItemsCount && mItemsCount > 0) mCheckOutView.show();
				else mCheckOutView.hide();
			}
		}
	}
	
	/**
	 * Writes the list's items with quantity above 0 as plain text, grouped under category
	 * headings, and hands the text to a share chooser.
	 */
	private class ExportListTask extends AsyncTask<Void, Void, Boolean> {
		StringBuilder mBuilder;
		@Override
		protected void onPreExecute() {
			mBuilder = new StringBuilder();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// Sorting by category rank places items of the same category next to each other, so
			// the heading check below adds a heading when the category changes.
			String order = "CASE crossed WHEN 1 THEN -ListItems.updated_at ELSE Categories.absolute_rank END AS my_order";
            String selection = "ListItems.list_uuid=? AND ListItems.deleted=0 AND quantity>0";
            Cursor cursor = ListItemsFragment.this.getActivity().getContentResolver().query(PrixingContract.ListItems.CONTENT_WITH_ALL_URI, null, selection, new String[] { mListUuid }, order);
            if (CursorUtils.moveToFirst(cursor)) {
            	String lastCategory = null; String currentCategory;
                do {
                    int price = cursor.getInt(12);
                    if(price == 0) price = cursor.getInt(18);
                    int quantity = cursor.getInt(10);
                    String details = cursor.getString(11);
                    String comments = cursor.getString(17);
                    currentCategory = Category.extractFirstElementOfPath(cursor.getString(9));
                    // A heading is added when the category changes; items with no category
                    // continue under the previous heading.
                    if(!TextUtils.equals(currentCategory, lastCategory) && currentCategory != null) {
                    	lastCategory = currentCategory;
                    	// Headings are upper-cased with French locale rules and set off by blank
                    	// lines.
                    	mBuilder.append("\n"+lastCategory.toUpperCase(Locale.FRANCE)+"\n");
                    }
                    mBuilder.append("- "+cursor.getString(3));
                    // Details take precedence over the quantity, and a quantity of 1 is left out.
                    // For example, a row with empty details and quantity 2 reads "- Title - 2".
                    if(!TextUtils.isEmpty(details)) mBuilder.append(" - "+details);
                    else if(quantity > 1) mBuilder.append(" - "+quantity);
                    if(!TextUtils.isEmpty(comments)) mBuilder.append(", "+comments);
                    // Unpriced items get no price; column 13 is passed along to the price format.
                    if(price > 0) mBuilder.append(" - "+FormatUtils.getValueFormat(price, cursor.getString(13)));
                    mBuilder.append("\n");
                } while (cursor.moveToNext() && !isCancelled());
            }
            CursorUtils.closeQuietly(cursor);
            return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// The subject is the checked-in list name from DeviceManager.
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, DeviceManager.get(mActivity).getCheckedInListName());
			sendIntent.putExtra(Intent.EXTRA_TEXT, mBuilder.toString());
			mActivity.startActivity(Intent.createChooser(sendIntent, getString(R.string.list_items_export_list)));
		}
	}
}
