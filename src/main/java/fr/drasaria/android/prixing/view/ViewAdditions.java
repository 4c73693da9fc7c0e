package fr.drasaria.android.prixing.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Static shortcuts for View calls.
 */
public final class ViewAdditions {

	private ViewAdditions() {
	}

	/**
	 * Replaces the view's background; null removes it.
	 */
	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable background) {
		view.setBackgroundDrawable(background);
	}

	/**
	 * Loads the animation resource and starts it on the view.
	 */
	public static void startAnimation(View view, int animationResId) {
		startAnimation(view, animationResId, null);
	}

	/**
	 * Loads the animation resource, attaches the listener (may be null) and starts it on the view.
	 */
	public static void startAnimation(View view, int animationResId, Animation.AnimationListener listener) {
		Animation animation = AnimationUtils.loadAnimation(view.getContext(), animationResId);
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}
}
