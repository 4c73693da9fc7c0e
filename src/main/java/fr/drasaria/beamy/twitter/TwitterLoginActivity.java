package fr.drasaria.beamy.twitter;

import android.app.Activity;
import android.os.Bundle;

import fr.drasaria.android.prixing.app.UserManager;

/**
 * Stand-in for the Twitter sign-in screen (OAuth service, not available here).
 * It closes at once with RESULT_CANCELED, leaving the stored tokens untouched, and the app's
 * Twitter reports the sign-in as cancelled by the user (reason 1) to the login screen.
 */
public class TwitterLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		UserManager.get(this).getTwitter().reportCancel(1);
		finish();
	}
}
