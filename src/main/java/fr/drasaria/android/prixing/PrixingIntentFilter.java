package fr.drasaria.android.prixing;

import android.content.Intent;
import android.os.Bundle;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.util.PrixingUriMatcher;

/**
 * Entry point for incoming URIs: falls back to the home screen when the URI is not recognized.
 */
public class PrixingIntentFilter extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean isDeepLink = false;
	    Intent intent = getIntent();
	    
        // An intent without data is treated as unrecognized.
        if (intent.getData() != null) {
        	isDeepLink = new PrixingUriMatcher(this).match(intent.getData()) != -1;
        }

		// A recognized URI starts nothing here. finish() runs on both paths, so this screen never
		// stays open.
		if (!isDeepLink) {
	        intent = new Intent(this, HomeActivity.class);
	        startActivity(intent);	        
		}
		finish();
	    
		
	}
	
	
}
