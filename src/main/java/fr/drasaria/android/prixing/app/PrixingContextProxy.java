/*
 * Checks that a PrixingContext is also an Android Context and keeps both typed references, so
 * callers such as PrixingContextHelper reach Context methods without casting each time.
 */
package fr.drasaria.android.prixing.app;

import android.content.Context;

public final class PrixingContextProxy {

	private Context mContext;
	private PrixingContext mPrixingContext;

	public PrixingContextProxy(PrixingContext prixingContext) {
		if (prixingContext == null) {
			throw new NullPointerException("prixingContext cannot be null");
		}

		if (!(prixingContext instanceof Context)) {
			throw new IllegalArgumentException("prixingContext must be a Context");
		}

		mPrixingContext = prixingContext;
		mContext = (Context) prixingContext;
	}

	public Context getContext() {
		return mContext;
	}

	public PrixingContext getPrixingContext() {
		return mPrixingContext;
	}

}
