/*
 * Builds a product summary from one JSON object. Only "ean" and "title" are required and throw
 * when absent. Every other key is optional, and its field keeps the default of 0 or null. Price
 * and mean price stay private and are exposed only as formatted strings, with "n/c" when they are
 * not positive.
 */
package fr.drasaria.beamy.type;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductSnippet {
	public String ean;
	public String title;
	public String location;
	public float rating = 0f;
	private float price;
	public String url_image;
	public long servertime;
	public long scantime;
	public int rank;
	public int nb_scan;
	public int vote_up;
	public int vote_down;
	private float moyenne;
	private String currency;
	
	public ProductSnippet(JSONObject objectProduct) throws JSONException {
		
		ean = objectProduct.getString("ean");
		title = objectProduct.getString("title");
		if (objectProduct.has("location")) {
			location = objectProduct.getString("location");
		}
		if (objectProduct.has("url_image")) {
			url_image = objectProduct.getString("url_image");
		}
		if (objectProduct.has("servertime")) {
			// Converts seconds to milliseconds here, so servertime and scantime hold epoch millis.
			// For example, 1300000000 becomes 1300000000000.
			servertime = objectProduct.getLong("servertime") * 1000;
		}
		if (objectProduct.has("scantime")) {
			scantime = objectProduct.getLong("scantime") * 1000;
		}
		if (objectProduct.has("rank")) {
			rank = objectProduct.getInt("rank");
		}
		// The JSON key is plural ("nb_scans") while the field is nb_scan.
		if (objectProduct.has("nb_scans")) {
			nb_scan = objectProduct.getInt("nb_scans");
		}
		if (objectProduct.has("vote_up")) {
			vote_up = objectProduct.getInt("vote_up");
		}
		if (objectProduct.has("vote_down")) {
			vote_down = objectProduct.getInt("vote_down");
		}
		if (objectProduct.has("price")) {
			price = (float)objectProduct.getDouble("price");
		}
		if (objectProduct.has("moyenne")) {
			moyenne = (float)objectProduct.getDouble("moyenne");
		}
		if (objectProduct.has("currency")) {
			currency = objectProduct.getString("currency");
		}
		
		// A rating that cannot be read as a number falls back to 0 instead of failing the whole
		// snippet.
		if (objectProduct.has("rating")) {
			try {
				rating = (float)objectProduct.getDouble("rating");
			} catch (JSONException e) {
				rating = 0f;
			}
		}
	}
	
	public String getPriceFormat() {
		// A missing price stays 0 and so shows "n/c", as does any negative price. The currency may
		// still be null here when its key was absent.
		return price > 0?Price.getPriceFormat(price, currency):"n/c";
	}
	
	public String getMediumPriceFormat() {
		// Uses the same rule as getPriceFormat, applied to the mean price.
		return moyenne > 0?Price.getPriceFormat(moyenne, currency):"n/c";
		
	}
}
