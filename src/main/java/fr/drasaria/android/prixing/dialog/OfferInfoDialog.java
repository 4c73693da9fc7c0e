/*
 * Shows the given text in a title-less popup built from the offer_info_dialog layout.
 */
package fr.drasaria.android.prixing.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import fr.drasaria.beamy.R;

public class OfferInfoDialog extends Dialog {

	public OfferInfoDialog(Context context, String title, String subtitle, String text) {
		super(context, R.style.PopupDialog);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offer_info_dialog);

		TextView textView = (TextView) findViewById(R.id.cgv);
		textView.setText(text);
	}
}
