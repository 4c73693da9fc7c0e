package fr.drasaria.beamy.type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A promotion category offered for classifying ("id", "name").
 */
public class Category {

	public int id;
	public String name;

	public Category(JSONObject json) throws JSONException {
		id = json.getInt("id");
		name = json.getString("name");
	}
}
