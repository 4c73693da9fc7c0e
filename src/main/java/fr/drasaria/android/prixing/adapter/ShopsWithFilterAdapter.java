/*
 * Shows a single header on the first row, reading filters_activated when any shop category filter
 * is saved and left blank otherwise.
 */
package fr.drasaria.android.prixing.adapter;

import android.app.Activity;
import android.database.Cursor;

import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.beamy.R;

public class ShopsWithFilterAdapter extends ShopsAdapter {

	private Activity mActivity;

	public ShopsWithFilterAdapter(Activity activity) {
		super(activity);
		mActivity = activity;
	}

	@Override
	public boolean isHeaderNecessary(Cursor cursor) {
		return cursor.getPosition() == 0;
	}

	@Override
	public void bindHeader(HeadedItemView view, Cursor cursor) {
	    // Counts the ids saved under the shop categories filter key; when the count is zero, the
	    // header text is set to null.
	    if (DeviceManager.get(mActivity).getFilteredIdsCount("prefs:filters:shops_categories") > 0)
	    {
	    	view.setHeader(mContext.getString(R.string.filters_activated));
	    }
	    else
	    {
	    	view.setHeader(null);
	    }
	}
}
