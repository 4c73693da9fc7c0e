/*
 * Groups cart rows by the first element of the category path in column 9, on top of the cart and
 * discarded grouping inherited from ListItemsCartAdapter. swapCursor rebuilds the category checker
 * and then lets the parent rebuild its own, so both track the same cursor.
 */
package fr.drasaria.android.prixing.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.text.TextUtils;

import fr.drasaria.android.prixing.model.Category;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HeaderChecker;

import java.util.Locale;

public class ListItemsCartCategoryAdapter extends ListItemsCartAdapter {

	private HeaderChecker<String> mTypeHeaderChecker;


    public ListItemsCartCategoryAdapter(Activity activity) {
		super(activity);
    }


    @Override
    public void bindHeader(HeadedItemView view, Cursor cursor) {
        // The category title is set first; crossed rows and rows with column 16 equal to 1 then
        // get the parent's cart or discarded header instead.
        view.setHeaderDefault();
        final String category = getCategoryName(cursor);
        view.setHeader(!TextUtils.isEmpty(category) ? category.toUpperCase(Locale.getDefault()) : category);

    	if (cursor.getInt(14) == 1 || cursor.getInt(16) == 1) {
    		super.bindHeader(view, cursor);
    	}
    }


    @Override
    public boolean isHeaderNecessary(Cursor cursor) {
    	// A header goes where the parent asks for one, or where the category changes among rows
    	// that are neither crossed nor marked in column 16.
    	return super.isHeaderNecessary(cursor) ||
    			mTypeHeaderChecker.isHeaderNecessary() && cursor.getInt(14) == 0 && cursor.getInt(16) == 0;
    }


    @Override
	public Cursor swapCursor(Cursor cursor) {
        mTypeHeaderChecker = new HeaderChecker<String>(cursor, new HeaderChecker.HeaderCheckerCallback<String>() {
            @Override
            public String getValue(Cursor cursor) {
                return getCategoryName(cursor);
            }


            @Override
            public boolean areValuesEquals(String val1, String val2) {
                return TextUtils.equals(val1, val2);
            }
        });

        return super.swapCursor(cursor);
	}


    /**
     * Reduces the column 9 path to its first element through Category.
     */
    private String getCategoryName(Cursor cursor) {
    	return Category.extractFirstElementOfPath(cursor.getString(9));
    }
}
