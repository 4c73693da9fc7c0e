package fr.drasaria.android.prixing.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Class to create an {@link ProgressDialog} respecting the Android Design
 */
public class HoloProgressDialog extends ProgressDialog {

	/**
	 * Uses the context's default dialog theme; adds no behaviour.
	 */
	public HoloProgressDialog(Context context) {
		super(context);
	}

}
