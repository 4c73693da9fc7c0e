/*
 * Signs the user in through Facebook authorization, Twitter login or email and password, and also
 * offers account creation and a password reminder. Every route except the reminder posts to the
 * "login" endpoint through apiRequest and shares ApiHandler. A view flipper switches between the
 * social-login panel and the email panel; when the last saved login method is "prixing", onCreate
 * moves straight to the email panel with the saved email filled in. ApiHandler receives each
 * request's stages as messages: init shows a progress dialog, a result with a token stores it in
 * the API client and in preferences, and end of stream, when no error was flagged, saves the login
 * method and finishes with RESULT_OK. The Facebook and Twitter callbacks start the server login
 * only once their own sign-in has succeeded.
 */
package fr.drasaria.beamy;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.ubikod.capptain.android.sdk.activity.CapptainActivity;

import fr.drasaria.android.prixing.view.animation.AnimationHelper;
import fr.drasaria.beamy.twitter.Twitter;
import fr.drasaria.beamy.twitter.TwitterLoginActivity;
import fr.drasaria.beamy.widget.MyViewFlipper;
import fr.drasaria.beamy.widget.StatusBox;
import fr.drasaria.util.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends CapptainActivity {

	private static final String TAG = "LoginActivity";
	private static final boolean DEBUG = false;

	private Beamy mBeamy;

	private ProgressDialog mDialog;
	private Handler mApiHandler;
	/**
	 * The running login request; apiRequest interrupts it while it is still alive before starting
	 * another.
	 */
	private Thread mApiThread;

	private MyViewFlipper mViewFlipper;
	/**
	 * Moves with the flipper: up one on next, down one on previous, starting at 1.
	 */
	private int mPanel = 1;

	private EditText mCreatePseudo, mCreateEmail;
	private EditText mLoginEmail, mLoginPassword;
	private EditText mEmailSend;

	private Twitter mTwitter;
	private Facebook mFacebook;
	/**
	 * Set by each connect method before its request, and saved to preferences only at a successful
	 * end of stream.
	 */
	private String mLoginMethod;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mBeamy = (Beamy) getApplication();
		mApiHandler = new ApiHandler();

		setContentView(R.layout.login_activity);

		mViewFlipper = (MyViewFlipper) findViewById(R.id.login_viewflipper);
		mCreatePseudo = (EditText) findViewById(R.id.create_pseudo);
		mCreateEmail = (EditText) findViewById(R.id.create_email);
		mLoginEmail = (EditText) findViewById(R.id.login_email);
		mLoginPassword = (EditText) findViewById(R.id.login_password);
		mEmailSend = (EditText) findViewById(R.id.forgot_email);

		// facebook
		mFacebook = mBeamy.getFacebook();
		ImageButton fbButton = (ImageButton) findViewById(R.id.fb_login_button);
		fbButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mFacebook.authorize(LoginActivity.this, BeamySettings.FACEBOOK_PERMISSIONS, new FacebookLoginDialogListener());
			}
		});

		// twitter
		mTwitter = mBeamy.getTwitter();
		// The delegates on the shared Twitter object are cleared before this activity's delegate
		// is added, and cleared again in onDestroy.
		mTwitter.clearDelegates();
		mTwitter.addDelegate(new TwitterConnectDelegateLoginActivity());
		ImageButton twButton = (ImageButton) findViewById(R.id.twitter_login_button);
		twButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, TwitterLoginActivity.class);
				// Started without a result request; a successful login comes back through the
				// delegate's session_didLogin.
				startActivity(intent);
			}
		});

		// beamy
		ImageButton beamyButton = (ImageButton) findViewById(R.id.beamy_login_button);
		beamyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				animateToNextPanel();
			}
		});

		// create
		Button createButton = (Button) findViewById(R.id.create_button);
		createButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only checks that both fields are non-empty; the email format is not validated
				// here, unlike the forgot-password form.
				if (mCreatePseudo.getText().length() > 0 && mCreateEmail.getText().length() > 0) {
					createAccount();
				} else {
					Helper.showAlert(LoginActivity.this, R.string.erreur, R.string.erreur_champs_vide, R.drawable.icon_small);
				}
			}
		});

		// login
		Button loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mLoginEmail.getText().length() > 0 && mLoginPassword.getText().length() > 0) {
					prixingConnect();
				} else {
					Helper.showAlert(LoginActivity.this, R.string.erreur, R.string.erreur_champs_vide, R.drawable.icon_small);
				}
			}
		});

		// forgot
		Button forgotButton = (Button) findViewById(R.id.forgot_button);
		forgotButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Helper.isEmailValid(mEmailSend.getText().toString())) {
					sendPassword();
				} else {
					Helper.showAlert(LoginActivity.this, R.string.erreur, R.string.erreur_email_invalide, R.drawable.icon_small);
				}
			}
		});

		// other
		Button otherButton = (Button) findViewById(R.id.other_options);
		otherButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				animateToPreviousPanel();
			}
		});

		// --------------------------- autologin
		String loginEmail = mBeamy.getPreferences().getString("login_email");
		// Pre-fills the email saved after the last successful email login.
		if (loginEmail != null) {
			mLoginEmail.setText(loginEmail);
		}

		// if we have last used method, start with it
		if ("prixing".equals(mBeamy.getPreferences().getString("login_method"))) {
			animateToNextPanel();
			mLoginPassword.requestFocus();
		}
	}

	//   Lifecycle
	@Override
	public void onPause() {
		super.onPause();
		// Dismissed so the progress dialog does not outlive the paused window.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}
	@Override
	protected void onDestroy() {
		mTwitter.clearDelegates();
		super.onDestroy();
	}
	//   /Lifecycle

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only forwards to the Facebook object, which finishes authorization and calls
		// FacebookLoginDialogListener.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	// --------------------------- API -----------------------------
	private void apiRequest(String url, Bundle params) {
		if (mApiThread != null && mApiThread.isAlive()) {
			mApiThread.interrupt();
		}
		// requestRails returns the worker thread, and its stages arrive as messages on
		// mApiHandler.
		mApiThread = mBeamy.getApiRunner().requestRails("POST", url, params, mApiHandler);
	}

	private void prixingConnect() {
		mLoginMethod = "prixing";
		Bundle params = new Bundle();
		params.putString("email", mLoginEmail.getText().toString());
		params.putString("password", mLoginPassword.getText().toString());

		apiRequest("login", params);
	}

	private void facebookConnect() {
		mLoginMethod = "facebook";
		Bundle params = new Bundle();
		// Uses the access token obtained by the authorize call in the button listener.
		params.putString("fb_access_token", mFacebook.getAccessToken());

		apiRequest("login", params);
	}

	private void twitterConnect() {
		mLoginMethod = "twitter";
		Bundle params = new Bundle();
		params.putString("twitter_token", mTwitter.getToken());
		params.putString("twitter_token_secret", mTwitter.getTokenSecret());
		
		apiRequest("login", params);
	}

	private void createAccount() {
		mLoginMethod = "prixing";
		Bundle params = new Bundle();
		params.putString("username", mCreatePseudo.getText().toString());
		params.putString("email", mCreateEmail.getText().toString());
		// Account creation uses the same "login" endpoint, sending username and email, and records
		// "prixing" as the method.
		apiRequest("login", params);
	}

	private void sendPassword() {
		Bundle params = new Bundle();
		params.putString("email", mEmailSend.getText().toString());

		// Uses GET and its own handler and is not kept in mApiThread, so it neither saves a login
		// method nor finishes the activity.
		mBeamy.getApiRunner().requestRails("GET", "user/send_password", params, new ApiPwdHandler());
	}

	private void animateToNextPanel() {
		mPanel++;
		mViewFlipper.setInAnimation(AnimationHelper.inFromRightAnimation(null));
		mViewFlipper.setOutAnimation(AnimationHelper.outToLeftAnimation(null));
		mViewFlipper.showNext();
	}

	private void animateToPreviousPanel() {
		mPanel--;
		mViewFlipper.setInAnimation(AnimationHelper.inFromLeftAnimation(null));
		mViewFlipper.setOutAnimation(AnimationHelper.outToRightAnimation(null));
		mViewFlipper.showPrevious();
	}

	/*
	 * API handler
	 */
	private class ApiHandler extends Handler {
		/**
		 * Reset on init and set by any failure message or parse error during one request; end of
		 * stream reads it to decide whether to finish.
		 */
		private boolean mHasError;

		@Override
		public void handleMessage(Message message) {
			// Starts empty so the has() checks simply fail when the message carries no "json" key.
			JSONObject json = new JSONObject();
			try {
				Bundle responseBundle = message.getData();
				if (responseBundle != null && responseBundle.containsKey("json")) {
					json = new JSONObject(responseBundle.getString("json"));
				}

				switch (message.what) {
					case R.id.api_init:
						mHasError = false;
						mDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.patientez), true, false);
						break;
					case R.id.api_result_ok:
						if (json.has("token")) {
							String token = json.getString("token");
							if (token.length() != 36) {
								mBeamy.notifyError(LoginActivity.this, getString(R.string.api_error_token_invalid));
							}
							// The token is set on the live API client and also persisted in
							// preferences.
							mBeamy.getApi().setAccessToken(token);
							mBeamy.getPreferences().setApiAccessToken(token);
						} else if (json.has("forgot_pwd_sent")) {
							StatusBox.toast(LoginActivity.this, R.string.forgot_pwd_ok, 2500, 0);
						} else if (json.has("forgot_pwd_404")) {
							StatusBox.toast(LoginActivity.this, R.string.forgot_pwd_not_ok, 2500, 1);
						} else {
							// An answer with none of the expected keys counts as an error, so end
							// of stream will not finish the activity.
							mHasError = true;
							mBeamy.notifyError(LoginActivity.this, getString(R.string.api_error_invalid_answer));
						}
						break;
					case R.id.api_eof:
						if (mDialog != null) {
							mDialog.hide();
						}
						if (!mHasError) {
							// Saved only on success, so the next onCreate opens with this method.
							mBeamy.getPreferences().setKey("login_method", mLoginMethod);
							if ("prixing".equals(mLoginMethod)) {
								mBeamy.getPreferences().setKey("login_email", mLoginEmail.getText().toString());
							}
							Intent intent = new Intent();
							setResult(RESULT_OK, intent);
							if (mDialog != null) {
								mDialog.dismiss();
							}
							finish();
						}
						break;
					// Shows the server's "message" after a localized prefix for 4500 ms, and
					// blocks finishing.
					case R.id.api_error_credentials_exception:
						mHasError = true;
						StringBuilder sb = new StringBuilder();
						sb.append(getString(R.string.api_auth)); // Prefixe
						sb.append(" ");
						sb.append(message.getData().getString("message"));
						StatusBox.toast(LoginActivity.this, sb.toString(), 4500, 1);
						break;
					default:
						mHasError = true;
						mBeamy.notifyError(LoginActivity.this, message);
				}
			} catch (JSONException e) {
				// A malformed "json" payload is reported and also blocks finishing at end of
				// stream.
				mHasError = true;
				mBeamy.reportError(LoginActivity.this, e);
			} catch (WindowManager.BadTokenException e) {
				// activity closed during the API call
			}
		}
	}

	/**
	 * Follows the same message protocol as ApiHandler, but only shows toasts and handles the
	 * dialog; it keeps no error flag and never finishes the activity.
	 */
	private class ApiPwdHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			JSONObject json = new JSONObject();
			try {
				Bundle responseBundle = message.getData();
				if (responseBundle != null && responseBundle.containsKey("json")) {
					json = new JSONObject(responseBundle.getString("json"));
				}

				switch (message.what) {
					case R.id.api_init:
						mDialog = ProgressDialog.show(LoginActivity.this, "", getString(R.string.patientez), true, false);
						break;
					case R.id.api_result_ok:
						if (json.has("forgot_pwd_sent")) {
							StatusBox.toast(LoginActivity.this, R.string.forgot_pwd_ok, 2500, 0);
						} else if (json.has("forgot_pwd_404")) {
							StatusBox.toast(LoginActivity.this, R.string.forgot_pwd_not_ok, 2500, 1);
						}
						break;
					case R.id.api_eof:
						if (mDialog != null) {
							mDialog.hide();
						}
						break;
					default:
						mBeamy.notifyError(LoginActivity.this, message);
				}
			} catch (JSONException e) {
				mBeamy.reportError(LoginActivity.this, e);
			} catch (WindowManager.BadTokenException e) {
				// activity closed during the API call
			}
		}
	}

	/*
	 * Facebook
	 */
	private final class FacebookLoginDialogListener implements Facebook.DialogListener {

		/**
		 * Prefixes the localized Facebook error label and a space to the error text before
		 * notifying.
		 */
		private void processError(String error) {
			StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.facebook_error));
			sb.append(" ");
			sb.append(error);
			Beamy.getInstance().notifyError(LoginActivity.this, sb.toString());
		}

		public void onComplete(Bundle values) {
			// The session is saved first, and only a valid session starts the server login.
			mBeamy.getPreferences().saveFacebook(mFacebook);
			if (mFacebook.isSessionValid()) {
				facebookConnect();
			}
		}

		public void onFacebookError(FacebookError error) {
			processError(error.getMessage());
		}

		public void onError(DialogError error) {
			processError(error.getMessage());
		}

		public void onCancel() {
			// A user cancel is reported through the same error path.
			processError(getString(R.string.facebook_cancel));
		}
	}

	/*
	 * Twitter
	 */
	private class TwitterConnectDelegateLoginActivity extends Twitter.TwitterDelegate {

		@Override
		public void session_didLogin(Twitter session) {
			// Sends the token and secret now held by the shared Twitter object.
			twitterConnect();
		}

		@Override
		public void session_didLogout(Twitter session) {

		}

		@Override
		public void session_didCancel(Twitter session, int reason) {
			// Reasons 1, 2 and 3 show the Twitter error label followed by the cancel, timeout or
			// API text respectively; any other reason shows nothing.
			switch (reason) {
				case 1:
					Beamy.getInstance().notifyError(LoginActivity.this, getString(R.string.twitter_error) + " " + getString(R.string.twitter_cancel));
					break;
				case 2:
					Beamy.getInstance().notifyError(LoginActivity.this, getString(R.string.twitter_error) + " " + getString(R.string.twitter_timeout));
					break;
				case 3:
					Beamy.getInstance().notifyError(LoginActivity.this, getString(R.string.twitter_error) + " " + getString(R.string.twitter_api));
					break;
			}
		}
	}
}
