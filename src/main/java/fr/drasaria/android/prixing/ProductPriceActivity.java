/*
 * Screen for one price of a product in one shop, reading the price, product and shop ids from the
 * launching Intent. Two jobs start at creation: an AsyncTask queries the content provider for the
 * shop tied to the price and fills a shop card that opens ShopActivity, and an HTTP request
 * fetches the product's price history in that shop unless a saved list is restored. The history is
 * sorted newest first and rendered as a list card, then as a line chart image built as a
 * chart-service URL. The evolution card appears only once that image has loaded.
 */
package fr.drasaria.android.prixing;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;

import fr.drasaria.android.prixing.api.Command;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.http.PrixingHttpClient;
import fr.drasaria.android.prixing.model.Currency;
import fr.drasaria.android.prixing.model.Price;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.FontableTextView;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class ProductPriceActivity extends BaseActivity {
	private static final String LOG_TAG = "ProductPricesActivity";
	
	public static final String EXTRA_PRICE_ID = "extra:price_id";
	public static final String EXTRA_PRODUCT_ID = "extra:product_id";
	public static final String EXTRA_SHOP_ID = "extra:shop_id";
	private static final String SAVE_PRICES = "save:prices";
	
	private long mPriceId;
	private long mProductId;
	private long mShopId;
	private ShopCard mShopCard;
	
	private View mEvolutionCardView;
	
	private View mHistoryCardView;
	private ArrayList<Price> mPrices;
	
	/**
	 * Held in a field and started from onCreate; an AsyncTask instance can execute only once. It
	 * returns a cursor positioned on its first row, or null when the query threw, returned null or
	 * matched no row.
	 */
	private AsyncTask<Void, Void, Cursor> mQueryShopInformations = new AsyncTask<Void, Void, Cursor>() {
		@Override
		protected Cursor doInBackground(Void... arg0) {
			Cursor cursor = null;
			
			try {
				cursor = getContentResolver().query(PrixingContract.Prices.CONTENT_URI_WITH_SHOPS_AND_CHAINS_AND_CATEGORIES, Price.Query.PROJECTION_WITH_SHOPS, "Prices._id=?", new String[] { String.valueOf(mPriceId) }, null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			// Empty cursors are closed here, so onPostExecute only has to handle a usable row.
			if (cursor == null || !cursor.moveToFirst()) {
				if (cursor != null) {
					cursor.close();
				}
				cursor = null;
			}
			
			return cursor;
		}
		
		protected void onPostExecute(Cursor cursor) {
			if (cursor != null) {
				// Column indexes follow Price.Query.PROJECTION_WITH_SHOPS
				mShopCard.shopName.setText(cursor.getString(5));
				mShopCard.shopAddress.setText(cursor.getString(8));
				
				String imageUrl = cursor.getString(6);
				// When the first image column is empty, the second one is used instead.
				if (TextUtils.isEmpty(imageUrl)) {
					imageUrl = cursor.getString(7);
				}
				mShopCard.image.setUrl(imageUrl);
			
				// Stored for the click listener, which is attached only after this id is set, so
				// tapping the card before the query finishes does nothing.
				mShopCard.shopId = cursor.getLong(2);
				
				mShopCard.cardLayout.setOnClickListener(mOnInformationCardClickListener);
				
				CursorUtils.closeQuietly(cursor);
			}
		}
	};
	
	private View.OnClickListener mOnInformationCardClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ProductPriceActivity.this, ShopActivity.class);
			intent.putExtra("fr.drasaria.beamy.extra.SHOP_ID", mShopCard.shopId);
			intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
			intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
			startActivity(intent);
		}
	};
	
	private AsyncCallback mHistoryAsyncCallback = new AsyncCallback() {
		@Override
		public void onComplete(HttpResponse httpResponse) {
			try {
				
				// Parses the body, inflates the "prices" array and sorts it before display. Any
				// exception, including a missing array, goes to onError.
				JSONObject json = new JSONObject(httpResponse.getBodyAsString());
				
				mPrices = Price.inflate(json.getJSONArray("prices"));
				Collections.sort(mPrices, new Comparator<Price>() {
					@Override
					public int compare(Price p1, Price p2) {
						// Negating the difference sorts newest first: createdAt 200 against 100
						// gives -100, so the price created at 200 comes first.
						return (int) -(p1.createdAt - p2.createdAt);
					}
				});

				displayPrices(mPrices);
				
			} catch (Exception e) {
				e.printStackTrace();
				onError(e);
			}
		}
		
		@Override
		public void onError(Exception e) {
			// A null list clears the title bar loading state and leaves both cards hidden.
			displayPrices(null);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.product_price_title);
		setHostContentView(R.layout.product_price_activity);
		
		// getExtras() must be non-null, so the Intent needs extras; a missing long extra reads as
		// 0.
		mPriceId = getIntent().getExtras().getLong(EXTRA_PRICE_ID);
		mProductId = getIntent().getExtras().getLong(EXTRA_PRODUCT_ID);
		mShopId = getIntent().getExtras().getLong(EXTRA_SHOP_ID);
		
		mEvolutionCardView = findViewById(R.id.product_price_evolution_card);
		mHistoryCardView = findViewById(R.id.product_price_history_card);
		
		// Both cards stay hidden until their data is ready.
		mEvolutionCardView.setVisibility(View.GONE);
		mHistoryCardView.setVisibility(View.GONE);
		
		handleShopCard();
		getTitleBar().setLoading(true);
		
		// A saved non-null list is reused, so recreation does not trigger a new HTTP request.
		if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_PRICES) && savedInstanceState.getParcelableArrayList(SAVE_PRICES) != null) {
			mPrices = savedInstanceState.getParcelableArrayList(SAVE_PRICES);
			displayPrices(mPrices);
		}
		else {
			handlePricesHistory();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mPrices is null until the history arrives, so this key may hold null, which onCreate
		// checks for.
		outState.putParcelableArrayList(SAVE_PRICES, mPrices);
	}
	
	@SuppressLint("NewApi")
	protected void handleShopCard() {
		mShopCard = new ShopCard();
		mShopCard.cardLayout = (LinearLayout) findViewById(R.id.price_shop_card);
		mShopCard.image = (AsyncImageView) findViewById(R.id.image);
		mShopCard.shopName = (FontableTextView) findViewById(R.id.shop_name);
		mShopCard.shopAddress = (FontableTextView) findViewById(R.id.shop_address);
		
		// From API 11, execute() runs tasks serially, so the thread pool executor lets this query
		// run alongside other tasks.
		if (Build.VERSION.SDK_INT >= 11) {
			mQueryShopInformations.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			mQueryShopInformations.execute();
		}
	}
	
	protected void handlePricesHistory() {
		PrixingHttpClient client = new PrixingHttpClient(this);
		client.get(Command.V4.Products.Prices(mProductId, mShopId), PrixingHttpClient.obtainDefaultParameterMap(this), mHistoryAsyncCallback);
	}
	
	protected void displayPrices(List<Price> prices) {
		getTitleBar().setLoading(false);
		
		// The list and chart are drawn only for a non-null list. An empty list still shows the
		// history card, with no rows and no chart.
		if (prices == null) {
			return;
		}
		
		displayList(prices);

		displayChart(mPrices);
	}
	
	/**
	 * Rebuilds the rows from scratch and puts a 1-pixel divider before every row except the first,
	 * so n prices give n rows and n-1 dividers.
	 */
	private void displayList(List<Price> prices) {
		
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		
		ViewGroup pricesList = (ViewGroup) findViewById(R.id.prices_list);
		pricesList.removeAllViews();
		
		int i = 0;
		for (Price price : prices) {
			
			if (i > 0) {
				View dividerView = new View(this);
				dividerView.setBackgroundColor(getResources().getColor(R.color.divider));
				dividerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				pricesList.addView(dividerView);
			}
			
			View view = layoutInflater.inflate(R.layout.product_price_item, null);
	
			((TextView) view.findViewById(R.id.price_value)).setText(Currency.fromName(price.currency).format(price.value));
			((TextView) view.findViewById(R.id.price_dates)).setText(Html.fromHtml(getString(R.string.product_price_from_date, FormatUtils.timestampToDateTime("dd/MM/yy", price.createdAt), FormatUtils.timestampToDateTime("dd/MM/yy", price.updateAt))));
	
			pricesList.addView(view);
			i++;
		}
		
		mHistoryCardView.setVisibility(View.VISIBLE);
		mHistoryCardView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
	}
	
	private void displayChart(List<Price> prices) {
		if (prices.size() > 0) {
			
			AsyncImageView chartView = (AsyncImageView) findViewById(R.id.product_price_chart);
			// Before layout the view reports 0, so a 480 by 270 image is requested instead.
			int chartWidth = chartView.getWidth() > 0 ? chartView.getWidth() : 480;
			int chartHeight = chartView.getHeight() > 0 ? chartView.getHeight() : 270;
			
			// Min starts high and max starts at 0, so the first price replaces both.
			float min = 1000000000;
			float max = 0;
			
			StringBuilder chartUrl = new StringBuilder();
			
			chartUrl.append("http://chart.apis.google.com/chart?");

			chartUrl.append("cht=lc");
			
			//line
			chartUrl.append("&chls=");
			chartUrl.append("2");
			chartUrl.append(",");
			chartUrl.append("16");
			chartUrl.append(",");
			chartUrl.append("0");
			
			//line color
			chartUrl.append("&chco=2B6C85FD");
			
			//axes
			chartUrl.append("&chxt=y,x");
			
			//size
			chartUrl.append("&chs=" + chartWidth + "x" + chartHeight);
			
			//axes style
			chartUrl.append("&chxs=");
			chartUrl.append("0,");
			chartUrl.append("676767,");
			chartUrl.append("16.5,");
			chartUrl.append("1,");
			chartUrl.append("l,");
			chartUrl.append("FF3E73A7");
			chartUrl.append("|");
			chartUrl.append("1,");
			chartUrl.append("676767,");
			chartUrl.append("16.5,");
			chartUrl.append("-1,");
			chartUrl.append("l,");
			chartUrl.append("676767");
			
			
			//data
			chartUrl.append("&chd=");
			chartUrl.append("t:");
			

			float p;
			// Walks the list from the end, so with newest-first ordering the line runs from oldest
			// to newest. Each value is divided by 100 and written twice, turning n prices into 2n
			// points; values 237 (newest) and 189 give "1.89,1.89,2.37,2.37".
			for (int i = prices.size() - 1; i >= 0; i--) {
				p = prices.get(i).value / 100f;
				chartUrl.append(p);
				chartUrl.append(",");
				chartUrl.append(p);
				chartUrl.append(",");
				
				if (p > max) {
					max = p;
				}
				if (p < min) {
					min = p;
				}
				
			}
			// Drops the trailing comma left by the loop.
			chartUrl.deleteCharAt(chartUrl.length() - 1);
			
			// Max rounds up to the next half and min truncates to an integer: for 1.89 and 2.37,
			// max becomes ceil(4.74)/2 = 2.5 and min becomes 1.
			max = (float) (Math.ceil(max * 2) / 2);
			min = (int) min;
			
			//axes label
			chartUrl.append("&chxl=");
			chartUrl.append("1:|");
			// The first x label is the oldest price's creation date and the second is the newest
			// price's update date.
			chartUrl.append(FormatUtils.timestampToDateTime("dd/MM/yyyy", prices.get(prices.size() - 1).createdAt) + "|");
			chartUrl.append(FormatUtils.timestampToDateTime("dd/MM/yyyy", prices.get(0).updateAt));
			
			//axes label position
			chartUrl.append("&chxp=");
			// Places those two labels at point 0 and at the last point, 2n-1.
			chartUrl.append("1,0," + (2 * prices.size() - 1));
			
			//margin
			chartUrl.append("&chma=|5");
			
			//scale
			chartUrl.append("&chds=");
			// Scales the data to the rounded min and max, so the line spans the y range.
			chartUrl.append((int) min + "," + max);
			
			//range
			chartUrl.append("&chxr=");
			chartUrl.append("0,");
			// The y axis runs from min to max in five steps; for min 1 and max 2.5 the step is
			// 0.3. The x axis range is 0 to 2n.
			chartUrl.append((int) min).append(",").append(max).append(",").append((max - min) / 5f).append("|");
			chartUrl.append("1,");
			chartUrl.append("0,") .append(2 * prices.size());
			
			//grid
			chartUrl.append("&chg=");
			chartUrl.append("14.3,20,1,1");
			
			//fill style
			chartUrl.append("&chm=");
			chartUrl.append("B,");
			chartUrl.append("33B5E58B,");
			chartUrl.append("0,");
			chartUrl.append("0,");
			chartUrl.append("0,");
			chartUrl.append("-1");
			chartUrl.append("|");
			chartUrl.append("N,");
			chartUrl.append("070000,");
			chartUrl.append("0,");
			chartUrl.append("-2,");
			chartUrl.append("20,");
			chartUrl.append("1");
			
			chartView.setOnAsyncImageViewLoadListener(mChartLoadListener);
			
			// setUrl returns true when the image came from cache. In that case onLoadingEnded is
			// called directly, so the card is still shown.
			boolean hasFromCache = chartView.setUrl(chartUrl.toString()); 
			
			if (hasFromCache) {
				mChartLoadListener.onLoadingEnded(chartView, null);
			}
		}
	}
	
	/**
	 * Only a completed load reveals the evolution card; a failed load leaves it hidden.
	 */
	private AsyncImageView.OnAsyncImageViewLoadListener mChartLoadListener = new AsyncImageView.OnAsyncImageViewLoadListener() {
		@Override
		public void onLoadingStarted(AsyncImageView imageView) {}
		
		@Override
		public void onLoadingFailed(AsyncImageView imageView, Exception e) {}
		
		@Override
		public void onLoadingEnded(AsyncImageView imageView, Bitmap image) {
			mEvolutionCardView.setVisibility(View.VISIBLE);
			mEvolutionCardView.startAnimation(AnimationUtils.loadAnimation(ProductPriceActivity.this, android.R.anim.fade_in));
		}
	};

	/**
	 * Holds the shop card's views and the shop id found by the query.
	 */
	private class ShopCard {
		LinearLayout cardLayout;
		AsyncImageView image;
		FontableTextView shopName;
		FontableTextView shopAddress;
		long shopId;
	}
	
}
