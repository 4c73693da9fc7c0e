/*
 * Displays the price history of one product at one store: onCreate reads the EAN, a JSON array of
 * prices and a store JSON string from the launching intent extras. It fills mPrices, which feeds
 * both the list adapter and a line-chart image URL built from the same values. A long press on a
 * price that has a positive id asks for confirmation and POSTs a "report_error" request.
 * ApiHandler receives the reply and shows a toast when the response carries "error_report".
 * Tapping the store header opens StoreActivity with the untouched store JSON.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.type.LocalPrice;
import fr.drasaria.beamy.type.Store;
import fr.drasaria.beamy.widget.StatusBox;
import fr.drasaria.beamy.widget.TitleBar;
import fr.drasaria.util.Helper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceActivity extends BaseActivity implements AdapterView.OnItemLongClickListener
{
	public static final String TAG = "PriceActivity";
	public static final boolean DEBUG = false;

	/**
	 * Holds prices in the order the "price" extra lists them; index 0 is drawn last on the chart,
	 * gets the value label and is shown in bold in the list.
	 */
	private ArrayList<LocalPrice> mPrices = new ArrayList<LocalPrice>();
	private ListView mListView;
	private Store mStore;
	/**
	 * Kept as the raw string so the store header click can forward it unchanged to StoreActivity.
	 */
	private String mStoreJson;
	private String mEan;
	/**
	 * Created with the activity, so its replies are handled on the thread that built the activity.
	 */
	private ApiHandler mApiHandler = new ApiHandler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.price_activity);

		TitleBar title = new TitleBar(this);
		title.setInfoText(getString(R.string.prix_detail));
		title.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mListView = (ListView) findViewById(R.id.price_listview);
		Bundle b = getIntent().getExtras();
		mEan = b.getString("ean");
		try {
			// A parse failure here is only reported, so mPrices may be partly filled and mStore
			// may stay unset when the code below runs.
			JSONArray prices = new JSONArray(b.getString("price"));
			JSONObject price;
			for (int i = 0; i < prices.length(); ++i)
			{
				price = prices.getJSONObject(i);
				mPrices.add(new LocalPrice(price));
			}
			mStoreJson = b.getString("store");
			mStore = new Store(new JSONObject(mStoreJson));
		} catch (JSONException e) {
	    	mBeamy.reportExceptionToCapptain(e);
		}
		mListView.setAdapter(new ArrayLocalPriceAdapter(this, mPrices));
		mListView.setOnItemLongClickListener(this);

		// Line chart of the price history, oldest first, with the latest value labelled
		StringBuilder url = new StringBuilder();
		url.append("http://chart.apis.google.com/chart?");
		url.append("cht=lc");
		url.append("&chls=5");
		url.append("&chco=3e73a7");
		url.append("&chxt=y");
		url.append("&chs=480x270");
		url.append("&chd=t:");
		// min starts at a large value so the first price always replaces it; max starts at 0, so
		// it assumes prices are not negative.
		float max = 0;
		float min = 1000000000;
		// Walks backwards so the series runs from the last list entry to the first; e.g. prices
		// [2.5, 3.1, 2.9] give "t:2.9,3.1,2.5", min 2.5, max 3.1.
		for (int i = mPrices.size() - 1; i >= 0; --i)
		{
			LocalPrice price = mPrices.get(i);
			url.append(price.getPrice());
			url.append(",");
			if (price.getPrice() > max)
			{
				max = price.getPrice();
			}
			if (price.getPrice() < min)
			{
				min = price.getPrice();
			}
		}
		// Drops the trailing comma that the loop leaves after the last value.
		url.deleteCharAt(url.length() - 1);
		// The data scale and the y-axis range both use the bounds truncated to integers, with 1
		// added to max; with min 2.5 and max 3.1 this gives "chds=2,4" and "chxr=0,2,4,1", so the
		// axis steps by 1.
		url.append("&chds=");
		url.append((int) min);
		url.append(",");
		url.append((int) max + 1);
		url.append("&chxr=0,");
		url.append((int) min);
		url.append(",");
		url.append((int) max + 1);
		url.append(",1");
		// Adds a fill under the line and a number marker; the range written next, from size-1 to
		// size-1, puts the label only on the final point, which is mPrices.get(0).
		url.append("&chm=B,8ec3f7,0,0,0|N*f2y*");
		url.append(",000000,0,0:");
		url.append(mPrices.size() - 1);
		url.append(":");
		url.append(mPrices.size() - 1);
		url.append(",30");

		mBeamy.getImageLoader().load((ImageView) findViewById(R.id.price_chart), url.toString(), false);
		mBeamy.getImageLoader().load((ImageView) findViewById(R.id.price_store_image), mStore.getUrlLogo(), true);

		((TextView)findViewById(R.id.price_store_name)).setText(mStore.getName());
    	((RelativeLayout)findViewById(R.id.price_store_layout)).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
				Intent i = new Intent(PriceActivity.this, StoreActivity.class);
				i.putExtra("store", mStoreJson);
				startActivity(i);
    		}
    	});
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> av, View v, int position,
			long id)
	{
		// position indexes mPrices directly, because the adapter is backed by the same list.
		final LocalPrice price = mPrices.get(position);

		boolean ret = false;

		// Only prices with a positive id can be reported. Returning false for the others leaves
		// the long press unconsumed.
		if (price.getId() > 0)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(PriceActivity.this);
			alert.setTitle(getString(R.string.attention));
			alert.setIcon(R.drawable.icon_small);
			alert.setMessage(getString(R.string.envoyer_alerte_prix));
			alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						JSONObject json = new JSONObject();
						JSONArray errors = new JSONArray();
						// The request body has the form
						// {"errors":[id],"type":"local_price","target":ean}; the reply comes back
						// through mApiHandler.
						errors.put(price.getId());
						json.put("errors", errors);
						json.put("type", "local_price");
						json.put("target", mEan);
						mBeamy.getApiRunner().request("POST", "report_error", json, mApiHandler);
					} catch (JSONException e) {
				    	mBeamy.reportExceptionToCapptain(e);
					}
				}
			});
			alert.setNegativeButton(getString(R.string.annuler), new  DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
			ret = true;
		}

		return ret;
	}

	/**
	 * Only api_result_ok is handled; any other msg.what is ignored.
	 */
	private class ApiHandler extends Handler {
		@Override
		public void handleMessage(Message msg)
		{
			// Starts as an empty object, so a message without a "json" entry makes has() below
			// return false and shows no toast.
			JSONObject json = new JSONObject();
			try {
				Bundle data = msg.getData();
				if (data != null && data.containsKey("json"))
				{
					String j = data.getString("json");
					json = new JSONObject(j);
				}
				switch (msg.what)
				{
					case R.id.api_result_ok:
						if (json.has("error_report"))
						{
							StatusBox.toast(PriceActivity.this, R.string.envoi_alert_ok, 1500, 0);
						}
						break;
				}
			} catch (JSONException e) {
		    	mBeamy.reportExceptionToCapptain(e);
			}
		}
	}

	/**
	 * Binds each LocalPrice to a prix_local_cell row, reusing recycled rows through a MyTag holder
	 * stored in the view tag.
	 */
	class ArrayLocalPriceAdapter extends ArrayAdapter<LocalPrice> {
		Activity mContext;
		ArrayList<LocalPrice> mContent;

		ArrayLocalPriceAdapter(Activity context, ArrayList<LocalPrice> content) {
			super(context, R.layout.prix_local_cell, content);
			mContext = context;
			mContent = content;
		}

		/**
		 * Caches the row's child views so findViewById runs only when a row is first inflated.
		 */
		private class MyTag {
			TextView price, date, user;
			ImageView image;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			MyTag tag;
			if (convertView == null) {
				tag = new MyTag();
				convertView = View.inflate(mContext, R.layout.prix_local_cell, null);
				tag.price = (TextView) convertView.findViewById(R.id.prix_local_cell_prix);
				tag.date = (TextView) convertView.findViewById(R.id.prix_local_cell_date);
				tag.user = (TextView) convertView.findViewById(R.id.prix_local_cell_par);
				tag.image = (ImageView) convertView.findViewById(R.id.prix_local_cell_image);
				convertView.setTag(tag);
			} else {
				tag = (MyTag)convertView.getTag();
			}

			LocalPrice price = mContent.get(position);

			// Prices without a user are credited to the app name and a fixed logo image.
			String userName = PriceActivity.this.getString(R.string.app_name);
			String userPic = "http://www.app-site.example/img/logo.png";
			if (price.getUser() != null)
			{
				userName = price.getUser().getUserName();
				userPic = price.getUser().getPictureUrl();
			}

			// The typeface is set in both branches because a recycled row that once showed
			// position 0 would otherwise stay bold.
			if (position == 0)
			{
				tag.price.setTypeface(Typeface.DEFAULT_BOLD);
			}
			else
			{
				tag.price.setTypeface(Typeface.DEFAULT);
			}
			tag.price.setText(price.getPriceFormat());
			tag.date.setText(mContext.getResources().getString(R.string.prix_releve, Helper.buildRelativeDate(price.getDate())));
			tag.user.setText(PriceActivity.this.getString(R.string.par, userName));
			PriceActivity.this.mBeamy.getImageLoader().load(tag.image, userPic);

			return convertView;
		}
	}
}
