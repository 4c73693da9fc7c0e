/*
 * Collects the fields of an account creation form, validates them in a fixed order and posts them
 * as JSON to the v4/users endpoint. When started with an EXTRA_USER_AUTH JSON string, the form is
 * prefilled from it and the same string is sent back with the request. A successful response
 * carrying a token stores it as the access token, resets synchronization and starts the launch
 * activity. Three links open the conditions dialog on different pages, and the dialog's validate
 * or cancel callbacks set the terms checkbox.
 */
package fr.drasaria.android.prixing;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ScrollView;

import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.beamy.R;
import fr.drasaria.util.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends BaseActivity implements View.OnClickListener, GeneralConditionsOfUseFragment.OnGeneralConditionsOfUseFragmentListener {

	public static final String EXTRA_USER_AUTH = "fr.drasaria.android.prixing.EXTRA_USER_AUTH";

	private static final String FRAGMENT_GDU = "fragment:gdu";

	private static final int MIN_ALLOWED_AGE = 16;
	private static final int MAX_ALLOWED_AGE = 95;

	private View mSignUp;

	private EditText mEmail;
	private EditText mPassword;
	private EditText mFirstName;
	private EditText mLastName;
	private EditText mZipcode;
	private EditText mCity;
	private CheckBox mTermsOfUse;
	private CheckBox mPrixingNewsletter;
	private CheckBox mPartnersNewsletter;

	private String mUserAuthJson;

	private GeneralConditionsOfUseFragment mGeneralConditionsOfUseFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHostContentView(R.layout.sign_up_activity);

		mEmail = (EditText) findViewById(R.id.email);
		mPassword = (EditText) findViewById(R.id.password);
		mFirstName = (EditText) findViewById(R.id.first_name);
		mLastName = (EditText) findViewById(R.id.last_name);
		mZipcode = (EditText) findViewById(R.id.zipcode);
		mCity = (EditText) findViewById(R.id.city);
		mTermsOfUse = (CheckBox) findViewById(R.id.terms_of_use);
		mPrixingNewsletter = (CheckBox) findViewById(R.id.prixing_newsletter);
		mPartnersNewsletter = (CheckBox) findViewById(R.id.partners_newsletter);
		final CheckedTextView cnilView = (CheckedTextView) findViewById(R.id.cnil);
		final ScrollView scrollView = (ScrollView) findViewById(com.hcnx.hello.R.id.scrollView);
		// Toggling this item shows or hides its explanatory text; when it is shown, the scroll to
		// the bottom is posted 10 ms later so it runs after the text has been laid out.
		cnilView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(cnilView.isChecked()){
					cnilView.setChecked(false);
					findViewById(R.id.cnil_text).setVisibility(View.GONE);
				}else{
					cnilView.setChecked(true);
					findViewById(R.id.cnil_text).setVisibility(View.VISIBLE);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					}, 10);
				}
				
			}
		});
		findViewById(R.id.cgu).setOnClickListener(mCGUClickListener);
		findViewById(R.id.cpu).setOnClickListener(mCPUClickListener);
		findViewById(R.id.legales).setOnClickListener(mLegalsClickListener);

		mPassword.setTypeface(Typeface.DEFAULT);

		mSignUp = findViewById(R.id.sign_up);
		mSignUp.setOnClickListener(this);

		mUserAuthJson = getIntent().getStringExtra(EXTRA_USER_AUTH);

		// Prefilling is done only when authentication data was passed in.
		if (mUserAuthJson != null) {
			populateData();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		sendView("Profil - Création compte");
	}

	private void populateData() {
		try {
			JSONObject userJson = new JSONObject(mUserAuthJson);
			// The user_data value is itself a JSON string and is parsed a second time; first_name
			// and last_name are required there, so if either is missing, the exception skips the
			// rest and the email stays empty too.
			JSONObject userData = new JSONObject(userJson.getString("user_data"));
			mFirstName.setText(userData.getString("first_name"));
			mLastName.setText(userData.getString("last_name"));

			if (userJson.has("email")) {
				mEmail.setText(userJson.getString("email"));
			}
		} catch (Exception e) {
			// Les champs restent vides si les données sont invalides
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mSignUp) {
			onSignUp();
		}
	}

	private boolean isFirstNameValid() {
		return mFirstName.getText().length() > 0;
	}

	private boolean isLastNameValid() {
		return mLastName.getText().length() > 0;
	}

	private boolean isEmailValid() {
		return Helper.isEmailValid(mEmail.getText().toString());
	}

	/**
	 * Zip code and city both need at least three characters, the password at least four, and each
	 * name at least one.
	 */
	private boolean isCodePostalValid() {
		return mZipcode.getText().length() > 2;
	}

	private boolean isCityValid() {
		return mCity.getText().length() > 2;
	}

	private boolean isPasswordValid() {
		return mPassword.getText().length() >= 4;
	}

	private boolean hasAcceptedCgu() {
		return mTermsOfUse.isChecked();
	}

	private void onSignUp() {
		// Checks run in this order and only the first failing field is reported, so an invalid
		// email hides every other error.
		if(!isEmailValid()) {
			showError(R.string.sign_up_error_email);
		} else if(!isPasswordValid()) {
			showError(R.string.sign_up_error_password);
		} else if(!isFirstNameValid()) {
			showError(R.string.sign_up_error_first_name);
		} else if(!isLastNameValid()) {
			showError(R.string.sign_up_error_last_name);
		} else if(!isCodePostalValid()) {
			showError(R.string.sign_up_error_zip);
		} else if(!isCityValid()) {
			showError(R.string.sign_up_error_city);
		} else if(!hasAcceptedCgu()) {
			showError(R.string.sign_up_error_cgu);
		} else {
			doSignUp();
		}
	}

	private void doSignUp() {
		try {
			JSONObject params = new JSONObject();
			// Names are trimmed, but the other fields are sent as typed.
			params.put("first_name", mFirstName.getText().toString().trim());
			params.put("last_name", mLastName.getText().toString().trim());
			params.put("email", mEmail.getText().toString());
			params.put("password", mPassword.getText().toString());
			// The same password is sent as its confirmation because the form has a single password
			// field.
			params.put("password_confirmation", mPassword.getText().toString());
			params.put("zip", mZipcode.getText().toString());
			params.put("city", mCity.getText().toString());
			// Checkbox states are sent as 1 or 0.
			params.put("newsletter", mPrixingNewsletter.isChecked() ? 1 : 0);
			params.put("offers", mPartnersNewsletter.isChecked() ? 1 : 0);

			// On envoie en plus les données d'authentification entrantes (si elles existent).
			if (mUserAuthJson != null) {
				// The incoming authentication JSON is sent as a string value, not as a nested
				// object.
				params.put("user_auth", mUserAuthJson);
			}

			getApiRunner().requestRails("POST", "v4/users", params, mApiCreateUserHandler);
		} catch (JSONException e) {
			getBeamy().reportExceptionToCapptain(e);
		}
	}

	private HandlerHelper.ProgressHandler mApiCreateUserHandler = new HandlerHelper.ProgressHandler(this, SignUpActivity.this) {
		@Override
		public void handleMessage(Message msg) {
			// The base handler processes every message first, and the code below acts only on a
			// successful result.
			super.handleMessage(msg);

			// Starting from an empty object makes has("token") false when the response carries no
			// json, so nothing more happens.
			JSONObject user = new JSONObject();
			try {
				Bundle data = msg.getData();
				if (data != null && data.containsKey("json")) {
					user = new JSONObject(data.getString("json"));
				}

				// Only a successful result whose body includes a token signs the user in; a
				// success without a token, or any other code, does nothing more here.
				if (msg.what ==  R.id.api_result_ok && user.has("token")) {
					String token = user.getString("token");

					SignUpActivity.this.getBeamy().getApi().setAccessToken(token);

					SynchronizationManager.get(SignUpActivity.this).resetSynchronization();

					UserManager um = UserManager.get(SignUpActivity.this);
					um.startLaunchActivity();
				}
			} catch (JSONException e) {
				SignUpActivity.this.getBeamy().reportExceptionToCapptain(e);
			}
		}
	};
	
	private void showError(int stringId) {
		Crouton.makeText(this, stringId, 2).show();
	}

	private View.OnClickListener mCGUClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any dialog already shown is dismissed before the new one is shown under the same
			// tag, so the field holds only the latest; the three link listeners differ only by the
			// page they load.
			if (mGeneralConditionsOfUseFragment != null) {
				mGeneralConditionsOfUseFragment.dismiss();
			}

			mGeneralConditionsOfUseFragment = GeneralConditionsOfUseFragment.newInstance(
					"https://www.shopapp.example/pages/cgu?layout=mobile");
			mGeneralConditionsOfUseFragment.show(getSupportFragmentManager(), FRAGMENT_GDU);
		}
	};
	
	private View.OnClickListener mCPUClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mGeneralConditionsOfUseFragment != null) {
				mGeneralConditionsOfUseFragment.dismiss();
			}

			mGeneralConditionsOfUseFragment = GeneralConditionsOfUseFragment.newInstance(
					"https://www.shopapp.example/pages/cpu?layout=mobile");
			mGeneralConditionsOfUseFragment.show(getSupportFragmentManager(), FRAGMENT_GDU);
		}
	};
	
	private View.OnClickListener mLegalsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mGeneralConditionsOfUseFragment != null) {
				mGeneralConditionsOfUseFragment.dismiss();
			}

			mGeneralConditionsOfUseFragment = GeneralConditionsOfUseFragment.newInstance(
					"https://www.shopapp.example/pages/legal?layout=mobile");
			mGeneralConditionsOfUseFragment.show(getSupportFragmentManager(), FRAGMENT_GDU);
		}
	};

	@Override
	public void onConditionsValidated() {
		// Validating checks the terms box and closes the dialog; both callbacks do nothing when no
		// dialog was opened from this activity.
		if (mGeneralConditionsOfUseFragment != null) {
			mTermsOfUse.setChecked(true);
			mGeneralConditionsOfUseFragment.dismiss();
		}
	}

	@Override
	public void onConditionsCancelled() {
		if (mGeneralConditionsOfUseFragment != null) {
			mTermsOfUse.setChecked(false);
			mGeneralConditionsOfUseFragment.dismiss();
		}
	}

}
