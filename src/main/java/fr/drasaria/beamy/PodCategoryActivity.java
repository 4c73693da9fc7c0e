/*
 * Browses a tree of pod categories, one level at a time, loading each level from the
 * "pods/categories/{id}" request and drawing it through CategoryAdapter. The request runs through
 * the app's API runner, and its messages arrive in ApiHandler, which rebuilds mCategories, sets a
 * new adapter, stores the breadcrumb path and switches the list between loading, normal, empty and
 * fail modes. Tapping a category with children pushes the current id on mStack and queries the
 * child, and the back key pops the stack. Tapping a leaf opens PodListActivity, and the search
 * field opens SearchActivity scoped to the current category and path.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.beamy.base.BaseListActivity;
import fr.drasaria.beamy.widget.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodCategoryActivity extends BaseListActivity implements AdapterView.OnItemClickListener {
    public static final boolean DEBUG = false;
    public static final String TAG = "PodCategoryActivity";

    private static final int RETURN_FROM_LOCATION = 1;

    /**
     * Ids of the parent categories passed on the way down; when the stack is empty the back key
     * gets its default handling.
     */
    private Stack<Integer> mStack = new Stack<Integer>();
    /**
     * Id of the category being shown, reassigned by queryCategories before each request.
     */
    private int mId;
    private int mIdStore;
    private String mStoreName;
    private String mPath;
    /**
     * Title for each visited category id, shown in the title bar; it is filled when the screen
     * starts and when the user drills down.
     */
    private HashMap<Integer, String> mHashName = new HashMap<Integer, String>();
    /**
     * Rows of the current level; ApiHandler replaces it with a new list on each api_init, then
     * appends to it.
     */
    private ArrayList<Category> mCategories;
    private ListView mListView;
    private EditText mEdit;

    private ApiHandler mApiHandler = new ApiHandler();
    /**
     * True when launched with the "notitlebar" extra; the screen then uses mBeamy's title bar and
     * sets its buttons again in onResume.
     */
    private boolean mUnderTab = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_activity);

        if (!getIntent().hasExtra("notitlebar")) {
            mTitleBar = new TitleBar(this);
            mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            mTitleBar = mBeamy.getTitleBar();
            mUnderTab = true;
        }

        mListView = (ListView) findViewById(R.id.listview);
        initListComponents(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads the current category and skips the cache.
                queryCategories(mId, false);
            }
        }, getString(R.string.deal_recherche_vide), mListView);
        mListView.setOnItemClickListener(this);

        mEdit = (EditText) findViewById(R.id.query);
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PodCategoryActivity.this, SearchActivity.class);
                intent.putExtra("id_cat", mId);
                intent.putExtra("id_store", mIdStore);
                intent.putExtra("pods", "true");

                // mPath is only set once a response that carries "path" has been handled.
                if (mPath != null) {
                    intent.putExtra("path", mPath);
                }

                PodCategoryActivity.this.startActivityForResult(intent, 0);
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mIdStore = extras.getInt("id_store");
            mStoreName = extras.getString("name_store");
            mId = extras.getInt("id_cat");
        }

        // Extras that are missing or hold 0 for "id_cat" leave mId at 0, so the root category 1 is
        // used instead.
        if (mId == 0)
            mId = 1;

        // The root title is the store name if given, otherwise a generic promotions label.
        if (mStoreName != null) {
            mHashName.put(mId, mStoreName);
        } else {
            mHashName.put(mId, getString(R.string.promotions_bons_plans));
        }

        queryCategories(mId, true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The refresh button opens the location picker; its result is handled in onActivityResult.
        if (mUnderTab) {
            mTitleBar.hideButton1();
            mTitleBar.showButton2(R.drawable.ic_title_refresh, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PodCategoryActivity.this, LocationPickerActivity.class);
                    intent.putExtra("pods", "true");
                    PodCategoryActivity.this.startActivityForResult(intent, RETURN_FROM_LOCATION);
                }
            });
        }

        // Falls back to null if no title was stored for mId.
        mTitleBar.setInfoText(mHashName.get(mId));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only an OK result from the location picker reloads the level, bypassing the cache;
        // results for the search request (code 0) are ignored here.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RETURN_FROM_LOCATION:
                    queryCategories(mId, false);
                    break;
            }
        }
    }

    /**
     * Sets mId first, so the title and any later drill-down or back step refer to the category
     * being requested.
     */
    private void queryCategories(int id, boolean useCache) {
        mId = id;

        if (mTitleBar != null) {
            mTitleBar.setInfoText(mHashName.get(mId));
        }

        Bundle bundle = new Bundle();
        bundle.putString("get_promotions", "1");
        bundle.putString("get_deals", "1");

        // The shop filter is added only for a positive store id; 0, the value when no store was
        // passed, asks for all shops.
        if (mIdStore > 0) {
            bundle.putString("shop_id", String.valueOf(mIdStore));
        }
        LocationPickerActivity.bundleLocatorModifier(bundle);

        // useCache is true for drill-down and back navigation, false for retry and location
        // changes.
        mBeamy.getApiRunner().requestRails("GET", "pods/categories/" + mId, bundle, mApiHandler, useCache);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Category category = (Category) parent.getItemAtPosition(position);

        if (category.leaf) {
            Intent intent = new Intent(this, PodListActivity.class);
            // The "see all" row has id -1, so it falls back to the current category. For example,
            // inside category 5 it opens category 5's list titled with category 5's name.
            intent.putExtra("id_cat", category.id > 0 ? category.id : mId);
            intent.putExtra("id_store", mIdStore);
            intent.putExtra("title", category.id > 0 ? category.name : mHashName.get(mId));

            startActivity(intent);
        } else if (!category.separator) {
            mStack.push(mId);
            mHashName.put(category.id, category.name);

            queryCategories(category.id, true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Back climbs one level while there are parents on the stack; at the root it falls
        // through, which by default closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && !mStack.empty()) {
            mId = mStack.pop();

            if (mTitleBar != null) {
                mTitleBar.setInfoText(mHashName.get(mId));
            }

            queryCategories(mId, true);
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * One list row: a section header, a "see all" row with a total count, or a category parsed
     * from the response.
     */
    private class Category {
        String name;
        int id;
        boolean leaf, separator = false;
        String url_image;
        int count, promotions_count, deals_count;
        
        public Category(String title) {
            this.name = title;
            separator = true;
        }

        public Category(int count) {
            this.count = count;
            name = getResources().getString(R.string.voir_toutes_promotions);
            leaf = true;
            id = -1;
        }

        /**
         * Throws JSONException if "name", "id" or "leaf" is missing; the handler turns that into
         * fail mode.
         */
        public Category(JSONObject json) throws JSONException {
            name = json.getString("name");
            id = json.getInt("id");

            // A given "count" wins; otherwise the two partial counts are summed, e.g.
            // promotions_count 3 and deals_count 2 give 5, and a missing one counts as 0.
            if (json.has("count")) {
                count = json.getInt("count");
            } else {
                if (json.has("promotions_count")) {
                    promotions_count = json.getInt("promotions_count");
                }

                if (json.has("deals_count")) {
                    deals_count = json.getInt("deals_count");
                }

                count = promotions_count + deals_count;
            }

            leaf = json.getInt("leaf") == 1;
            if (json.has("url")) {
                url_image = json.getString("url");
            }
        }
    }

    private class CategoryAdapter extends ArrayAdapter<Category> {
        Activity mContext;
        ArrayList<Category> mContent;

        public CategoryAdapter(Activity context, ArrayList<Category> content) {
            super(context, R.layout.category_cell, content);

            mContext = context;
            mContent = content;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Separator rows are always inflated fresh and get no tag, so if such a view is later
            // recycled for a category row, the missing tag forces a new category_cell.
            View row = convertView;

            Category cat = mContent.get(position);

            if (cat.separator) {
                row = View.inflate(mContext, R.layout.list_separator, null);
                TextView itemName = (TextView) row.findViewById(android.R.id.title);
                itemName.setText(cat.name);
            } else {
                MyTag tag;
                if (row != null && row.getTag() != null) {
                    tag = (MyTag) row.getTag();
                } else {
                    tag = new MyTag();
                    row = View.inflate(mContext, R.layout.category_cell, null);
                    tag.image = (ImageView) row.findViewById(R.id.image);
                    tag.imageLayout = (FrameLayout) row.findViewById(R.id.image_layout);
                    tag.name = (TextView) row.findViewById(R.id.name);
                    tag.count = (TextView) row.findViewById(R.id.count);

                    row.setTag(tag);
                }
                
                tag.name.setText(cat.name);
                // The plural form is picked from cat.count, which also fills the format argument.
                tag.count.setText(getResources().getQuantityString(R.plurals.offre, cat.count, cat.count));
                
                // The image frame is hidden when there is no URL, so a recycled row does not keep
                // showing the previous category's image area.
                if(cat.url_image != null) {
                    Beamy.getInstance().getImageLoader().load(tag.image, cat.url_image);
                    tag.imageLayout.setVisibility(View.VISIBLE);
                } else {
                    tag.imageLayout.setVisibility(View.GONE);
                }
               
            }

            return row;
        }

        private class MyTag {
            ImageView image;
            FrameLayout imageLayout;
            TextView name;
            TextView count;
        }
    }

    /**
     * Handles request messages. api_init must come before api_result_ok, since results are
     * appended to the list it creates, and api_eof then chooses the final list mode.
     */
    private class ApiHandler extends Handler {
        boolean mHasError;

        @Override
        public void handleMessage(Message msg) {
            try {
                JSONObject json = null;

                // json stays null unless the message bundle holds a "json" string.
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    if (bundle.containsKey("json")) {
                        json = new JSONObject(bundle.getString("json"));
                    }
                }

                switch (msg.what) {
                    case R.id.api_init:
                        setLoadingMode();
                        mCategories = new ArrayList<Category>();
                        mHasError = false;
                        break;
                    case R.id.api_result_ok:
                        // The list is built as: an optional "see all" row, a "categories" header,
                        // then one row per category.
                        if (json.has("categories")) {
                            if (json.has("count")) {
                                mCategories.add(new Category(json.getInt("count")));
                            } else {
                                int tot = 0;

                                if (json.has("promotions_count")) {
                                    tot += json.getInt("promotions_count");
                                }
                                if (json.has("deals_count")) {
                                    tot += json.getInt("deals_count");
                                }

                                // With neither total present, or a zero sum, no "see all" row is
                                // added.
                                if (tot > 0) {
                                    mCategories.add(new Category(tot));
                                }
                            }

                            mCategories.add(new Category(getString(R.string.categories)));

                            JSONArray array = json.getJSONArray("categories");
                            for (int i = 0; i < array.length(); ++i) {
                                mCategories.add(new Category(array.getJSONObject(i)));
                            }

                            // A new adapter is set on each response rather than refreshing the old
                            // one.
                            mListView.setAdapter(new CategoryAdapter(PodCategoryActivity.this, mCategories));
                        }

                        // The path is kept for the search screen's "path" extra.
                        if (json.has("path")) {
                            StringBuilder path = new StringBuilder();
                            JSONArray array = json.getJSONArray("path");
                            for (int i = 0; i < array.length(); ++i) {
                                path.append(array.getString(i));
                                path.append(" > ");
                            }

                            // Segments are joined with " > " and the last separator is
                            // dropped, e.g. ["A","B"] becomes "A > B > " and then "A > B". An
                            // empty array leaves an empty string.
                            if (path.length() > 2)
                                path.delete(path.length() - 3, path.length());

                            mPath = path.toString();
                        }
                        break;
                    case R.id.api_eof:
                        // Errors, including JSON failures, win over any rows already parsed.
                        // Because of the header row, any response with "categories" counts as
                        // non-empty.
                        if (mHasError) {
                            setFailMode();
                        } else if (mCategories.size() > 0) {
                            setNormalMode();
                        } else {
                            setEmptyMode();
                        }
                        break;
                    case R.id.api_error_io_exception:
                    case R.id.api_error_internal:
                        // Errors are only recorded here; the fail mode is applied when api_eof
                        // arrives.
                        mHasError = true;
                        break;
                    default:
                        // Any other message code is passed to mBeamy.notifyError with the
                        // activity.
                        mBeamy.notifyError(PodCategoryActivity.this, msg);
                }
            } catch (JSONException e) {
                // A JSON failure is reported and flagged, so the later api_eof shows fail mode.
                mHasError = true;
                mBeamy.reportError(PodCategoryActivity.this, e);
            }
        }
    }
}
