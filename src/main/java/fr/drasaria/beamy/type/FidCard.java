/*
 * Holds a card's ids, name, store, number, logo url and a base64-encoded barcode image, read from
 * and written back to JSON under the same keys. getBarcode decodes that image into a Bitmap and
 * scales it using the app's screen density.
 */
package fr.drasaria.beamy.type;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.util.Base64Coder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Model class FidCard.</p>
 *
 */
public class FidCard {
	private static final String ID = "id";
	private static final String ID_CHAIN = "id_chain";
	private static final String NAME = "name";
	private static final String STORE = "store";
	private static final String NUMBER = "number";
	/**
	 * The image url travels under the logo key in JSON.
	 */
	private static final String URL_IMAGE = "logo";
	private static final String BARCODE = "barcode64";

	private int mId;
	private int mIdChain;
	private String mName;
	private String mStore;
	private String mNumber;
	private String mUrlImage;
	private String mBarcode64;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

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

	public String getStore() {
		return mStore;
	}

	public void setStore(String store) {
		this.mStore = store;
	}

	public String getUrlImage() {
		return mUrlImage;
	}

	public void setUrlImage(String background) {
		this.mUrlImage = background;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		this.mNumber = number;
	}
	
	public String getBarcode64() {
		return mBarcode64;
	}

	public void setBarcode64(String barcode64) {
		this.mBarcode64 = barcode64;
	}

	/**
	 * Returns null when no barcode text is stored. Otherwise the bitmap is scaled to 400 by 100
	 * density units; at density 2, a 200x50 image gets factors 4 and 4 and ends at 800x200. A
	 * square image is instead scaled by 1.5 times density on both axes, so 100x100 at density 2
	 * becomes 300x300.
	 */
	public Bitmap getBarcode() {
		Bitmap rotatedBitmap=null;
		if (mBarcode64 != null && mBarcode64.length() != 0) {
	        byte[] decodedString = Base64Coder.decode(mBarcode64);
	        Bitmap barcodeBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
	        Matrix matrix = new Matrix();
	        float scaleWidth = (float) (400f * Beamy.getInstance().getDensity()) / barcodeBitmap.getWidth();
	        float scaleHeight = (float) (100f * Beamy.getInstance().getDensity()) / barcodeBitmap.getHeight();
	        if (barcodeBitmap.getWidth() == barcodeBitmap.getHeight()) {
	        	scaleHeight = (float) (1.5f * Beamy.getInstance().getDensity());
	        	scaleWidth = (float)(scaleHeight);
	        }
	        matrix.postScale(scaleWidth, scaleHeight);
	        rotatedBitmap = Bitmap.createBitmap(barcodeBitmap, 0, 0, barcodeBitmap.getWidth(), barcodeBitmap.getHeight(), matrix, false);     
		}
		return rotatedBitmap;
	}

	/**
	 * Builds a card from only an id and a store; every other field stays null or 0 until set.
	 */
	public FidCard(int id, String store) {
		setId(id);
		setStore(store);
	}

	/**
	 * Every key is optional; an absent one leaves its field null, or 0 for the ids.
	 */
	public FidCard(JSONObject json) throws JSONException {
		if (json.has(ID)) 
			setId(json.getInt(ID));
		if (json.has(ID_CHAIN)) 
			setIdChain(json.getInt(ID_CHAIN));
		if (json.has(NAME)) 
			setName(json.getString(NAME));
		if (json.has(STORE)) 
			setStore(json.getString(STORE));
		if (json.has(NUMBER)) 
			setNumber(json.getString(NUMBER));
		if (json.has(URL_IMAGE)) 
			setUrlImage(json.getString(URL_IMAGE));
		if (json.has(BARCODE)) 
			setBarcode64(json.getString(BARCODE));
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(ID, getId());
		json.put(ID_CHAIN, getIdChain());
		json.put(NAME, getName());
		json.put(STORE, getStore());
		json.put(NUMBER, getNumber());
		json.put(URL_IMAGE, getUrlImage());
		// put drops null fields, such as an unset barcode, rather than writing them.
		json.put(BARCODE, getBarcode64());

		return json;
	}

}
