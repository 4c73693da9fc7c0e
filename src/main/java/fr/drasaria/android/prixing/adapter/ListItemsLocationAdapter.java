/*
 * Sections list items by the place in column 6, the same column the base adapter shows in history
 * subtitles. swapCursor builds the checker that isHeaderNecessary reads, so it must run before
 * headers are queried.
 */
package fr.drasaria.android.prixing.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.text.TextUtils;

import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HeaderChecker;

import java.util.Locale;

public class ListItemsLocationAdapter extends ListItemsAdapter {

	private HeaderChecker<String> mTypeHeaderChecker;


    public ListItemsLocationAdapter(Activity activity, String uuid) {
		super(activity, uuid, true);
    }


    @Override
    public void bindHeader(HeadedItemView view, Cursor cursor) {
        // Null or empty locations go to the header as they are; all others are uppercased.
        final String location = cursor.getString(6);
        view.setHeader(!TextUtils.isEmpty(location) ? location.toUpperCase(Locale.getDefault()) : location);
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
                return cursor.getString(6);
            }


            @Override
            public boolean areValuesEquals(String val1, String val2) {
                return TextUtils.equals(val1, val2);
            }
        });

        return super.swapCursor(cursor);
	}
}
