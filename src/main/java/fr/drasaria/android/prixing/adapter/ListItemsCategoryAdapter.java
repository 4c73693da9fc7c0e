/*
 * Sections list items by the category string in column 8, with sections always turned on.
 * swapCursor rebuilds the checker over the new cursor before delegating, and isHeaderNecessary
 * depends on that checker, so a cursor must be swapped in before headers are queried.
 */
package fr.drasaria.android.prixing.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.text.TextUtils;

import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HeaderChecker;

import java.util.Locale;

public class ListItemsCategoryAdapter extends ListItemsAdapter {

	private HeaderChecker<String> mTypeHeaderChecker;


    public ListItemsCategoryAdapter(Activity activity, String uuid, boolean pickerMode) {
		super(activity, uuid, true, pickerMode);
    }


    @Override
    public void bindHeader(HeadedItemView view, Cursor cursor) {
        // Empty or null categories go to the header unchanged; all others are uppercased in the
        // default locale.
        final String category = cursor.getString(8);
        view.setHeader(!TextUtils.isEmpty(category) ? category.toUpperCase(Locale.getDefault()) : category);
    }


    @Override
    public boolean isHeaderNecessary(Cursor cursor) {
    	return mTypeHeaderChecker.isHeaderNecessary();
    }


    @Override
	public Cursor swapCursor(Cursor cursor) {
        mTypeHeaderChecker = new HeaderChecker<String>(cursor, new HeaderChecker.HeaderCheckerCallback<String>() {
            @Override
            public String getValue(Cursor cursor) {
                return cursor.getString(8);
            }


            @Override
            public boolean areValuesEquals(String val1, String val2) {
                return TextUtils.equals(val1, val2);
            }
        });

        return super.swapCursor(cursor);
	}
}
