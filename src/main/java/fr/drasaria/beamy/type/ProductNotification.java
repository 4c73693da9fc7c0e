/*
 * Turns a notification's JSON content into a price-change record: currency, new and old price with
 * their dates, product details and store details. The constructor hands the raw fields to
 * Notification and then parses the content. Any missing key or wrongly typed value throws
 * JSONException, so no partly filled object is returned. The getters format prices through
 * Price.getPriceFormat with the stored currency, and turn dates from seconds into Date objects.
 */
package fr.drasaria.beamy.type;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductNotification extends Notification {
 
	/**
	 * The indented keys are nested inside the object key above them: VALUE and DATE sit under NEW
	 * and OLD, TITLE, URL_IMAGE and EAN under PRODUCT, and ID, NAME and URL_LOGO under STORE.
	 */
	protected static final String CURRENCY = "currency";
	protected static final String NEW = "new";
		protected static final String VALUE = "value";
		protected static final String DATE = "date";
	protected static final String OLD = "old";
	protected static final String PRODUCT = "product";
		protected static final String TITLE = "title";
		protected static final String URL_IMAGE = "url_image";
		protected static final String EAN = "ean";
	protected static final String STORE = "store";
		protected static final String ID = "id";
		protected static final String NAME = "name";
		protected static final String URL_LOGO = "url_logo";
	
	private String mCurrency;
	private float mNewPriceValue;
	/**
	 * The date is kept in seconds, exactly as it appears in the JSON.
	 */
	private long mNewPriceDate;
	private float mOldPriceValue;
	private long mOldPriceDate;
	
	private String mProductName;
	private String mProductImageUrl;
	private String mEan;
	
	private int mIdStore;
	private String mStoreName;
	private String mStoreImageUrl;
	
	public String getEan() {
		return mEan;
	}
	public int getIdStore() {
		return mIdStore;
	}

	public String getNewPriceFormat() {
		return Price.getPriceFormat(mNewPriceValue, mCurrency);
	}
	
	public String getOldPriceFormat() {
		return Price.getPriceFormat(mOldPriceValue, mCurrency);
	}
	
	public Date getNewPriceDate() {
		// Converts seconds to milliseconds, so 1300000000 becomes 1300000000000 ms.
		return new Date(mNewPriceDate*1000);
	}
	
	public Date getOldPriceDate() {
		return new Date(mOldPriceDate*1000);
	}
	
	public boolean isMoreExpensive() {
		return mNewPriceValue > mOldPriceValue;
	}
	
	public String getProductName() {
		return mProductName;
	}
	public String getStoreName() {
		return mStoreName;
	}
	public String getProductImageUrl() {
		return mProductImageUrl;
	}
	public String getStoreImageUrl() {
		return mStoreImageUrl;
	}
	/**
	 * Gives the whole-percent change from the old price, with the sign chosen by isMoreExpensive,
	 * and the int cast truncates. Old 20 and new 25 gives 25*100/20-100 = 25, so "+25%". New 15
	 * gives 100-75 = 25, so "-25%". Equal prices take the else branch and give "-0%".
	 */
	public String getPercent() {
		StringBuilder sb = new StringBuilder();
		
		if (isMoreExpensive()) {
			sb.append("+");
			sb.append((int)(mNewPriceValue*100/mOldPriceValue-100));
		} else {
			sb.append("-");
			sb.append((int)(100-mNewPriceValue*100/mOldPriceValue));
		}
		
		sb.append("%");
		return sb.toString();
	}
	
	public ProductNotification(long id, String content, long timestamp, boolean read, String shortUrl) throws JSONException {
		super(id, content, timestamp, read, shortUrl);
		
		mType = 0;
		
		// The content string is parsed again here, so malformed JSON throws out of the
		// constructor.
		JSONObject jsonObject = new JSONObject(content);
		
		// Currency
		mCurrency = jsonObject.getString(CURRENCY);
		// New Price
		JSONObject jsonObjectNewPrice = jsonObject.getJSONObject(NEW);
		// The value is read as a double and narrowed to float, the same as the old price below.
		mNewPriceValue = (float)jsonObjectNewPrice.getDouble(VALUE);
		mNewPriceDate = jsonObjectNewPrice.getLong(DATE);
		// Old Price
		JSONObject jsonObjectOldPrice = jsonObject.getJSONObject(OLD);
		mOldPriceValue = (float)jsonObjectOldPrice.getDouble(VALUE);
		mOldPriceDate = jsonObjectOldPrice.getLong(DATE);
		
		// Product
		JSONObject jsonObjectProduct = jsonObject.getJSONObject(PRODUCT);
		mProductName = jsonObjectProduct.getString(TITLE);
		mProductImageUrl = jsonObjectProduct.getString(URL_IMAGE);
		mEan = jsonObjectProduct.getString(EAN);
		// Store
		JSONObject jsonObjectStore = jsonObject.getJSONObject(STORE);
		mIdStore = jsonObjectStore.getInt(ID);
		mStoreName = jsonObjectStore.getString(NAME);
		mStoreImageUrl = jsonObjectStore.getString(URL_LOGO);
	}
}
