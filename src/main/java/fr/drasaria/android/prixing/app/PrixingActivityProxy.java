/*
 * Wraps an object that implements PrixingActivity, checking when it is built that the object is
 * also an Activity. It then hands the same object back as an Activity, as a support
 * FragmentActivity when it is one, or as a PrixingActivity, so callers need no instanceof checks
 * or casts of their own.
 */
package fr.drasaria.android.prixing.app;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

public final class PrixingActivityProxy {

	private Activity mActivity;
	private FragmentActivity mFragmentActivity;
	private PrixingActivity mPrixingActivity;

	public PrixingActivityProxy(PrixingActivity prixingActivity) {
		if (prixingActivity == null) {
			throw new NullPointerException("prixingActivity cannot be null");
		}

		if (!(prixingActivity instanceof Activity)) {
			throw new IllegalArgumentException("prixingActivity must be an Activity");
		}

		mActivity = (Activity) prixingActivity;
		// Null when the activity is not a FragmentActivity; getFragmentActivity turns that case
		// into an IllegalStateException.
		mFragmentActivity = (prixingActivity instanceof FragmentActivity) ? (FragmentActivity) prixingActivity : null;
		mPrixingActivity = prixingActivity;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public FragmentActivity getFragmentActivity() {
		if (mFragmentActivity == null) {
			throw new IllegalStateException("The underlying instance is not a FragmentActivity");
		}

		return mFragmentActivity;
	}

	public PrixingActivity getPrixingActivity() {
		return mPrixingActivity;
	}

}
