package fr.drasaria.android.prixing.view.animation;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Ready-made fade and slide animations. The slides move a whole view width (relative to the
 * parent), as needed by view flippers. A null listener is allowed everywhere.
 */
public class AnimationHelper {

	/** Default duration in milliseconds. */
	private static final int DURATION = 300;

	private AnimationHelper() {
	}

	/**
	 * Fade from transparent to opaque in {@link #DURATION} ms.
	 */
	public static Animation fadeIn(Animation.AnimationListener listener) {
		return fadeIn(listener, DURATION);
	}

	/**
	 * Fade from transparent to opaque in duration ms.
	 */
	public static Animation fadeIn(Animation.AnimationListener listener, int duration) {
		return prepare(new AlphaAnimation(0.0f, 1.0f), listener, duration);
	}

	/** Fade in over a second. */
	public static Animation fadeInLong(Animation.AnimationListener listener) {
		return fadeIn(listener, 1000);
	}

	public static Animation fadeOut(Animation.AnimationListener listener) {
		return fadeOut(listener, DURATION);
	}

	/**
	 * Fade from opaque to transparent in duration ms.
	 */
	public static Animation fadeOut(Animation.AnimationListener listener, int duration) {
		return prepare(new AlphaAnimation(1.0f, 0.0f), listener, duration);
	}

	/**
	 * Slides in from the left edge to the view's place.
	 */
	public static Animation inFromLeftAnimation(Animation.AnimationListener listener) {
		return slide(-1.0f, 0.0f, listener);
	}

	/**
	 * Slides in from the right edge to the view's place.
	 */
	public static Animation inFromRightAnimation(Animation.AnimationListener listener) {
		return slide(1.0f, 0.0f, listener);
	}

	/**
	 * Slides out of the view's place to the left.
	 */
	public static Animation outToLeftAnimation(Animation.AnimationListener listener) {
		return slide(0.0f, -1.0f, listener);
	}

	/**
	 * Slides out of the view's place to the right.
	 */
	public static Animation outToRightAnimation(Animation.AnimationListener listener) {
		return slide(0.0f, 1.0f, listener);
	}

	private static Animation slide(float fromX, float toX, Animation.AnimationListener listener) {
		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setInterpolator(new AccelerateInterpolator());
		return prepare(animation, listener, DURATION);
	}

	private static Animation prepare(Animation animation, Animation.AnimationListener listener, int duration) {
		animation.setDuration(duration);
		animation.setAnimationListener(listener);
		return animation;
	}

	/**
	 * Hides the given view (GONE) when the animation ends.
	 */
	public static class GoneAnimationListener extends AnimationListenerAdapter {
		private final View mView;

		public GoneAnimationListener(View view) {
			mView = view;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			mView.setVisibility(View.GONE);
		}
	}
}
