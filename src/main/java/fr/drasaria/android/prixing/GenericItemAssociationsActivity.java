/*
 * Lets the user pick a product for a generic list item and returns it to the caller as an activity
 * result. It first loads stored associations for the item from the content provider: rows created
 * in the last 24 hours, ordered by rank. If that load is empty, it starts one remote retrieval
 * task; a data-changed notice for table id 21 then restarts the loader. Typing in the search view
 * switches to a server product search, delayed by 500 ms through a Handler, filtered by category
 * when the id is valid. Responses for an older query are ignored. mIsSearch records which adapter
 * fills the list, so that onItemClick casts to the right adapter.
 */
package fr.drasaria.android.prixing;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.drasaria.android.prixing.adapter.ProductsArrayAdapter;
import fr.drasaria.android.prixing.adapter.ProductsAssociationAdapter;
import fr.drasaria.android.prixing.api.Command;
import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.model.Association;
import fr.drasaria.android.prixing.model.Category;
import fr.drasaria.android.prixing.model.Product;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.SearchView;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericItemAssociationsActivity extends BaseActivity implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryListener {

    /**
     * Message id for the delayed search; it is removed before each new post, so at most one search
     * waits in the queue.
     */
    private static final int MESSAGE_REQUEST_API = 666;
    private static final long API_REQUEST_DELAY = 500;
    /**
     * Texts of one or two characters never trigger a search: "ab" is ignored, "abc" is sent.
     */
    private static final int MIN_SEARCH_CHAR_COUNT = 3;

    public static final String EXTRA_GENERIC_ITEM_UUID = "fr.drasaria.beamy.extra.GENERIC_ITEM_UUID";
    public static final String EXTRA_GENERIC_ITEM_CREATED_AT = "fr.drasaria.beamy.extra.GENERIC_ITEM_CREATED_AT";
    public static final String EXTRA_CATEGORY_ID = "fr.drasaria.beamy.extra.CATEGORY_ID";
    public static final String EXTRA_LIST_UUID = "fr.drasaria.beamy.extra.LIST_UUID";
    public static final String EXTRA_PRODUCT_ID = "fr.drasaria.beamy.extra.PRODUCT_ID";

    private StatefulView mStatefulView;
    private ListView mListView;
    private SearchView mSearchView;
    private String mGenericUuid, mListUuid, mQuery;
    private Long mGenericCreatedAt, mCategoryId;
    /**
     * True while the list holds a ProductsArrayAdapter of search results, and false while it holds
     * a ProductsAssociationAdapter over the cursor.
     */
    private boolean mIsSearch;
    /**
     * Non-null once the remote retrieval has started. A later empty load then shows the empty
     * state and does not start a second task.
     */
    private Association.RetrieveAssociationsTask mAssociationsTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHostContentView(R.layout.generic_item_associations_activity);

        mStatefulView = (StatefulView) findViewById(R.id.state);
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mStatefulView.setDataView(mListView);

        mSearchView = (SearchView) findViewById(R.id.search_view);
        mSearchView.setQueryHint(getString(R.string.search_search_product));
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setQueryHintColor(Color.argb(200, 255, 255, 255));
        mSearchView.setImeOnFocusEnabled(false);
        mSearchView.setOnQueryListener(this);
        mSearchView.setLoadingIndicatorEnabled(true);

        mGenericUuid = getIntent().getStringExtra(EXTRA_GENERIC_ITEM_UUID);
        // Missing long extras become 0, and requestProducts passes mCategoryId to
        // Category.isValidId before adding it as a filter.
        mGenericCreatedAt = getIntent().getLongExtra(EXTRA_GENERIC_ITEM_CREATED_AT, 0);
        mCategoryId = getIntent().getLongExtra(EXTRA_CATEGORY_ID, 0);
        mListUuid = getIntent().getStringExtra(EXTRA_LIST_UUID);
        // Both UUIDs are required: the generic UUID builds the loader URI and is returned in the
        // result.
        if(TextUtils.isEmpty(mGenericUuid) || TextUtils.isEmpty(mListUuid)) {
            throw new IllegalArgumentException("GenericItemAssociationsActivity requires valid list and generic item UUIDs");
        }

        // Loader id 0 is the only loader; onDataChanged and onQueryTextChange restart this same
        // id.
        getSupportLoaderManager().initLoader(0, null, this);

    }

    @Override
    protected void onDestroy() {
        // Drops any pending delayed search, so requestProducts is not called after the activity is
        // destroyed.
        mApiRequestHandler.removeMessages(MESSAGE_REQUEST_API);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mIsSearch) {
            Product product = ((ProductsArrayAdapter) parent.getAdapter()).getItem(position);
            sendResult(product);
        } else {
            // The cursor must be moved to the clicked row first, because
            // Product.fromAssociationCursor reads the row the cursor currently points at.
            Cursor cursor = ((ProductsAssociationAdapter) parent.getAdapter()).getCursor();
            cursor.moveToPosition(position);
            Product product = Product.fromAssociationCursor(cursor);
            sendResult(product);
        }
    }

    private void setAssociationMode() {
        mIsSearch = false;
        mStatefulView.setEmptyTitle(getString(R.string.no_association_title));
        mStatefulView.setEmptySubtitle(getString(R.string.no_association_subtitle));
    }

    private void setSearchMode() {
        mIsSearch = true;
        mStatefulView.setEmptyTitle(getString(R.string.no_product_title));
        mStatefulView.setEmptySubtitle(getString(R.string.no_product_for_category_subtitle));
    }

    /**
     * The generic item's UUID and creation time are sent back unchanged alongside the chosen
     * product id, so the caller knows which item the product belongs to.
     */
    private void sendResult(Product product) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_GENERIC_ITEM_UUID, mGenericUuid);
        resultIntent.putExtra(EXTRA_GENERIC_ITEM_CREATED_AT, mGenericCreatedAt);
        resultIntent.putExtra(EXTRA_PRODUCT_ID, product.id);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onDataChanged(Bundle extras) {
        super.onDataChanged(extras);
        if(extras != null) {
            // A missing extra reads as 0, so only notices carrying table id 21 restart the loader;
            // any other id is ignored.
            int tableID = extras.getInt("fr.drasaria.android.prixing.extra.DATA_CHANGED");
            switch (tableID) {
                case 21:
                    getSupportLoaderManager().restartLoader(0, null, this);
                    break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Runs on both initLoader and restartLoader, so each reload shows the loading state until
        // onLoadFinished changes it.
        mStatefulView.setState(StatefulView.State.Loading);
        return new CursorLoader(this,

                PrixingContract.GenericItemAssociations.buildAssociationsUri(mGenericUuid),
                Association.Query.PROJECTION,
                "GenericItemAssociations.created_at> strftime('%s','now') - 24*3600",
                null,
                "rank"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (cursor == null || cursor.getCount() <= 0) {
            // The first empty result starts the remote fetch and leaves the loading state on
            // screen; the next empty result, such as the reload after a data-changed notice, shows
            // the empty state.
            if (mAssociationsTask == null) {
                mAssociationsTask = new Association.RetrieveAssociationsTask(mGenericUuid, this);
                mAssociationsTask.execute();
            } else {
                mStatefulView.setState(StatefulView.State.Empty);
            }
        } else {
            // Sets mIsSearch to false and the association empty texts before the cursor adapter
            // goes in, so clicks are read from the cursor.
            setAssociationMode();
            mListView.setAdapter(new ProductsAssociationAdapter(this, cursor));
            mStatefulView.setState(StatefulView.State.Data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public boolean onQueryTextSubmit(SearchView searchView, String query) {
        // Submits only a query of at least three characters that differs from the last query
        // requested; submitting the same text again returns false and sends nothing.
        if (query.length() >= MIN_SEARCH_CHAR_COUNT && !TextUtils.equals(query, mQuery)) {
            requestProducts(query);
            return true;
        }
        return false;
    }

    @Override
    public void onQueryTextChange(SearchView searchView, String newText) {
        // Clearing the text cancels any pending search and reloads the stored associations, which
        // puts the list back in association mode.
        if (TextUtils.isEmpty(newText)) {
            mApiRequestHandler.removeMessages(MESSAGE_REQUEST_API);
            getSupportLoaderManager().restartLoader(0, null, this);
        } else if (newText.length() >= MIN_SEARCH_CHAR_COUNT) {
            Message message = Message.obtain();
            message.what = MESSAGE_REQUEST_API;
            message.obj = newText;
            // The earlier pending message is removed, so only the last text within 500 ms is
            // searched: typing "abc" and then "abcd" 200 ms later sends a single request, for
            // "abcd", 500 ms after the last change.
            mApiRequestHandler.removeMessages(MESSAGE_REQUEST_API);
            mApiRequestHandler.sendMessageDelayed(message, API_REQUEST_DELAY);
        }
    }

    private Handler mApiRequestHandler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case MESSAGE_REQUEST_API:
                    requestProducts((String) message.obj);
                    break;
            }
        }
    };

    private void requestProducts(String query) {
        // mQuery is set before the request goes out, because ApiSearchHandler compares each
        // response's "query" field against it.
        mQuery = query;
        String command = Command.V4.Search.Product(mQuery);
        if (command != null) {
            Bundle params = new Bundle();
            // The category filter is added only for a valid id; otherwise the search covers all
            // categories.
            if (Category.isValidId(mCategoryId)) {
                params.putString("category_id", String.valueOf(mCategoryId));
            }
            getBeamy().getApiRunner().requestRails("GET", command, params, new ApiSearchHandler(this));
        }
    }

    private void showSearchResults(ArrayList<Product> products) {
        // An empty or null list shows the empty state and leaves the current adapter and mIsSearch
        // unchanged.
        if (products == null || products.size() == 0) {
            mStatefulView.setEmptyTitle(getString(R.string.no_product_title));
            mStatefulView.setEmptySubtitle(getString(R.string.no_product_for_category_subtitle));
            mStatefulView.setState(StatefulView.State.Empty);
        } else {
            // Search mode is set before the adapter is swapped, so onItemClick casts to
            // ProductsArrayAdapter.
            setSearchMode();
            mStatefulView.setState(StatefulView.State.Data);
            mListView.setAdapter(new ProductsArrayAdapter(this, products));
        }
    }

    private class ApiSearchHandler extends HandlerHelper.BasicHandler {

        /**
         * One handler serves one request. api_init resets the list to empty, api_result_ok may
         * replace it, and api_eof displays it.
         */
        ArrayList<Product> mProducts;

        public ApiSearchHandler(PrixingActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case R.id.api_eof:
                    mSearchView.setLoading(false);
                    showSearchResults(mProducts);
                    break;
                case R.id.api_init:
                    mProducts = new ArrayList<Product>();
                    mSearchView.setLoading(true);
                    break;
                case R.id.api_result_ok:
                    try {
                        JSONObject jsonObject = new JSONObject(msg.getData().getString("json"));
                        //Check if it's the answer for the current query
                        if (TextUtils.equals(jsonObject.getString("query"), mQuery)) {
                            // A response without a "products" key leaves the empty list from
                            // api_init, so api_eof shows the empty state.
                            if (jsonObject.has("products")) {
                                mProducts = Product.fromJSONArray(jsonObject.getJSONArray("products"));
                            }
                        } else {
                            // A response for an older query leaves this handler's list as it was.
                            break;
                        }
                    } catch (JSONException e) {
                        // A malformed response is reported and not rethrown; api_eof then shows
                        // whatever list this handler holds.
                        PrixingApplication.getInstance().reportExceptionToCapptain(e);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

}
