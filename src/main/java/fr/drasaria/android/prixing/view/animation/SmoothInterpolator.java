package fr.drasaria.android.prixing.view.animation;

import android.view.animation.Interpolator;

/**
 * Eases in and out: starts and ends with zero speed and is fastest halfway (smoothstep curve,
 * 3t² - 2t³). 0.5 maps to 0.5, 0.25 to about 0.16.
 */
public class SmoothInterpolator implements Interpolator {

	@Override
	public float getInterpolation(float input) {
		return input * input * (3 - 2 * input);
	}
}
