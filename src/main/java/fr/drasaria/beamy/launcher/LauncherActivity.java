/*
 * Shows a splash screen with the app version, then after 1.5 seconds opens the dashboard. If the
 * preferences report a new version, a non-cancelable what's-new dialog comes first, and its OK
 * button opens the dashboard. If the shared data helper is null, no timer is posted; a fatal error
 * dialog is shown instead, and its button closes the activity. The delayed STOPSPLASH message is
 * the only link between onCreate and the handler, and onDestroy removes it so a pending splash end
 * is dropped once the activity is destroyed.
 */
package fr.drasaria.beamy.launcher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.TextView;

import com.ubikod.capptain.android.sdk.activity.CapptainActivity;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.DashboardActivity;
import fr.drasaria.beamy.R;

public class LauncherActivity extends CapptainActivity {
	
	/**
	 * Splash delay in milliseconds, counted from onCreate.
	 */
	private static final long SPLASHTIME = 1500;
	private static final int STOPSPLASH = 0;
	
	/**
	 * Pings the server, then starts the dashboard with CLEAR_TOP, which clears activities above an
	 * existing dashboard in the task. Finishing afterwards keeps the back key from returning to
	 * the splash.
	 */
	private void launchMainActivity() {
		Beamy.getInstance().forcePingServer();
		Intent intent = new Intent(this, DashboardActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	
	private Handler mSplashHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOPSPLASH:
				try {
					// The dialog path delays launchMainActivity until OK is pressed;
					// setCancelable(false) means OK is the only way out.
					if (Beamy.getInstance().getPreferences().isNewVersion()) {
						AlertDialog.Builder alert = new AlertDialog.Builder(LauncherActivity.this);
						alert.setTitle(R.string.nouveautes);
						alert.setMessage(R.string.whatsnew);
						alert.setCancelable(false);
						alert.setIcon(R.drawable.icon_small);
						alert.setPositiveButton(LauncherActivity.this.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									launchMainActivity();
								}
							});
						alert.show();
					} else {
						launchMainActivity();
					}
				} catch (WindowManager.BadTokenException ex) {
					// The activity window is no longer valid.
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		Drawable background = getResources().getDrawable(R.drawable.background);
		background.setDither(true);
		this.findViewById(android.R.id.content).setBackgroundDrawable(background);

		TextView versionText = (TextView) this.findViewById(R.id.version);
		versionText.setText("v" + Beamy.getInstance().getVersion());
		
		// Without the data helper the app cannot go on. No message is posted here, so the handler
		// never runs and the dialog's OK, which finishes the activity, is the only exit.
		if (Beamy.getInstance().getDataHelper() == null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.fatal_error));
			alert.setMessage(getString(R.string.no_sql));
			alert.setIcon(R.drawable.icon_small);
			alert.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					});
			alert.show();
		} else {
			Message msg = new Message();
			msg.what = STOPSPLASH;
			mSplashHandler.sendMessageDelayed(msg, SPLASHTIME);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops a STOPSPLASH still queued, for example when the user leaves within 1.5 s, so
		// launchMainActivity is not run after destruction.
		mSplashHandler.removeMessages(STOPSPLASH);
		super.onDestroy();
	}
}
