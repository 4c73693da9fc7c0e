/*
 * Shows the entries of one list (history, favorites, or another list given by uuid in the
 * arguments) in a ListView fed by a CursorLoader, and lets the user search, change the sort order,
 * refresh history, open a product or remove an entry. onCreate settles the sort order from
 * preferences and arguments. onResume, each search change, each sort choice and reloadData all go
 * through onDataChanged, which restarts loader 1004. onCreateLoader builds the query from mQuery
 * and mOrder, and onLoadFinished picks an adapter type matching mOrder before swapping in the
 * cursor. In pick mode, a tap returns the entry's uuid to the caller, and the add button copies
 * checked entries into the checked-in list.
 */
package fr.drasaria.android.prixing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.drasaria.android.prixing.adapter.ListItemsAdapter;
import fr.drasaria.android.prixing.adapter.ListItemsCategoryAdapter;
import fr.drasaria.android.prixing.adapter.ListItemsLocationAdapter;
import fr.drasaria.android.prixing.adapter.ListItemsNameAdapter;
import fr.drasaria.android.prixing.adapter.ListItemsTimeAdapter;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.ContentManager;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.model.List;
import fr.drasaria.android.prixing.model.ListItem;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.android.prixing.widget.PopupMenu;
import fr.drasaria.android.prixing.widget.PopupMenuItem;
import fr.drasaria.android.prixing.widget.SearchView;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ListHistoryOrFavoriteFragment extends PrixingFragment<Void> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, PopupMenu.OnPopupMenuItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, ListsActivity.ListsActivityUpdatableFragment, SearchView.OnQueryListener {
	
	/**
	 * Preference key for the chosen sort order; one key serves every list, so onCreate corrects
	 * the stored order when it doesn't fit the current list or mode.
	 */
	private static final String LIST_ITEMS_PREFERED_ORDER = "lists:loader:history";
	private static final String POSITION = "position";
	/**
	 * Sentinel for mPosition meaning there is no scroll position waiting to be restored.
	 */
	private static final int INVALID_POSITION = -1;

	// Sort orders
	private static final int Time = 1;
	/**
	 * The sort ids Time through Location double as popup menu item ids, so onPopupMenuItemClicked
	 * can store the clicked id directly as mOrder; Location is only offered for history.
	 */
	private static final int Name = 2;
	private static final int Category = 3;
	private static final int Location = 4;

	private FragmentActivity mActivity;
	private LoaderManager mLoaderManager;
	private SharedPreferences mPreferences;

	private ListItemsAdapter mAdapter;
	private ListView mListView;
	private StatefulView mStatefulView;
	private TitleBarItem mRefreshItem;
	private SearchView mSearchView;

	/**
	 * First visible row to restore after the next load; reset to INVALID_POSITION once applied.
	 */
	private int mPosition;
	private String mListUuid;
	/**
	 * True when the fragment is opened to choose entries rather than to browse; it disables the
	 * title bar items and changes what a tap does.
	 */
	private boolean mShouldPickItems;
	private int mOrder;
	private String mQuery;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = getActivity();
		mLoaderManager = mActivity.getSupportLoaderManager();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// Time is the fallback when no order has been saved yet.
		mOrder = mPreferences.getInt(LIST_ITEMS_PREFERED_ORDER, Time);

		// mPosition is only read back here, from the value onSaveInstanceState stored.
		if (savedInstanceState != null) {
			mPosition = savedInstanceState.getInt(POSITION, INVALID_POSITION);
		}

		Bundle extras = getArguments();
		if (extras != null) {
			mListUuid = extras.getString("arg:listUuid");
			mShouldPickItems = extras.getBoolean("arg:shouldPickItems");
		}

		// Location sorting is offered only for history, so a stored Location order is turned into
		// Time for any other list.
		if (!List.isHistory(mListUuid) && (mOrder == Location)) {
			mOrder = Time;
		}
		// Pick mode ignores the stored order: history uses Time, and any other list uses Category.
		if (mShouldPickItems) {
			mOrder = List.isHistory(mListUuid) ? Time : Category;
		}

		setHasTitleBarItems(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Brings the refresh item's spinner in line with a sync that may already be running, then
		// reloads with the current query and order.
		onSyncStateChanged(SynchronizationManager.get(getActivity()).getSyncState());

		onDataChanged(mQuery, mOrder);

		// The default empty-state texts and image are replaced only for the list whose uuid is
		// "__favorites".
		if (TextUtils.equals(mListUuid, "__favorites")) {
			mStatefulView.setEmptyTitle(getString(R.string.no_list_favorite_title));
			mStatefulView.setEmptySubtitle(getString(R.string.no_list_favorite_subtitle));
			mStatefulView.setEmptyImageResource(R.drawable.ic_empty_favorites);
		}
	}

	public void onSyncStateChanged(SynchronizationManager.SyncState state) {
		// Only the list-item and list-product sync states count as loading; any other state clears
		// the spinner.
		boolean isLoading = (SynchronizationManager.SyncState.SyncingListItems == state) || (SynchronizationManager.SyncState.SyncingListsProducts == state);
		setLoading(isLoading);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// mListView must already exist here; the saved row becomes mPosition in onCreate after
		// recreation.
		outState.putInt(POSITION, mListView.getFirstVisiblePosition());
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_history_fragment, container, false);

		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setFastScrollEnabled(true);

		mStatefulView = (StatefulView) view.findViewById(R.id.state);

		// The add button is made visible only in pick mode, where it commits the checked entries.
		if (mShouldPickItems) {
			view.findViewById(R.id.btn_add).setVisibility(View.VISIBLE);
			view.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					addItemsToCurrentList();
				}
			});
		}

		return view;
	}

	@Override
	public boolean onCreateTitleBarItems(TitleBar titleBar) {
		// Pick mode gets no title bar items; refresh exists only for history, which is why
		// mRefreshItem can stay null.
		if (!mShouldPickItems) {
			titleBar.add(R.id.tb_search, TitleBarItem.Type.Search);
			titleBar.add(R.id.tb_sort, TitleBarItem.Type.Sort);
			if (List.isHistory(mListUuid)) {
				mRefreshItem = titleBar.add(R.id.tb_refresh, TitleBarItem.Type.Refresh);
			}
		}
		return true;
	}

	@Override
	public boolean onTitleBarItemSelected(TitleBarItem item) {
		switch (item.getId()) {
			case R.id.tb_refresh:
				// History sync is offered only when checkForConfirmedUser returns true.
				if (UserManager.get(mActivity).checkForConfirmedUser((BaseActivity) mActivity)) {
					scanHistoryDialog();
				}
				break;
			case R.id.tb_search:
				enterSearchUi();
				break;
			case R.id.tb_sort:
				// The popup is anchored on the sort item's view, and the radio item matching
				// mOrder is shown as checked.
				PopupMenu popupMenu = new PopupMenu(mActivity, getPrixingActivity().getTitleBar().getViewForItem(item));
				popupMenu.setOnPopupMenuItemClickListener(this);
				if (List.isHistory(mListUuid)) {
					popupMenu.setPopupMenuItems(
						PopupMenuItem.createRadioItem(Time, getString(R.string.order_time), mOrder == Time),
						PopupMenuItem.createRadioItem(Name, getString(R.string.order_name), mOrder == Name),
						PopupMenuItem.createRadioItem(Category, getString(R.string.order_category), mOrder == Category),
						PopupMenuItem.createRadioItem(Location, getString(R.string.order_location), mOrder == Location)
					);
				} else {
					popupMenu.setPopupMenuItems(
						PopupMenuItem.createRadioItem(Time, getString(R.string.order_time), mOrder == Time),
						PopupMenuItem.createRadioItem(Name, getString(R.string.order_name), mOrder == Name),
						PopupMenuItem.createRadioItem(Category, getString(R.string.order_category), mOrder == Category)
					);
				}
				popupMenu.show();
				break;
		}
		return true;
	}

	/**
	 * Puts a search view in the title bar; its text changes reach onSearchQueryChanged, and a
	 * non-null mSearchView marks search mode for onBackPressed.
	 */
	private void enterSearchUi() {
		mSearchView = new SearchView(getActivity());
		mSearchView.setLoadingIndicatorEnabled(true);
		mSearchView.setQueryHint(getString(R.string.rechercher));
		mSearchView.setOnQueryListener(this);
		mSearchView.setSubmitButtonEnabled(true);
		getPrixingActivity().getTitleBar().setCustomView(mSearchView);

		mSearchView.requestFocus();
	}

	private void exitSearchUi() {
		// Passing a null query clears the filter, so the full list reloads before the view is
		// dropped.
		getPrixingActivity().getTitleBar().setCustomView(null);
		onQueryTextChange(mSearchView, null);
		mSearchView = null;
	}

	@Override
	public boolean onQueryTextSubmit(SearchView view, String query) {
		// "virtual keyboard search" button has been pressed, we don't need to do anything here
		return true;
	}

	@Override
	public void onQueryTextChange(SearchView view, String query) {
		onSearchQueryChanged(query);
	}

	@Override
	public boolean onBackPressed() {
		// Back first leaves search mode; returning false lets the host handle back otherwise.
		if (mSearchView != null) {
			exitSearchUi();
			return true;
		}
		return false;
	}

	@Override
	public void onPopupMenuItemClicked(PopupMenu popupMenu, int position, int id) {
		 // The id is one of the sort constants given to createRadioItem; it is saved as the shared
		 // preference and the list reloads with it.
		 mOrder = id;
		 mPreferences.edit().putInt(LIST_ITEMS_PREFERED_ORDER, mOrder).commit();
		 onDataChanged(mQuery, mOrder);

		 popupMenu.dismiss();
	}
	
	/**
	 * Stores query and order in fields because onCreateLoader reads the fields, not the loader
	 * arguments; restartLoader then drops the previous query's results.
	 */
	public void onDataChanged(String query, int order) {
		mQuery = query;
		mOrder = order;
		mLoaderManager.restartLoader(1004, null, this);
	}
	
	private void addItemsToCurrentList() {
		// The check map's keys are the ids passed to ListItem.find; only entries mapped to true
		// are added to the checked-in list, then the activity closes with RESULT_OK.
		HashMap<Long, Boolean> checkMap = mAdapter.getCheckMap();
		
		ContentManager contentManager = ContentManager.get(mActivity);
		String listUuid = DeviceManager.get(mActivity).getCheckedInListUuid();
		for (long pid : checkMap.keySet()) {
			if (checkMap.get(pid)) {
				ListItem listItem = ListItem.find(pid, mActivity);
				contentManager.addItemToList(listItem.resourceId, listItem.resourceType, listUuid, 1, null, 0, null, 0, false, true, 0L);
			}
		}
		mActivity.setResult(Activity.RESULT_OK);
		mActivity.finish();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Columns are read by index from the tapped row: 15 as the entry uuid, 1 as the resource
		// id and 2 as the resource type.
		Cursor c = ((ListItemsAdapter)parent.getAdapter()).getCursor();

		c.moveToPosition(position);

		String uuid = c.getString(15);

		// In pick mode the uuid goes back to the caller and the activity closes; otherwise only
		// entries of type "Product" open a product screen.
		if (mShouldPickItems) {
			Intent intent = new Intent();
			intent.putExtra("fr.drasaria.beamy.extra.LIST_ITEM_UUID", uuid);

			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
		} else {
			long resourceId = c.getLong(1);
			String resourceType = c.getString(2);

			if (TextUtils.equals(resourceType, "Product")) {
				Intent intent = new Intent(getActivity(), ProductActivity.class);
				intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
				intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
				intent.putExtra("fr.drasaria.beamy.extra.PRODUCT_ID", resourceId);
				startActivity(intent);
			}
		}
	}
	
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor c = ((ListItemsAdapter)parent.getAdapter()).getCursor();
		c.moveToPosition(position);
		long resourceId = c.getLong(1);

		// Every list that isn't history is treated as favorites here, so its removal dialog
		// targets favorites.
		if (List.isHistory(mListUuid)) {
			removeProductFromHistoryConfirmationDialog(resourceId);
		} else {
			removeProductFromFavoriteConfirmationDialog(resourceId);
		}
		return false;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle extras) {

		String sortOrder;

		// selects holds one title condition per search word; binds starts with the list uuid for
		// the first placeholder, then one pattern per word in placeholder order.
		ArrayList<String> selects = new ArrayList<String>();
		ArrayList<Object> binds = new ArrayList<Object>();
		binds.add(mListUuid);

		// Any unknown order falls to the Time case, which sorts on the negated creation time.
		switch (mOrder) {
			default:
			case Time:
				sortOrder = "-ListItems.created_at AS my_order";
				break;
			case Name:
				sortOrder = "#TITLE# AS my_order";
				break;
			case Category:
				sortOrder = "Categories.absolute_rank AS my_order";
				break;
			case Location:
				sortOrder = "ListItems.location AS my_order";
				break;
		}

		StringBuilder where = new StringBuilder();
		where.append("ListItems.list_uuid=? AND ListItems.deleted=0");

		// Example: "red apple" splits into "red" and "apple", giving two "#TITLE# LIKE ?" clauses
		// bound to "%red%" and "%apple%", so every word must appear; a leading space yields an
		// empty first word whose "%%" matches anything.
		if (!TextUtils.isEmpty(mQuery)) {
			for (String s : mQuery.split("\\s+")) {
				s = "%" + s + "%";
				selects.add("#TITLE# LIKE ?");
				binds.add(s);
			}
			where.append(" AND " + TextUtils.join(" AND ", selects));
		}

		// binds contains only strings, so copying it into a String[] is what the CursorLoader
		// selection arguments need.
		return new CursorLoader(mActivity, PrixingContract.ListItems.CONTENT_WITH_ALL_URI, null, where.toString(), binds.toArray(new String[binds.size()]), sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
			case 1004:
				// A new adapter is created only when the order needs a different adapter type;
				// otherwise the existing instance just receives the new cursor.
				switch (mOrder) {
					case Time:
						if (mAdapter == null || !(mAdapter instanceof ListItemsTimeAdapter)) {
							mAdapter = new ListItemsTimeAdapter(mActivity, mListUuid, List.isHistory(mListUuid), mShouldPickItems);
							mListView.setAdapter(mAdapter);
						}
						break;
					case Name:
						if (mAdapter == null || !(mAdapter instanceof ListItemsNameAdapter)) {
							mAdapter = new ListItemsNameAdapter(mActivity, mListUuid);
							mListView.setAdapter(mAdapter);
						}
						break;
					case Category:
						if (mAdapter == null || !(mAdapter instanceof ListItemsCategoryAdapter)) {
							mAdapter = new ListItemsCategoryAdapter(mActivity, mListUuid, mShouldPickItems);
							mListView.setAdapter(mAdapter);
						}
						break;
					case Location:
						if (mAdapter == null || !(mAdapter instanceof ListItemsLocationAdapter)) {
							mAdapter = new ListItemsLocationAdapter(mActivity, mListUuid);
							mListView.setAdapter(mAdapter);
						}
						break;
				}

				// Display empty view if no data.
				if (cursor == null || cursor.getCount() == 0) {
					mStatefulView.setState(StatefulView.State.Empty);
				} else {
					mStatefulView.setState(StatefulView.State.Data);
				}

				mAdapter.swapCursor(cursor);
				// The saved scroll position is applied once, on the first load after recreation,
				// then cleared.
				if (mPosition != INVALID_POSITION) {
					mListView.setSelection(mPosition);
					mPosition = INVALID_POSITION;
				}
				break;
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Confirmation before syncing product scans; cancel only dismisses the dialog.
	 */
	private void scanHistoryDialog() {
		HoloDialogBuilder builder = new HoloDialogBuilder(mActivity);
		builder.setTitle(R.string.attention);
		builder.setMessage(R.string.sync_history_alert);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SynchronizationManager.get(mActivity).syncProductScans();
			}
		});
		builder.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public void onSearchQueryChanged(String query) {
		onDataChanged(query, mOrder);
	}

	@Override
	public void reloadData() {
		onDataChanged(mQuery, mOrder);

	}

	@Override
	public void setLoading(boolean isLoading) {
		// mRefreshItem exists only for history outside pick mode, so for other lists the loading
		// state has no visible effect.
		if (mRefreshItem != null) {
			mRefreshItem.setLoading(isLoading);
		}
	}

	/**
	 * productId is the resource id read from cursor column 1 on a long press.
	 */
	public void removeProductFromFavoriteConfirmationDialog(final long productId) {
		HoloDialogBuilder builder = new HoloDialogBuilder(mActivity);
		builder.setTitle(R.string.attention);
		builder.setMessage(R.string.remove_product_from_favorite_alert);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SynchronizationManager.get(mActivity).removeProductFromFavorites(productId);
			}
		});
		builder.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void removeProductFromHistoryConfirmationDialog(final long productId) {
		HoloDialogBuilder builder = new HoloDialogBuilder(mActivity);
		builder.setTitle(R.string.attention);
		builder.setMessage(R.string.remove_product_from_history_alert);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SynchronizationManager.get(mActivity).removeProductFromHistory(productId);
			}
		});
		builder.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
