/*
 * Lays out the actions of a QuickActionWidget in one horizontal row. show calls createContainer
 * each time, so each show builds a new row.
 */
package fr.drasaria.beamy.widget;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Quick actions in one row.
 */
public class QuickActionBar extends QuickActionWidget {

	public QuickActionBar(Activity activity) {
		super(activity);
	}

	@Override
	protected ViewGroup createContainer() {
		LinearLayout row = new LinearLayout(mActivity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		return row;
	}
}
