/*
 * Shows a view's text in upper case using the device's default locale, without changing the text
 * the view stores; focus changes are ignored.
 */
package fr.drasaria.android.prixing.text.method;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

/**
 * TransformationMethod to replace all characters into caps
 */
public class AllCapsTransformationMethod implements TransformationMethod {

	public AllCapsTransformationMethod() {

	}

	@Override
	public CharSequence getTransformation(final CharSequence source, final View view) {

		// Null passes through as null. The result is a plain String, so any spans on the source
		// are not carried over.
		return (source != null ? source.toString().toUpperCase(Locale.getDefault()) : null);
	}

	@Override
	public void onFocusChanged(final View view, final CharSequence sourceText, final boolean focused, final int direction, final Rect previouslyFocusedRect) {

	}
}
