/*
 * Shows a fast-scrolling list view and a state view from the list_items_fragment layout, and keeps
 * the first visible row across recreation. It plugs into ListsActivity through the
 * updatable-fragment callbacks, and into the loader, popup menu and title bar callbacks. Of those,
 * only title bar loading and popup dismissal act here; the rest return fixed values or do nothing.
 * onCreate captures the hosting activity's loader manager and the default shared preferences.
 */
package fr.drasaria.android.prixing;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.drasaria.android.prixing.adapter.ListItemsAdapter;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.widget.PopupMenu;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.R;

public class ListAddFragment extends PrixingFragment<Void> implements AdapterView.OnItemClickListener, PopupMenu.OnPopupMenuItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, ListsActivity.ListsActivityUpdatableFragment {

    private static final String POSITION = "position";

    private static final int INVALID_POSITION = -1;

    private LoaderManager mLoaderManager;

    private ListView mListView;

    private int mPosition;

    private TitleBarItem mRefreshItem;

    private ListItemsAdapter mAdapter;

    private FragmentActivity mActivity;

    private StatefulView mStatefulView;

    private SharedPreferences mPreferences;

    private String mQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        // The loader manager comes from the activity, not the fragment, so any loader started
        // through it is scoped to the activity.
        mLoaderManager = mActivity.getSupportLoaderManager();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);

        if (savedInstanceState != null) {
            // A bundle without the key yields -1. With no saved state at all, mPosition keeps the
            // int default of 0.
            mPosition = savedInstanceState.getInt(POSITION, INVALID_POSITION);
        }

        setHasTitleBarItems(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Relies on onCreateView having assigned mListView. It stores the index of the first
        // visible row under the same key that onCreate reads back.
        outState.putInt(POSITION, mListView.getFirstVisiblePosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_items_fragment, container, false);

        mListView = (ListView) v.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setFastScrollEnabled(true);
        mStatefulView = (StatefulView) v.findViewById(R.id.state);
        return v;
    }

    @Override
    public void onSearchQueryChanged(String query) {

    }

    public void onDataChanged(String tag, int count) {

    }

    @Override
    public void reloadData() {

    }

    @Override
    public boolean onCreateTitleBarItems(TitleBar titleBar) {
        return true;
    }

    @Override
    public boolean onTitleBarItemSelected(TitleBarItem item) {
        item.getId();
        return true;
    }

    @Override
    public void setLoading(boolean loading) {
        // Does nothing while mRefreshItem is null, so loading changes made before it is set are
        // dropped.
        if (mRefreshItem != null) {
            mRefreshItem.setLoading(loading);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onPopupMenuItemClicked(PopupMenu menu, int position, int itemId) {
        // Every menu selection only closes the popup; position and itemId are ignored.
        menu.dismiss();
    }

}
