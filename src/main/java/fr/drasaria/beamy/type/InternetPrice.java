/*
 * Extends Price with an offer link, read from and written under "url_offer". When no link is
 * stored, it falls back to the store's own URL.
 */
package fr.drasaria.beamy.type;

import org.json.JSONException;
import org.json.JSONObject;

public class InternetPrice extends Price {
	
	protected static final String URL_OFFER = "url_offer";

	private String mUrlOffer;
	
	public String getUrlOffer() {
		// A null or empty link resolves to the store URL. With no store, the stored null or empty
		// value is returned. toJSONObject writes this resolved value.
		return mUrlOffer == null || mUrlOffer.length() == 0 ? getStore() != null ? getStore().getUrlStore() : mUrlOffer : mUrlOffer;
	}

	public void setUrlOffer(String url_offer) {
		mUrlOffer = url_offer;
	}

	public InternetPrice() {
	}
	
	public InternetPrice(JSONObject o) throws JSONException {
		super(o);
		if(o.has(URL_OFFER)) setUrlOffer(o.getString(URL_OFFER));
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject o = super.toJSONObject();
		o.put(URL_OFFER, getUrlOffer());
		return o;
	}
}
