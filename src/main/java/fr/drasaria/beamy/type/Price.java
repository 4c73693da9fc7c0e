/*
 * Represents one price observation: an amount, a currency, a new-or-used type, a date and an
 * optional store, built from and written back to JSON. Dates travel as Unix seconds and amounts as
 * strings. getCurrency resolves a missing currency through the store and then to "EUR", and both
 * formatting and serialization rely on that rule.
 */
package fr.drasaria.beamy.type;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Price {
    public static final String TAG = "Price";

    public final static boolean DEBUG = false;
    public final static char EURO_CHAR = '\u20AC';

    /**
     * Values for mType; the JSON "type" field carries them as ints.
     */
    public static final int NEW = 0;
    public static final int USED = 1;

    protected static final String ID_PRICE = "id_price";
    protected static final String CURRENCY = "currency";
    protected static final String DATE = "date";
    protected static final String TYPE = "type";
    protected static final String PRICE = "price";
    protected static final String STORE = "store";

    private int mIdPrice;
    private Float mPrice;
    private String mCurrency;
    private Date mDate;
    private int mType = NEW;
    private Store mStore;

    public Price() {
    }

    /**
     * Currency, type, date and price are required, while id and store are optional. The price
     * arrives as a string, and a non-numeric value is rethrown as JSONException.
     */
    public Price(JSONObject json) throws JSONException {
        if (json.has(ID_PRICE)) {
            setIdPrice(json.getInt(ID_PRICE));
        }
        setCurrency(json.getString(CURRENCY));
        setType(json.getInt(TYPE));
        setDate(json.getLong(DATE));
        if (json.has(STORE)) {
            setStore(new Store(json.getJSONObject(STORE)));
        }

        try {
            setPrice(new Float(json.getString(PRICE)));
        } catch (NumberFormatException nfe) {
            throw new JSONException("Impossible to parse price value!");
        }
    }

    /**
     * Scales to cents, and the int cast truncates toward zero, so 12.5 becomes 1250.
     */
    public int getPriceInCents() {
        return (int) (mPrice * 100);
    }

    public String getPriceFormat() {
        // Chooses the suffix from getCurrency(), falling back to the store's currency. CHF shows "Fr." and
        // anything else shows the euro sign. The decimal separator follows the default locale.
        if ("CHF".equals(getCurrency())) {
            return String.format("%.2f Fr.", getPrice());
        }
        return String.format("%.2f " + EURO_CHAR, getPrice());
    }

    /**
     * Applies the same suffix rule as the instance method to a given currency; a null currency
     * gets the euro sign.
     */
    public static String getPriceFormat(Float price, String currency) {
        if ("CHF".equals(currency)) {
            return String.format("%.2f Fr.", price);
        }
        return String.format("%.2f " + EURO_CHAR, price);
    }

    /**
     * Two-digit day, month and year, so 23 August 2010 shows as "23/08/10".
     */
    public String getDateFormat() {
        SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yy");
        return curFormater.format(mDate);
    }

    public int getId() {
        return mIdPrice;
    }

    public void setIdPrice(int idPrice) {
        mIdPrice = idPrice;
    }

    public String getCurrency() {
        return mCurrency != null ? mCurrency : mStore != null ? mStore.getCurrency() : "EUR";
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * Takes seconds since the epoch, as the JSON "date" field carries them, and scales them to the
     * milliseconds Date expects.
     */
    public void setDate(long date) {
        mDate = new Date(date * 1000L);
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public Float getPrice() {
        return mPrice;
    }

    public void setPrice(Float price) {
        mPrice = price;
    }

    public Store getStore() {
        return mStore;
    }

    public void setStore(Store store) {
        mStore = store;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();

        json.put(ID_PRICE, getId());
        // Writes the resolved currency, so a price with no currency of its own serializes with the
        // store's or "EUR" and reads back with it set explicitly.
        json.put(CURRENCY, getCurrency());
        json.put(TYPE, getType());
        // Integer division back to seconds drops any sub-second part of the Date.
        json.put(DATE, getDate().getTime() / 1000l);
        json.put(PRICE, String.valueOf(getPrice()));
        if (getStore() != null)
            json.put(STORE, getStore().toJSONObject());

        return json;
    }

}
