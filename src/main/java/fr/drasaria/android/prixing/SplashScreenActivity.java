/*
 * Shows a splash layout, then after two seconds opens the home activity and finishes itself,
 * unless it was paused or stopped in the meantime.
 */
package fr.drasaria.android.prixing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import fr.drasaria.beamy.R;

public class SplashScreenActivity extends AppCompatActivity {

	private boolean stopLaunch = false;

	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash_screen);
	}

	@Override
	protected void onResume() {
		super.onResume();

		stopLaunch = false;

		// Each resume clears any earlier pending launch and schedules a fresh one, so returning to
		// the screen restarts the two-second wait instead of stacking launches.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!stopLaunch) {
							startActivity(new Intent(SplashScreenActivity.this, HomeActivity.class));
							finish();
						}
					}
				});
			}
		}, 2000);
	}

	@Override
	protected void onPause() {
		super.onPause();

		stopLaunch = true;
	}

	@Override
	protected void onStop() {
		super.onStop();

		stopLaunch = true;
	}
}
