/*
 * Untitled dialog showing one badge: its name, info, how long ago it was unlocked, and its large
 * image loaded with a progress bar through the shared image loader; a tap on the main layout
 * dismisses it.
 */
package fr.drasaria.beamy;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.drasaria.beamy.type.Badge;
import fr.drasaria.util.Helper;

public class BadgeDialog extends Dialog implements View.OnClickListener {
	
	private TextView mName;
	private TextView mInfo;
	private TextView mDate;
	private ImageView mImage;
	private ProgressBar mProgress;
	
	public BadgeDialog(Context context, Badge badge) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.badge_dialog);
		
		// Content
		mName = (TextView) findViewById(R.id.badge_dialog_name);
		mInfo = (TextView) findViewById(R.id.badge_dialog_info);
		mDate = (TextView) findViewById(R.id.badge_dialog_date);
		mImage = (ImageView) findViewById(R.id.badge_dialog_image);
		mProgress = (ProgressBar) findViewById(R.id.badge_dialog_progress);

		mName.setText(badge.getName());
		mInfo.setText(badge.getInfo());
		// The relative date from Helper fills the placeholder of the debloque_ilya format string.
		mDate.setText(context.getString(R.string.debloque_ilya,
				Helper.buildRelativeDate(badge.getDate())));
		
		Beamy.getInstance().getImageLoader().load(mImage, mProgress, badge.getUrlImageBig());
		((LinearLayout) findViewById(R.id.badge_dialog_layout)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Registered on the main layout, so any tap there closes the dialog.
		dismiss();
	}
}
