package fr.drasaria.android.prixing.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Class to create an {@link AlertDialog} respecting the Android Design
 */
public class HoloDialogBuilder extends AlertDialog.Builder {

	/**
	 * Uses the context's default dialog theme; adds no behaviour.
	 */
	public HoloDialogBuilder(Context context) {
		super(context);
	}

}
