/*
 * A message-type notification whose content string is itself a JSON object. That object holds a
 * title, subtitle, message, action button label and action URL. The constructor passes the raw
 * content to Notification, sets the type, then parses those five fields.
 */
package fr.drasaria.beamy.type;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageNotification extends Notification {
	private String mTitle;
	private String mSubtitle;
	private String mMessage;
	private String mActionButton;
	private String mActionUrl;

	protected static final String TITLE = "title";
	protected static final String SUBTITLE = "subtitle";
	protected static final String MESSAGE = "message";
	protected static final String ACTION_BUTTON = "action_button";
	protected static final String ACTION_URL = "action_url";

	public MessageNotification(long id, String content, long ts,
			boolean isRead, String shortUrl) throws JSONException {
		super(id, content, ts, isRead, shortUrl);
		mType = Notification.TYPE_MESSAGE;

		// All five keys are required. A missing key, or content that is not JSON, throws
		// JSONException and aborts construction after the base fields are set.
		JSONObject o = new JSONObject(content);
		mTitle = o.getString(TITLE);
		mSubtitle = o.getString(SUBTITLE);
		mMessage = o.getString(MESSAGE);
		mActionButton = o.getString(ACTION_BUTTON);
		mActionUrl = o.getString(ACTION_URL);
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSubtitle() {
		return mSubtitle;
	}

	public String getMessage() {
		return mMessage;
	}
	
	public String getActionButton() {
		return mActionButton;
	}
	
	public String getActionUrl() {
		return mActionUrl;
	}
	
	/**
	 * An empty label counts as having no button.
	 */
	public boolean hasActionButton() {
		return mActionButton != null && mActionButton.length() > 0;
	}
}
