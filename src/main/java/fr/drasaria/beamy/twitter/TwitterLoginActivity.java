package fr.drasaria.beamy.twitter;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Twitter sign-in screen (OAuth service, not available here).
 * It closes at once with RESULT_CANCELED, leaving the stored tokens untouched.
 */
public class TwitterLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
