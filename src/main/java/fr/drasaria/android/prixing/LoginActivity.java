/*
 * Runs the login screen. It starts on a switch fragment that offers email/password login,
 * Facebook, Twitter or sign-up. Each login path ends in apiRequest, which posts credentials to
 * v3/login. The reply goes to mApiGetLoginHandler. A token in the reply is stored on the API, the
 * user data is reset, and the login method saved in mLoginMethod/mLoginEmail is recorded.
 * WaitForSynchronizeTask then waits for synchronization to go idle before the launch activity
 * starts. A user_auth reply instead opens sign-up with that payload. Facebook only reports back if
 * onActivityResult is forwarded, and Twitter reports back through a delegate registered in
 * onCreate.
 */
package fr.drasaria.android.prixing;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.widget.HoloProgressDialog;
import fr.drasaria.beamy.BeamySettings;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.api.AsyncApiRunner;
import fr.drasaria.beamy.twitter.Twitter;
import fr.drasaria.beamy.twitter.TwitterLoginActivity;
import fr.drasaria.util.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements ForgottenPasswordDialogFragment.Callback, LoginFragment.OnLoginListener, LoginSwitchFragment.OnLoginSwitchListener, LoginAdvantagesFragment.OnLoginAdvantagesListener {
    /**
     * Fragment tags let the activity find fragments again after recreation, and let
     * onPasswordForgotten and onSignUpAdvantagesValidated reach the live instances.
     */
    private static final String FRAGMENT_LOGIN_SWITCH = "fragment:loginSwitch";
    private static final String FRAGMENT_LOGIN = "fragment:login";
    private static final String FRAGMENT_ADVANTAGES = "fragment:advantages";

    private Facebook mFacebook;
    private Twitter mTwitter;
    /**
     * Names the path that started the latest login request ("prixing", "facebook" or "twitter").
     * The login handler reads it on success to record the preferred method.
     */
    private String mLoginMethod;
    /**
     * Set only on the email/password path; the handler passes it along with mLoginMethod when
     * saving the preferred login.
     */
    private String mLoginEmail;

    /**
     * Thread of the current login request; apiRequest interrupts it if it is still alive before
     * starting another.
     */
    private Thread mApiThread;

    private AsyncApiRunner mApiRunner;
    private UserManager mUserManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserManager = UserManager.get(this);
        mApiRunner = PrixingApplication.getInstance().getApiRunner();

        mFacebook = mUserManager.getFacebook();
        mTwitter = mUserManager.getTwitter();
        // Clearing before adding leaves this activity's delegate as the only one. Without it, a
        // delegate added by an earlier instance would also receive the Twitter callbacks.
        mTwitter.clearDelegates();
        mTwitter.addDelegate(mTwitterDelegate);

        setHostContentView(R.layout.login_activity);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment loginSwitchFragment = fragmentManager.findFragmentByTag(FRAGMENT_LOGIN_SWITCH);
        // After recreation the fragment manager restores the switch fragment itself, so adding it
        // only when the tag lookup fails avoids stacking a second copy.
        if (loginSwitchFragment == null) {
            loginSwitchFragment = LoginSwitchFragment.newInstance();
            fragmentManager.beginTransaction()
                    .add(R.id.login_root_container, loginSwitchFragment, FRAGMENT_LOGIN_SWITCH)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        // onCreate leaves this activity's delegate as the only one, so clearing drops it.
        mTwitter.clearDelegates();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the result to the Facebook SDK so the authorize flow started in
        // onConnectWithFacebook can finish and call mFacebookDialogListener.
        mFacebook.authorizeCallback(requestCode, resultCode, data);
    }

    @Override
    public Bundle getProperties() {
        Bundle properties = super.getProperties();
        // The base class may return null, so a fresh Bundle is created before the flags are set.
        if (properties == null) {
            properties = new Bundle();
        }
        properties.putBoolean("prixingProperty:isTitleBarVisible", false);
        properties.putBoolean("prixingProperty:hasApplicationMenu", false);
        return properties;
    }

    private void apiRequest(String api, Bundle params) {
        // Only one login request is tracked at a time. A still-running one is interrupted before
        // the next is started.
        if (mApiThread != null && mApiThread.isAlive()) {
            mApiThread.interrupt();
        }
        // requestRails returns the worker thread, which is kept for the check above; the reply is
        // delivered to mApiGetLoginHandler.
        mApiThread = mApiRunner.requestRails("POST", api, params, mApiGetLoginHandler);
    }

    private void facebookConnect() {
        mLoginMethod = "facebook";
        Bundle params = new Bundle();
        // Reached only from the dialog listener once the Facebook session is valid, so the token
        // comes from that session.
        params.putString("fb_access_token", mFacebook.getAccessToken());
        apiRequest("v3/login", params);
    }

    private void twitterConnect() {
        mLoginMethod = "twitter";
        Bundle params = new Bundle();
        // The Twitter token and secret come from the session that triggered session_didLogin.
        params.putString("twitter_token", mTwitter.getToken());
        params.putString("twitter_token_secret", mTwitter.getTokenSecret());
        apiRequest("v3/login", params);
    }

    @Override
    public int getLayoutStyle() {
        return 2;
    }

    @Override
    public void onSendPassword(String email) {
        Bundle params = new Bundle();
        params.putString("email", email);
        // This call goes through getApiRunner directly and not apiRequest, so it never interrupts
        // a pending login. Its reply goes to mGetUserSendPassword.
        getApiRunner().requestRails("GET", "v3/users/reset_password", params, mGetUserSendPassword);
    }

    @Override
    public void onConnectWithTwitter() {
        // Login happens in a separate activity; this screen learns the outcome only through the
        // delegate registered in onCreate.
        startActivity(new Intent(this, TwitterLoginActivity.class));
    }

    @Override
    public void onConnectWithFacebook() {
        // The outcome comes back through onActivityResult, then authorizeCallback, then
        // mFacebookDialogListener.
        mFacebook.authorize(this, BeamySettings.FACEBOOK_PERMISSIONS, mFacebookDialogListener);
    }

    @Override
    public void onConnect() {
        // Replace plus back stack means Back returns from the login form to the switch fragment.
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.login_root_container, LoginFragment.newInstance(), FRAGMENT_LOGIN)
                .commit();

    }

    @Override
    public void onSignUp() {
        Intent intent = new Intent(this, SignUpActivity.class);

        startActivity(intent);
    }

    @Override
    public void onSignUpInformation() {
        // Uses add rather than replace, so the advantages screen lies over the switch fragment.
        // onSignUpAdvantagesValidated pops this back-stack entry.
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(R.id.login_root_container, LoginAdvantagesFragment.newInstance(), FRAGMENT_ADVANTAGES)
                .commit();
    }

    /**
     * Event triggered from {@link LoginFragment} when the user ask to be connected with a prixing
     * account.
     *
     * @param email    The email of the user.
     * @param password The password of the user in clear text.
     */
    @Override
    public void onConnect(String email, String password) {
        // Method and email are recorded before the request so that the handler can save them if
        // the server returns a token.
        mLoginMethod = "prixing";
        mLoginEmail = email;

        Bundle params = new Bundle();
        params.putString("email", email);
        params.putString("password", password);
        apiRequest("v3/login", params);
    }

    @Override
    public void onPasswordForgotten() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(FRAGMENT_LOGIN);
        String email = null;
        // The login form exists only after onConnect(), so otherwise the dialog opens with a null
        // email.
        if (fragment != null && fragment instanceof LoginFragment) {
            email = ((LoginFragment) fragment).getEmail();
        }
        ForgottenPasswordDialogFragment.newInstance(email).show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onSignUpAdvantagesValidated() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_ADVANTAGES);
        // Nothing happens if the advantages fragment is not present, so a second validation does
        // not pop an unrelated back-stack entry.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .remove(fragment)
                    .commit();
            // Also pops the entry added in onSignUpInformation, so Back does not replay the
            // removed fragment.
            getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Event triggered when facebook session is established or has failed.
     */
    private Facebook.DialogListener mFacebookDialogListener = new Facebook.DialogListener() {

        private void processError(String message) {
            PrixingApplication.getInstance().notifyError(LoginActivity.this, getString(R.string.facebook_error) + " " + message);
        }

        @Override
        public void onComplete(Bundle values) {
            // onComplete can arrive without a valid session; server login is attempted only when
            // the session is valid.
            if (mFacebook.isSessionValid()) { // automatic login
                facebookConnect();
            }
        }

        @Override
        public void onFacebookError(FacebookError e) {
            processError(e.getMessage());
        }

        @Override
        public void onError(DialogError e) {
            processError(e.getMessage());
        }

        @Override
        public void onCancel() {
            // A cancelled dialog is reported like an error, using the cancel message as the detail
            // text.
            processError(getString(R.string.facebook_cancel));
        }
    };

    private Twitter.TwitterDelegate mTwitterDelegate = new Twitter.TwitterDelegate() {
        @Override
        public void session_didCancel(Twitter twitter, int reason) {
            // Reasons 1, 2 and 3 each append their own message (cancel, timeout, API) to the
            // Twitter error text; any other reason shows nothing.
            switch (reason) {
                case 1:
                    PrixingApplication.getInstance().notifyError(LoginActivity.this,
                            getString(R.string.twitter_error) + " " + getString(R.string.twitter_cancel));
                    break;
                case 2:
                    PrixingApplication.getInstance().notifyError(LoginActivity.this,
                            getString(R.string.twitter_error) + " " + getString(R.string.twitter_timeout));
                    break;
                case 3:
                    PrixingApplication.getInstance().notifyError(LoginActivity.this,
                            getString(R.string.twitter_error) + " " + getString(R.string.twitter_api));
                    break;
            }
        }

        @Override
        public void session_didLogout(Twitter twitter) {

        }

        @Override
        public void session_didLogin(Twitter twitter) {
            // The Twitter session is ready, so its tokens are sent to the server as a login
            // request.
            twitterConnect();
        }
    };

    private HandlerHelper.ReportProgressHandler mApiGetLoginHandler = new HandlerHelper.ReportProgressHandler(this, this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Starts as an empty object, so a message without "json" fails both has() checks below
            // and does nothing.
            JSONObject result = new JSONObject();
            try {
                Bundle data = msg.getData();
                if (data != null && data.containsKey("json")) {
                    result = new JSONObject(data.getString("json"));
                }
                // Only the success code is handled here; any other code does nothing after
                // super.handleMessage.
                switch (msg.what) {
                    case R.id.api_result_ok:
                        if (result.has("token")) {
                            String token = result.getString("token");
                            // The token is set on the API first, then user data is cleared and the
                            // login method recorded, and only then does synchronization waiting
                            // start.
                            LoginActivity.this.getBeamy().getApi().setAccessToken(token);

                            mUserManager.clearUserData();
                            mUserManager.setPreferredLoginMethod(mLoginMethod, mLoginEmail);

                            new WaitForSynchronizeTask().execute();
                        } else if (result.has("user_auth")) {
                            Intent intent = new Intent(LoginActivity.this, SignUpActivity.class);
                            intent.putExtra("fr.drasaria.android.prixing.EXTRA_USER_AUTH", result.getJSONObject("user_auth").toString());

                            startActivity(intent);
                        }
                        break;
                }
            } catch (JSONException e) {
                // Malformed JSON is only reported; the user gets no message and stays on the login
                // screen.
                LoginActivity.this.getBeamy().reportExceptionToCapptain(e);
            }
        }
    };

    /**
     * Shows a progress dialog while a background thread polls the synchronization state every 100
     * ms until it is Idle. On the UI thread it then resets synchronization and starts the launch
     * activity.
     */
    private class WaitForSynchronizeTask extends AsyncTask<Void, Void, Boolean> {
        private SynchronizationManager mManager = SynchronizationManager.get(LoginActivity.this);
        private HoloProgressDialog mDialog;

        private void showProgressDialog() {
            // Closes any dialog from an earlier call so that only one is ever showing.
            dismissProgressDialog();

            try {
                mDialog = new HoloProgressDialog(LoginActivity.this);
                mDialog.setMessage(getString(R.string.patientez));
                mDialog.setIndeterminate(true);
                // Cancelling the dialog only closes it; nothing here cancels the task, so polling
                // and the later launch still happen.
                mDialog.setCancelable(true);
                mDialog.show();
            } catch (WindowManager.BadTokenException ignored) {
            }
        }

        private void dismissProgressDialog() {
            try {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // There is no timeout and interrupts are swallowed, so the loop ends only when the
            // state becomes Idle.
            while (mManager.getSyncState() != SynchronizationManager.SyncState.Idle) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            dismissProgressDialog();
            super.onPostExecute(aBoolean);

            // Synchronization is reset before the launch activity is started.
            mManager.resetSynchronization();
            mUserManager.startLaunchActivity();
        }
    }

    private HandlerHelper.ProgressHandler mGetUserSendPassword = new HandlerHelper.ProgressHandler(this, this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case R.id.api_result_ok:
                    // The alert shows only when the reply carries a message, and msg.obj is read
                    // as a String.
                    if (msg.obj != null) {
                        Helper.showAlert(LoginActivity.this, (String) msg.obj);
                    }
                    break;
            }
        }
    };
}
