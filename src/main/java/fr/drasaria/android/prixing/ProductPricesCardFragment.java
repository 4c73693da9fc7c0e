/*
 * Shows a product's price summary card: the lowest known price and its shop, a median line, a
 * cheapest-internet line, the price at the shop the device is checked into, and buttons forwarded
 * to the host through the listener contract. The card data travels as a PriceCard in the fragment
 * arguments. A card built from API JSON works out its lowest overall and internet prices and its
 * counts, and can write its shops and prices to the content provider. After the view exists, two
 * AsyncTasks fill in the shop logo and the checked-in shop's price.
 */
package fr.drasaria.android.prixing;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.json.ParcelableJSONArray;
import fr.drasaria.android.prixing.model.Currency;
import fr.drasaria.android.prixing.model.Price;
import fr.drasaria.android.prixing.model.Shop;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.JSONArrayUtils;
import fr.drasaria.android.prixing.util.JSONObjectUtils;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductPricesCardFragment extends PrixingFragment<ProductPricesCardFragment.OnProductPricesItemFragmentListener> {
	private static final String ARGS_PRICE_CARD = "args:prices_card";
	
	private StatefulView mStateFulStatefulView;
	private TextView mAddButton;
	private LinearLayout mSeeAllButton;

	private PriceCard mPriceCard;

	public static ProductPricesCardFragment newInstance(Context context, PriceCard card) {
		ProductPricesCardFragment fragment = new ProductPricesCardFragment();

		Bundle args = new Bundle();
		args.putParcelable(ARGS_PRICE_CARD, card);
		fragment.setArguments(args);

		return fragment;
	}
	
	public void update() {
		
	}

	/**
	 * Parcelling keeps only the derived fields and drops every JSON field, so a card rebuilt from
	 * a Parcel has null JSON arrays.
	 */
	public static class PriceCard implements Parcelable {
		long productId;

		Price lowestPrice;
		Price lowestInternetPrice;
		
		/**
		 * -1 means no median, and setPrice hides any value of 1 or less, so the default keeps the
		 * median line hidden.
		 */
		int medianPrice = -1;
		String medianPriceText = "";
		String chainLogo;

		/**
		 * Neither JSON constructor sets this flag. It separates the Loading state from the Empty
		 * state when there is no lowest price, and it enables the add button.
		 */
		boolean isComplete = false;

		JSONArray jLocalPrices;
		JSONArray jInternetPrices;
		JSONArray jGooglePrices;
		JSONArray jAmazonPrices;
		JSONObject jLowestPrice;

		int internetPricesCount;
		int nearbyPricesCount;

		public PriceCard() {
		}

		public PriceCard(long productId, JSONObject jLowestPrice, 
				JSONArray jLocalPrices, JSONArray jInternetPrices, 
				JSONArray jGooglePrices, JSONArray jAmazonPrices) {
			this.productId = productId;
			this.jLowestPrice = jLowestPrice;
			this.jLocalPrices = jLocalPrices;
			this.jInternetPrices = jInternetPrices;
			this.jGooglePrices = jGooglePrices;
			this.jAmazonPrices = jAmazonPrices;

			// A null internet list becomes an empty array so the copy calls and init always have a
			// target. init reads the lowest internet price and the internet count from this array.
			if(this.jInternetPrices == null) {
				this.jInternetPrices = new ParcelableJSONArray();
			}

			JSONArrayUtils.copy(this.jInternetPrices, this.jAmazonPrices);
			JSONArrayUtils.copy(this.jInternetPrices, this.jGooglePrices);

			init();
		}

		public PriceCard(Parcel in) {
			productId = in.readLong();

			boolean hasLowestPrice = in.readByte() == 1;
			if(hasLowestPrice) {
				lowestPrice = in.readParcelable(Price.class.getClassLoader());
			}
			
			boolean hasLowestInternetPrice = in.readByte() == 1;
			if(hasLowestInternetPrice) {
				lowestInternetPrice = in.readParcelable(Price.class.getClassLoader());
			}
						
			medianPrice = in.readInt();
			medianPriceText = in.readString();
			
			chainLogo = in.readString();

			isComplete = in.readByte() == 1;

			internetPricesCount = in.readInt();
			nearbyPricesCount = in.readInt();
		}

		/**
		 * Takes the cheapest of the API's lowest price, the cheapest local price and the cheapest
		 * internet price. For example, 500, 450 and 480 give 450, and lowestInternetPrice stays
		 * 480. An exception is printed and keeps what was found so far, but the counts are still
		 * set.
		 */
		private void init() {
			try {
				if(jLowestPrice != null) {
					lowestPrice = Price.inflate(jLowestPrice);
				}
				
				if(jLocalPrices != null && jLocalPrices.length() > 0) {
					ArrayList<Price> prices = Price.inflate(jLocalPrices);
					if(lowestPrice == null || getLowestPrice(prices).value < lowestPrice.value) {
						lowestPrice = getLowestPrice(prices);
					}
				}

				lowestInternetPrice = getLowestPrice(Price.inflate(jInternetPrices));
				// An internet price takes over when there is no price yet or when it is strictly
				// cheaper; on a tie the earlier price stays.
				if((lowestPrice == null && lowestInternetPrice != null) || 
						(lowestPrice != null && lowestInternetPrice != null && lowestPrice.value > lowestInternetPrice.value)) {
					lowestPrice = lowestInternetPrice;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			internetPricesCount = jInternetPrices == null ? 0 : jInternetPrices.length();
			nearbyPricesCount = jLocalPrices == null ? 0 : jLocalPrices.length();

		}

		/**
		 * A linear scan with a strict comparison, so the first of equal prices wins. A null or
		 * empty list gives null.
		 */
		private Price getLowestPrice(List<Price> prices) {
			Price lowestPrice = null;

			if(prices != null) {
				for(Price price : prices) {
					if(lowestPrice == null || lowestPrice.value > price.value) {
						lowestPrice = price;
					}
				}
			}

			return lowestPrice;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(productId);

			boolean hasLowestPrice = lowestPrice != null;
			dest.writeByte((byte) (hasLowestPrice ? 0x1 : 0x0));
			if(hasLowestPrice) {
				dest.writeParcelable(lowestPrice, flags);
			}
			
			boolean hasLowestInternetPrice = lowestInternetPrice != null;
			dest.writeByte((byte) (hasLowestInternetPrice ? 0x1 : 0x0));
			if(hasLowestInternetPrice) {
				dest.writeParcelable(lowestInternetPrice, flags);
			}
			
			dest.writeInt(medianPrice);
			dest.writeString(medianPriceText);
			
			dest.writeString(chainLogo);			

			dest.writeByte((byte) (isComplete ? 1 : 0));

			dest.writeInt(internetPricesCount);
			dest.writeInt(nearbyPricesCount);
		}

		public static final Parcelable.Creator<PriceCard> CREATOR = new Parcelable.Creator<PriceCard>() {
			public PriceCard createFromParcel(Parcel in) {
				return new PriceCard(in);
			}

			public PriceCard[] newArray(int size) {
				return new PriceCard[size];
			}
		};

		public void save(Context context) {
			ProductPricesCardFragment.PriceCard.savePrices(context, this);
		}

		/**
		 * Captures the card's arrays and hands the writing to ProductDataHandler.run. The local
		 * list and then the internet list are saved, and onPostQuery does nothing.
		 */
		private static void savePrices(final Context context, final PriceCard card) {
			final long productId = card.productId;
			final JSONArray local = card.jLocalPrices;
			final JSONArray internet = card.jInternetPrices;
			
			ProductDataHandler.run(context,
					new ProductDataHandler.QueryRunnable() {
				@Override
				public Object run(Context context, ContentResolver contentResolver) {
					savePrices(context, productId, local);
					savePrices(context, productId, internet);
					return null;
				}

				@Override
				public void onPostQuery(Object result) {	
				}
			});

		}
		/**
		 * Splits each price into a shop record and a price record tagged with the product id, then
		 * saves all shops before all prices. An empty list writes nothing, and a JSONException is
		 * only printed.
		 */
		private static void savePrices(final Context context, final long productId, final JSONArray prices) {
			if(JSONArrayUtils.isEmpty(prices)) {
				return;
			}
			
			final JSONArray shopsArray = new JSONArray();
			final JSONArray pricesArray = new JSONArray();

			extractShopsAndPrices(productId, prices, shopsArray, pricesArray);

			try {
				PrixingContract.Shops.saveJSONArrayFromApi(shopsArray, context.getContentResolver());
				PrixingContract.Prices.saveJSONArrayFromApi(pricesArray, context.getContentResolver());
			} catch (JSONException e) {
				e.printStackTrace();
			}				
		}

		private static void extractShopsAndPrices(long productId, JSONArray source, JSONArray shops, JSONArray price) {
			int length = source.length();
			JSONObject jobject;
			JSONObject jshop;
			JSONObject jprice;

			for(int i = 0; i < length; i++) {
				jobject = source.optJSONObject(i);
				if(jobject != null) {
					jshop = new JSONObject();
					jprice = new JSONObject();
					// The two new objects are passed crosswise and appended crosswise. The object
					// filled from the nested shop still goes into shops, and the object with the
					// other fields goes into the prices array.
					extractShopAndPrice(productId, jobject, jprice, jshop);
					price.put(jshop);
					shops.put(jprice);
				}
			}
		}

		/**
		 * Copies the nested shop's fields into shop, every other key into price, and then adds
		 * product_id. An exception, such as a shop value that is not an object, is swallowed and
		 * stops the loop, leaving price without product_id.
		 */
		private static void extractShopAndPrice(long productId, JSONObject object, JSONObject shop, JSONObject price) {
			JSONArray names = object.names();

			int length = names.length();
			String key;

			try {
				for(int j = 0; j < length; j++) {
					key = names.optString(j);

					if(key.equals("shop")) {
						JSONObjectUtils.copy(object.getJSONObject(key), shop);
					} else {
						price.put(key, object.opt(key));
					}
				}

				price.put("product_id", productId);	

			} catch (Exception e) {				
			}
		}
	}

	/**
	 * A fresh task replaces this one before each run, because an AsyncTask instance can be
	 * executed only once.
	 */
	private AsyncTask<Long, Void, Price> mGetCheckedInPriceInformation = newGetCheckedInPriceInformation();

	private AsyncTask<Long, Void, Price> newGetCheckedInPriceInformation() {
		return new AsyncTask<Long, Void, Price>() {
		@Override
		protected Price doInBackground(Long ... params) {
			Context context = getActivity();
			if(context != null) {
				// params[0] is the product id and params[1] is the checked-in shop id, in the
				// order onViewCreated passes them. The shop is attached so its name can be
				// printed.
				Price price = Price.get(context.getContentResolver(), params[0], params[1]);
				if(price != null) {
					price.shop = Shop.get(price.shopId, context);
				}

				return price;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Price price) {
			// The fragment may have lost its activity or view while the query ran, and in that
			// case the result is dropped.
			if (price == null || getActivity() == null || getView() == null) {
				return;
			}

			TextView tv = (TextView) getView().findViewById(R.id.product_other_prices_checked_in);
			setPrice(tv, price.shop.name, price.value, Currency.EURO);
		}
	};
	}
	
	 private View.OnClickListener mOnClickListener = new View.OnClickListener() {
	        public void onClick(View v) {
	        	if (v == mAddButton) {
	        		getContract().onAddPrice();
	        	} else if (v == mSeeAllButton) {
	        		getContract().onSeeAllPrices(mPriceCard.nearbyPricesCount, mPriceCard.internetPricesCount);
	        	}
	        }
	    };

	@SuppressWarnings("unchecked")
	private AsyncTask<Long, Void, Shop> mGetShopInformation = newGetShopInformation();

	private AsyncTask<Long, Void, Shop> newGetShopInformation() {
		return new AsyncTask<Long, Void, Shop>() {
		@Override
		protected Shop doInBackground(Long ... params) {			
			try {
				return Shop.get(params[0], getActivity());
			} catch (Exception e) {		
				return null;
			}
		}

		@Override
		protected void onPostExecute(Shop shop) {
			if (shop == null || getView() == null) {
				return;
			}

			AsyncImageView mStoreImage = (AsyncImageView) getView().findViewById(R.id.product_price_store);
			
			mPriceCard.chainLogo = shop.logo;
			mStoreImage.setUrl(shop.logo);			
			mStoreImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_short));
		}
	};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPriceCard = getArguments().getParcelable(ARGS_PRICE_CARD);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (!isInLayout() && container == null) {
			return null;
		}

		return inflater.inflate(R.layout.product_card_prices, container, false);
	}

	@SuppressLint("NewApi")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {		
		super.onViewCreated(view, savedInstanceState);

		mAddButton = (TextView) view.findViewById(R.id.btn_add);
		mAddButton.setText(R.string.add_a_price);
		// Adding a price is enabled only for a complete card, and seeing all prices only when a
		// lowest price exists.
		mAddButton.setEnabled(mPriceCard.isComplete);
		mAddButton.setOnClickListener(mOnClickListener);

		mSeeAllButton = (LinearLayout) view.findViewById(R.id.btn_see_all);
		mSeeAllButton.setEnabled(mPriceCard.lowestPrice != null);
		mSeeAllButton.setOnClickListener(mOnClickListener);
		
		mStateFulStatefulView = (StatefulView) view.findViewById(R.id.product_price_stateful);
		// There are three states. No price on an incomplete card shows Loading, and no price on a
		// complete card shows Empty. Any lowest price hides the state view and shows the price
		// block.
		if(mPriceCard.lowestPrice == null && !mPriceCard.isComplete) {
			mStateFulStatefulView.setState(StatefulView.State.Loading);
			view.findViewById(R.id.lowest_price_layout).setVisibility(View.GONE);
		} else if(mPriceCard.lowestPrice == null && mPriceCard.isComplete) {			
			mStateFulStatefulView.setState(StatefulView.State.Empty);
			view.findViewById(R.id.lowest_price_layout).setVisibility(View.GONE);
		} else {			
			mStateFulStatefulView.setVisibility(View.GONE);
			view.findViewById(R.id.lowest_price_layout).setVisibility(View.VISIBLE);			
		}
		
		TextView price = (TextView) view.findViewById(R.id.product_price);
		if(mPriceCard.lowestPrice != null) {
			price.setText(Currency.fromName(mPriceCard.lowestPrice.currency).format(mPriceCard.lowestPrice.value));
			((TextView) view.findViewById(R.id.product_price_shop_name)).setText(mPriceCard.lowestPrice.shop_name);
			
			// A complete card whose lowest price has no logo fetches the shop in the background. A
			// price with a logo shows it directly, and an incomplete card without a logo shows
			// none.
			if (mPriceCard.isComplete && TextUtils.isEmpty(mPriceCard.lowestPrice.shop_logo)) {
				 mGetShopInformation = newGetShopInformation();
				 mGetShopInformation.execute(Long.valueOf(mPriceCard.lowestPrice.shopId));
			} else if (!TextUtils.isEmpty(mPriceCard.lowestPrice.shop_logo)) {			
				AsyncImageView mStoreImage = (AsyncImageView) getView().findViewById(R.id.product_price_store);
				mStoreImage.setUrl(mPriceCard.lowestPrice.shop_logo);
			}
		}
		

		TextView tv = (TextView) view.findViewById(R.id.product_other_prices_average);
		setPrice(tv, mPriceCard.medianPriceText, mPriceCard.medianPrice, Currency.EURO);

		// The internet line appears only when the cheapest internet price differs from the lowest
		// price in both value and shop.
		if(mPriceCard.lowestInternetPrice != null && mPriceCard.lowestPrice != null &&
				mPriceCard.lowestInternetPrice.value != mPriceCard.lowestPrice.value &&
				mPriceCard.lowestInternetPrice.shopId != mPriceCard.lowestPrice.shopId) {
			tv = (TextView) view.findViewById(R.id.product_other_prices_internet);
			setPrice(tv, getString(R.string.product_prices_internet), mPriceCard.lowestInternetPrice.value, Currency.fromName(mPriceCard.lowestInternetPrice.currency));
		}

		DeviceManager manager = DeviceManager.get(getActivity());
		if(manager.isCheckedInShop()) {
			mGetCheckedInPriceInformation = newGetCheckedInPriceInformation();
			mGetCheckedInPriceInformation.execute(Long.valueOf(mPriceCard.productId), Long.valueOf(manager.getCheckedInShopId()));
		}
	}

	/**
	 * Shows the line only for a price above 1, so -1, 0 and 1 hide it. The text is set only while
	 * the fragment is attached, and the format string is parsed as HTML.
	 */
	private void setPrice(TextView tv, String shopName, int price, Currency currency) {
		if(price > 1) {
			tv.setVisibility(View.VISIBLE);
			if(getActivity() != null) {
				tv.setText(Html.fromHtml(getString(R.string.product_prices_format, currency.format(price), shopName)));
			}
		} else {
			tv.setVisibility(View.GONE);
		}		
	}

	/**
	 * The host implements this contract. onSeeAllPrices receives the nearby count first and then
	 * the internet count.
	 */
	public interface OnProductPricesItemFragmentListener {
		void onAddPrice();

		void onSeeAllPrices(int nearbyPrices, int internetPrices);
	}
}
