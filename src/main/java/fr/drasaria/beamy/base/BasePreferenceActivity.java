package fr.drasaria.beamy.base;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.ubikod.capptain.android.sdk.activity.CapptainPreferenceActivity;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.scanner.ScanActivity;
import fr.drasaria.beamy.widget.TitleBar;

/**
 * Base preference activity that closes itself upon logout and opens the
 * scanner when the search key is pressed.
 * 
 */
public class BasePreferenceActivity extends CapptainPreferenceActivity {

	// Broadcast receiver after being logged out
	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/** Reference to the application instance */
	protected Beamy mBeamy;

	protected TitleBar mTitleBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Customize window to have custom title
		Bundle extras = getIntent().getExtras();
		// Passing a "notitlebar" extra, with any value, skips the custom title. The feature must
		// be requested before super.onCreate, because Android rejects feature requests once
		// content has been added.
		if (extras == null || !extras.containsKey("notitlebar")) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		super.onCreate(savedInstanceState);
		// Handle being logged out
		registerReceiver(mLoggedOutReceiver, new IntentFilter("fr.drasaria.beamy.intent.action.LOGGED_OUT"));
		// Retrieve Beamy
		mBeamy = Beamy.getInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Make sure we always have a user
		if (mBeamy.getApi().hasValidAccessToken() && !mBeamy.hasUser()) {
			// Try to restore the user
			mBeamy.getPreferences().restoreUser();
		}
		// mTitleBar stays null unless a subclass sets it.
		if (mTitleBar != null) {
			mTitleBar.updateLocation();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver lives exactly as long as the
		// activity.
		unregisterReceiver(mLoggedOutReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Search opens the scanner
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent intent = new Intent(getBaseContext(), ScanActivity.class);
			startActivity(intent);
			handled = true;
		} else {
			// Parent default handling
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	// Dialog used in progress dialog methods
	private ProgressDialog mDialog;

	/*
	 * UI concerns
	 */

	/**
	 * Show an indeterminate progress dialog
	 * 
	 * @param messageId
	 *            the resource id of the message to display
	 */
	public void showIndeterminateProgressDialog(int messageId) {
		// Dismiss any earlier dialog first, so a dialog is never left showing without a reference
		// to close it.
		dismissIndeterminateProgressDialog();
		// show() throws BadTokenException when the window is no longer valid. The dialog is then
		// simply not shown, but mDialog still refers to it.
		try {
			mDialog = new ProgressDialog(this);
			mDialog.setIcon(R.drawable.icon_small);
			mDialog.setMessage(getString(messageId));
			mDialog.setIndeterminate(true);
			mDialog.setCancelable(false);
			mDialog.show();
		} catch (WindowManager.BadTokenException e) {
			// Does not show dialog
		}
	}

	/**
	 * Dismiss the on-going indeterminate progress dialog.
	 */
	public void dismissIndeterminateProgressDialog() {
		try {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			// Ignored, the dialog cannot be dismissed
		} catch (Exception e) {
			// Ignored, the dialog cannot be dismissed
		}
	}

}
