/*
 * Shows two lists of scanned products, switched by two tabs: a "live" feed polled from the
 * "scanlive" endpoint every two seconds, and a "top" list for one category from "topscan". mMode
 * picks the visible list; the live poll loop runs only in live mode while the activity is resumed.
 * mLastTime carries the newest scan time between polls so each request asks only for newer scans,
 * and mLiveScanRunning stops a new request from starting while one is still open. Tapping a
 * product opens ProductActivity; tapping the top list's header opens a category picker whose
 * result reloads the top list.
 */
package fr.drasaria.beamy;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.beamy.adapter.ProductSnippetAdapter;
import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.type.ProductSnippet;
import fr.drasaria.beamy.widget.TabLayout;
import fr.drasaria.beamy.widget.TitleBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveScanActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Value differs from the class name.
	 */
	public static final String TAG = "ScanliveActivity";
	public static final boolean DEBUG = false;

	private static final int FROM_CATEGORY = 587;

	private static final int MODE_LIVE = 1;
	private static final int MODE_TOP = 2;

	private int mMode;
	// Time of the latest scan received, in seconds
	private int mLastTime = 0;
	private boolean mLiveScanRunning = false;

	private TextView mModeLive;
	private TextView mModeTop;
	private ListView mListViewLive;
	private ListView mListViewTop;

	/**
	 * Controls whether the poll loop reschedules itself; clearing it ends the loop after the
	 * current message.
	 */
	private boolean mDoLiveScan;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scanlive_activity);

		mTitleBar = new TitleBar(this);
		mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mListViewLive = (ListView) findViewById(R.id.listview);
		mListViewLive.setOnItemClickListener(this);
		// The live list starts empty; polling appends to this adapter and it is never replaced.
		mListViewLive.setAdapter(new ProductSnippetAdapter(this, new ArrayList<ProductSnippet>(), true));

		mListViewTop = (ListView) findViewById(R.id.listview2);
		mListViewTop.setOnItemClickListener(this);

		mModeLive = (TextView) findViewById(R.id.tab_live);
		mModeLive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMode = MODE_LIVE;
				startLiveScan();
				refreshUi();
			}
		});
		mModeTop = (TextView) findViewById(R.id.tab_top);
		mModeTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMode = MODE_TOP;
				stopLiveScan();
				refreshUi();
			}
		});

		// Without extras the activity opens in live mode but still loads category 1 for the top
		// tab; with extras it opens on the top tab, and a missing "id_cat" key gives 0.
		int id = 1;
		mMode = MODE_LIVE;

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			id = extras.getInt("id_cat");
			mMode = MODE_TOP;
		}

		getTop(id);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mMode == MODE_LIVE) {
			startLiveScan();
		}
		refreshUi();
	}

	@Override
	public void onPause() {
		super.onPause();

		stopLiveScan();
	}

	private void getTop(int id) {
		Bundle params = new Bundle();
		params.putString("id_cat", String.valueOf(id));
		mBeamy.getApiRunner().request("GET", "topscan", params, mApiTopHandler);
	}

	private Handler mLiveScanHandler = new Handler() {
		// Each message sends one request unless the previous one has not reached api_eof yet;
		// either way the next tick is rescheduled every 2000 ms while mDoLiveScan is true.
		public void handleMessage(Message message) {
			if (!mLiveScanRunning) {
				Bundle params = new Bundle();
				params.putString("min", String.valueOf(mLastTime));
				mBeamy.getApiRunner().request("GET", "scanlive", params, mApiLiveScanHandler);
			}
			if (mDoLiveScan) {
				// A new Message has what 0, the same code removeMessages(0) in stopLiveScan
				// clears, so stopping cancels the pending tick.
				sendMessageDelayed(new Message(), 2000);
			}
		}
	};

	private void startLiveScan() {
		mDoLiveScan = true;
		mLiveScanHandler.sendEmptyMessage(0);
	}

	private void stopLiveScan() {
		mDoLiveScan = false;
		mLiveScanHandler.removeMessages(0);
	}

	private void refreshUi() {
		switch (mMode) {
		case MODE_LIVE:
			TabLayout.select(mModeLive);
			TabLayout.unselect(mModeTop);
			mTitleBar.setInfoText(getString(R.string.live));
			mListViewLive.setVisibility(View.VISIBLE);
			mListViewTop.setVisibility(View.GONE);
			break;
		case MODE_TOP:
			TabLayout.select(mModeTop);
			TabLayout.unselect(mModeLive);
			mTitleBar.setInfoText(getString(R.string.top));
			mListViewLive.setVisibility(View.GONE);
			mListViewTop.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case FROM_CATEGORY:
				// Reloads the top list for the chosen category, falling back to 1 if none was
				// returned.
				getTop(data.getIntExtra("id_cat", 1));
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProductSnippet product = null;

		switch (mMode) {
		case MODE_LIVE:
			// Counts from the end of the list: with 10 items, row 0 reads item 9 and row 9 reads
			// item 0.
			product = (ProductSnippet) parent.getItemAtPosition(parent.getCount() - position - 1);
			break;

		case MODE_TOP:
			// Rows 0 and 1 are the two headers added by mApiTopHandler, so products start at row
			// 2.
			switch (position) {
			case 0:
				// Category header
				Intent intent = new Intent(this, CategoryActivity.class);
				intent.putExtra("pick_category", "true");
				startActivityForResult(intent, FROM_CATEGORY);
				break;
			case 1:
				// Separator header
				break;
			default:
				// Product
				product = (ProductSnippet) parent.getItemAtPosition(position);
				break;
			}
			break;
		}

		// Open ProductActivity for given product
		if (product != null) {
			Intent intent = new Intent(this, ProductActivity.class);
			intent.putExtra("ean_from_search", product.ean);
			startActivity(intent);
		}
	}

	private Handler mApiLiveScanHandler = new Handler() {
		// Kept on the handler and reset on api_eof, so the progress spinner only shows for the
		// first poll(s) before any scan has been received.
		boolean mFirstCall = false;

		public void handleMessage(Message message) {
			JSONObject json = new JSONObject();
			if (mLastTime == 0) {
				mFirstCall = true;
			}
			try {
				Bundle bundle = message.getData();
				if (bundle != null && bundle.containsKey("json")) {
					json = new JSONObject(bundle.getString("json"));
				}

				switch(message.what) {
				case R.id.api_init:
					if (mFirstCall) {
						mTitleBar.setProgressVisible(true);
					}
					mLiveScanRunning = true;
					break;
				case R.id.api_eof:
					if (mFirstCall) {
						mTitleBar.setProgressVisible(false);
					}
					mLiveScanRunning = false;
					mFirstCall = false;
					break;
				case R.id.api_result_ok:
					if (json.has("livescan")) {
						int p = mListViewLive.getFirstVisiblePosition();

						@SuppressWarnings("unchecked")
						ArrayAdapter<ProductSnippet> adapter = (ArrayAdapter<ProductSnippet>) mListViewLive.getAdapter();
						JSONArray array = json.getJSONArray("livescan");
						for (int i = 0; i < array.length(); i++) {
							ProductSnippet product = new ProductSnippet(array.getJSONObject(i));
							// scantime is compared in milliseconds against mLastTime in seconds;
							// e.g. mLastTime 4 and scantime 5500 gives 5500 > 4000, so mLastTime
							// becomes 5 and the next poll sends min=5.
							if (product.scantime > (mLastTime * 1000L)) {
								mLastTime = (int) (product.scantime / 1000);
							}

							adapter.add(product);
						}

						// smoothScrollToPosition needs Froyo; older versions skip the scroll
						// adjustment entirely.
						if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
							if (!mFirstCall) {
								if (p == 0) {
									// First cell visible, scroll to the first new element
									mListViewLive.setSelection(array.length());
									mListViewLive.smoothScrollToPosition(0);
								}
								else {
									// Keep the same items in view
									mListViewLive.setSelection(array.length() + p);
								}
							}
						}
					}
					break;
				}
			}
			catch (JSONException e) {
				mBeamy.reportError(LiveScanActivity.this, e);
			}
		}
	};

	private Handler mApiTopHandler = new Handler() {
		// Created once on the first result; later loads after a category change reuse it, so
		// headers are not added twice.
		TextView mCatName = null;

		public void handleMessage(Message message) {
			JSONObject json = new JSONObject();

			try {
				Bundle bundle = message.getData();
				if (bundle != null && bundle.containsKey("json")) {
					json = new JSONObject(bundle.getString("json"));
				}

				switch(message.what) {
				case R.id.api_init:
					mTitleBar.setProgressVisible(true);
					break;
				case R.id.api_eof:
					mTitleBar.setProgressVisible(false);
					break;
				case R.id.api_result_ok:
					if (mCatName == null) {
						View header = View.inflate(LiveScanActivity.this, R.layout.category_cell, null);
						mCatName = (TextView) header.findViewById(R.id.name);

						TextView count = (TextView) header.findViewById(R.id.count);
						count.setVisibility(View.GONE);

						FrameLayout frame = (FrameLayout) header.findViewById(R.id.image_layout);
						frame.setVisibility(View.GONE);

						// Added as the first header at row 0, clickable to open the category
						// picker.
						LiveScanActivity.this.mListViewTop.addHeaderView(header);

						View separator = View.inflate(LiveScanActivity.this, R.layout.list_separator, null);
						TextView title = (TextView) separator.findViewById(android.R.id.title);
						title.setText(R.string.top);
						// The false flag makes the separator at row 1 not selectable.
						mListViewTop.addHeaderView(separator, null, false);
					}

					if (json.has("catname")) {
						mCatName.setText(json.getString("catname"));
					}

					if (json.has("topscan")) {
						ArrayList<ProductSnippet> products = new ArrayList<ProductSnippet>();
						JSONArray array = json.getJSONArray("topscan");
						for (int i = 0; i < array.length(); i++) {
							products.add(new ProductSnippet(array.getJSONObject(i)));
						}
						// A new adapter replaces the old list on each result instead of appending,
						// so a category change shows only that category's products.
						LiveScanActivity.this.mListViewTop.setAdapter(new ProductSnippetAdapter(LiveScanActivity.this, products, false));
					}
					break;
				}
			}
			catch (JSONException e) {
				mBeamy.reportError(LiveScanActivity.this, e);
			}
		}
	};
}
