/*
 * Holds a chain's id, name and logo url read from JSON; toJSONObject writes them back.
 */
package fr.drasaria.beamy.type;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Model class Chain.</p>
 *
 */
public class Chain {
	protected static final String ID_CHAIN = "id_chain";
	protected static final String ID = "id";
	protected static final String NAME = "name";
	protected static final String URL_LOGO = "url_logo";

	private int mIdChain;
	private String mName;
	private String mUrlLogo;

	public int getIdChain() {
		return mIdChain;
	}

	public void setIdChain(int id) {
		this.mIdChain = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getUrlLogo() {
		return mUrlLogo;
	}

	public void setUrlLogo(String image) {
		this.mUrlLogo = image;
	}

	/**
	 * Takes the id from id_chain when present, otherwise from id. name and url_logo are required.
	 */
	public Chain(JSONObject json) throws JSONException {
		if (json.has(ID_CHAIN)) {
			setIdChain(json.getInt(ID_CHAIN));
		} else {
			setIdChain(json.getInt(ID));
		}
		setName(json.getString(NAME));
		setUrlLogo(json.getString(URL_LOGO));
	}

	/**
	 * Always writes the id under id_chain, so an object read with an id key comes back under
	 * id_chain, which the constructor also accepts.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(ID_CHAIN, getIdChain());
		json.put(NAME, getName());
		json.put(URL_LOGO, getUrlLogo());

		return json;
	}
}
