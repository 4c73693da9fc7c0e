/*
 * A user review, either parsed from JSON or built through setters, and written back by
 * toJSONObject in the same key layout so it can be re-read. Rating, date, content and site are
 * required when parsing, while title, url, nickname, user and id are optional. The date is held
 * both as a Date and as its original string, and the string is what gets serialized. The displayed
 * nickname comes from the attached User when there is one.
 */
package fr.drasaria.beamy.type;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Review {
	
	public static final String TAG = "Review";
	public static final boolean DEBUG = false;
	
	private static final String RATING = "rating";
	private static final String DATE = "date";
	private static final String TITLE = "title";
	private static final String CONTENT = "content";
	private static final String URL_REVIEW = "url";
	private static final String USER = "user";
	private static final String SITE = "site";
	private static final String NICKNAME = "nickname";
	private static final String ID = "id";

	private Float mRating;
	private Date mDate;
	private String mDateString;
	private String mTitle;
	private String mContent;
	private String mUrlReview;
	private String mNickname;
	private String mSite;
	private int mId = 0;
	
	private User mUser;
	
	public Review() {}
	
	/**
	 * Throws JSONException when a required key is missing or the date is not yyyy-MM-dd. A
	 * non-numeric rating does not fail: it becomes 0.
	 */
	public Review(JSONObject jsonObject) throws JSONException {
		// Rating
		setRating(jsonObject.getString(RATING));
		// Date
		setDate(jsonObject.getString(DATE));
		
		// Title
		if (jsonObject.has(TITLE)) {
			setTitle(jsonObject.getString(TITLE));
		}
		// Content
		setContent(jsonObject.getString(CONTENT));
		// UrlReview
		if (jsonObject.has(URL_REVIEW)) {
			setUrlReview(jsonObject.getString(URL_REVIEW));
		}
		// nickname
		if (jsonObject.has(NICKNAME)) {
			setNickname(jsonObject.getString(NICKNAME));
		}
		// site
		setSite(jsonObject.getString(SITE));
		// user
		if (jsonObject.has(USER)) {
			setUser(new User(jsonObject.getJSONObject(USER)));
		}
		// id
		if (jsonObject.has(ID)) {
			setId(jsonObject.getInt(ID));
		} else
		if (!jsonObject.has(NICKNAME)) {
			setNickname("");
		}
	}
	
	public Float getRating() {
		return mRating;
	}
	
	public void setRating(Float rating) {
		mRating = rating;
	}

	public void setRating(String rating) {
		try {
			// "4.5" parses to 4.5, while text that is not a number falls to 0.
			setRating(new Float(rating));
		} catch (NumberFormatException e) {
			setRating(0f);
		}
	}
	
	public Date getDate() {
		return mDate;
	}
	
	public String getDateFormat() {
		// Prints day/month/year, so 2011-02-13 gives 13/02/2011. The no-argument constructor
		// leaves mDate null, so setDate must be called first.
		SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy");
		
		return curFormater.format(mDate);
	}
	
	public void setDate(String date) throws JSONException {
		// The raw string is kept so that toJSONObject writes back exactly what was read.
		mDateString = date;
		SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
	
		// 2011-02-13
		try { 
			mDate = curFormater.parse(date);
		} catch (ParseException e) {
			// Parse failures are rethrown as JSONException, so the constructor reports only one
			// exception type.
			throw new JSONException("Impossible to parse date from review");
		}
	}
	
	public void setDate(Date date) {
		mDate = date;
		SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
		// Regenerates the string form so both representations stay in step for serialization.
		mDateString = curFormater.format(mDate);
	}
	
	public boolean hasDate() {
		// True only for dates after the epoch, and this requires mDate to be set.
		return mDate.getTime() > 0;
	}

	public String getNickname() {
		// The attached user's name takes precedence over the stored nickname.
		return mUser != null ? mUser.getUserName() : mNickname;
	}
	
	public void setNickname(String nickname) {
		mNickname = nickname;
	}
	
	public String getUrlReview() {
		return mUrlReview;
	}
	
	public void setUrlReview(String urlReview) {
		mUrlReview = urlReview;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String mContent) {
		this.mContent = mContent;
	}

	public String getSite() {
		return mSite;
	}

	public void setSite(String mSite) {
		this.mSite = mSite;
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User mUser) {
		this.mUser = mUser;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		
		// Date - this format will be used to parse back
		jsonObject.put(DATE, mDateString);

		// Title - optionnal
		if (getTitle() != null) {
			jsonObject.put(TITLE, getTitle());
		}

		// Content
		jsonObject.put(CONTENT, getContent());

		// UrlReview - optionnal
		if (getUrlReview() != null) {
			jsonObject.put(URL_REVIEW, getUrlReview());
		}
		
		// Nickname - if user object doesn't exist
		if (getUser() == null) {
			// The nickname is written only without a user, matching the precedence in getNickname.
			jsonObject.put(NICKNAME, getNickname());
		}
		
		// Site
		jsonObject.put(SITE, getSite());
		
		// Rating
		jsonObject.put(RATING, String.valueOf(getRating()));
		
		// User
		if (getUser() != null) {
			jsonObject.put(USER, getUser().toJSONObjectLight());
		}

		// Id
		jsonObject.put(ID, getId());
		
		return jsonObject;
	}
}
