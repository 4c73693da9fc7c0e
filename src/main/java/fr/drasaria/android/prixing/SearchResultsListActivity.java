/*
 * Lists products found by keyword or by category and loads them page by page. onCreate reads the
 * action, category and query from the intent, then startQuery sends a GET to v3/products carrying
 * the current offset. Replies arrive as messages on mSearchApiHandler, which appends the products
 * to mProducts, advances mOffset, and adds or removes a load-more footer. api_init sets
 * mIsQueryRunning and api_eof clears it, and startQuery ignores calls while it is set. Tapping the
 * footer loads the next page; tapping a product either returns its id to the caller in pick mode
 * or opens ProductActivity.
 */
package fr.drasaria.android.prixing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.drasaria.android.prixing.adapter.ProductsArrayAdapter;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.model.Product;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.widget.LoadMoreView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public static final String EXTRA_QUERY = "fr.drasaria.beamy.extra.QUERY";
    public static final String EXTRA_PRODUCT_ID = "fr.drasaria.beamy.extra.EXTRA_PRODUCT_ID";
    public static final String ACTION_PICK_ITEM = "fr.drasaria.beamy.action.PICK_ITEM";
    public static final String EXTRA_CATEGORY_ID = "fr.drasaria.beamy.extra.CATEGORY_ID";
    public static final String EXTRA_PATH = "fr.drasaria.beamy.extra.PATH";

    /**
     * Number of products received so far; sent as the offset of the next page request.
     */
    private int mOffset;
    private String mQuery;
    private ArrayList<Product> mProducts = new ArrayList<Product>();

    private ListView mListView;
    private StatefulView mStatefulView;
    private int mCategoryId;
    private ProductsArrayAdapter mAdapter;
    private boolean mIsQueryRunning;
    private LoadMoreView mFooter;
    private boolean mHasFooter;
    /**
     * True when the activity was started with ACTION_PICK_ITEM to return a chosen product instead
     * of opening it.
     */
    private boolean mIsPickingItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsPickingItem = ACTION_PICK_ITEM.equals(getIntent().getAction());
        // mCategoryId is still 0 here, so a missing extra leaves the category at 0.
        mCategoryId = getIntent().getIntExtra(EXTRA_CATEGORY_ID, mCategoryId);
        mQuery = getIntent().getStringExtra(EXTRA_QUERY);

        setHostContentView(R.layout.search_activity);

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);

        mStatefulView = (StatefulView) findViewById(R.id.state);
        mStatefulView.setLoadingText(R.string.search_loading_title);
        mStatefulView.setEmptySpecs(R.string.search_empty_title, 0);
        mStatefulView.setErrorSpecs(R.string.search_error_title, R.string.search_error_subtitle);

        mFooter = new LoadMoreView(this);

        startQuery(mQuery);
    }

    @Override
    protected void onResume() {
        super.onResume();

        sendView("Recherche produit - Liste produits");
        // The category event is sent only when a category was given; a category of 0 sends only
        // the screen view.
        if (mCategoryId != 0) {
            sendEvent("Basic-event", "Display", "Recherche produit - Liste produits  - " + mCategoryId + " - Recherche produit", 0L);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * every state change below runs on that thread.
     */
    private Handler mSearchApiHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                JSONObject result = null;
                Bundle b = msg.getData();
                if (b != null && b.containsKey("json")) {
                    result = new JSONObject(b.getString("json"));
                }

                switch (msg.what) {
                    case R.id.api_init:
                        mIsQueryRunning = true;
                        // The full-screen loading state appears only for the first page; later
                        // pages keep the list visible while the footer shows its own loading mode.
                        if (mProducts.size() == 0) {
                            mStatefulView.setState(StatefulView.State.Loading);
                        }
                        break;

                    case R.id.api_result_ok:
                        mStatefulView.setState(StatefulView.State.Data);
                        mFooter.setNormalMode();
                        sendEvent("Basic-event", "Search", "Recherche produit - " + mQuery, 0L);

                        if (result.has("products")) {
                            // Page size assumed when the response gives no max_count.
                            int maxCount = 50; // DEFAULT
                            if (result.has("max_count")) maxCount = result.getInt("max_count");

                            JSONArray products = result.getJSONArray("products");
                            for (int i = 0; i < products.length(); i++) {
                                mProducts.add(new Product(products.getJSONObject(i)));
                            }

                            // The page's products follow those already listed, and the offset moves
                            // by the number received, so two full pages of 50 make the next request
                            // start at 100.
                            mOffset += products.length();

                            // A page as large as maxCount means more results may follow, so the
                            // footer is added. For example, 50 of 50 adds the footer, while a
                            // later page of 30 of 50 removes it.
                            if (!mHasFooter && products.length() == maxCount) {
                                mListView.addFooterView(mFooter);
                                mHasFooter = true;
                            } else if (mHasFooter && products.length() != maxCount) {
                                mListView.removeFooterView(mFooter);
                                mHasFooter = false;
                            }
                        }

                        // The adapter is created once around mProducts; later pages only notify
                        // it, because they were appended to that same list.
                        if (mProducts.size() > 0) {
                            if (mAdapter == null) {
                                mAdapter = new ProductsArrayAdapter(SearchResultsListActivity.this, mProducts);
                                mListView.setAdapter(mAdapter);
                            } else {
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // Reached only when no product has ever been received for this search.
                            mStatefulView.setState(StatefulView.State.Empty);
                        }
                        break;

                    case R.id.api_error_io_exception:
                    case R.id.api_error_internal:
                    case R.id.api_error_object_not_found:
                        mStatefulView.setState(StatefulView.State.Error);
                        break;

                    // End of the request; clearing the flag lets the footer start the next page.
                    case R.id.api_eof:
                        mIsQueryRunning = false;
                        break;

                    // Any other message code is passed to the application's error notifier.
                    default:
                        getBeamy().notifyError(SearchResultsListActivity.this, msg);
                }
            } catch (JSONException e) {
                getBeamy().reportError(SearchResultsListActivity.this, e);
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer is itself a list row, so tapping it lands here; the running-query guard in
        // startQuery keeps repeated taps from sending duplicate requests.
        if (view == mFooter) {
            mFooter.setLoadingMode();
            startQuery(mQuery);

        } else {
            // getItemAtPosition is asked through the parent, so the position maps to the product
            // and not to the footer row.
            Product p = (Product) parent.getItemAtPosition(position);

            // In pick mode the product id goes back to the caller as the result, and the activity
            // closes.
            if (mIsPickingItem) {
                Intent i = new Intent();
                i.putExtra(EXTRA_PRODUCT_ID, p.id);
                setResult(RESULT_OK, i);
                finish();

            } else {
                Intent intent = new Intent(this, ProductActivity.class);
                intent.putExtra("fr.drasaria.beamy.extra.FROM_SEARCH", true);
                intent.putExtra("fr.drasaria.beamy.extra.PRODUCT_ID", p.id);
                intent.putExtra("fr.drasaria.beamy.extra.CATEGORY_ID", mCategoryId);
                startActivity(intent);
            }
        }
    }

    /**
     * A non-empty query searches by keyword; a null or empty query lists the category instead.
     */
    private void startQuery(String query) {
        if (mIsQueryRunning) return;
        if (!TextUtils.isEmpty(query)) {
            startProductsByKeywordQuery(query);
        } else {
            startProductsByCategoryQuery();
        }
    }

    private void startProductsByCategoryQuery() {
        Bundle bundle = new Bundle();
        // The category browse always sends category_id, even when it is 0.
        bundle.putString("category_id", String.valueOf(mCategoryId));
        bundle.putString("offset", String.valueOf(mOffset));

        getApiRunner().requestRails("GET", "v3/products", bundle, mSearchApiHandler);
    }

    private void startProductsByKeywordQuery(String query) {
        Bundle bundle = new Bundle();
        // The keyword search adds a category filter only for a positive category id.
        if (mCategoryId > 0) {
            bundle.putString("category_id", String.valueOf(mCategoryId));
        }

        bundle.putString("offset", String.valueOf(mOffset));
        bundle.putString("query", query);

        getApiRunner().requestRails("GET", "v3/products", bundle, mSearchApiHandler);
    }

}
