package fr.drasaria.beamy.launcher;

import android.app.Activity;
import android.os.Bundle;

/**
 * Dummy activity that forces the process to terminate.
 */
public class FinishActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate never returns normally; nothing after this line runs.
		System.exit(0);
	}
}
