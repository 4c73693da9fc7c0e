/*
 * Browses a category tree fetched from the server and then opens a product search, returns a
 * picked product, or returns a picked category, depending on the intent action. queryCategories
 * either reuses a cached child list or asks the API runner to fetch one, and ApiHandler turns the
 * JSON reply into Category rows for CategoryAdapter and caches them by category id. Item clicks
 * descend (pushing the current id on mStack) or act on a leaf, and onBack pops the stack to
 * restore cached levels. The search box offers recent searches from the Searches provider in a
 * popup and records submitted queries there before starting SearchResultsListActivity.
 */
package fr.drasaria.android.prixing;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.android.prixing.adapter.SearchResultsAdapter;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.SearchView;
import fr.drasaria.android.prixing.widget.SectionedArrayAdapter;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesListActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, SearchView.OnQueryListener,
        Filter.FilterListener {

	/**
	 * Intent actions and extras shared with the activities this one starts or is started by;
	 * PICK_ITEM is the request code matched in onActivityResult.
	 */
	public static final String ACTION_PICK_CATEGORY = "fr.drasaria.beamy.action.PICK_CATEGORY";
	public static final String ACTION_PICK_ITEM = "fr.drasaria.beamy.action.PICK_ITEM";
	public static final String EXTRA_CATEGORY_ID = "fr.drasaria.beamy.extra.CATEGORY_ID";
    public static final String EXTRA_PATH = "fr.drasaria.beamy.extra.PATH";
    public static final String EXTRA_PRODUCT_ID = "fr.drasaria.beamy.extra.EXTRA_PRODUCT_ID";
    private static final int PICK_ITEM = 1;
	private boolean mPickItem = false;
	private boolean mPickCategory = false;
	/**
	 * Id of the category whose children are shown; defaults to 1 when the intent carries none, and
	 * queryCategories maps 0 to 1 as well.
	 */
	private int mId;
	private SearchView mSearchView;
	private StatefulView mStatefulView;
	private ListView mListView;
	/**
	 * Ids of the levels above the current one, pushed on each descent and popped by onBack.
	 */
	private Stack<Integer> mStack = new Stack<Integer>();
	/**
	 * Per-id caches of title, child list and " > "-joined path, so returning to a level needs no
	 * new request.
	 */
	private SparseArray<String> mHashName = new SparseArray<String>();
	private SparseArray<ArrayList<Category>> mHashCategories = new SparseArray<ArrayList<Category>>();
	private ArrayList<Category> mCategories;
	private ApiHandler mApiHandler = new ApiHandler();
	/**
	 * Path of the current category, built from the server's "path" array; returned with a picked
	 * category and passed to searches.
	 */
	private String mPath;
	private SparseArray<String> mHashPath = new SparseArray<String>();
	private ListPopupWindow mPopup;
	/**
	 * Recent-search suggestions shown in mPopup; its cursor columns are read by position in
	 * mOnHistoryItemClickListener.
	 */
	private CursorAdapter mSearchAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPickItem = ACTION_PICK_ITEM.equals(getIntent().getAction());
		mPickCategory = ACTION_PICK_CATEGORY.equals(getIntent().getAction());
		mId = getIntent().getIntExtra(EXTRA_CATEGORY_ID, 1);
        setHostContentView(R.layout.categories_list_activity);
        mSearchAdapter = new SearchResultsAdapter(this, 2);
        mPopup = new ListPopupWindow(this, null, com.hcnx.hello.R.attr.popupMenuStyle);
        mPopup.setAdapter(mSearchAdapter);
        mPopup.setOnItemClickListener(mOnHistoryItemClickListener);
		mListView = (ListView)findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		mStatefulView = (StatefulView)findViewById(R.id.state);
		mStatefulView.setEmptySpecs(R.string.aucun_produit, 0);
		mStatefulView.setErrorSpecs(R.string.loadfail, 0);
		mSearchView = (SearchView)findViewById(R.id.search_view);
        mSearchView.setQueryHint(getString(R.string.search_search_product));
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setQueryHintColor(Color.argb(200, 255, 255, 255));
        mSearchView.setOnQueryListener(this);
        mSearchView.setImeOnFocusEnabled(false);
        // When picking a category the top bar holding the search box is hidden, so searching is
        // only offered in the other modes.
        if (mPickCategory) {
            mHashName.put(mId, getString(R.string.choix_categorie));
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.top_bar);
            linearLayout.setVisibility(View.GONE);
        } else
            mHashName.put(mId, getString(R.string.recherche));
        queryCategories(mId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendView("Recherche produit - Liste catégories");
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result of the product pick started here is forwarded; its product id
        // (0 if absent) goes back to whoever started this activity.
        if (resultCode == RESULT_OK && requestCode == PICK_ITEM) {
            Intent mIntent = new Intent();
            mIntent.putExtra(EXTRA_PRODUCT_ID, data.getLongExtra(EXTRA_PRODUCT_ID, 0));
            setResult(RESULT_OK, mIntent);
            finish();
        }
	}

	@Override
	public boolean onBack() {
		// Consumes back while levels remain; title and path are restored even if the list was
		// never cached, in which case the list view keeps its current adapter.
		if (!mStack.empty()) {
			mId = mStack.pop();
			setTitle(mHashName.get(mId));
			mPath = mHashPath.get(mId);
            if (mHashCategories.get(mId) != null) {
                mListView.setAdapter(new CategoryAdapter(this, mHashCategories.get(mId)));
                mStatefulView.setState(StatefulView.State.Data);
                mListView.setVisibility(View.VISIBLE);
            }
            return true;
		}
		return super.onBack();
	}
	
	/**
	 * Title and path come from the caches, so the caller must store the name first (onItemClick
	 * does); the path is null until the first reply for this id arrives.
	 */
	private void queryCategories(int id) {
	    mId = id == 0 ? 1 : id;
	    setTitle(mHashName.get(mId));
	    mPath = mHashPath.get(mId);
        // The network reply arrives later in ApiHandler, which fills the cache and sets the
        // adapter; a cache hit sets the adapter at once.
        if (mHashCategories.get(mId) == null)
            getApiRunner().requestRails("GET", "products/categories/" + mId, mApiHandler);
        else
            mListView.setAdapter(new CategoryAdapter(this, mHashCategories.get(mId)));
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Category cat = (Category)parent.getItemAtPosition(position);
        // Leaves either end the pick or open results; the synthetic "all products" row has id -1,
        // so it falls back to the current category id and unchanged path.
        if (cat.leaf) {
            if (mPickCategory) {
                Intent mIntent = new Intent();
                mIntent.putExtra(EXTRA_CATEGORY_ID, cat.id > 0 ? cat.id : mId);
                // For example, with mPath "Food > Drinks" and leaf "Tea", the returned path is
                // "Food > Drinks > Tea".
                mIntent.putExtra(EXTRA_PATH, cat.id > 0 ? mPath + " > " + cat.name : mPath);
                setResult(RESULT_OK, mIntent);
                finish();
            } else {
                Intent mIntent = new Intent(this, SearchResultsListActivity.class);
                mIntent.putExtra(EXTRA_CATEGORY_ID, cat.id > 0 ? cat.id : mId);
                if (mPickItem) {
                    mIntent.setAction(ACTION_PICK_ITEM);
                    // Request code 1 equals PICK_ITEM, so the picked product comes back through
                    // onActivityResult.
                    startActivityForResult(mIntent, 1);
                } else {
                    startActivity(mIntent);
                }
            }
            return;
        } else {
            // Push before querying, since queryCategories overwrites mId with the child id.
            mStack.push(mId);
            mHashName.put(cat.id, cat.name);
            queryCategories(cat.id);
            sendView("Recherche produit - Liste sub catégories");
            sendEvent("Basic-event", "Display", "Recherche produit - Liste catégories - " + cat.id + " - " + cat.name, 0L);
        }
    }

    /**
     * Inner (non-static) so the synthetic row can read mPickCategory and string resources from the
     * activity.
     */
    private class Category {
        /**
         * Requires name, id, count and leaf in the JSON, and a JSONException aborts the whole
         * reply; url_hi is optional.
         */
        public Category(JSONObject jsonCategory ) throws JSONException {
            name = jsonCategory.getString("name");
            id = jsonCategory.getInt("id");
            count = jsonCategory.getInt("count");
            leaf = jsonCategory.getInt("leaf") == 1;
            if (jsonCategory.has("url_hi"))
                urlImage = jsonCategory.getString("url_hi");
        }
        
        /**
         * Synthetic leaf row listing every product of the current level; id -1 tells onItemClick
         * to use the current category instead.
         */
        public Category(int productCount) {
            count = productCount;
            if (mPickCategory)
                name = getResources().getString(R.string.choisir_cette_categorie);
            else
                name = getResources().getString(R.string.tous_produits);
            leaf = true;
            id = -1;
        }

        String name;
        String sectionName;
        int id;
        int count;
        String urlImage;
        boolean leaf;
    }

    /**
     * Only rows with a sectionName get a header, which the handler sets on at most one category
     * per reply.
     */
    private class CategoryAdapter extends SectionedArrayAdapter<Category> {
        public CategoryAdapter(Context context, ArrayList<Category> categories) {
            super(context, categories);
        }

        @Override
        public void bindHeader(HeadedItemView view, int position) {
            Category c = getItem(position);
            String headerString = c.sectionName;
            if (!TextUtils.isEmpty(headerString))
                view.setHeader(headerString.toUpperCase(Locale.getDefault()));
        }

        @Override
        public void bindRegularView(View view, Context context, int position) {
            CategoryHolder h = (CategoryHolder) view.getTag();
            
            Category category = getItem(position);
            h.title.setText(category.name);
            // Quantity string picks the plural form from count, e.g. 1 gives the singular form and
            // 5 the plural, both formatted with the count.
            h.subtitle.setText(getResources().getQuantityString(R.plurals.produit, category.count, category.count));
            // Rows without an image URL hide the image container entirely so the text takes the
            // full width.
            if (category.urlImage != null) {
                getImageLoader().load(h.image, category.urlImage);
                h.imageContainer.setVisibility(View.VISIBLE);
            } else {
                h.imageContainer.setVisibility(View.GONE);
            }
        }

        @Override
        public View newRegularView(Context context, int position, HeadedItemView headedItemView) {
            // The holder stored as the view tag lets bindRegularView skip findViewById on recycled
            // rows.
            View v = LayoutInflater.from(context).inflate(R.layout.category_item_view, headedItemView, false);
            CategoryHolder h = new CategoryHolder();
            h.title = (TextView) v.findViewById(R.id.name);
            h.subtitle = (TextView) v.findViewById(R.id.count);
            h.image = (ImageView) v.findViewById(com.hcnx.hello.R.id.image);
            h.imageContainer = v.findViewById(R.id.image_layout);
            v.setTag(h);
            return v;
        }

        @Override
        public boolean isHeaderNecessary(int position) {
            Category c = getItem(position);
            return TextUtils.isEmpty(c.sectionName) ? false : true;
        }
    }

    private static class CategoryHolder {
        TextView title;
        TextView subtitle;
        ImageView image;
        View imageContainer;
    }

    /**
     * Relies on the message order sent by the API runner: api_init resets the error flag, results
     * or errors follow, and api_eof decides the final screen state from what was collected.
     */
    private class ApiHandler extends Handler {
        boolean mHasError;
        @Override
        public void handleMessage(Message msg) {
            try {
                JSONObject json = null;
                Bundle bundle = msg.getData();
                // The JSON is parsed for every message that carries it; api_result_ok assumes it
                // is present.
                if (bundle != null && bundle.containsKey("json"))
                    json = new JSONObject(bundle.getString("json"));
                switch (msg.what) {
                case R.id.api_init:
                    mStatefulView.setState(StatefulView.State.Loading);
                    mListView.setVisibility(View.GONE);
                    mHasError = false;
                    break;
                case R.id.api_result_ok:
                    if (json.has("categories")) {
                        mCategories = new ArrayList<CategoriesListActivity.Category>();
                        // The "all products" row is added first and only when the server reports a
                        // positive total count.
                        if (json.has("count") && json.getInt("count") > 0)
                            mCategories.add(new Category(json.getInt("count")));
                        JSONArray categories = json.getJSONArray("categories");
                        boolean first = true;
                        for (int i = 0; i < categories.length(); i++) {
                            Category category = new Category(categories.getJSONObject(i));
                            // The header goes on the first array entry even if that entry is then
                            // dropped for having no products, in which case no header is shown.
                            if (first) {
                                category.sectionName = getString(R.string.categories);
                                first = false;
                            }
                            // Empty categories are hidden when browsing but kept when picking a
                            // category.
                            if (category.count > 0 || mPickCategory)
                                mCategories.add(category);
                        }
                        // Cached under mId as it is when the reply is handled.
                        mHashCategories.put(mId, mCategories);
                        mListView.setAdapter(new CategoryAdapter(CategoriesListActivity.this, mCategories));
                        for (Category category : mCategories) {
                            sendEvent("Basic-event", "Display", "Recherche produit - " + category.name + " - " + category.count + " produits", 0L);
                        }
                    }
                    if (json.has("path")) {
                        StringBuilder sb = new StringBuilder();
                        JSONArray path = json.getJSONArray("path");
                        // For example ["Food", "Drinks"] builds "Food > Drinks > ", and trimming
                        // the last three characters yields "Food > Drinks"; an empty array leaves
                        // "".
                        for (int i = 0; i < path.length(); i++) {
                            sb.append(path.getString(i)).append(" > ");
                        }
                        // strip the trailing separator
                        if (sb.length() > 3)
                            sb.delete(sb.length() - 3, sb.length());
                        mPath = sb.toString();
                        mHashPath.put(mId, mPath);
                    }
                    break;
                case R.id.api_error_io_exception:
                case R.id.api_error_internal:
                    mHasError = true;
                    break;
                case R.id.api_eof:
                    if (mHasError) {
                        mStatefulView.setState(StatefulView.State.Error);
                        mListView.setVisibility(View.GONE);
                    } else
                        if (mCategories != null && mCategories.size() > 1) {
                            mStatefulView.setState(StatefulView.State.Data);
                            mListView.setVisibility(View.VISIBLE);
                        } else {
                            mStatefulView.setState(StatefulView.State.Empty);
                            mListView.setVisibility(View.GONE);
                        }
                    break;
                default:
                    // Any other message code is handed to the app-wide error notifier.
                    getBeamy().notifyError(CategoriesListActivity.this, msg);
                    break;
                }
            } catch (JSONException e) {
                getBeamy().reportError(CategoriesListActivity.this, e);
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(SearchView view, String query) {
        // The suggestion popup is closed whether or not the query is accepted.
        mPopup.dismiss();
        // Queries shorter than three characters are refused with a message and no history is
        // written.
        if (query == null || query.length() < 3) {
            Crouton.makeText(this, R.string.search_query_too_short, 3).show();
            return false;
        }
        ContentValues values;
        Cursor cursor = null;
        try {
            // Looks up an existing history row with the same text and type 2, the same type given
            // to SearchResultsAdapter.
            cursor = getContentResolver().query(PrixingContract.Searches.CONTENT_URI, SearchQuery.PROJECTION, "query = ? AND type = ?", new String[] { query, Integer.toString(2) }, null);
            values = new ContentValues();
            // An existing row has its use_count raised by one; a new row starts at 0.
            if (CursorUtils.moveToFirst(cursor)) {
                values.put("use_count", cursor.getInt(SearchQuery.USE_COUNT) + 1);
                getContentResolver().update(ContentUris.withAppendedId(PrixingContract.Searches.CONTENT_URI, cursor.getLong(SearchQuery._ID)), values, null, null);
            } else {
                values.put("use_count", 0);
                values.put("query", query);
                values.put("type", 2);
                getContentResolver().insert(PrixingContract.Searches.CONTENT_URI, values);
            }
        } finally {
            // The cursor is closed even if the update or insert throws.
            CursorUtils.closeQuietly(cursor);
        }
        startQuery(query);
        return true;
    }

    @Override
    public void onQueryTextChange(SearchView view, String query) {
        if (!TextUtils.isEmpty(query)) {
            // The filter result comes back through onFilterComplete, which shows the popup.
            mSearchAdapter.getFilter().filter(query, this);
        } else
            mPopup.dismiss();
    }
    
    /**
     * Columns 1 and 2 are query and use_count, matching SearchQuery.QUERY and USE_COUNT; id is the
     * history row id given by the adapter.
     */
    private AdapterView.OnItemClickListener mOnHistoryItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor c = mSearchAdapter.getCursor();
            if (c != null && c.moveToPosition(position)) {
                String q = c.getString(1);
                if (!TextUtils.isEmpty(q)) {
                    ContentValues values = new ContentValues();
                    values.put("use_count", c.getInt(2) + 1);
                    getContentResolver().update(ContentUris.withAppendedId(PrixingContract.Searches.CONTENT_URI, id), values, null, null);
                    // The query listener is detached while the text is set, so setting the text
                    // does not come back through onQueryTextChange and reopen the popup.
                    mSearchView.setOnQueryListener(null);
                    mSearchView.setQuery(c.getString(1));
                    mSearchView.setOnQueryListener(CategoriesListActivity.this);
                    mSearchView.clearFocus();
                    mPopup.dismiss();
                    startQuery(q);
                }
            }
        }
    };

    @Override
    public void onFilterComplete(int count) {
        // Posted to the decor view so the popup is shown from the UI thread after filtering; an
        // already open popup is left as is.
        getWindow().getDecorView().post( new Runnable() {
            public void run() {
                if (!mPopup.isShowing()) {
                    Resources r = getResources();
                    // For example, on a 1080-pixel-wide screen the width is the larger of 540 and
                    // the preferred popup width.
                    mPopup.setContentWidth(Math.max(r.getDisplayMetrics().widthPixels / 2, r.getDimensionPixelSize(R.dimen.popup_menu_prefered_width)));
                    mPopup.setAnchorView(mSearchView);
                    // Mode 1 is ListPopupWindow.INPUT_METHOD_NEEDED, keeping the keyboard usable
                    // while the popup is open.
                    mPopup.setInputMethodMode(1);
                    mPopup.show();
                }
            }
        });
    }

    /**
     * The search runs inside the current category and path; in pick mode the result returns
     * through onActivityResult.
     */
    private void startQuery(String query) {
        Intent mIntent = new Intent(this, SearchResultsListActivity.class);
        mIntent.putExtra("fr.drasaria.beamy.extra.QUERY", query);
        mIntent.putExtra(EXTRA_CATEGORY_ID, mId);
        mIntent.putExtra(EXTRA_PATH, mPath);
        if (mPickItem) {
            mIntent.setAction(ACTION_PICK_ITEM);
            startActivityForResult(mIntent, 1);
        } else {
            startActivity(mIntent);
        }
    }

    /**
     * Column indices follow the order of PROJECTION and must change with it.
     */
    public interface SearchQuery {
        String[] PROJECTION = { "_id", "query", "use_count", };
        
        int _ID = 0;
        int QUERY = 1;
        int USE_COUNT = 2;
        String ORDER_BY = "updated_at DESC, use_count DESC, query ASC";
    }
}
