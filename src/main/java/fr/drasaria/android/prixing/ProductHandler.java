package fr.drasaria.android.prixing;

import android.app.Activity;
import android.text.TextUtils;

import fr.drasaria.android.prixing.http.HttpConnection;
import fr.drasaria.android.prixing.json.JSONAsyncParser;
import fr.drasaria.android.prixing.json.ParcelableJSONArray;
import fr.drasaria.android.prixing.json.ParcelableJSONObject;
import fr.drasaria.android.prixing.json.TokenType;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.beamy.R;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a product page, a JSON array of one-key cards such as {"product":{...}} or
 * {"reviews":{...}}, with a JSONAsyncParser. Each card is handed to the callback on the UI thread
 * as soon as it is read; the whole array then goes to onDone. The source is either the download
 * (HttpConnection) or the cached copy of an earlier download (StringReader), whose trailing
 * header element and any unknown card are skipped.
 */
public class ProductHandler {

	/**
	 * Card keys of the product page.
	 */
	public enum Key {
		PRODUCT("product"),
		REVIEWS("reviews"),
		LOWEST_PRICE("lowest_price"),
		PRICES_LOCAL("prices_local"),
		PRICES_ONLINE("prices_online"),
		PRICES_GOOGLE("prices_google"),
		PRICES_AMAZON("prices_amazon"),
		PROMOTIONS("promotions"),
		OFFER("offer"),
		INFORMATION("information"),
		CUSTOM("custom");

		private final String mName;

		Key(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}

		/**
		 * Null for a name that is no card key.
		 */
		static Key fromName(String name) {
			for (Key key : values()) {
				if (key.mName.equals(name)) {
					return key;
				}
			}
			return null;
		}
	}

	/**
	 * Called on the UI thread. The card callbacks come in page order; then exactly one of onDone,
	 * onError or onNeedDownload ends the reading.
	 */
	public interface ProductHandlerCallback {
		void handleProductInfo(ProductActivity.ProductInfo productInfo);

		void handleInformationCard(ProductInformationCardFragment.InformationCard card);

		void handleCustomCard(ProductGenericCardFragment.CustomCard card);

		void handleOfferCard(long offerId, String offerName, String offerPrice, String offerStore, String logoUrl);

		void handlePromotionCard(int promotionsCount, ParcelableJSONArray promotions);

		void handleReviewCard(ProductReviewsCardFragment.ReviewCard card);

		void handlePriceCard(ProductPricesCardFragment.PriceCard card);

		void onDone(JSONArray jsonContainer);

		void onError(Throwable e);

		/**
		 * The cached copy could not be used; a download is needed.
		 */
		void onNeedDownload();
	}

	/**
	 * The page array is read at depth -1 and its cards at depth 0, so the card values, under their
	 * keys, are at depth 1. Nothing deeper is reported by the parser.
	 */
	private static final int CARD_VALUE_DEPTH = 1;

	/**
	 * The parser's Handler holds the parser only weakly, so each handler reading is kept here
	 * until its last event; otherwise the end of the page could be dropped.
	 */
	private static final Set<ProductHandler> sReadingHandlers = new HashSet<ProductHandler>();

	private final HttpConnection mConnection;
	private final StringReader mCachedReader;
	private final Activity mActivity;
	private final ProductHandlerCallback mCallback;
	private JSONAsyncParser mParser;
	private boolean mIsFinished;

	private boolean mHasProduct;
	private long mProductId;
	private boolean mHasPromotions;

	/**
	 * The price cards come one after the other and make one PriceCard, delivered when another
	 * card or the end of the page follows them.
	 */
	private boolean mHasPendingPrices;
	private JSONObject mLowestPrice;
	private JSONArray mLocalPrices;
	private JSONArray mOnlinePrices;
	private JSONArray mGooglePrices;
	private JSONArray mAmazonPrices;

	/**
	 * Reads the page from a connection that is not open yet; it is opened off the UI thread.
	 */
	public ProductHandler(HttpConnection connection, Activity activity, ProductHandlerCallback callback) {
		mConnection = connection;
		mCachedReader = null;
		mActivity = activity;
		mCallback = callback;
	}

	/**
	 * Reads the cached JSON of an earlier download. A cached page that cannot be read asks for a
	 * download instead of reporting an error.
	 */
	public ProductHandler(StringReader reader, Activity activity, ProductHandlerCallback callback) {
		mConnection = null;
		mCachedReader = reader;
		mActivity = activity;
		mCallback = callback;
	}

	/**
	 * Must be called on the UI thread: the parser posts its events to the thread that builds it,
	 * which is why it is built here rather than in the constructor. A second call does nothing.
	 */
	public void startReading() {
		if (mParser != null) {
			return;
		}
		if (mConnection != null) {
			mParser = new JSONAsyncParser(mConnection, CARD_VALUE_DEPTH);
		} else {
			mParser = new JSONAsyncParser(mCachedReader, CARD_VALUE_DEPTH);
		}
		mParser.addAsyncParserEventsListener(mParserListener);
		sReadingHandlers.add(this);
		mParser.startReading();
	}

	private final JSONAsyncParser.AsyncParserEventsListener mParserListener = new JSONAsyncParser.AsyncParserEventsListenerAdapter() {

		@Override
		public boolean onConsumeToken(TokenType tokenType, JSONAsyncParser.Node node, int depth) {
			// Asks for the value under each card key.
			return depth == CARD_VALUE_DEPTH && node.getName() != null;
		}

		@Override
		public void onObjectConsumed(ParcelableJSONObject data, JSONAsyncParser.Node node, int depth) {
			handleCard(node.getName(), data);
		}

		@Override
		public void onArrayConsumed(ParcelableJSONArray data, JSONAsyncParser.Node node, int depth) {
			handleCard(node.getName(), data);
		}

		@Override
		public void onDocumentDone(Object data, JSONAsyncParser.Node root) {
			if (mIsFinished) {
				return;
			}
			// Without a product card there is nothing to show.
			if (!(data instanceof JSONArray) || !mHasProduct) {
				fail(new JSONException("No product in the product page"));
				return;
			}
			deliverPendingPrices();
			// The actions card comes with the promotions card, so a page without promotions still
			// gets it, with none.
			if (!mHasPromotions) {
				mCallback.handlePromotionCard(0, new ParcelableJSONArray());
			}
			finish();
			mCallback.onDone((JSONArray) data);
		}

		@Override
		public void onError(Throwable error) {
			// The parser can go on to onDocumentDone after an error; only the first end counts.
			if (!mIsFinished) {
				fail(error);
			}
		}
	};

	/**
	 * The card objects are those of the page array, so what a card constructor changes in its JSON
	 * (ReviewCard applies the votes) is also what onDone receives. A card that cannot be read is
	 * skipped.
	 */
	private void handleCard(String name, Object value) {
		if (mIsFinished) {
			return;
		}
		Key key = Key.fromName(name);
		if (key == null) {
			return;
		}
		switch (key) {
		case LOWEST_PRICE:
			mLowestPrice = (JSONObject) value;
			mHasPendingPrices = true;
			return;
		case PRICES_LOCAL:
			mLocalPrices = (JSONArray) value;
			mHasPendingPrices = true;
			return;
		case PRICES_ONLINE:
			mOnlinePrices = (JSONArray) value;
			mHasPendingPrices = true;
			return;
		case PRICES_GOOGLE:
			mGooglePrices = (JSONArray) value;
			mHasPendingPrices = true;
			return;
		case PRICES_AMAZON:
			mAmazonPrices = (JSONArray) value;
			mHasPendingPrices = true;
			return;
		default:
			break;
		}

		deliverPendingPrices();
		try {
			switch (key) {
			case PRODUCT:
				ProductActivity.ProductInfo productInfo = new ProductActivity.ProductInfo((JSONObject) value);
				mHasProduct = true;
				mProductId = productInfo.id;
				mCallback.handleProductInfo(productInfo);
				break;
			case REVIEWS:
				mCallback.handleReviewCard(new ProductReviewsCardFragment.ReviewCard((JSONObject) value));
				break;
			case PROMOTIONS:
				ParcelableJSONArray promotions = (ParcelableJSONArray) value;
				mHasPromotions = true;
				mCallback.handlePromotionCard(promotions.length(), promotions);
				break;
			case OFFER:
				handleOfferCard((JSONObject) value);
				break;
			case INFORMATION:
				mCallback.handleInformationCard(new ProductInformationCardFragment.InformationCard((JSONObject) value));
				break;
			case CUSTOM:
				mCallback.handleCustomCard(new ProductGenericCardFragment.CustomCard((JSONObject) value));
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The arguments follow ProductOffersCardFragment.newInstance, which receives them in this order
	 * and shows the value, the title and the validity. The value falls back to the amount without
	 * cents and the validity is the time left before date_end (seconds), both worded as in the
	 * offers list.
	 */
	private void handleOfferCard(JSONObject offer) {
		int value = offer.optInt("value");
		String valueText = offer.optString("value_text");
		if (TextUtils.isEmpty(valueText)) {
			valueText = FormatUtils.getValueFormatWithoutCents(value) + " "
					+ mActivity.getString(value > 100 ? R.string.rembourses : R.string.rembourse);
		}
		mCallback.handleOfferCard(offer.optLong("id"), offer.optString("url_img_small"), valueText,
				offer.optString("title"),
				FormatUtils.getTimeToEndText(mActivity.getResources(), offer.optLong("date_end")));
	}

	/**
	 * Prices wait for the product card, which comes first in a page. The online list is copied
	 * because PriceCard appends the Google and Amazon prices to it, and the page must keep its own
	 * lists for the cache.
	 */
	private void deliverPendingPrices() {
		if (!mHasPendingPrices || !mHasProduct) {
			return;
		}
		mHasPendingPrices = false;
		JSONArray onlinePrices = mOnlinePrices == null ? null : new ParcelableJSONArray(mOnlinePrices);
		mCallback.handlePriceCard(new ProductPricesCardFragment.PriceCard(mProductId, mLowestPrice,
				mLocalPrices, onlinePrices, mGooglePrices, mAmazonPrices));
	}

	private void fail(Throwable error) {
		finish();
		if (mCachedReader != null) {
			mCallback.onNeedDownload();
		} else {
			mCallback.onError(error);
		}
	}

	private void finish() {
		mIsFinished = true;
		sReadingHandlers.remove(this);
	}
}
