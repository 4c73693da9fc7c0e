package fr.drasaria.android.prixing.view.animation;

import android.view.animation.Animation;

/**
 * Animation listener whose callbacks do nothing, so subclasses override only the ones they need.
 */
public class AnimationListenerAdapter implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
