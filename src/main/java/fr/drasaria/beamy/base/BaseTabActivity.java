package fr.drasaria.beamy.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.ubikod.capptain.android.sdk.activity.CapptainTabActivity;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.scanner.ScanActivity;
import fr.drasaria.beamy.widget.TitleBar;

/**
 * 
 * Base Tab Activity that closes itself upon logout and opens the scanner when
 * the search key is pressed.
 * 
 */
public class BaseTabActivity extends CapptainTabActivity {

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
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// Handle being logged out
		registerReceiver(mLoggedOutReceiver, new IntentFilter("fr.drasaria.beamy.intent.action.LOGGED_OUT"));
		// Retrieve Beamy
		mBeamy = Beamy.getInstance();
	}

	@Override
	public void onResume() {
		// Make sure we always have a user
		if (mBeamy.getApi().hasValidAccessToken() && !mBeamy.hasUser()) {
			// Try to restore the user
			mBeamy.getPreferences().restoreUser();
		}
		// The title bar is registered with Beamy again on every resume, before its location is
		// refreshed.
		if (mTitleBar != null) {
			mBeamy.registerTitleBar(mTitleBar);
			mTitleBar.updateLocation();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Search opens the scanner
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent intent = new Intent(getBaseContext(), ScanActivity.class);
			// If a ScanActivity is already in the task, the activities above it are closed instead
			// of stacking another scanner.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			handled = true;
		} else {
			// Parent default handling
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
