/*
 * Switches a Twitter session on and off. init sets the label from the session state. A click while
 * the session is valid clears the tokens and relabels the button. Any other click starts the
 * sign-in screen.
 */
package fr.drasaria.beamy.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import fr.drasaria.beamy.R;

/**
 * Opens the Twitter sign-in, or forgets the stored tokens when a session is open.
 */
public class TwitterLoginButton extends Button {

	public TwitterLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(final Activity activity, final Twitter twitter) {
		setText(twitter.isSessionValid() ? R.string.twitter_logout : R.string.twitter_login);
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (twitter.isSessionValid()) {
					twitter.clearTokens();
					setText(R.string.twitter_login);
				} else {
					// The label stays as it is here, so init has to run again before a new session
					// shows as "log out".
					activity.startActivity(new Intent(activity, TwitterLoginActivity.class));
				}
			}
		});
	}
}
