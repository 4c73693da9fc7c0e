/*
 * Lets the user pick a category from the locally stored category table and returns its id, name
 * and icon. A CursorLoader reads the table filtered by the EXTRA_SHOW_ALL flag and by the current
 * search text, and CategoryAdapter shows its cursor. The loader is restarted on every resume and
 * on every change or submit of the search text, so the list always reflects mQuery.
 */
package fr.drasaria.android.prixing;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.drasaria.android.prixing.adapter.CategoryAdapter;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.model.Category;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.SearchView;
import fr.drasaria.beamy.R;

public class CategoryPickerActivity extends BaseActivity implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryListener {

    public static final String EXTRA_CATEGORY_ID = "fr.drasaria.beamy.extra.CATEGORY_ID";
    public static final String EXTRA_CATEGORY_ICON = "fr.drasaria.beamy.extra.CATEGORY_ICON";
    public static final String EXTRA_CATEGORY_NAME = "fr.drasaria.beamy.extra.CATEGORY_NAME";
    public static final String EXTRA_SHOW_ALL = "fr.drasaria.beamy.extra.SHOW_ALL";
    /**
     * When false, only categories with generic items are listed.
     */
    private boolean mShowAll;
    private ListView mListView;
    private SearchView mSearchView;
    private CategoryAdapter mAdapter;
    private String mQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHostContentView(R.layout.category_picker_activity);
        mShowAll = getIntent().getBooleanExtra(EXTRA_SHOW_ALL, false);
        mListView = (ListView)findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);
        mListView.setFastScrollEnabled(true);
        mSearchView = (SearchView)findViewById(R.id.search_view);
        mSearchView.setQueryHint(getString(R.string.search_category));
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setQueryHintColor(Color.argb(200, 255, 255, 255));
        mSearchView.setOnQueryListener(this);
        mSearchView.setImeOnFocusEnabled(false);
        mAdapter = new CategoryAdapter(this);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        restartLoader();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cursor is moved to the clicked row so its name and icon can be read; the returned id
        // is the adapter's row id.
        Cursor c = mAdapter.getCursor();
        c.moveToPosition(position);
        Intent mIntent = new Intent();
        mIntent.putExtra(EXTRA_CATEGORY_ID, id);
        // Columns 1 and 2 of Category.Query.PROJECTION are read here as name and icon.
        mIntent.putExtra(EXTRA_CATEGORY_ICON, c.getString(2));
        mIntent.putExtra(EXTRA_CATEGORY_NAME, c.getString(1));
        setResult(RESULT_OK, mIntent);
        finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only rows whose ancestry starts with "1/" are listed.
        String selection = "ancestry LIKE '1/%'";
        if (!mShowAll)
            selection = selection + " AND has_generic_items=1";
        String[] selectionArgs = null;
        // Empty search text adds no name filter; otherwise the text matches anywhere in the name,
        // and any % or _ in it acts as a LIKE wildcard.
        if (!TextUtils.isEmpty(mQuery)) {
            selection = selection + " AND name LIKE ?";
            selectionArgs = new String[] { "%" + mQuery + "%"};
        }
        return new CursorLoader(this, PrixingContract.Categories.CONTENT_URI, Category.Query.PROJECTION, selection, selectionArgs, "absolute_rank ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Swapping hands the new cursor to the adapter on each reload.
        mAdapter.swapCursor(cursor);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    
    @Override
    public boolean onQueryTextSubmit(SearchView view, String query) {
        mQuery = query;
        restartLoader();
        return true;
    }

    @Override
    public void onQueryTextChange(SearchView view, String query) {
        mQuery = query;
        restartLoader();
    }
    
    private void restartLoader() {
        // Reusing loader id 0 discards the previous query, so each call re-reads the table with
        // the current mQuery and mShowAll.
        getSupportLoaderManager().restartLoader(0, null, this);
    }
}
