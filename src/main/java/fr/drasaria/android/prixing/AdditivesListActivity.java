/*
 * Lists food additives from the Additives content provider in a sectioned list, with a count shown
 * on the first row. The loader ID is also the sort mode, either dangerousness or family. The
 * chosen mode is saved in shared preferences and restored on the next launch. Typing in the
 * title-bar search view restarts the current loader with a name-or-code LIKE filter. An intent
 * extra can further restrict rows to a given set of codes, which is ANDed with the search. Tapping
 * a row opens AdditiveActivity with the row's ID.
 */
package fr.drasaria.android.prixing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.database.DatabaseUtilsCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HeaderChecker;
import fr.drasaria.android.prixing.widget.PopupMenu;
import fr.drasaria.android.prixing.widget.PopupMenuItem;
import fr.drasaria.android.prixing.widget.SearchView;
import fr.drasaria.android.prixing.widget.SectionedCursorAdapter;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.R;

import java.util.Locale;

public class AdditivesListActivity extends BaseActivity
            implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>,
            SearchView.OnQueryListener, PopupMenu.OnPopupMenuItemClickListener {

    /**
     * String-array extra of additive codes; when non-empty, only those codes are listed.
     */
    public static final String EXTRA_RESTRICT_TO_CODES =
        "fr.drasaria.beamy.extra.RESTRICT_TO_CODES";

    /**
     * Preference key under which the last chosen loader ID (sort mode) is stored.
     */
    private static final String ADDITIVES_PREFERED_LOADER = "additivesPreferedLoader";

    private StatefulView mStatefulView;
    private ListView mListView;
    private AdditivesAdapter mAdapter;

    private SharedPreferences mPreferences;
    private LoaderManager mLoaderManager;
    /**
     * WHERE fragment built from EXTRA_RESTRICT_TO_CODES, or null when there is no restriction.
     */
    private String mRestrictToCodes;
    /**
     * Used both as the loader ID and as the sort mode, and always either LOADER_DANGEROUSNESS or
     * LOADER_FAMILY after onCreate.
     */
    private int mCurrentLoaderId;
    /**
     * Current search text; null or empty means no search filter.
     */
    private String mQuery;
    private boolean mIsInSearchUi;

    /**
     * ID of the {@link Loader} that sorts the {@code Cursor} by dangerousness.
     */
    private static final int LOADER_DANGEROUSNESS = 0;

    /**
     * ID of the {@link Loader} that sorts the {@code Cursor} by family (see
     * {@link AdditivesQuery#SORT_ORDER_FAMILY}).
     */
    private static final int LOADER_FAMILY = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to sorting by dangerousness when nothing has been stored yet.
        mCurrentLoaderId = mPreferences.getInt(ADDITIVES_PREFERED_LOADER, LOADER_DANGEROUSNESS);

        // Fall back to the default loader on an invalid stored loader ID
        switch (mCurrentLoaderId) {
            case LOADER_DANGEROUSNESS:
            case LOADER_FAMILY:
                break;
            default:
                mCurrentLoaderId = LOADER_DANGEROUSNESS;
        }

        String[] restrictedCodes = getIntent().getStringArrayExtra(EXTRA_RESTRICT_TO_CODES);
        if (restrictedCodes != null && restrictedCodes.length > 0) {
            // Each code is escaped as an SQL string literal
            StringBuilder codes = new StringBuilder();
            for (String code : restrictedCodes) {
                if (codes.length() > 0) {
                    codes.append(", ");
                }
                // appendEscapedSQLString quotes each code and doubles any embedded quotes. For
                // example, {"E100", "E200"} becomes code IN ('E100', 'E200'). A null element
                // becomes the text "null" through String.valueOf.
                DatabaseUtils.appendEscapedSQLString(codes, String.valueOf(code));
            }
            mRestrictToCodes = "code IN (" + codes + ")";
        }

        setHostContentView(R.layout.additives_list_activity);
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setFastScrollEnabled(true);

        mStatefulView = (StatefulView) findViewById(R.id.state);
        mStatefulView.setEmptySpecs(R.string.no_additive_found, 0);
        mStatefulView.setLoadingText(R.string.loading);

        mLoaderManager = getSupportLoaderManager();
        // initLoader reuses an existing loader with this ID, so its cursor survives a
        // configuration change.
        mLoaderManager.initLoader(mCurrentLoaderId, null, this);
    }

    @Override
    public boolean onCreateTitleBarItems(TitleBar titleBar) {
        titleBar.add(R.id.tb_search, TitleBarItem.Type.Search);
        titleBar.add(R.id.tb_sort, TitleBarItem.Type.Sort);
        return true;
    }

    @Override
    public boolean onTitleBarItemSelected(TitleBarItem item) {
        int id = item.getId();
        switch (id) {
            case R.id.tb_search:
                enterSearchUi();
                break;
            case R.id.tb_sort:
                // The popup is anchored to the sort button. Each radio item's id is a loader ID,
                // and the current sort is pre-checked.
                PopupMenu popupMenu = new PopupMenu(this, getTitleBar().getViewForItem(item));
                popupMenu.setOnPopupMenuItemClickListener(this);
                popupMenu.setPopupMenuItems(
                        PopupMenuItem.createRadioItem(
                                LOADER_DANGEROUSNESS,
                                getString(R.string.dangerousness),
                                mCurrentLoaderId == LOADER_DANGEROUSNESS),

                        PopupMenuItem.createRadioItem(
                                LOADER_FAMILY,
                                getString(R.string.family),
                                mCurrentLoaderId == LOADER_FAMILY)
                );
                popupMenu.show();
                break;
            default:
                return super.onTitleBarItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onBack() {
        // The base class gets the first chance to handle back. Otherwise an open search is closed,
        // and false lets the default back behavior run.
        if (super.onBack()) {
            return true;
        }

        if (mIsInSearchUi) {
            exitSearchUi();
            return true;
        }

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, AdditiveActivity.class);
        // The list's item id for the clicked row is passed as the additive row ID that
        // AdditiveActivity queries by URI.
        intent.putExtra(AdditiveActivity.EXTRA_ADDITIVE_ID, id);
        startActivity(intent);
    }

    private interface AdditivesQuery {
        String[] PROJECTION = {
            "_id",               // 0
            "code",              // 1
            "name",              // 2
            "dangerousness2",    // 3
            "type",              // 4
        };

        /**
         * These indices match the positions in PROJECTION and are read by both adapters.
         */
        int CODE = 1;
        int NAME = 2;
        int DANGEROUSNESS = 3;
        int TYPE = 4;

        /**
         * Sorting by the header column first keeps rows with the same header value adjacent, so
         * each section appears once.
         */
        String SORT_ORDER_DANGEROUSNESS = "dangerousness2 ASC, code ASC";

        String SORT_ORDER_FAMILY = "type ASC, 1 ASC, code ASC";
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String sortOrder = AdditivesQuery.SORT_ORDER_DANGEROUSNESS;
        if (id == LOADER_FAMILY) {
            sortOrder = AdditivesQuery.SORT_ORDER_FAMILY;
        }

        String selection = null;
        String[] selectionArguments = null;
        if (!TextUtils.isEmpty(mQuery)) {
            // Matches the search text anywhere in the name or the code; the two arguments fill the
            // two placeholders in order.
            selection = "name LIKE ?" + " OR "// 0
                    + "code LIKE ?"; // 1

            // For example, a query "col" gives "%col%" for both placeholders.
            String query = '%' + mQuery + '%';
            selectionArguments = new String[] { query, query };
        }

        // concatenateWhere returns the non-empty side when the other is empty, and otherwise
        // combines both with AND. The code restriction therefore also applies during a search.
        selection =
                DatabaseUtilsCompat.concatenateWhere(mRestrictToCodes, selection);
        return new CursorLoader(this, PrixingContract.Additives.CONTENT_URI, AdditivesQuery.PROJECTION,
                selection, selectionArguments, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The adapter is built only once per loader lifetime, with its type chosen from the loader
        // ID. onLoaderReset clears it so that a sort change builds the other type.
        if (mAdapter == null) {
            if (loader.getId() != LOADER_FAMILY) {
                mAdapter = new AdditivesDangerousnessAdapter(this);
            } else {
                mAdapter = new AdditivesFamilyAdapter(this);
            }
        }

        // With no search text, an empty result keeps the loading state; the "no additive found"
        // message appears only for a search with no match.
        if (cursor != null && cursor.getCount() != 0) {
            mStatefulView.setState(StatefulView.State.Data);
        } else if (TextUtils.isEmpty(mQuery)) {
            mStatefulView.setState(StatefulView.State.Loading);
        } else {
            mStatefulView.setState(StatefulView.State.Empty);
        }

        mAdapter.swapCursor(cursor);

        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor and the adapter so the next load creates an adapter that matches the
        // new loader ID.
        mAdapter.swapCursor(null);
        mAdapter = null;
    }

    @Override
    public void onQueryTextChange(SearchView searchView, String query) {
        restartLoader(query);
    }

    @Override
    public boolean onQueryTextSubmit(SearchView searchView, String query) {
        // Returning true consumes the submit, because filtering already happens on every text
        // change.
        return true;
    }

    @Override
    public void onDataChanged(Bundle bundle) {
        super.onDataChanged(bundle);

        int changeType = bundle.getInt("fr.drasaria.android.prixing.extra.DATA_CHANGED");
        if (changeType == 2) {
            // Forces a reload with the same query when the data change type is 2, since
            // restartLoader would otherwise skip an unchanged query.
            restartLoader(mQuery, true);
        }
    }

    /**
     * Replaces the title bar content with a search view that reports every text change. The submit
     * button is hidden because results update live.
     */
    private void enterSearchUi() {
        mIsInSearchUi = true;

        SearchView searchView = new SearchView(this);
        searchView.setQueryHint(getString(R.string.rechercher));
        searchView.setOnQueryListener(this);
        searchView.setSubmitButtonEnabled(false);
        getTitleBar().setCustomView(searchView);
        searchView.requestFocus();
    }

    private void exitSearchUi() {
        getTitleBar().setCustomView(null);
        // A null query removes the search filter; the loader restarts only if a query was active.
        restartLoader(null);
        mIsInSearchUi = false;
    }

    private void restartLoader(String newQuery) {
        restartLoader(newQuery, false);
    }

    private void restartLoader(String newQuery, boolean force) {
        // Restarts only when the query text actually changes, unless force is set;
        // TextUtils.equals treats two nulls as equal.
        if (force || !TextUtils.equals(newQuery, mQuery)) {
            mQuery = newQuery;
            mLoaderManager.restartLoader(mCurrentLoaderId, null, this);
        }
    }

    @Override
    public void onPopupMenuItemClicked(PopupMenu menu, int position, int actionId) {
        int previousId = mCurrentLoaderId;
        // The item's id is the loader ID (the popup items are built with the LOADER_ IDs).
        // Destroying the old loader resets it, which clears mAdapter, so the new load builds the
        // adapter for the new sort.
        if (actionId != previousId) {
            // Clicking the already selected sort leaves the loader, preference and menu untouched.
            mLoaderManager.destroyLoader(previousId);
            mCurrentLoaderId = actionId;
            // commit writes the preference synchronously, so the new sort is stored before the new
            // loader starts.
            mPreferences.edit().putInt(ADDITIVES_PREFERED_LOADER, actionId).commit();
            mLoaderManager.initLoader(actionId, null, this);
            menu.dismiss();
        }
    }

    /**
     * Per-row holder whose reused char buffers let the code and name be set without allocating a
     * String on every bind.
     */
    private static class AdditivesViewHolder {
        public CharArrayBuffer codeBuffer = new CharArrayBuffer(128);
        public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
        public TextView code;
        public TextView name;
    }

    /**
     * Shared row binding for both sort modes. Subclasses supply the section header text and decide
     * whether a row needs a header.
     */
    private abstract class AdditivesAdapter extends SectionedCursorAdapter {

        public AdditivesAdapter(Context context) {
            super(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            HeadedItemView headedItemView = (HeadedItemView) view;
            // Only the first row shows the count indicator, using the "found" plural while
            // searching. For example, 3 rows with no query use the additive plural with count 3.
            if (cursor.getPosition() == 0) {
                int count = cursor.getCount();
                int resId = TextUtils.isEmpty(mQuery) ? R.plurals.additive
                        : R.plurals.additive_found;
                String additivesCount = getResources().getQuantityString(resId, count,
                        Integer.valueOf(count));
                headedItemView.setHeaderIndicator(additivesCount);
            } else {
                headedItemView.setHeaderIndicator(null);
            }
        }

        @Override
        public void bindRegularView(View view, Context context, Cursor cursor) {
            // Reads the holder attached in newRegularView, so every regular row must come from
            // that method.
            AdditivesViewHolder holder = (AdditivesViewHolder) view.getTag();

            // Code
            CharArrayBuffer buffer = holder.codeBuffer;
            cursor.copyStringToBuffer(AdditivesQuery.CODE, buffer);
            holder.code.setText(buffer.data, 0, buffer.sizeCopied);
            // Code color follows the row's dangerousness, using the same mapping as the detail
            // screen.
            int color = PrixingContract.Additives.getColorForDangerousness2(context,
                    cursor.getInt(AdditivesQuery.DANGEROUSNESS));
            holder.code.setTextColor(color);

            // Name
            buffer = holder.nameBuffer;
            cursor.copyStringToBuffer(AdditivesQuery.NAME, buffer);
            holder.name.setText(buffer.data, 0, buffer.sizeCopied);
        }

        @Override
        public View newRegularView(Context context, Cursor cursor, HeadedItemView parent) {
            View view = getLayoutInflater().inflate(R.layout.additive_item_view, parent, false);

            AdditivesViewHolder holder = new AdditivesViewHolder();
            holder.code = (TextView) view.findViewById(R.id.code);
            holder.name = (TextView) view.findViewById(R.id.name);
            view.setTag(holder);
            return view;
        }
    }

    /**
     * Groups rows under dangerousness labels that are uppercased once, when the adapter is
     * constructed.
     */
    private class AdditivesDangerousnessAdapter extends AdditivesAdapter {

        private String mDangerousnessUnknown =
            AdditivesListActivity.this.getString(R.string.dangerousness_2_unknown)
                .toUpperCase(Locale.getDefault());
        private String mDangerousnessNone =
            AdditivesListActivity.this.getString(R.string.dangerousness_2_none)
                .toUpperCase(Locale.getDefault());
        private String mDangerousnessSomeRisks =
            AdditivesListActivity.this.getString(R.string.dangerousness_2_some_risks)
                .toUpperCase(Locale.getDefault());

        public AdditivesDangerousnessAdapter(Context context) {
            super(context);
        }

        @Override
        public void bindHeader(HeadedItemView headedItemView, Cursor cursor) {
            headedItemView.setHeader(getSection(cursor.getInt(AdditivesQuery.DANGEROUSNESS)));
        }

        @Override
        public boolean isHeaderNecessary(Cursor cursor) {
            // A header is decided by comparing the integer dangerousness column across rows.
            return HeaderChecker.isHeaderNecessaryFromInt(cursor, AdditivesQuery.DANGEROUSNESS);
        }

        /**
         * 1 gives "none", 2 gives "some risks", and any other value, including 0, falls under
         * "unknown".
         */
        private String getSection(int dangerousness) {
            switch (dangerousness) {
                case 1:
                    return mDangerousnessNone;

                case 2:
                    return mDangerousnessSomeRisks;

                default:
                    return mDangerousnessUnknown;
            }
        }
    }

    private class AdditivesFamilyAdapter extends AdditivesAdapter {

        public AdditivesFamilyAdapter(Context context) {
            super(context);
        }

        /**
         * Built in swapCursor, so it exists only after a cursor has been swapped in.
         */
        private HeaderChecker<String> mTypeHeaderChecker;

        @Override
        public void bindHeader(HeadedItemView headedItemView, Cursor cursor) {
            String type = cursor.getString(AdditivesQuery.TYPE);
            // A null or empty type is shown under the unknown header; other types are uppercased
            // in the default locale.
            if (!TextUtils.isEmpty(type)) {
                type = type.toUpperCase(Locale.getDefault());
            } else {
                type = AdditivesListActivity.this.getString(R.string.header_unknown);
            }
            headedItemView.setHeader(type);
        }

        @Override
        public boolean isHeaderNecessary(Cursor cursor) {
            return mTypeHeaderChecker.isHeaderNecessary();
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
            // The checker is rebuilt for every new cursor, including null, before the swap. Rows
            // are grouped by type using null-safe string equality.
            mTypeHeaderChecker = new HeaderChecker<String>(
                newCursor,
                new HeaderChecker.HeaderCheckerCallback<String>() {
                    @Override
                    public String getValue(Cursor cursor) {
                        return cursor.getString(AdditivesQuery.TYPE);
                    }

                    @Override
                    public boolean areValuesEquals(String first, String second) {
                        return TextUtils.equals(first, second);
                    }
                }
            );
            return super.swapCursor(newCursor);
        }
    }
}
