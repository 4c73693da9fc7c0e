/*
 * Lists shops in two tabs, nearby and favorites. It forwards location updates, search text, filter
 * changes and data reloads to whichever tab fragment implements ShopsActivityUpdatableFragment.
 * Intent extras read in onCreate can switch on a pick mode, where tapping a shop checks in or
 * returns the shop id as the result instead of opening the shop screen. Adding a shop runs a chain
 * picker and then a shop editor, linked through request codes in onActivityResult. The location
 * listener is held only between onResume and onPause, and shops are synced on resume and on every
 * location change when the sync manager asks for it.
 */
package fr.drasaria.android.prixing;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.dialog.CategoriesFilterDialog;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.model.List;
import fr.drasaria.android.prixing.widget.PopupMenu;
import fr.drasaria.android.prixing.widget.PopupMenuItem;
import fr.drasaria.android.prixing.widget.SearchView;
import fr.drasaria.android.prixing.widget.titlebar.TabManager;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.R;

import java.util.ArrayList;

public class ShopsActivity extends BaseActivity implements PopupMenu.OnPopupMenuItemClickListener, SearchView.OnQueryListener,
		ShopsFavoritesFragment.OnShopsFavoritesFragmentListener, ShopsProximityFragment.OnShopsProximityFragmentListener,
		TabManager.OnTabChangedListener, LocatorManager.OnLocationChangedListener {

	public static final String EXTRA_PICKED_SHOP_ID = "fr.drasaria.beamy.extra.PICKED_SHOP_ID";
	public static final String EXTRA_SHOULD_PICK_SHOP = "fr.drasaria.beamy.extra.SHOULD_PICK_SHOP";
	public static final String EXTRA_SHOULD_CHECK_IN = "fr.drasaria.beamy.extra.SHOULD_CHECK_IN";
	public static final String EXTRA_SHOW_CHECKOUT_BAR = "fr.drasaria.beamy.extra.SHOW_CHECKOUT_BAR";
	public static final String EXTRA_LIST_UUID = "fr.drasaria.beamy.extra.LIST_UUID";

	private static final String FRAGMENT_PROXIMITY = "fragment:proximity";
	private static final String FRAGMENT_FAVORITES = "fragment:favorites";

	/**
	 * Request codes that tell onActivityResult which child screen returned.
	 */
	private static final int FROM_CHAIN_PICKER = 101;
	private static final int FROM_EDIT_SHOP = 102;

	public static final int LOADER_PROXIMITY = 1;
	public static final int LOADER_FAVORITES = 2;

	private SearchView mSearchView;

	private TabManager mTabManager;

	/**
	 * Popup item ids passed to PopupMenuItem.createItem and matched again in
	 * onPopupMenuItemClicked.
	 */
	private static final int POP_UP_SHOW_MAP_SHOPS = 201;
	private static final int POP_UP_ADD_SHOP = 202;

	private LocatorManager mLocatorManager;
	private SynchronizationManager mSynchronizationManager;

	/**
	 * Set once from intent extras in onCreate; they decide what onShopClicked, the title bar items
	 * and the edit-shop result do.
	 */
	private boolean mPickShopMode;
	private boolean mShowCheckoutBar;
	private boolean mShouldCheckIn;

	/**
	 * When present, check-in and check-out also store the chosen shop id, 0 for none, on the list
	 * with this uuid.
	 */
	private String mListUuid;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPickShopMode = getIntent().getBooleanExtra(EXTRA_SHOULD_PICK_SHOP, false);
		mShowCheckoutBar = getIntent().getBooleanExtra(EXTRA_SHOW_CHECKOUT_BAR, false);
		mShouldCheckIn = getIntent().getBooleanExtra(EXTRA_SHOULD_CHECK_IN, false);

		mListUuid = getIntent().getStringExtra(EXTRA_LIST_UUID);

		setHostContentView(R.layout.shops_activity);

		mLocatorManager = (LocatorManager) getPrixingService("prixing:locator");
		mSynchronizationManager = (SynchronizationManager) getPrixingService("prixing:sync");

		// The tags given here let the filter dialog find each tab's fragment later through
		// findFragmentByTag.
		mTabManager = new TabManager(this, R.id.view_pager);
		mTabManager.addTab(getTitleBar().newTab().setText(R.string.nearby), FRAGMENT_PROXIMITY, ShopsProximityFragment.class);
		mTabManager.addTab(getTitleBar().newTab().setText(R.string.favorites), FRAGMENT_FAVORITES, ShopsFavoritesFragment.class);
		mTabManager.setOnTabChangedListener(this);

		sendView("Magasins - Liste magasins à proximité");

		final FrameLayout checkoutBar = (FrameLayout) findViewById(R.id.checkout_bar);
		// The checkout bar is shown only when the caller asked for it; its button checks out and
		// closes the screen.
		checkoutBar.setVisibility(mShowCheckoutBar ? View.VISIBLE : View.GONE);

		final FrameLayout btnCheckout = (FrameLayout) findViewById(R.id.btn_checkout);
		btnCheckout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				checkOut();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so location callbacks arrive only while the
		// activity is resumed.
		mLocatorManager.registerLocationChangedListener(this);
		syncShopsIfNecessary();
	}

	@Override
	public void onPause() {
		super.onPause();
		mLocatorManager.unregisterLocationChangedListener(this);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case FROM_CHAIN_PICKER: {
				if (RESULT_OK == resultCode) {
					final Intent intent = new Intent(this, ShopEditActivity.class);
					intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
					// A missing chain id arrives as -1 and is passed on unchanged to the shop
					// editor.
					final long chainId = data.getLongExtra("fr.drasaria.beamy.extra.CHAIN_ID", -1L);
					intent.putExtra("fr.drasaria.beamy.extra.CHAIN_ID", chainId);
					// Starting the editor with FROM_EDIT_SHOP makes its result land in the next
					// case.
					startActivityForResult(intent, FROM_EDIT_SHOP);
				}
			}
				break;
			case FROM_EDIT_SHOP:
				if (resultCode == RESULT_OK) {
					// In pick mode the new shop is checked in right away; a missing shop id reads
					// as 0, which checkIn treats as a check-out.
					if (mPickShopMode) {
						checkIn(data.getLongExtra("fr.drasaria.beamy.extra.SHOP_ID", 0));
					} else {
						// Outside pick mode only the visible tab is reloaded so that it reflects
						// the edit.
						final Fragment fragment = mTabManager.getActiveFragment();
						if (fragment instanceof ShopsActivityUpdatableFragment) {
							((ShopsActivityUpdatableFragment) fragment).reloadData();
						}
					}
				}
				break;
		}
	}

	@Override
	public boolean onCreateTitleBarItems(final TitleBar bar) {
		bar.add(R.id.tb_search, TitleBarItem.Type.Search);
		bar.add(R.id.tb_filter, TitleBarItem.Type.Filter);
		// Without the overflow item in pick mode, the map and add-shop actions cannot be reached
		// from the title bar.
		if (!mPickShopMode) {
			bar.add(R.id.tb_more, 0, R.drawable.ic_tb_more_overflow);
		}
		return true;
	}

	@Override
	public boolean onTitleBarItemSelected(final TitleBarItem item) {
		switch (item.getId()) {
			case R.id.tb_search: {
				enterSearchUi();
				break;
			}
			case R.id.tb_filter: {
				final CategoriesFilterDialog dialog = new CategoriesFilterDialog(this, 201388L, "prefs:filters:shops_categories");
				dialog.setOnConfirmClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						ShopsActivityUpdatableFragment fragment;

						// Both tab fragments are told about the new filters, not only the active
						// one; a null result means that tab's fragment does not exist yet.
						fragment = (ShopsActivityUpdatableFragment) mTabManager.findFragmentByTag(FRAGMENT_PROXIMITY);
						if (fragment != null) {
							fragment.onFiltersChanged();
						}

						fragment = (ShopsActivityUpdatableFragment) mTabManager.findFragmentByTag(FRAGMENT_FAVORITES);
						if (fragment != null) {
							fragment.onFiltersChanged();
						}

						dialog.dismiss();
					}
				});
				dialog.show();
				sendView("Magasins - Filtres");
				break;
			}
			case R.id.tb_more: {
				final PopupMenu popup = new PopupMenu(this, getTitleBar().getViewForItem(item));
				popup.setOnPopupMenuItemClickListener(this);
				final ArrayList<PopupMenuItem> popupItems = new ArrayList<PopupMenuItem>();
				if (!mPickShopMode) {
					popupItems.add(PopupMenuItem.createItem(POP_UP_SHOW_MAP_SHOPS, getString(R.string.show_map)));
				}
				popupItems.add(PopupMenuItem.createItem(POP_UP_ADD_SHOP, getString(R.string.shop_new)));
				popup.setPopupMenuItems(popupItems.toArray(new PopupMenuItem[popupItems.size()]));
				popup.show();
				break;
			}
			default: {
				return super.onTitleBarItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public void onDataChanged(final Bundle params) {
		super.onDataChanged(params);
		// 7: shops data changed
		if (params.getInt("fr.drasaria.android.prixing.extra.DATA_CHANGED") == 7) {
			// Only the active tab reloads here; the other tab reloads when it is selected, through
			// onTabSelected.
			final Fragment fragment = mTabManager.getActiveFragment();
			if (fragment instanceof ShopsActivityUpdatableFragment) {
				((ShopsActivityUpdatableFragment) fragment).reloadData();
			}
		}
	}

	@Override
	public void onPopupMenuItemClicked(final PopupMenu popupMenu, final int position, final int id) {
		switch (id) {
			case POP_UP_SHOW_MAP_SHOPS: {
				startActivity(new Intent(this, ShopsMapActivity.class));
				break;
			}
			case POP_UP_ADD_SHOP: {
				addShop();
				break;
			}
		}
		// The popup is dismissed for any id, including ids that no case handles.
		popupMenu.dismiss();
	}

	@Override
	public boolean onBack() {
		// The base class handles the back press first; only if it declines does an open search UI
		// close and consume it.
		if (super.onBack()) return true;
		if (mSearchView != null) {
			exitSearchUi();
			return true;
		}
		return false;
	}

	@Override
	public void onLocationChanged(final Location location) {
		final Fragment fragment = mTabManager.getActiveFragment();
		if (fragment instanceof ShopsActivityUpdatableFragment) {
			((ShopsActivityUpdatableFragment) fragment).onLocationChanged(location);
		}
		// Each location update also rechecks whether shops need syncing.
		syncShopsIfNecessary();
	}

	@Override
	public void onQueryTextChange(final SearchView view, final String query) {
		final Fragment fragment = mTabManager.getActiveFragment();
		if (fragment instanceof ShopsActivityUpdatableFragment) {
			((ShopsActivityUpdatableFragment) fragment).onSearchQueryChanged(query);
		}
	}

	@Override
	public boolean onQueryTextSubmit(final SearchView view, final String query) {
		// Returning true consumes the submission without acting on it; filtering happens on each
		// text change through onQueryTextChange.
		return true;
	}

	@Override
	public void onShopProximityClicked(final long id, final String reference) {
		onShopClicked(id);
	}

	@Override
	public void onShopProximityStartLoading() {
		// The loading state reaches only the search view, so it has no visible effect while the
		// search UI is closed.
		setLoading(true);
	}

	@Override
	public void onShopProximityStopLoading() {
		setLoading(false);
	}

	@Override
	public void onShopFavoriteClicked(final long id, final String reference) {
		onShopClicked(id);
	}

	@Override
	public void onTabSelected(final TitleBar.Tab tab) {
		// Selecting a tab reloads the fragment that just became active and reports a screen name
		// that matches its type.
		final Fragment fragment = mTabManager.getActiveFragment();
		if (fragment instanceof ShopsActivityUpdatableFragment) {
			((ShopsActivityUpdatableFragment) fragment).reloadData();
		}

		if (fragment instanceof ShopsFavoritesFragment) {
			sendView("Magasins - Liste favoris");
		} else if (fragment instanceof ShopsProximityFragment) {
			sendView("Magasins - Liste magasins à proximité");
		}
	}

	@Override
	public void onTabUnselected(final TitleBar.Tab tab) {}

	@Override
	public void onTabReselected(final TitleBar.Tab tab) {}

	private void onShopClicked(final long id) {
		// In pick mode the screen always finishes after a tap. With check-in requested it checks
		// in; otherwise it returns the id under EXTRA_PICKED_SHOP_ID with RESULT_OK.
		if (mPickShopMode) {
			if (mShouldCheckIn) {
				checkIn(id);
			} else {
				final Intent result = new Intent();
				result.putExtra(EXTRA_PICKED_SHOP_ID, id);
				setResult(RESULT_OK, result);
			}
			finish();
		} else {
			final Intent intent = new Intent(this, ShopActivity.class);
			intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
			intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
			intent.putExtra("fr.drasaria.beamy.extra.SHOP_ID", id);
			startActivity(intent);
		}
	}

	private void checkIn(final long id) {
		// An id of 0 means no shop, so it checks out instead; the list, if any, receives the same
		// id, 0 included.
		if (id != 0) {
			DeviceManager.get(this).checkInShop(id);
		} else {
			DeviceManager.get(this).checkOutShop();
		}
		if (mListUuid != null) {
			List.updateShopId(mListUuid, id, getBaseContext());
		}
	}

	private void checkOut() {
		DeviceManager.get(this).checkOutShop();
		if (mListUuid != null) {
			List.updateShopId(mListUuid, 0, getBaseContext());
		}
		finish();
	}

	private void setLoading(final boolean loading) {
		if (mSearchView != null) {
			mSearchView.setLoading(loading);
		}
	}

	private void addShop() {
		// The chain picker opens only when checkForConfirmedUser returns true.
		if (UserManager.get(this).checkForConfirmedUser(this)) {
			final Intent intent = new Intent(this, ChainsListActivity.class);
			intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
			intent.putExtra(ChainsListActivity.EXTRA_NO_CHAIN_TEXT, getString(R.string.magasin_independant_autre));
			startActivityForResult(intent, FROM_CHAIN_PICKER);
			sendView("Magasins - Edition - Liste enseignes");
		}
	}

	private void syncShopsIfNecessary() {
		// Syncing depends on the sync manager's own decision for the "shops" objects, so callers
		// may invoke this freely on resume and on each location change.
		if (mSynchronizationManager.shouldSynchronizeObjects("shops")) {
			mSynchronizationManager.syncShops();
		}
	}

	private void enterSearchUi() {
		// A new SearchView replaces the title bar content each time. A non-null mSearchView is
		// what onBack and setLoading read as the search mode being open.
		mSearchView = new SearchView(this);
		mSearchView.setLoadingIndicatorEnabled(true);
		mSearchView.setQueryHint(getString(R.string.search_shops));
		mSearchView.setOnQueryListener(this);
		mSearchView.setSubmitButtonEnabled(false);
		getTitleBar().setCustomView(mSearchView);
		mSearchView.requestFocus();
	}

	private void exitSearchUi() {
		getTitleBar().setCustomView(null);
		// Sending a null query lets the active fragment drop its search filter before the field is
		// cleared.
		onQueryTextChange(mSearchView, null);
		mSearchView = null;
	}

	/**
	 * Builds a string from three fields of an address: first line, zip code and city name.
	 * Also works when one or two of these three fields are null
	 * 
	 * @param address1
	 * @param city
	 * @param zipCode
	 * @return a string containing the full address.
	 */
	public static String buildShopFullAddress(final String address1, final String city, final String zipCode) {
		// Line breaks and spaces are added only between parts that are present. With address1 "A",
		// city "C" and zip "Z" the result is "A\nC Z"; with "A", null and "Z" it is "A\nZ". If all
		// three are null or empty, the result has no characters.
		final StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(address1)) {
			sb.append(address1);
			if (!TextUtils.isEmpty(city) || !TextUtils.isEmpty(zipCode)) {
				sb.append("\n");
			}
		}
		if (!TextUtils.isEmpty(city)) {
			sb.append(city);
		}
		if (!TextUtils.isEmpty(zipCode)) {
			if (!TextUtils.isEmpty(city)) {
				sb.append(" ");
			}
			sb.append(zipCode);
		}
		return sb.toString();
	}
}
