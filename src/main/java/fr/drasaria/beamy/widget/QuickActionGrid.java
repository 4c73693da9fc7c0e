/*
 * Lays out the quick actions in a three-column GridLayout, filled row by row in the order they
 * were added. show builds a new grid each time.
 */
package fr.drasaria.beamy.widget;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.GridLayout;

/**
 * Quick actions in a grid of three columns.
 */
public class QuickActionGrid extends QuickActionWidget {

	public QuickActionGrid(Activity activity) {
		super(activity);
	}

	@Override
	protected ViewGroup createContainer() {
		GridLayout grid = new GridLayout(mActivity);
		grid.setColumnCount(3);
		return grid;
	}
}
