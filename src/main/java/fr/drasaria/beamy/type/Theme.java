/*
 * Holds a visual theme read from JSON: left, right and layer image URLs plus challenge text,
 * target, badge and score. A theme has a challenge only when its layer URL is non-empty. When it
 * has one, the constructor asks the application's image loader to start loading the layer image.
 * toJSONObject writes the same keys back so the theme can be saved and rebuilt.
 */
package fr.drasaria.beamy.type;

import fr.drasaria.beamy.PrixingApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class Theme {
	
	/* Constants */
	protected static final String URL_IMAGE_LEFT = "url_image_left";
	protected static final String URL_IMAGE_RIGHT = "url_image_right";
	protected static final String URL_IMAGE_LAYER = "url_image_layer";
	protected static final String CHALLENGE_TEXT = "challenge_text";
	protected static final String CHALLENGE_TARGET = "challenge_target";
	protected static final String CHALLENGE_BADGE = "challenge_badge";
	protected static final String CHALLENGE_SCORE = "challenge_score";

	/* Attributes */
	private String mUrlImageLeft;
	private String mUrlImageRight;
	private String mUrlImageLayer;
	private String mChallengeText;
	private String mChallengeTarget;
	private String mChallengeBadge;
	private int mChallengeScore;
	
	/**
	 * Every listed key must be present, otherwise JSONException is thrown before any image is
	 * requested.
	 */
	public Theme(JSONObject theme) throws JSONException {
		mUrlImageLeft = theme.getString(URL_IMAGE_LEFT);
		mUrlImageRight = theme.getString(URL_IMAGE_RIGHT);
		mUrlImageLayer = theme.getString(URL_IMAGE_LAYER);
		mChallengeText = theme.getString(CHALLENGE_TEXT);
		mChallengeTarget = theme.getString(CHALLENGE_TARGET);
		mChallengeBadge = theme.getString(CHALLENGE_BADGE);
		mChallengeScore = theme.getInt(CHALLENGE_SCORE);
		
		// Must come after the field assignments, because hasChallenge reads mUrlImageLayer;
		// rebuilding a theme from its own JSON requests the layer image again.
		if (hasChallenge()) {
        	PrixingApplication.getInstance().getImageLoader().load(mUrlImageLayer);
        }
	}
	
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
    	json.put(URL_IMAGE_LEFT, mUrlImageLeft);
    	json.put(URL_IMAGE_RIGHT, mUrlImageRight);
    	json.put(URL_IMAGE_LAYER, mUrlImageLayer);
    	json.put(CHALLENGE_TEXT, mChallengeText);
    	json.put(CHALLENGE_TARGET, mChallengeTarget);
    	json.put(CHALLENGE_BADGE, mChallengeBadge);
    	json.put(CHALLENGE_SCORE, mChallengeScore);
    	return json;
	}
	
	public String getUrlImageLeft() {
		return mUrlImageLeft;
	}

	public String getUrlImageRight() {
		return mUrlImageRight;
	}
	
	public String getUrlImageLayer() {
		return mUrlImageLayer;
	}

	public String getChallengeText() {
		return mChallengeText;
	}
	
	public String getChallengeTarget() {
		return mChallengeTarget;
	}
	
	/**
	 * An empty string counts as no challenge, for example "" returns false while any non-empty URL
	 * returns true.
	 */
	public boolean hasChallenge() {
		return mUrlImageLayer != null && mUrlImageLayer.length() > 0;
	}

	public String getChallengeBadge() {
		return mChallengeBadge;
	}
	
	public int getChallengeScore() {
		return mChallengeScore;
	}
}
