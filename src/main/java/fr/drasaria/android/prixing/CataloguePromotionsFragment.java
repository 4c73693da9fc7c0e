/*
 * Shows second-level product categories in a list fed by a CursorLoader over the categories
 * provider, plus a search field that filters past searches into a popup. Views are wired in
 * onViewCreated, the category adapter is attached in onActivityCreated, and every onResume
 * restarts the loader, whose result is swapped into the adapter and may restore the saved scroll
 * position. A submitted query of at least three characters is recorded in the searches table with
 * a use count, then handed to the host through getContract(). Picking a history entry from the
 * popup bumps its count and is forwarded the same way.
 */
package fr.drasaria.android.prixing;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.hcnx.hello.R;

import fr.drasaria.android.prixing.adapter.CategoryAdapter;
import fr.drasaria.android.prixing.adapter.SearchResultsAdapter;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.model.Category;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.BannerView;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.SearchView;

public class CataloguePromotionsFragment extends PrixingFragment<CataloguePromotionsFragment.OnCataloguePromotionsFragmentListener>
	implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryListener, Filter.FilterListener {
	/**
	 * Callbacks the host implements: a tapped category row's id, or the text of a submitted or
	 * picked search.
	 */
	public interface OnCataloguePromotionsFragmentListener {
    	public void onCataloguePromotionClicked(long id);
    	public void onCatalogueQuerySubmit(String query);
    }
	
	private ListView mListView;    
    private CategoryAdapter mAdapter;

    private ContentResolver mContentResolver;
    private ListPopupWindow mPopup;
    
    private SearchView mSearchView;
    private SearchResultsAdapter mSearchAdapter;    

    /**
     * mPosition holds a first-visible row restored from saved state; onLoadFinished applies it
     * once and resets it to INVALID_POSITION so later reloads keep the user's scroll.
     */
    private static final String POSITION = "position";
    private static final int INVALID_POSITION = -1;
    private int mPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasTitleBarItems(true);
        mContentResolver = getActivity().getContentResolver();
        // The same value 3 is used below as the search type when reading and writing the searches
        // table.
        mSearchAdapter = new SearchResultsAdapter(getActivity(), 3);
        
        // The popup is only anchored and sized in onFilterComplete, once there are filter results
        // to show.
        mPopup = new ListPopupWindow(getActivity(), null, R.attr.popupMenuStyle);
        mPopup.setAdapter(mSearchAdapter);
        mPopup.setOnItemClickListener(mOnHistoryItemClickListener);
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        mAdapter = new CategoryAdapter(getActivity());
        // mListView is already set here because onViewCreated runs before onActivityCreated.
        mListView.setAdapter(mAdapter);
        
        if (savedInstanceState != null) {
            // A missing key yields INVALID_POSITION, so no selection is applied after loading.
            mPosition = savedInstanceState.getInt(POSITION, INVALID_POSITION);
        }
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the first visible row lets a recreated fragment scroll back there once the cursor
        // arrives.
        outState.putInt(POSITION, mListView.getFirstVisiblePosition());
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(fr.drasaria.beamy.R.layout.catalogue_categories_fragment, container, false);
    }
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(fr.drasaria.beamy.R.id.listview);
        mListView.setOnItemClickListener(this);
        mListView.setFastScrollEnabled(true);
        
        mSearchView = (SearchView) view.findViewById(fr.drasaria.beamy.R.id.search_view);
        mSearchView.setQueryHint(getString(fr.drasaria.beamy.R.string.search_search_promotion));
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setQueryHintColor(Color.argb(200, 255, 255, 255));
        mSearchView.setOnQueryListener(this);
        mSearchView.setImeOnFocusEnabled(false);

		BannerView banner = (BannerView) view.findViewById(fr.drasaria.beamy.R.id.banner);        
		// The banner is set up only while uninitialized, and it then hides itself when the list
		// scrolls.
		if (!banner.isInitialized()) {
			banner.init(null, getActivity(), getString(fr.drasaria.beamy.R.string.banner_ad_liste_promotions));
			banner.autoHideOnListViewScroll(mListView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarting rather than initializing forces a fresh query every time the fragment comes
		// back to the front.
		restartLoader();
		((BaseActivity)getActivity()).sendView("Catalogues - Promotions - Liste cat\u00e9gories");
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		getContract().onCataloguePromotionClicked(id);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Any other loader id gets null; this fragment only serves LOADER_CATEGORIES.
		if (id != CataloguesActivity.LOADER_CATEGORIES) {
			return null;
		}
		// Second-level categories, leaving out those under two excluded parents
		return new CursorLoader(getActivity(), PrixingContract.Categories.CONTENT_URI,
				Category.Query.PROJECTION,
				"parent_id <> 201388 AND parent_id <> 201427 AND level > 1 AND level < 3", null,
				"absolute_rank ASC");
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == CataloguesActivity.LOADER_CATEGORIES) {
			mAdapter.swapCursor(cursor);
			// Selection is applied after the swap, since the list has no rows to scroll to before
			// it.
			if (mPosition != INVALID_POSITION) {
                mListView.setSelection(mPosition);
                mPosition = INVALID_POSITION;
            }
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Swapping in null drops the adapter's hold on the cursor the loader is about to release.
		if (loader.getId() == CataloguesActivity.LOADER_CATEGORIES)
			mAdapter.swapCursor(null);
	}
	
	@Override
    public boolean onQueryTextSubmit(SearchView view, String query) {
		mPopup.dismiss();
		// Null or short text, e.g. "ab", shows a message and returns false without recording or
		// forwarding anything.
		if (query == null || query.length() < 3) {
			Crouton.makeText(getPrixingActivity(), fr.drasaria.beamy.R.string.search_query_too_short, 3).show();
			return false;
		}
		
		Cursor cursor = null;
		try {
			cursor = mContentResolver.query(PrixingContract.Searches.CONTENT_URI,
	        		CategoriesListActivity.SearchQuery.PROJECTION, "query = ? AND type = ?",
	        		new String[] { query, Integer.toString(3) }, null);
 
			ContentValues values = new ContentValues();
			// For an existing row, column 2 is the use count and column 0 the row id, so a count
			// of 4 is stored as 5; a new query is inserted with a count of 0.
			if (CursorUtils.moveToFirst(cursor)) {
				values.put("use_count", cursor.getInt(2) + 1);
				mContentResolver.update(ContentUris.withAppendedId(PrixingContract.Searches.CONTENT_URI, cursor.getLong(0)), values, null, null); 
			}
			else {
				values.put("use_count", 0);
				values.put("query", query);
				values.put("type", 3);
				mContentResolver.insert(PrixingContract.Searches.CONTENT_URI, values);
			}
		}
		finally {
			// The cursor is closed even when the update or insert throws.
			CursorUtils.closeQuietly(cursor);
		}
		
		// The host is told only after the search has been recorded.
		getContract().onCatalogueQuerySubmit(query);
        return true;
    }
	
    @Override
    public void onQueryTextChange(SearchView view, String newText) {
    	// Non-empty text re-filters the history with this fragment as listener; cleared text just
    	// closes the popup.
    	if (!TextUtils.isEmpty(newText))
    		mSearchAdapter.getFilter().filter(newText, this);
    	else
    		mPopup.dismiss();
    }
	
	@Override
	public void onFilterComplete(int count) {
    	// Posting to the decor view defers showing the popup to a later pass of the UI thread's
    	// queue, after the filter callback returns.
    	getActivity().getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!mPopup.isShowing()) {
					Resources res = getResources();
		    	    // Width is half the screen or the preferred dimension, whichever is larger; on
		    	    // a 720-pixel screen with a 280-pixel preference it is 360.
		    	    mPopup.setContentWidth(Math.max(res.getDisplayMetrics().widthPixels / 2, res.getDimensionPixelSize(fr.drasaria.beamy.R.dimen.popup_menu_prefered_width)));
					mPopup.setAnchorView(mSearchView);
					mPopup.setInputMethodMode(1);
					mPopup.show();
				}
			}
    	 });
    }
	
	/**
	 * Called by the host activity when category data changes, to reload the list.
	 */
	public void onDataChanged() {
		restartLoader();
	}
	
	private void restartLoader() {
		getActivity().getSupportLoaderManager().restartLoader(CataloguesActivity.LOADER_CATEGORIES, null, this);
	}
	
	/**
	 * Handles a tap on a search-history row in the popup.
	 */
	private AdapterView.OnItemClickListener mOnHistoryItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Cursor cursor = mSearchAdapter.getCursor();
			if (cursor != null && cursor.moveToPosition(position)) {
				final String query = cursor.getString(1);
				if (!TextUtils.isEmpty(query)) {
					ContentValues values = new ContentValues();
					// The adapter row id is the searches row to update; column 2 holds its current
					// use count.
					values.put("use_count", cursor.getInt(2) + 1);
					mContentResolver.update(ContentUris.withAppendedId(PrixingContract.Searches.CONTENT_URI, id), values, null, null);
					
					// The query listener is detached while the text is set, so filling in the
					// field does not call back into this fragment's query handlers.
					mSearchView.setOnQueryListener(null);
					mSearchView.setQuery(cursor.getString(1));
					mSearchView.setOnQueryListener(CataloguePromotionsFragment.this);
					mSearchView.clearFocus();
					
					mPopup.dismiss();
					getContract().onCatalogueQuerySubmit(query);
				}
			}
		}
	};
}
