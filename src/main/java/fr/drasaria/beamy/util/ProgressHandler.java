package fr.drasaria.beamy.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.WindowManager;

import fr.drasaria.beamy.R;

/**
 * A Handler class with a simple method to show and remove a
 * {@link ProgressDialog}.
 * 
 */
public class ProgressHandler extends Handler {
	private Context mContext;
	private ProgressDialog mDialog;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            used to show a new {@link ProgressDialog}
	 */
	public ProgressHandler(Context context) {
		super();
		this.mContext = context;
	}

	/**
	 * Display a new {@link ProgressDialog}. If one was already displayed, it is
	 * removed beforehand.
	 */
	protected void showProgressDialog() {
		// Dismissing first keeps repeated calls from leaving an earlier dialog on screen with no
		// reference to it.
		this.dismissProgressDialog();

		// Showing the dialog fails if the context has no valid window token
		try {
			this.mDialog = new ProgressDialog(this.mContext);
			this.mDialog.setIcon(R.drawable.icon_small);
			this.mDialog.setMessage(this.mContext.getString(R.string.patientez));
			this.mDialog.setIndeterminate(true);
			// Not cancelable, so only dismissProgressDialog closes it.
			this.mDialog.setCancelable(false);
			this.mDialog.show();
		} catch (WindowManager.BadTokenException e) {
			// Ignore
		}
	}

	/**
	 * Removes currently displayed {@link ProgressDialog}. If there is none,
	 * this method has no effect.
	 */
	protected void dismissProgressDialog() {
		try {
			// The null check makes a dismiss before any show a no-op.
			if (this.mDialog != null && this.mDialog.isShowing()) {
				this.mDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			// Happens if the activity passed as context is not active anymore
			// Ignore
		} catch (Exception e) {
			
		}
	}

}
