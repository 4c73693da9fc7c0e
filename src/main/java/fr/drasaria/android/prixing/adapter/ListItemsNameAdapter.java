/*
 * Sections list items by the first letter of their title in column 3, and the constructor can
 * switch sections off. swapCursor rebuilds the letter checker over each new cursor, and
 * isHeaderNecessary returns false whenever sections are off.
 */
package fr.drasaria.android.prixing.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.text.TextUtils;

import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HeaderChecker;

import java.util.Locale;

public class ListItemsNameAdapter extends ListItemsAdapter {

	private HeaderChecker<String> mTypeHeaderChecker;


    public ListItemsNameAdapter(Activity activity, String uuid) {
		super(activity, uuid, true);
    }
    
    
    public ListItemsNameAdapter(Activity activity, String uuid, boolean isSectioned) {
    	super(activity, uuid, isSectioned);
    }
    
    
    @Override
    public void bindHeader(HeadedItemView view, Cursor cursor) {
        view.setHeader(getTitleFirstLetter(cursor));
    }


    @Override
    public boolean isHeaderNecessary(Cursor cursor) {
    	// shouldShowSections short-circuits, so with sections off the checker is never consulted.
    	return shouldShowSections() && mTypeHeaderChecker.isHeaderNecessary();
    }


    @Override
	public Cursor swapCursor(Cursor cursor) {
        mTypeHeaderChecker = new HeaderChecker<String>(cursor, new HeaderChecker.HeaderCheckerCallback<String>() {
            @Override
            public String getValue(Cursor cursor) {
                return getTitleFirstLetter(cursor);
            }


            @Override
            public boolean areValuesEquals(String val1, String val2) {
                return TextUtils.equals(val1, val2);
            }
        });

        return super.swapCursor(cursor);
	}


    /**
     * Uppercases before taking the first character, so apple and Apple share the header A; null or
     * empty titles are returned as they are.
     */
    private String getTitleFirstLetter(Cursor cursor) {
        final String title = cursor.getString(3);
        return !TextUtils.isEmpty(title) ? title.toUpperCase(Locale.getDefault()).substring(0, 1) : title;
    }
}
