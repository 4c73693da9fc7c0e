/*
 * A list footer cell that switches between a text label and a progress layout, both inflated from
 * one layout file. It starts with the label shown, and callers swap the two with setLoadingMode
 * and setNormalMode.
 */
package fr.drasaria.beamy.widget;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.drasaria.beamy.R;

public class LoadMoreView extends FrameLayout {
	
	LinearLayout mLayout;
	TextView mLabel;
	
	public LoadMoreView(Context context) {
		super(context);
		View view = View.inflate(context, R.layout.loadmore_cell, null);
		mLabel = (TextView) view.findViewById(R.id.label);
		mLayout = (LinearLayout) view.findViewById(R.id.progress_layout);
		// Set before the view is added, so the cell first appears with the label.
		setNormalMode();
		addView(view);
	}
	
	public void setLoadingMode() {
		mLayout.setVisibility(View.VISIBLE);
		mLabel.setVisibility(View.GONE);
	}
	
	public void setNormalMode() {
		mLayout.setVisibility(View.GONE);
		mLabel.setVisibility(View.VISIBLE);
	}

}
