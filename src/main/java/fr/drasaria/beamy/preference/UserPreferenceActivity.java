/*
 * Lets the signed-in user edit their name, user name, email and password, link or unlink Facebook
 * and Twitter, and log out. Field edits pass through one shared text watcher that redraws the
 * tick, cross or empty indicators and enables the OK button. Saving and social linking both send
 * requests through the API runner, and every request reports back to the single ApiHandler. That
 * handler shows a progress dialog, stores the linked account data and, at the end of the stream,
 * either closes the screen or refreshes it from the stored user. On every resume, updateUi reloads
 * all fields from the stored user.
 */
package fr.drasaria.beamy.preference;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.Facebook;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.BeamySettings;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.facebook.FacebookLoginButton;
import fr.drasaria.beamy.facebook.SessionEvents;
import fr.drasaria.beamy.twitter.Twitter;
import fr.drasaria.beamy.twitter.TwitterLoginButton;
import fr.drasaria.beamy.type.User;
import fr.drasaria.beamy.widget.StatusBox;
import fr.drasaria.beamy.widget.TitleBar;
import fr.drasaria.util.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferenceActivity extends BaseActivity {
	
	private final static String TAG = "UserPreferenceActivity";
	private final static boolean DEBUG = false;
	
	/** Structure **/
	private LinearLayout mPassLayout;
	private TextView mPassSeparator;
	private EditText mFirstName, mLastName, mEmail, mUsername;
	private EditText mPass1, mPass2, mPass3;
	private ImageView mFirstNameValid, mLastNameValid, mEmailValid, mUsernameValid,
		mPass1Valid, mPass2Valid, mPass3Valid;
	private Drawable mImageTick, mImageCross, mImageEmpty;
	private Button mButtonOk, mButtonCancel;
	private TextView mFacebookText, mTwitterText;
	private FacebookLoginButton mFacebookButton;
	private TwitterLoginButton mTwitterButton;
	
	/**
	 * Progress dialog opened by ApiHandler on api_init and closed on api_eof or onPause; null
	 * until the first request starts.
	 */
	private ProgressDialog mDialog;
	
	/** Common **/
	private Facebook mFacebook;
	private Twitter mTwitter;
	/**
	 * One listener and one handler serve every request from this screen, so ApiHandler's flags are
	 * shared by profile saves and social connect calls alike.
	 */
	private SessionListener mSessionListener = new SessionListener();
	private ApiHandler mApiHandler = new ApiHandler();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        if (mBeamy.getUser_2() == null) { this.finish(); }

        setContentView(R.layout.user_preference_activity);
        mTitleBar = new TitleBar(this);
        mTitleBar.setInfoText(getString(R.string.preferences_fiche_utilisateur));
        mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {
					@Override
					public void onClick(View v) { finish(); }
        		});

		// Retrieve references
        mPassLayout = (LinearLayout)findViewById(R.id.user_pass_layout);
        mPassSeparator = (TextView)findViewById(R.id.user_pass_separator);
        mFirstName = (EditText)findViewById(R.id.user_firstname);
        mLastName = (EditText)findViewById(R.id.user_lastname);
        mEmail = (EditText)findViewById(R.id.user_email);
        mUsername = (EditText)findViewById(R.id.user_pseudo);
        mPass1 = (EditText)findViewById(R.id.user_pass1);
        mPass2 = (EditText)findViewById(R.id.user_pass2);
        mPass3 = (EditText)findViewById(R.id.user_pass3);

		// Update the field checks whenever a field's text changes
        FieldTextWatcher w = new FieldTextWatcher();
        mFirstName.addTextChangedListener(w);
        mLastName.addTextChangedListener(w);
        mUsername.addTextChangedListener(w);
        mEmail.addTextChangedListener(w);
        mPass1.addTextChangedListener(w);
        mPass2.addTextChangedListener(w);
        mPass3.addTextChangedListener(w);
        
        // Field check indicator
        mFirstNameValid = (ImageView)findViewById(R.id.user_firstname_valid);
        mLastNameValid = (ImageView)findViewById(R.id.user_lastname_valid);
        mEmailValid = (ImageView)findViewById(R.id.user_email_valid);
        mUsernameValid = (ImageView)findViewById(R.id.user_pseudo_valid);
        mPass1Valid = (ImageView)findViewById(R.id.user_pass1_valid);
        mPass2Valid = (ImageView)findViewById(R.id.user_pass2_valid);
        mPass3Valid = (ImageView)findViewById(R.id.user_pass3_valid);

        // Buttons
        mButtonCancel = (Button)findViewById(R.id.user_button_cancel); 
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { finish(); }
        });
        mButtonOk = (Button)findViewById(R.id.user_button_ok); 
        mButtonOk.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		submitChanges();
        	}
        });
        
        ((Button)findViewById(R.id.user_button_logout)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        AlertDialog.Builder alert = new AlertDialog.Builder(UserPreferenceActivity.this);
		        alert.setTitle(getString(R.string.attention));
		        alert.setMessage(getString(R.string.logout_confirmation));
		        alert.setIcon(R.drawable.icon_small);
		        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() { 
		        	 public void onClick(DialogInterface dialog, int whichButton) { 
		        		 mBeamy.logout(UserPreferenceActivity.this);
		        	 } 
		        });
		        alert.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() { 
		        	public void onClick(DialogInterface dialog, int whichButton) { dialog.cancel(); } 
		        });
		        alert.show();
			}
    	});

        // Others
        mFacebookText = (TextView)findViewById(R.id.user_facebook);
        mTwitterText = (TextView)findViewById(R.id.user_twitter);
        mFacebookButton = (FacebookLoginButton)findViewById(R.id.user_facebook_button);
        mTwitterButton = (TwitterLoginButton)findViewById(R.id.user_twitter_button);

        // Set facebook & twitter managers
        // Facebook
        mFacebook = mBeamy.getFacebook();
        // Registered here and removed in onDestroy, so Facebook session events reach this screen
        // only while it exists.
        SessionEvents.addAuthListener(mSessionListener);
		SessionEvents.addLogoutListener(mSessionListener);
        // Twitter
		mTwitter = mBeamy.getTwitter();
		// Delegates are cleared before this screen's delegate is added, so the Twitter object is
		// left holding only TwitterConnectDelegate after onCreate.
		mTwitter.clearDelegates();
		mTwitter.addDelegate(new TwitterConnectDelegate());
		
		// Finalize login buttons init
		mFacebookButton.init(this, mFacebook, BeamySettings.FACEBOOK_PERMISSIONS);
		mTwitterButton.init(this, mTwitter);
		
		// Load images
		mImageTick = getResources().getDrawable(R.drawable.tick);
        mImageCross = getResources().getDrawable(R.drawable.cross);
        mImageEmpty = getResources().getDrawable(R.drawable.square);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Refilling from the stored user on every resume discards any unsaved edits and always
    	// clears the three password fields.
    	updateUi();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Closing the dialog here keeps it from outliving the visible window; a request still
    	// running will hit api_eof later and dismiss nothing.
    	dismissProgressDialog();
    }
    
    @Override
    public void onDestroy() {
    	SessionEvents.removeAuthListener(mSessionListener);
    	SessionEvents.removeLogoutListener(mSessionListener);
    	super.onDestroy();
    }
    
    /**
     * Dismissal errors, such as IllegalArgumentException from a dialog whose window is already
     * gone, are swallowed so onPause and api_eof never fail here.
     */
    public void dismissProgressDialog() {
    	try {
	    	if (mDialog != null && mDialog.isShowing())
	    		mDialog.dismiss();
		} catch (IllegalArgumentException iae) {
		} catch (Exception e) {
		}
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            						final Intent data) {
        // Forwards every result to the Facebook object so a login started by the Facebook button
        // can finish and raise the SessionEvents callbacks.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }
    
    /**
     * Listener to catch facebook connect & disconnect
     */
	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

        /**
         * Sends the new access token to the server's user/connect call; the reply's
         * facebook_connect key makes ApiHandler store the id and name locally.
         */
        public void onAuthSucceed() {
        	Bundle parameters = new Bundle();
    		parameters.putString("fb_access_token", mFacebook.getAccessToken());
        	mBeamy.getApiRunner().requestRails( "GET", "user/connect", parameters, mApiHandler);
        }

        public void onAuthFail(String error) {
        	Beamy.getInstance().notifyError(UserPreferenceActivity.this, getString(R.string.facebook_error) + " " + error);
        }

		public void onLogoutBegin() {
		}

	    /**
	     * The local Facebook data is cleared and saved before the server is told, so the screen
	     * updates even if the request later fails.
	     */
	    public void onLogoutFinish() {
	        mBeamy.getUser_2().clearFacebook();
	        mBeamy.getPreferences().saveUser();
	        updateUi();
	        // Notify rails
        	Bundle parameters = new Bundle();
    		// The literal string "null" is sent as the token, the value this code uses to ask
    		// user/connect to unlink the account.
    		parameters.putString("fb_access_token", "null");
        	mBeamy.getApiRunner().requestRails( "GET", "user/connect", parameters, mApiHandler);	        
	    }
	}
	
	private class TwitterConnectDelegate extends Twitter.TwitterDelegate {
		
		@Override
		public void session_didLogin(Twitter session) {
        	// Both token parts go to user/connect; on a twitter_connect reply, ApiHandler copies
        	// the name and these same tokens into the stored user.
        	Bundle parameters = new Bundle();
    		parameters.putString("twitter_token", mTwitter.getToken());
    		parameters.putString("twitter_token_secret", mTwitter.getTokenSecret());
        	mBeamy.getApiRunner().requestRails( "GET", "user/connect", parameters, mApiHandler);
        }

		/**
         * Called when twitter session did logout
         */
		@Override
		public void session_didLogout(Twitter session) {
			mBeamy.getUser_2().clearTwitter();
			mBeamy.getPreferences().saveUser();
			updateUi();
			
        	Bundle parameters = new Bundle();
    		// As with Facebook, both token values are sent as the string "null" to unlink.
    		parameters.putString("twitter_token", "null");
    		parameters.putString("twitter_token_secret", "null");
        	mBeamy.getApiRunner().requestRails( "GET", "user/connect", parameters, mApiHandler);
        }
        
        @Override
        public void session_didCancel(Twitter session, int reason) {
        	// Reason 1 reports a cancel, 2 a timeout and 3 an API error; any other reason shows no
        	// message.
        	switch( reason ) {
                case 1:
                    Beamy.getInstance().notifyError(UserPreferenceActivity.this, getString(R.string.twitter_error) + " " + getString(R.string.twitter_cancel));
                    break;
                case 2:
                    Beamy.getInstance().notifyError(UserPreferenceActivity.this, getString(R.string.twitter_error) + " " + getString(R.string.twitter_timeout));
                    break;
                case 3:
                    Beamy.getInstance().notifyError(UserPreferenceActivity.this, getString(R.string.twitter_error) + " " + getString(R.string.twitter_api));
                    break;
            }
        }
	}
	
	private void updateUi() {
		User user = mBeamy.getUser_2();
	   	// Fill everything so field check indicators are updated properly
		mFirstName.setText(user.getFirstName());
		mLastName.setText(user.getLastName());
		mEmail.setText(user.getEmail());
		mUsername.setText(user.getUserName());
		mPass1.setText(null);
		mPass2.setText(null);
		mPass3.setText(null);

        // Update social network buttons
        if (mFacebook.isSessionValid())
        	mFacebookText.setText(user.getFacebookName());
        else 
        	mFacebookText.setText(null);
        if (mTwitter.isSessionValid())
        	mTwitterText.setText(user.getTwitterName());
        else 
        	mTwitterText.setText(null);
    
        // Show the password change fields only if the user already has a password
        if (user.hasPassword()) {
        	mPassLayout.setVisibility(View.VISIBLE);
        	mPassLayout.invalidate();
            mPassSeparator.setText(getString(R.string.preferences_password));
        } else {
        	mPassLayout.setVisibility(View.GONE);
        	mPassSeparator.setText(getString(R.string.preferences_password_add));
        }
		
        // A login button is disabled only if the email is invalid
		// and its network is the only one connected
        mTwitterButton.setEnabled(Helper.isEmailValid(user.getEmail()) || 
        						  mFacebook.isSessionValid() ||
        						  !mTwitter.isSessionValid());
        mFacebookButton.setEnabled(Helper.isEmailValid(user.getEmail()) || 
		  						   mTwitter.isSessionValid() ||
		  						   !mFacebook.isSessionValid());
        
		// Run again after the social state changes, because the OK button also depends on
		// user.hasPassword, which setText alone does not react to.
		updateValidationWidgets();
		checkIfSubmitButtonEnabled();
	}

	/**
	 * Names are trimmed but email and passwords are sent as typed; pass3 is never sent and only
	 * serves the local match check against pass2.
	 */
	private void submitChanges() {
        try {
    		JSONObject post = new JSONObject();
    		post.put("first_name", mFirstName.getText().toString().trim());
    		post.put("last_name", mLastName.getText().toString().trim());
    		post.put("user_name", mUsername.getText().toString().trim());
    		post.put("email", mEmail.getText().toString());
    		post.put("pass1", mPass1.getText().toString());
    		post.put("pass2", mPass2.getText().toString());
    		mBeamy.getApiRunner().requestRails( "POST", "user", post, mApiHandler);
        } catch (JSONException je) {
			// On a JSON error no request is sent, so no progress dialog opens.
			mBeamy.reportExceptionToCapptain(je);
		}
	}

	private boolean isFirstNameValid() {
		return mFirstName.getText().length() > 0;
	}
	private boolean isLastNameValid() {
		return mLastName.getText().length() > 0;
	}
	private boolean isUsernameValid() {
		return mUsername.getText().length() > 0;
	}
	private boolean isEmailValid() {
		return Helper.isEmailValid(mEmail.getText().toString());
	}
	private boolean isPass1Active() {
		return mPass1.getText().length() > 0;
	}
	private boolean isPass1Valid() {
        // Example: "abc" has length 3 and fails, while "abcd" passes; pass2 uses the same minimum
        // of four characters.
        return mPass1.getText().length() >= 4;
	}
	private boolean isPass2Active() {
		return mPass2.getText().length() > 0;
	}
	private boolean isPass2Valid() {
		return mPass2.getText().length() >= 4;
	}
	private boolean isPass3Valid() {
		// Exact string match, so an empty pass3 counts as valid while pass2 is also empty.
		return mPass3.getText().toString().equals(mPass2.getText().toString());
	}

	private void updateValidationWidgets() {
		mFirstNameValid.setImageDrawable(isFirstNameValid() ? mImageTick : mImageCross);
		mLastNameValid.setImageDrawable(isLastNameValid() ? mImageTick : mImageCross);
		mUsernameValid.setImageDrawable(isUsernameValid() ? mImageTick : mImageCross);
		mEmailValid.setImageDrawable(isEmailValid() ? mImageTick : mImageCross);
		// The confirmation indicator only appears once a new password is being typed
		mPass1Valid.setImageDrawable(isPass1Active() ? (isPass1Valid() ? mImageTick : mImageCross) : mImageEmpty);
		mPass2Valid.setImageDrawable(isPass2Active() ? (isPass2Valid() ? mImageTick : mImageCross) : mImageEmpty);
		// The pass3 indicator depends on whether pass2 has text, not pass3, so the confirmation
		// shows a cross as soon as a new password starts differing.
		mPass3Valid.setImageDrawable(isPass2Active() ? (isPass3Valid() ? mImageTick : mImageCross) : mImageEmpty);
	}
	
	private void checkIfSubmitButtonEnabled() {
		boolean enabled = false;

		// Check first name, last name, user name and email
		boolean firstLastUserEmailValid = isFirstNameValid() && isLastNameValid() &&
			isUsernameValid() && isEmailValid();
		
		boolean currentPassEntered;
		
		User user = mBeamy.getUser_2();
        // With a password on file, pass2 and pass3 are only checked once pass1 has text; while
        // pass1 is empty, the button depends on the four profile fields alone.
        if (user.hasPassword()) {
        	// Current user has a password,
        	// => currentPassEntered should be false if the current one is entered but the new one is not valid
        	currentPassEntered = true; // Be positive
        	if (isPass1Active()) { // Turns out there is value in pass1 -> check other fields
        		currentPassEntered = isPass2Valid() && isPass3Valid();
        	}
        } else {
        	// Current user has no password,
        	// => currentPassEntered should be false only if a new pass is entered but not valid
        	currentPassEntered = true; // Be positive
        	// Example: no stored password, pass2 "abcd" and pass3 "abc" gives a valid pass2 but no
        	// match, so the button stays disabled.
        	if (isPass2Active()) {  // If there is value in pass2 -> check it and its confirmation
        		currentPassEntered = isPass2Valid() && isPass3Valid();
        	}
        }
		
		if (firstLastUserEmailValid && currentPassEntered)
			enabled = true;
		
		mButtonOk.setEnabled(enabled);
	}
	
	// Handler to listen API
    private class ApiHandler extends Handler {
    	/**
    	 * Set by the default branch when a message type is not recognised; reset on api_init.
    	 */
    	private boolean mHasError;
    	/**
    	 * Cleared by social connect replies and errors so api_eof refreshes the screen instead of
    	 * toasting success and closing it.
    	 */
    	private boolean mShowBox;
    	
        public ApiHandler() {
        }
        public void handleMessage(Message msg) {
        	try {
	            Bundle b = msg.getData();
	            // Starts as an empty object when the message carries no "json" entry, so every
	            // has() check below is false and nothing is stored.
	            JSONObject json = new JSONObject();
	            if (b != null && b.containsKey("json"))
	            	json = new JSONObject(b.getString("json"));
	            
	            switch(msg.what) {
	            	case R.id.api_init:
	            		mHasError = false;
	            		mShowBox = true;
	            		// Indeterminate and not cancelable, so the user waits for api_eof or
	            		// onPause to close it.
	            		mDialog = ProgressDialog.show(UserPreferenceActivity.this, "", getString(R.string.synchronisation), true, false);
	            		break;
	            	case R.id.api_result_ok:
	            	{
						// Deal with facebook & twitter signins
						if (json.has("twitter_connect")) {
							mShowBox = false;
							// Connect
							// Rails side connected it
				    		mBeamy.getUser_2().setTwitter(json.getString("twitter_name"));
				    		mBeamy.getUser_2().setTwitterTokens(mTwitter.getToken(), mTwitter.getTokenSecret());
				    		mBeamy.getPreferences().saveUser();
						} else if (json.has("facebook_connect")) {
							mShowBox = false;
							// Connect
							mBeamy.getUser_2().setFacebookAccessToken(mFacebook.getAccessToken());
							mBeamy.getUser_2().setFacebookId(json.getLong("facebook_id"));
				    		mBeamy.getUser_2().setFacebookName(json.getString("facebook_name"));
				    		mBeamy.getPreferences().saveUser();
						} else if (json.has("facebook_disconnect")) {
							mShowBox = false;
							// Disconnect
						} else if (json.has("twitter_disconnect")) {
							mShowBox = false;
							// Disconnect
						} 
							
						// Or deal with those modifications
						else if (json.has("id_user")) {
							try {
								// Replaces the stored user with the server's copy of the saved
								// profile.
								mBeamy.setUser(new User(json, true), true);
							} catch (JSONException e) {
								mBeamy.reportError(UserPreferenceActivity.this, e);
							}
						}
	            		break;
	            	}
	            	case R.id.api_eof:
	            	{
	            		dismissProgressDialog();
	                	
	            		// Only a plain profile save with no error reaches this branch; every other
	            		// outcome reloads the fields through updateUi.
	            		if (!mHasError && mShowBox) {
							StatusBox.toast(UserPreferenceActivity.this, getString(R.string.preferences_update_ok), 
									2500, 0);
							// We modified parameters, so make sure they are correctly identified the next time Beamy instantiates user
							mBeamy.getUser_2().setUserName(mUsername.getText().toString().trim());
							mBeamy.getUser_2().forceRefresh();
							finish();
	            		} else
	            			updateUi();
	            		break;
	            	}
						
	            	case R.id.api_error_facebook_connect:
	            	{
	            		mShowBox = false;
	            		// Error while trying to connect facebook account to Rails
	            		mFacebook.setAccessToken(null);
			    		mBeamy.notifyError(UserPreferenceActivity.this, msg);
	            		break;
	            	}
	            	case R.id.api_error_twitter_connect:
	            	{
	            		mShowBox = false;
	            		// Error while trying to connect twitter account to Rails
	            		mTwitter.clearTokens();
			    		mBeamy.notifyError(UserPreferenceActivity.this, msg);
	            		break;
	            	}
					
					case R.id.api_process_score:
					{
						// Nothing to do
						break;
					}
					
					
					default:
					{
						// Any other message type counts as an error, which blocks the success
						// toast and close on api_eof.
						mHasError = true;
			    		mBeamy.notifyError(UserPreferenceActivity.this, msg);
						break;
					}
	            	
	            }
	            
            } catch (JSONException je) {
            	mBeamy.reportError(UserPreferenceActivity.this, je);
            } catch (WindowManager.BadTokenException e) {
            	// Dialog shown after the window was gone
            }
        }
    }
    
    private class FieldTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			// Only afterTextChanged acts, so each edit in any of the seven fields recomputes every
			// indicator and the OK button from the current text.
			updateValidationWidgets();
			checkIfSubmitButtonEnabled();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
    	
    }
}
