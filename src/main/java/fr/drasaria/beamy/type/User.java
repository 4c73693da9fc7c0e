package fr.drasaria.beamy.type;

import fr.drasaria.beamy.Beamy;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account data parsed from and written back to JSON. Unlocked and locked badges are kept in
 * separate lists, and mLastUpdated decides when the data counts as stale.
 */
public class User {
	private final static String TAG = "User";
	private final static boolean DEBUG = false;
	private int mIdUser;
	private String mUserName;
	private String mFirstName;
	private String mLastName;
	private String mEmail;
	private String mPictureUrl;
	private int mScore = 0;
	private ArrayList<Badge> mBadges = new ArrayList<Badge>();
	private ArrayList<Badge> mLockedBadges = new ArrayList<Badge>();
	private int mPwl;
	private String mTwitter;
	private String mTwitterToken;
	private String mTwitterTokenSecret;
	private long mLastUpdated = 0;
	/**
	 * 1000 * 60 * 60 = 3,600,000 ms, which is one hour. isUpToDate compares the age of the data
	 * against it.
	 */
	private static final long DELAY_BEFORE_REFRESH = 1000 * 60 * 60;
	private long mFacebookId = 0;
	private String mFacebookName;
	private String mFacebookAccessToken;

	private static final String PICTURE_URL = "picture_url";
	private static final String USERNAME = "username";
	private static final String ID = "id";
	private static final String ID_USER = "id_user";
	private static final String BADGES = "badges_list";
	private static final String BADGES_LOCKED = "badges_locked";
	private static final String FIRST_NAME = "first_name";
	private static final String LAST_NAME = "last_name";
	private static final String EMAIL = "email";
	private static final String PASSWORD_LENGTH = "pwl";
	private static final String TWITTER = "twitter";
	private static final String TWITTER_TOKEN = "twitter_token";
	private static final String TWITTER_TOKEN_SECRET = "twitter_token_secret";
	private static final String SCORE = "score";
	private static final String LAST_UPDATED = "last_updated";
	private static final String FIDCARDS = "fidcards";
	private static final String FACEBOOK_ID = "facebook_id";
	private static final String FACEBOOK_NAME = "facebook_name";
	private static final String FACEBOOK_ACCESS_TOKEN = "facebook_access_token";

	public User() {

	}

	public int getIdUser() {
		return mIdUser;
	}

	public void setIdUser(int idUser) {
		this.mIdUser = idUser;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public void setFirstName(String firstName) {
		this.mFirstName = firstName;
	}

	public void setLastName(String lastName) {
		this.mLastName = lastName;
	}

	public void setPictureUrl(String imageUrl) {
		this.mPictureUrl = imageUrl;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public String getPictureUrl() {
		return mPictureUrl;
	}

	/**
	 * Get the score of the user
	 * 
	 * @return score
	 * @category Getter
	 */
	public int getScore() {
		return mScore;
	}

	/**
	 * Set the score of the user
	 * 
	 * @param score
	 *            : score of the user
	 * @category Setter
	 */
	public void setScore(int score) {
		this.mScore = score;
	}

	/**
	 * Check if the current user owns the badge with code : badge_code
	 * 
	 * @param badge_code
	 *            : the code badge that you want to check
	 * @return false : the current user doesn't own this badge, true if the
	 *         current user owns it.
	 */
	public boolean hasBadge(String badge_code) {
		// Matching is on badge code only, and the first match wins. An absent code scans the whole
		// list.
		synchronized (mBadges) {
			for (Badge badge : mBadges) {
				if (badge.getBadgeCode().equals(badge_code)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Add a badge to the current user.
	 * 
	 * @param badge
	 * @category Adder
	 */
	public void addBadge(Badge badge) {
		// The list is locked so adding cannot interleave with the iteration in toJSONObject and
		// isEditor. A null badge is silently dropped.
		synchronized (mBadges) {
			if (badge != null) {
				mBadges.add(badge);
			}
		}
	}

	public void addLockedBadge(Badge badge) {
		synchronized (mLockedBadges) {
			if (badge != null) {
				mLockedBadges.add(badge);
			}
		}
	}

	/**
	 * Get all badges of the current user.
	 * 
	 * @return mBadges
	 * @category Getter
	 */
	public ArrayList<Badge> getBadges() {
		// This returns the list itself, so callers that iterate or modify it bypass the lock taken
		// in addBadge.
		return mBadges;
	}

	public ArrayList<Badge> getLockedBadges() {
		return mLockedBadges;
	}

	/**
	 * Getter of number of normal unlocked badges
	 * 
	 * @return count : numbers of normal unlocked badges of the current user.
	 * @category Getter
	 */
	public int getNormalUnlockedBadgesCount() {
		// Only type 0 is counted here. Types 1 and 2 are counted by the sibling methods, and any
		// other type is counted by none of them.
		int count = 0;
		for (Badge b : this.getBadges()) {
			if (b.getType() == 0) {
				count++;
			}
		}
		return count;
	}

	public int getHardUnlockedBadgesCount() {
		int count = 0;
		for (Badge b : this.getBadges()) {
			if (b.getType() == 1) {
				count++;
			}
		}
		return count;
	}

	public int getSpecialUnlockedBadgesCount() {
		int count = 0;
		for (Badge b : this.getBadges()) {
			if (b.getType() == 2) {
				count++;
			}
		}
		return count;
	}

	public int getNormalLockedBadgesCount() {
		int count = 0;
		for (Badge b : this.getLockedBadges()) {
			if (b.getType() == 0) {
				count++;
			}
		}
		return count;
	}

	public int getHardLockedBadgesCount() {
		int count = 0;
		for (Badge b : this.getLockedBadges()) {
			if (b.getType() == 1) {
				count++;
			}
		}
		return count;
	}

	public int getSpecialLockedBadgesCount() {
		int count = 0;
		for (Badge b : this.getLockedBadges()) {
			if (b.getType() == 2) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Get the password length of the current user
	 * 
	 * @return pwl : password length
	 * @category Getter
	 */
	public int getPwl() {
		return mPwl;
	}

	/**
	 * Set the password length to pwl
	 * 
	 * @param pwl
	 *            : password length set
	 * @category Setter
	 */
	public void setPwl(int pwl) {
		this.mPwl = pwl;
	}

	/**
	 * Get the twitter token of the current user
	 * 
	 * @return mTwitterToken : Twitter token
	 * @category Getter
	 */
	public String getTwitterToken() {
		return mTwitterToken;
	}

	/**
	 * Set current user's twitter token to the given one.
	 * 
	 * @param oauthtoken
	 *            : set current user's twitter token
	 * @category Setter
	 */
	public void setTwitterToken(String oauthtoken) {
		this.mTwitterToken = oauthtoken;
	}

	/**
	 * Set current user's twitter token secret to the given one.
	 * 
	 * @param oauthTokenSecret
	 *            : set current user's twitter token secret
	 * @category Setter
	 */
	public void setTwitterTokenSecret(String oauthTokenSecret) {
		this.mTwitterTokenSecret = oauthTokenSecret;
	}

	/**
	 * Get current user's twitter token secret.
	 * 
	 * @return mTwitterTokenSecret : twitter token secret of the current user.
	 * @category Getter
	 */
	public String getTwitterTokenSecret() {
		return mTwitterTokenSecret;
	}

	/**
	 * Get current user's twitter name.
	 * 
	 * @return twittername of the current user
	 * @category Getter
	 */
	public String getTwitterName() {
		return mTwitter;
	}

	/**
	 * Set current user's twitter name to the given one.
	 * 
	 * @param screen_name
	 *            : set current user's twitter name
	 * @category Setter
	 */
	public void setTwitter(String screen_name) {
		this.mTwitter = screen_name;
	}

	/**
	 * 
	 * Facebook methods
	 * 
	 */

	public String getFacebookAccessToken() {
		return mFacebookAccessToken;
	}

	public void setFacebookAccessToken(String access_token) {
		this.mFacebookAccessToken = access_token;
	}

	public long getFacebookId() {
		return mFacebookId;
	}

	public void setFacebookId(long id) {
		this.mFacebookId = id;
	}

	public void setFacebookName(String name) {
		this.mFacebookName = name;
	}

	public String getFacebookName() {
		return mFacebookName;
	}

	/**
	 * The Facebook name is left as it is. An id of 0 means not linked, and toJSONObject then omits
	 * facebook_id.
	 */
	public void clearFacebook() {
		setFacebookId(0);
		setFacebookAccessToken(null);
	}

	/**
	 * 
	 * Twitter methods
	 * 
	 */
	public void clearTwitter() {
		setTwitter(null);
		setTwitterToken(null);
		setTwitterTokenSecret(null);
	}

	public void setTwitterTokens(String oauthtoken, String oauthTokenSecret) {
		setTwitterToken(oauthtoken);
		setTwitterTokenSecret(oauthTokenSecret);
	}

	/**
	 * User Constructor giving JSONObject.
	 * 
	 * @param user_information
	 *            : JSONObject of user_information (id_user or id, username
	 *            and picture_url, and optional fields like first_name,
	 *            last_name, email, score, twitter, twitter_token,
	 *            twitter_token_secret, pwl, badges_list)
	 * @throws JSONException
	 */
	public User(JSONObject user_information) throws JSONException {
		this(user_information, false);
	}

	/**
	 * This fixed placeholder has id 1 and no score, badges or social accounts.
	 */
	public static User getAnonymousUser() {
		User user = new User();
		user.setIdUser(1);
		user.setUserName("Anonyme");
		user.setPictureUrl("http://www.shop.example/img/logo.png");
		return user;
	}

	/**
	 * User Constructor giving JSONObject.
	 * 
	 * @param user_information
	 *            : JSONObject of user_information (id_user or id, username
	 *            and picture_url, and optional fields like first_name,
	 *            last_name, email, score, twitter, twitter_token,
	 *            twitter_token_secret, pwl, badges_list)
	 * @param UserEditorial
	 *            : if true, the last update time is set to now
	 * @throws JSONException
	 */
	public User(JSONObject user_information, boolean UserEditorial)
			throws JSONException {
		this();
		// id_user takes precedence over id. If neither key is present, getInt throws
		// JSONException.
		if (user_information.has(ID_USER)) {
			setIdUser(user_information.getInt(ID_USER));
		} else {
			setIdUser(user_information.getInt(ID));
		}
		// username and picture_url are required, and getString throws when either is missing.
		setUserName(user_information.getString(USERNAME));
		setPictureUrl(user_information.getString(PICTURE_URL));

		// Each optional key is read only when present. Absent keys leave the defaults: null for
		// strings, 0 for numbers.
		if (user_information.has(FIRST_NAME))
			setFirstName(user_information.getString(FIRST_NAME));
		if (user_information.has(LAST_NAME))
			setLastName(user_information.getString(LAST_NAME));
		if (user_information.has(EMAIL))
			setEmail(user_information.getString(EMAIL));
		if (user_information.has(SCORE))
			setScore(user_information.getInt(SCORE));
		if (user_information.has(TWITTER))
			setTwitter(user_information.getString(TWITTER));
		if (user_information.has(TWITTER_TOKEN))
			setTwitterToken(user_information.getString(TWITTER_TOKEN));
		if (user_information.has(TWITTER_TOKEN_SECRET))
			setTwitterTokenSecret(user_information
					.getString(TWITTER_TOKEN_SECRET));

		if (user_information.has(FACEBOOK_ACCESS_TOKEN))
			setFacebookAccessToken(user_information
					.getString(FACEBOOK_ACCESS_TOKEN));
		if (user_information.has(FACEBOOK_ID))
			setFacebookId(user_information.getLong(FACEBOOK_ID));
		if (user_information.has(FACEBOOK_NAME))
			setFacebookName(user_information.getString(FACEBOOK_NAME));

		if (user_information.has(PASSWORD_LENGTH))
			setPwl(user_information.getInt(PASSWORD_LENGTH));
		// Badges are added in array order. Every element must be a JSON object.
		if (user_information.has(BADGES)) {
			JSONArray badges = user_information.getJSONArray(BADGES);
			for (int i = 0; i < badges.length(); i++) {
				addBadge(new Badge(badges.getJSONObject(i)));
			}
		}
		if (user_information.has(BADGES_LOCKED)) {
			JSONArray badges = user_information.getJSONArray(BADGES_LOCKED);
			for (int i = 0; i < badges.length(); i++) {
				addLockedBadge(new Badge(badges.getJSONObject(i)));
			}
		}

		// Fidcards are not stored on the User. They go into the app-wide Beamy instance, so
		// parsing a user changes global state. They are saved once, after all of them are added.
		if (user_information.has(FIDCARDS)) {
			JSONArray fidcards = user_information.getJSONArray(FIDCARDS);
			for (int i = 0; i < fidcards.length(); i++) {
				Beamy.getInstance().addFidCard(
						new FidCard(fidcards.getJSONObject(i)));
			}
			Beamy.getInstance().saveFidCards();
		}

		// When UserEditorial is true, the time is stamped as now and any last_updated in the JSON
		// is ignored. If neither applies, the value stays 0 and isUpToDate returns false.
		if (UserEditorial) {
			mLastUpdated = new Date().getTime();
		} else if (user_information.has(LAST_UPDATED)) {
			mLastUpdated = user_information.getLong(LAST_UPDATED);
		}

	}

	/**
	 * Create a JSONObject of the user holding only id_user, username and
	 * picture_url.
	 * 
	 * @return a JSONObject userJO
	 * @throws JSONException
	 */
	public JSONObject toJSONObjectLight() throws JSONException {
		// Only the three identifying keys are written here.
		JSONObject userJO = new JSONObject();
		userJO.put(ID_USER, getIdUser());
		userJO.put(USERNAME, getUserName());
		userJO.put(PICTURE_URL, getPictureUrl());
		return userJO;
	}

	/**
	 * Create a JSONObject holding all the fields of this User.
	 * 
	 * @return a JSONObject userJO
	 * @throws JSONException
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject userJO = new JSONObject();
		userJO.put(ID_USER, getIdUser());
		userJO.put(USERNAME, getUserName());
		userJO.put(PICTURE_URL, getPictureUrl());
		// org.json removes a key when it is put with a null value, so unset string fields are
		// absent from the output.
		userJO.put(FIRST_NAME, getFirstName());
		userJO.put(LAST_NAME, getLastName());
		userJO.put(EMAIL, getEmail());
		// Score, pwl, facebook_id and last_updated are written only when positive. A zero
		// therefore reads back as the default 0.
		if (getScore() > 0) {
			userJO.put(SCORE, getScore());
		}
		userJO.put(TWITTER, getTwitterName());
		userJO.put(TWITTER_TOKEN, getTwitterToken());
		userJO.put(TWITTER_TOKEN_SECRET, getTwitterTokenSecret());

		userJO.put(FACEBOOK_ACCESS_TOKEN, getFacebookAccessToken());
		if (getFacebookId() > 0) {
			userJO.put(FACEBOOK_ID, getFacebookId());
		}
		userJO.put(FACEBOOK_NAME, getFacebookName());

		if (getPwl() > 0) {
			userJO.put(PASSWORD_LENGTH, getPwl());
		}
		if (mLastUpdated > 0) {
			userJO.put(LAST_UPDATED, mLastUpdated);
		}
		// Iteration happens under the same lock as addBadge. An empty list writes no key at all.
		synchronized (mBadges) {
			if (mBadges.size() > 0) {
				JSONArray badges = new JSONArray();
				for (Badge b : mBadges) {
					badges.put(b.toJSONObject());
				}
				userJO.put(BADGES, badges);
			}
		}
		synchronized (mLockedBadges) {
			if (mLockedBadges.size() > 0) {
				JSONArray badges = new JSONArray();
				for (Badge b : mLockedBadges) {
					badges.put(b.toJSONObject());
				}
				userJO.put(BADGES_LOCKED, badges);
			}
		}
		return userJO;
	}

	public boolean isEditor() {
		synchronized (mBadges) {
			for (Badge badge : mBadges) {
				// Editor status is exactly the presence of a badge with code "editeur".
				if (badge.getBadgeCode().equals("editeur")) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isUpToDate() {
		long now = new Date().getTime();
		// With mLastUpdated at 0, diff is the whole epoch time, so the result is false. A stamp 30
		// minutes old gives 1,800,000 < 3,600,000, so the result is true. A future stamp gives a
		// negative diff, which also counts as up to date.
		long diff = now - mLastUpdated;
		if (diff < DELAY_BEFORE_REFRESH) {
			return true;
		}
		return false;
	}

	public void forceRefresh() {
		// Zero makes the next isUpToDate call return false.
		mLastUpdated = 0;
	}

	public boolean hasPassword() {
		// A password counts as set only if its length is 4 or more. An absent pwl stays 0, which
		// means no password.
		return mPwl >= 4;
	}

}
