package fr.drasaria.beamy.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup of {@link QuickAction}s shown under an anchor view; a click on one dismisses the popup
 * and tells the listener its position. Subclasses give the layout of the actions.
 */
public abstract class QuickActionWidget extends PopupWindow {

	public interface OnQuickActionClickListener {
		void onQuickActionClicked(QuickActionWidget widget, int position);
	}

	protected final Activity mActivity;
	private final ArrayList<QuickAction> mActions = new ArrayList<QuickAction>();
	private OnQuickActionClickListener mListener;

	public QuickActionWidget(Activity activity) {
		super(activity);
		mActivity = activity;
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
	}

	/** The empty group the actions are put in. */
	protected abstract ViewGroup createContainer();

	public void addQuickAction(QuickAction action) {
		mActions.add(action);
	}

	public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		ViewGroup container = createContainer();
		for (int i = 0; i < mActions.size(); i++) {
			final int position = i;
			QuickAction action = mActions.get(i);
			TextView item = new TextView(mActivity);
			item.setText(action.mTitle);
			item.setGravity(Gravity.CENTER);
			item.setPadding(12, 12, 12, 12);
			item.setCompoundDrawablesWithIntrinsicBounds(null, action.mDrawable, null, null);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
					if (mListener != null) mListener.onQuickActionClicked(QuickActionWidget.this, position);
				}
			});
			container.addView(item);
		}
		setContentView(container);
		showAsDropDown(anchor);
	}
}
