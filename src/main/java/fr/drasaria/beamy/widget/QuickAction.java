package fr.drasaria.beamy.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;

/**
 * One action of a {@link QuickActionWidget}: an icon and a title.
 */
public class QuickAction {

	public final Drawable mDrawable;
	public final CharSequence mTitle;

	public QuickAction(Activity activity, int drawableId, CharSequence title) {
		mDrawable = activity.getResources().getDrawable(drawableId);
		mTitle = title;
	}

	public QuickAction(Activity activity, int drawableId, int titleId) {
		this(activity, drawableId, activity.getString(titleId));
	}
}
