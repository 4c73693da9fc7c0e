/*
 * Lets the user search web images and pick one, returning its address to the caller as a result
 * extra. A query comes from the launching intent or the search box. queryGoogleImageSearch resets
 * the page state and bumps a query counter, then doQueryGoogleImageSearch chains requests until a
 * page of results is collected. The callback fills two parallel lists, one of thumbnails and one
 * of full images, shows the thumbnails in the grid and updates the previous/next buttons. A tap
 * finishes with the thumbnail or full-size address, depending on the intent flag.
 */
package fr.drasaria.android.prixing.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.android.AndroidHttpClient;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.SearchView;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.android.prixing.widget.StatefulView.State;
import fr.drasaria.beamy.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleImagePickerActivity extends BaseActivity implements OnItemClickListener,
		SearchView.OnQueryListener {
	public static final String EXTRA_PICKED_ICON_URL = "fr.drasaria.beamy.extra.PICKED_ICON_URL";
	/**
	 * When this extra is true, the picked result is the full image address instead of the
	 * thumbnail.
	 */
	public static final String EXTRA_REQUIRE_LARGE_IMAGE = "fr.drasaria.beamy.extra.LARGE_IMAGE";
	public static final String EXTRA_QUERY = "fr.drasaria.beamy.extra.QUERY";

	/**
	 * Page size: previous/next move the offset by this much, and a page stops fetching once it has
	 * this many icons.
	 */
	private static final int MAX_IMAGES_PER_QUERY = 16;

	private SearchView mSearchView;
	private StatefulView mStatefulView;
	private GridView mGridView;

	private Button mNext;
	private Button mPrevious;
	/**
	 * Result offset of the current page; it starts at 0 and only changes by MAX_IMAGES_PER_QUERY,
	 * so it stays a multiple of 16.
	 */
	int mStart;

	/**
	 * Thumbnail addresses shown in the grid; mIconsLarge holds the full image address at the same
	 * index.
	 */
	private ArrayList<String> mIcons;
	private ArrayList<String> mIconsLarge;

	private boolean mRequireLargeImage;
	private String mQuery;
	/**
	 * Generation counter that lets callbacks of superseded searches recognise themselves and do
	 * nothing.
	 */
	private int mQueryId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHostContentView(R.layout.google_image_picker_activity);

		mIcons = new ArrayList<String>();
		mIconsLarge = new ArrayList<String>();

		mRequireLargeImage = getIntent().getBooleanExtra(EXTRA_REQUIRE_LARGE_IMAGE, false);
		mQuery = getIntent().getStringExtra(EXTRA_QUERY);

		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setOnItemClickListener(this);

		mStatefulView = (StatefulView) findViewById(R.id.state);
		mStatefulView.setDataView(mGridView);

		mSearchView = (SearchView) findViewById(R.id.search_view);
		mSearchView.setQueryHint(getString(R.string.search_image));
		mSearchView.setSubmitButtonEnabled(true);
		mSearchView.setQueryHintColor(Color.argb(200, 255, 255, 255));
		mSearchView.setOnQueryListener(this);
		mSearchView.setLoadingIndicatorEnabled(true);

		mPrevious = (Button) findViewById(R.id.previous);
		mNext = (Button) findViewById(R.id.next);
		mPrevious.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Previous is enabled only when mStart > 0, so this offset never drops below 0
				// (for example 32 becomes 16).
				queryGoogleImageSearch(mQuery, mStart - MAX_IMAGES_PER_QUERY);
			}
		});
		mNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				queryGoogleImageSearch(mQuery, mStart + MAX_IMAGES_PER_QUERY);
			}
		});
		// Both buttons start disabled because the view is not yet in the Data state.
		enableButtons();

		mStatefulView.setState(State.Empty);

		// A query passed in the intent is searched at once, without waiting for a submit.
		if (!TextUtils.isEmpty(mQuery)) {
			mSearchView.setQuery(mQuery);
			queryGoogleImageSearch(mQuery, 0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		Intent i = new Intent();
		// The grid position doubles as the index into both parallel lists.
		i.putExtra(EXTRA_PICKED_ICON_URL, mRequireLargeImage ? mIconsLarge.get(position) : mIcons.get(position));
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	private class IconAdapter extends ArrayAdapter<String> {

		public IconAdapter(Context context, ArrayList<String> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = getLayoutInflater().inflate(R.layout.image_item_view, parent, false);
			AsyncImageView img = (AsyncImageView) v.findViewById(com.hcnx.hello.R.id.image);
			img.setUrl(getItem(position));
			return v;
		}
	}

	private void queryGoogleImageSearch(String query, int start) {
		mStart = start;
		mQuery = query;
		// Any request still in flight for the previous search now carries a stale id and its
		// result is dropped.
		mQueryId++;
		// Both lists are cleared here because the chained requests below only append.
		mIcons.clear();
		mIconsLarge.clear();
		mStatefulView.setState(State.Loading);
		mSearchView.setLoading(true);
		doQueryGoogleImageSearch(query, start);
	}

	private void enableButtons() {
		mPrevious.setEnabled(mStatefulView.getState() == State.Data && mStart > 0);
		// Next is offered only when the collected count equals exactly MAX_IMAGES_PER_QUERY.
		mNext.setEnabled(mStatefulView.getState() == State.Data && mIcons.size() == MAX_IMAGES_PER_QUERY);
	}

	private void doQueryGoogleImageSearch(final String query, final int start) {
		// Captured so the callback can compare it against the current mQueryId.
		final int queryId = mQueryId;
		// Requests go to the ajax.googleapis.com image search (or where the setting points), with up
		// to 5 retries and hl=fr.
		final AndroidHttpClient httpClient = new AndroidHttpClient(
				DeviceManager.get(this).getImageSearchBaseUrl("https://ajax.googleapis.com"));
		httpClient.setMaxRetries(5);
		ParameterMap params = httpClient.newParams().add("v", "1.0").add("q", query)
				.add("start", String.valueOf(start)).add("hl", "fr");
		httpClient.get("/ajax/services/search/images", params, new AsyncCallback() {

			@Override
			public void onComplete(HttpResponse httpResponse) {
				if (queryId != mQueryId) {
					return;
				}
				// Number of results in this response; zero ends the chain even if the page is not
				// full.
				int found = 0;
				try {
					String result = httpResponse.getBodyAsString();
					JSONObject json = new JSONObject(result);
					JSONArray images = json.getJSONObject("responseData").getJSONArray("results");
					found = images.length();
					for (int i = 0; i < images.length(); i++) {
						JSONObject image = images.getJSONObject(i);
						String url = image.getString("tbUrl");
						mIcons.add(url);
						String urlLarge = image.getString("url");
						mIconsLarge.add(urlLarge);
					}
				} catch (JSONException e) {
					// A response without the expected responseData/results structure shows the
					// error state.
					onResultError();
					return;
				}

				// Worked example: if each response holds 4 results, requests at starts 0, 4, 8 and
				// 12 bring mIcons to 4, 8, 12 and 16, and the page is then shown.
				if (mIcons.size() < MAX_IMAGES_PER_QUERY && found > 0) {
					// Fetch the following results until a full page is collected
					doQueryGoogleImageSearch(query, start + 4);
				} else {
					// An empty result list shows the Empty state rather than an empty grid.
					mStatefulView.setState(mIcons.isEmpty() ? State.Empty : State.Data);
					mGridView.setAdapter(new IconAdapter(GoogleImagePickerActivity.this, mIcons));
					mSearchView.setLoading(false);
					enableButtons();
				}
			}

			@Override
			public void onError(Exception e) {
				if (queryId != mQueryId) {
					return;
				}
				onResultError();
			}
		});
	}

	/**
	 * Shared failure path for network errors and malformed JSON; it also stops the loading
	 * indicator and refreshes the buttons.
	 */
	private void onResultError() {
		mStatefulView.setState(State.Error);
		mSearchView.setLoading(false);
		enableButtons();
	}

	@Override
	public boolean onQueryTextSubmit(SearchView view, String query) {
		// A submitted query always starts again at the first page.
		queryGoogleImageSearch(query, 0);
		return true;
	}

	@Override
	public void onQueryTextChange(SearchView view, String newText) {
	}
}
