/*
 * Holds one food additive read from a JSON object. The code, dangerosite and autorisation keys are
 * required; the text fields are optional, and sources comes from a JSON array. The level getters
 * clamp out-of-range values to 0. compareTo orders by the clamped danger level, then by code. The
 * two id getters map the raw danger value to colour and drawable resources.
 */
package fr.drasaria.beamy.type;

import fr.drasaria.beamy.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Additive {
	protected static final String AUTORISATION = "autorisation";
	protected static final String ALIAS = "alias";
	protected static final String FONCTION = "fonction";
	protected static final String RISQUES = "risques";
	protected static final String TOXICITE = "toxicite";
	protected static final String RESTRICTIONS = "restrictions";
	protected static final String EFFETS = "effets";
	protected static final String TYPE = "type";
	protected static final String NOM = "nom";
	protected static final String CODE = "code";
	protected static final String DANGEROSITE = "dangerosite";
	protected static final String DESCRIPTION = "description";
	protected static final String ORIGINE = "origine";
	protected static final String ORIGINE2 = "origine2";
	protected static final String DOSAGE = "dosage";
	protected static final String SOURCES = "sources";
	
	/**
	 * Text fields start as empty strings, so a key missing from the JSON leaves "" rather than
	 * null. sources has no default and stays null when its key is absent.
	 */
	public String code = "";
	public String nom = "";
	public String type = "";
	public int dangerosite = 0;
	public int autorisation = 0;
	public String origine = "";
	public String origine2 = "";
	public String description = "";
	public String dosage = "";
	public String effets = "";
	public String restrictions = "";
	public String risques = "";
	public String alias = "";
	public String fonction = "";
	public String toxicite = "";
	public String[] sources;

	/**
	 * Lower danger level comes first, and the code's string order decides only when the levels are
	 * equal. For example, two level-2 additives coded E100 and E102 order by code, and a level-1
	 * additive comes before both.
	 */
	public int compareTo(Additive another) {
		if( getDangerLevel() == another.getDangerLevel() ){
			return code.compareTo(another.code);
		}
		return getDangerLevel() > another.getDangerLevel() ? 1:-1;
	}

	/**
	 * Only 1 to 4 pass through; 0, negatives and values such as 5 all become 0.
	 */
	public int getDangerLevel() {
		return dangerosite > 0 && dangerosite < 5 ? dangerosite : 0;
	}

	/**
	 * Same clamp with the range 1 to 3, so an autorisation of 4 reads as 0.
	 */
	public int getAutorisationLevel() {
		return autorisation > 0 && autorisation < 4 ? autorisation : 0;
	}

	/**
	 * Switches on the raw dangerosite, so any value outside 1 to 4 falls through to grey.
	 */
	public int getDangerColorId() {
		switch (dangerosite){
		case 1 : return R.color.alert_green;
		case 2 : return R.color.alert_yellow;
		case 3 : return R.color.alert_orange;
		case 4 : return R.color.alert_red;
	}
	return R.color.alert_gray;
}

public int getDangerDrawableId() {
	switch (dangerosite){
		case 1 : return R.drawable.alert_green;
		case 2 : return R.drawable.alert_yellow;
		case 3 : return R.drawable.alert_orange;
		case 4 : return R.drawable.alert_red;
	}
	return R.drawable.alert_gray;
}

/**
 * getString and getInt throw JSONException when code, dangerosite or autorisation is missing.
 * Every other key is read only when has() finds it.
 */
public Additive(JSONObject json) throws JSONException {
	code = json.getString(CODE);
	dangerosite = json.getInt(DANGEROSITE);		
	autorisation = json.getInt(AUTORISATION);		
	if(json.has(TYPE)) type = json.getString(TYPE);
	if(json.has(NOM)) nom = json.getString(NOM);
	if(json.has(ORIGINE)) origine = json.getString(ORIGINE);
	if(json.has(ORIGINE2)) origine2 = json.getString(ORIGINE2);
	if(json.has(DESCRIPTION)) description = json.getString(DESCRIPTION);
	if(json.has(DOSAGE)) dosage = json.getString(DOSAGE);
	if(json.has(EFFETS)) effets = json.getString(EFFETS);
	if(json.has(RESTRICTIONS)) restrictions = json.getString(RESTRICTIONS);
	if(json.has(RISQUES)) risques = json.getString(RISQUES);
	if(json.has(ALIAS)) alias = json.getString(ALIAS);
	if(json.has(FONCTION)) fonction = json.getString(FONCTION);
	if(json.has(TOXICITE)) toxicite = json.getString(TOXICITE);
	if(json.has(SOURCES)) {
		JSONArray sourcesArray = json.getJSONArray(SOURCES);
		// The array length fixes the size, so an empty JSON array gives a zero-length array rather
		// than null.
		sources = new String[sourcesArray.length()];
		for (int i=0; i<sourcesArray.length(); i++) {
			sources[i] = sourcesArray.getString(i);
		}
	}
	
}	
}
