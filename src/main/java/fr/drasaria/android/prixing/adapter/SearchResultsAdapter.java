/*
 * Lists past search queries as popup menu items, each showing column 1 of its row. Filtering goes
 * through runQueryOnBackgroundThread, which asks the Searches content provider for queries of this
 * adapter's type that contain the typed text, most recently updated first. An empty constraint
 * keeps the current cursor.
 */
package fr.drasaria.android.prixing.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.drasaria.android.prixing.CategoriesListActivity;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.PopupMenuItemView;
import fr.drasaria.beamy.R;

public class SearchResultsAdapter extends CursorAdapter {
	
	/**
	 * Search type, passed as a string argument to match the type column.
	 */
	private int mType;
	private Activity mActivity;
	
	public SearchResultsAdapter(Activity activity, int type)
	{
		// Starts with no cursor and flags 0, so no content observer is registered and a cursor
		// must be supplied later.
		super(activity, null, 0);
		mType = type;
		mActivity = activity;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The cast relies on popup_menu_item_view having a PopupMenuItemView as its root.
		PopupMenuItemView itemView = (PopupMenuItemView) view;
		itemView.setTitle(cursor.getString(1));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup group) {
		return LayoutInflater.from(context).inflate(R.layout.popup_menu_item_view, group, false);
	}

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        String filter = constraint == null ? null : constraint.toString();
        if (TextUtils.isEmpty(filter)) {
            // Null or empty input returns the current cursor, so clearing the text runs no query.
            return getCursor();
        }

        final ContentResolver resolver = mActivity.getContentResolver();
        // Wraps the text in % for a substring match, so "pa" becomes "%pa%". Rows sort by latest
        // update, then by use count, then alphabetically by query.
        return resolver.query(PrixingContract.Searches.CONTENT_URI, CategoriesListActivity.SearchQuery.PROJECTION, 
        		"query LIKE ? AND type = ?", 
        		new String[] { "%" + filter + "%", Integer.toString(mType) }, 
        		"updated_at DESC, use_count DESC, query ASC");
    }
	
}
