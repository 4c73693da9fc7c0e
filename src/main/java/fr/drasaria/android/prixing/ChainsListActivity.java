/*
 * Lets the user pick a store chain from a list loaded from the content provider and returns the
 * chosen row id to the caller as the activity result. Two cursor loaders feed two adapters on one
 * ListView: the full list, which carries section-index extras for fast scrolling, and a name
 * search restarted on each change of the search text. setListAdapter is the single place that
 * swaps adapters, and it keeps mIsDisplayingSearchResults, fast scrolling and the StatefulView
 * state in step. An optional top button ends the activity with INVALID_CHAIN instead of a chain
 * id.
 */
package fr.drasaria.android.prixing;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.drasaria.android.prixing.adapter.BaseChainsAdapter;
import fr.drasaria.android.prixing.adapter.ChainsAdapter;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.PrixingSectionIndexer;
import fr.drasaria.android.prixing.widget.SearchView;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.R;

public class ChainsListActivity
        extends BaseActivity
        implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        SearchView.OnQueryListener {

    /**
     * Loader ids; onLoadFinished and onLoaderReset use them to route each cursor to its adapter.
     */
    private static final int LOADER_LIST = 0;
    private static final int LOADER_SEARCH = 1;

    private ChainsAdapter mAdapter;
    private ChainsSearchAdapter mSearchAdapter;
    /**
     * Current search text; null until the first text change, so the list adapter is created with a
     * null query.
     */
    private String mQuery;
    private StatefulView mStatefulView;
    private ListView mListView;
    private SearchView mSearchView;
    private boolean mIsInSearchUi;
    /**
     * True while the search adapter is attached, which stops a late full-list reload from
     * replacing search results.
     */
    private boolean mIsDisplayingSearchResults;

    public static final String EXTRA_CHAIN_ID = "fr.drasaria.beamy.extra.CHAIN_ID";
    /**
     * Result value sent when the user picks the top button rather than a chain.
     */
    public static final long INVALID_CHAIN = -1;
    /**
     * When this extra is non-empty, its text labels the top button; otherwise the top bar is
     * hidden.
     */
    public static final String EXTRA_NO_CHAIN_TEXT = "fr.drasaria.beamy.extra.NO_CHAIN_TEXT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHostContentView(R.layout.chains_list_activity);

        mAdapter = new ChainsAdapter(this, mQuery);
        mSearchAdapter = new ChainsSearchAdapter(this);

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setFastScrollEnabled(true);

        mStatefulView = (StatefulView) findViewById(R.id.state);
        mStatefulView.setDataView(mListView);
        mStatefulView.setLoadingText(R.string.loading);
        mStatefulView.setEmptySpecs(R.string.no_chain_title, R.string.no_chain_subtitle);

        View topBar = findViewById(R.id.top_bar);
        String noChainText = getIntent().getStringExtra(EXTRA_NO_CHAIN_TEXT);
        if (!TextUtils.isEmpty(noChainText)) {
            topBar.setVisibility(View.VISIBLE);
            findViewById(R.id.btn_add).setOnClickListener(new OnClickFinisher());

            TextView btnText = (TextView) findViewById(R.id.btn_add_text);
            btnText.setText(noChainText);
        } else {
            topBar.setVisibility(View.GONE);
        }

        // restartLoader rather than initLoader, so the full list is queried afresh on every
        // creation.
        getSupportLoaderManager().restartLoader(LOADER_LIST, null, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public boolean onCreateTitleBarItems(TitleBar titleBar) {
        titleBar.add(R.id.tb_search, TitleBarItem.Type.Search);
        return true;
    }

    @Override
    public boolean onTitleBarItemSelected(TitleBarItem item) {
        switch (item.getId()) {
            case R.id.tb_search:
                enterSearchUi();
                return true;

            default:
                return super.onTitleBarItemSelected(item);
        }
    }

    @Override
    public boolean onBack() {
        // The base class gets the first chance to consume back; only after that does back close
        // the search UI before it can close the activity.
        if (super.onBack()) return true;
        if (mIsInSearchUi) {
            exitSearchUi();
            return true;
        }

        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_LIST:
                // The extra query parameter asks the provider to attach section titles and counts
                // to the cursor's extras, which onLoadFinished reads to build the fast-scroll
                // indexer.
                return new CursorLoader(
                        this,
                        PrixingContract.Chains.CONTENT_WITH_CATEGORIES_URI.buildUpon()
                                .appendQueryParameter(
                                        "chains_index_extras",
                                        Boolean.toString(true))
                                .build(),
                        ChainsQuery.PROJECTION,
                        null,
                        null,
                        ChainsQuery.SORT_ORDER
                );
            case LOADER_SEARCH:
                // The search text is wrapped in percent signs, so the query "car" becomes "%car%"
                // and matches any chain name containing it.
                return new CursorLoader(
                        this,
                        PrixingContract.Chains.CONTENT_WITH_CATEGORIES_URI,
                        ChainsQuery.PROJECTION,
                        ChainsQuery.SEARCH_SELECTION,
                        new String[]{"%" + mQuery + "%"},
                        ChainsQuery.SORT_ORDER
                );
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_LIST:
                mAdapter.swapCursor(data);

                // An empty full list shows a toast; the indexer is built only when both extras
                // arrays are present.
                if (CursorUtils.isEmpty(data)) {
                    Toast.makeText(this, R.string.db_empty, Toast.LENGTH_LONG).show();
                } else {
                    Bundle extras = data.getExtras();
                    String[] titles = extras.getStringArray("chains_index_titles");
                    int[] counts = extras.getIntArray("chains_index_counts");
                    if (titles != null && counts != null) {
                        mAdapter.setIndexer(new PrixingSectionIndexer(titles, counts));
                    }
                }

                // The refreshed cursor is already in mAdapter, but it is attached only when no
                // search results are on screen.
                if (!mIsDisplayingSearchResults) {
                    setListAdapter(mAdapter);
                }
                break;
            case LOADER_SEARCH:
                mSearchAdapter.swapCursor(data);

                // setListAdapter sets the Data state, so the Empty state has to be set after it or
                // it would be overwritten.
                setListAdapter(mSearchAdapter);

                if (CursorUtils.isEmpty(data)) {
                    mStatefulView.setState(StatefulView.State.Empty);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_LIST:
                mAdapter.swapCursor(null);
                break;
            case LOADER_SEARCH:
                mSearchAdapter.swapCursor(null);
                break;
        }
    }

    @Override
    public void onQueryTextChange(SearchView view, String oldQuery) {
        if (!TextUtils.equals(oldQuery, mQuery)) {
            final String cleanQuery = oldQuery;

            mQuery = cleanQuery;
            mAdapter.setQuery(mQuery);

            if (TextUtils.isEmpty(cleanQuery)) {
                setListAdapter(mAdapter);
            } else {
                getSupportLoaderManager().restartLoader(LOADER_SEARCH, null, this);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The id is the row id reported by the adapter for the tapped item, and it is sent back as
        // EXTRA_CHAIN_ID.
        finishWithResult(id);
    }

    private void enterSearchUi() {
        mIsInSearchUi = true;

        // The search view is built once and reused on each later entry into search mode.
        if (mSearchView == null) {
            mSearchView = new SearchView(this);
            mSearchView.setQueryHint(getString(R.string.rechercher));
            mSearchView.setOnQueryListener(this);
            mSearchView.setSubmitButtonEnabled(false);
        }

        getTitleBar().setCustomView(mSearchView);
        mSearchView.requestFocus();
    }

    private void exitSearchUi() {
        // Removing the custom view restores the normal title bar, and the full list replaces any
        // search results; mQuery keeps its last value.
        getTitleBar().setCustomView(null);

        setListAdapter(mAdapter);

        mIsInSearchUi = false;
    }

    private void setListAdapter (ListAdapter adapter) {
        // Fast scrolling stays on only for the full list, which is the adapter that gets a section
        // indexer.
        mIsDisplayingSearchResults = adapter == mSearchAdapter;

        mListView.setAdapter(adapter);
        mListView.setFastScrollEnabled(!mIsDisplayingSearchResults);
        mStatefulView.setState(StatefulView.State.Data);
    }

    private void finishWithResult(long id) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CHAIN_ID, id);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onQueryTextSubmit(SearchView view, String query) {
        // Submit is disabled on the search view, and returning true consumes any submit so that no
        // default handling runs.
        return true;
    }

    /**
     * Adapter for search results: a single header on the first row shows the number of matching
     * chains.
     */
    private class ChainsSearchAdapter extends BaseChainsAdapter {
        private String mAllChains;

        public ChainsSearchAdapter(Context context) {
            super(context);
            mAllChains = ChainsListActivity.this.getString(R.string.all_chains_header);
        }

        @Override
        public void bindHeader(HeadedItemView view, Cursor cursor) {
            view.setHeader(mAllChains);

            int count = cursor.getCount();
            // The plural resource is chosen by whether mQuery is empty, and count fills the
            // quantity and the placeholder; with 3 rows and a non-empty query the chain_found
            // plural for 3 is shown.
            view.setHeaderIndicator(ChainsListActivity.this.getResources().getQuantityString(TextUtils.isEmpty(ChainsListActivity.this.mQuery) ? R.plurals.chain : R.plurals.chain_found, count, count));
        }

        @Override
        public boolean isHeaderNecessary(Cursor cursor) {
            // Only the row at cursor position 0 gets a header, so there is one header per result
            // list.
            return cursor != null && cursor.getPosition() == 0;
        }
    }

    private class OnClickFinisher implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finishWithResult(INVALID_CHAIN);
        }
    }

    /**
     * Column constants are indexes into PROJECTION, so their order must match it; _id sits at
     * index 0 and has no constant.
     */
    public interface ChainsQuery {
        String[] PROJECTION = {
                "Chains._id",
                "Chains.name",
                "Chains.logo",
                "Categories.name",
        };

        String SEARCH_SELECTION = "Chains.name LIKE ?";
        String SORT_ORDER = "Chains.name ASC";

        int NAME = 1;
        int LOGO = 2;
        int CATEGORY = 3;
    }
}
