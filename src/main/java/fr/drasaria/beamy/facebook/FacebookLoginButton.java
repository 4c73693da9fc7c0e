/*
 * Sets up a button that toggles a Facebook session. Its label shows login or logout depending on
 * whether the session is valid, and a click either authorizes with the given permissions or logs
 * out. The constructor sets no click listener, so init must be called before the button does
 * anything. Logout runs on a background thread and posts the label change and the finish event
 * back through a Handler. Results go to SessionEvents, and a cancelled login reports nothing.
 */
package fr.drasaria.beamy.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import fr.drasaria.beamy.R;

/**
 * Signs in to Facebook with the given permissions, or out when a session is open, and reports
 * both through {@link SessionEvents}.
 */
public class FacebookLoginButton extends Button {

	public FacebookLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(final Activity activity, final Facebook facebook, final String[] permissions) {
		setText(facebook.isSessionValid() ? R.string.facebook_logout : R.string.facebook_login);
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (facebook.isSessionValid()) {
					SessionEvents.onLogoutBegin();
					// Created inside onClick, so the Handler binds to the UI thread's looper and
					// the posted setText runs there.
					final Handler handler = new Handler();
					new Thread() {
						@Override
						public void run() {
							// A failing logout is swallowed so the label still flips and
							// onLogoutFinish is still sent.
							try {
								facebook.logout(activity);
							} catch (Exception e) {
								// the local session is closed all the same
							}
							handler.post(new Runnable() {
								public void run() {
									setText(R.string.facebook_login);
									SessionEvents.onLogoutFinish();
								}
							});
						}
					}.start();
				} else {
					facebook.authorize(activity, permissions, new Facebook.DialogListener() {
						public void onComplete(Bundle values) {
							setText(R.string.facebook_logout);
							SessionEvents.onLoginSuccess();
						}

						public void onFacebookError(FacebookError error) {
							SessionEvents.onLoginError(error.getMessage());
						}

						public void onError(DialogError error) {
							SessionEvents.onLoginError(error.getMessage());
						}

						// Cancelling changes neither the label nor SessionEvents.
						public void onCancel() {
						}
					});
				}
			}
		});
	}
}
