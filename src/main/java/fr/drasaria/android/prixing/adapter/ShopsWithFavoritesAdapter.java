/*
 * Extends the shop list with headers grouped by column 9. swapCursor builds a HeaderChecker on
 * that column, and isHeaderNecessary asks it whether the current row needs a header. bindHeader
 * shows the favorite-shop hint when the value is 1 and the nearby-shop hint otherwise, while row
 * binding is inherited.
 */
package fr.drasaria.android.prixing.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HeaderChecker;
import fr.drasaria.beamy.R;

public class ShopsWithFavoritesAdapter extends ShopsAdapter {

	private Activity mActivity;
	private HeaderChecker<Integer> mTypeHeaderChecker;
	
	public ShopsWithFavoritesAdapter(Activity activity) {
		super(activity);
		mActivity = activity;
	}

	@Override
	public void bindHeader(HeadedItemView view, Cursor cursor) {
		// Set hint header
		if (cursor.getInt(9) == 1)
		{
			view.setHintHeader(mActivity.getString(R.string.create_list_from_favorite_shop));
		}
		else
		{
	    	view.setHintHeader(mActivity.getString(R.string.create_list_from_proximity_shop));
		}
	}
	
	@Override
	public boolean isHeaderNecessary(Cursor cursor) {
		return mTypeHeaderChecker.isHeaderNecessary();
	}
	
	@Override
	public Cursor swapCursor(Cursor cursor) {
		// Rebuilt for each new cursor before super.swapCursor runs, so that the checker reads from
		// the same cursor as the rows it decides on.
		mTypeHeaderChecker = new HeaderChecker<Integer>(cursor, new HeaderChecker.HeaderCheckerCallback<Integer>() {
			@Override
			public Integer getValue(Cursor cursor) {
				return cursor.getInt(9);
			}

			@Override
			public boolean areValuesEquals(Integer value1, Integer value2) {
				// equals compares values; == on boxed Integers compares identities and can fail
				// outside the small cached range, for example at 200.
				return value1.equals(value2);
			}
		});
		
		return super.swapCursor(cursor);
	}
	
	@Override
	public void bindRegularView(View view, Context context, Cursor cursor) {
		super.bindRegularView(view, context, cursor);
		
		final HeadedItemView headedItemView = (HeadedItemView) (view.getParent() instanceof HeadedItemView ? view.getParent() : null);
	    if (headedItemView != null)
	    {
	    }
	}
}
