package fr.drasaria.android.prixing.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user a list is shared with, or the owner of a shared list. The server object is kept as is
 * in jsonString, which is what the lists' owner and users columns store.
 */
public class User {

	public long id;
	public String firstName;
	public String lastName;
	/** Picture URL, or null. */
	public String icon;
	public String jsonString;

	/**
	 * id is required; first_name and last_name default to "".
	 */
	public User(JSONObject json) throws JSONException {
		id = json.getLong("id");
		firstName = json.optString("first_name");
		lastName = json.optString("last_name");
		icon = json.optString("image_url", null);
		jsonString = json.toString();
	}

	/**
	 * Parses the text of a users column. Null or text that does not parse gives an empty list.
	 */
	public static ArrayList<User> fromJSON(String json) {
		if (json != null) {
			try {
				return fromJSONArray(new JSONArray(json));
			} catch (JSONException e) {
				// Unreadable column: no users shown
			}
		}
		return new ArrayList<User>();
	}

	public static ArrayList<User> fromJSONArray(JSONArray array) throws JSONException {
		ArrayList<User> users = new ArrayList<User>(array.length());
		for (int i = 0; i < array.length(); i++) {
			users.add(new User(array.getJSONObject(i)));
		}
		return users;
	}
}
