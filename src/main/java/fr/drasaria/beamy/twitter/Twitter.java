package fr.drasaria.beamy.twitter;

import android.content.Context;
import android.preference.PreferenceManager;

import fr.drasaria.beamy.BeamyPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Twitter sign-in (OAuth service, not available here).
 * It only keeps the user's token pair in the preferences and holds the delegates the login
 * screens register; no sign-in happens, so TwitterLoginActivity closes at once and reports the
 * sign-in as cancelled by the user to those delegates.
 */
public class Twitter {

	private static final String PREFS_TOKEN = "twitter_token";
	private static final String PREFS_TOKEN_SECRET = "twitter_token_secret";

	/**
	 * Receives the outcome of a Twitter session. Cancel reasons: 1 cancelled by the user,
	 * 2 timeout, 3 API error.
	 */
	public static abstract class TwitterDelegate {
		public abstract void session_didLogin(Twitter twitter);

		public abstract void session_didLogout(Twitter twitter);

		public abstract void session_didCancel(Twitter twitter, int reason);
	}

	private final BeamyPreferences mPreferences;
	private final List<TwitterDelegate> mDelegates = new ArrayList<TwitterDelegate>();

	public Twitter(BeamyPreferences preferences) {
		mPreferences = preferences;
	}

	public Twitter(Context context) {
		this(new BeamyPreferences(PreferenceManager.getDefaultSharedPreferences(context)));
	}

	public void addDelegate(TwitterDelegate delegate) {
		mDelegates.add(delegate);
	}

	public void clearDelegates() {
		mDelegates.clear();
	}

	/**
	 * Tells every delegate that the sign-in was cancelled, for one of TwitterDelegate's reasons.
	 */
	void reportCancel(int reason) {
		for (TwitterDelegate delegate : new ArrayList<TwitterDelegate>(mDelegates)) {
			delegate.session_didCancel(this, reason);
		}
	}

	public void setTokenWithSecret(String token, String tokenSecret) {
		mPreferences.setKey(PREFS_TOKEN, token);
		mPreferences.setKey(PREFS_TOKEN_SECRET, tokenSecret);
	}

	public void clearTokens() {
		mPreferences.clearTwitter();
	}

	public String getToken() {
		return mPreferences.getString(PREFS_TOKEN);
	}

	public String getTokenSecret() {
		return mPreferences.getString(PREFS_TOKEN_SECRET);
	}

	/**
	 * True when both parts of the token pair are stored.
	 */
	public boolean isSessionValid() {
		String token = getToken();
		String tokenSecret = getTokenSecret();
		return token != null && token.length() > 0 && tokenSecret != null && tokenSecret.length() > 0;
	}
}
