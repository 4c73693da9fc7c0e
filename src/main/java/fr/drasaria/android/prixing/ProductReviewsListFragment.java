/*
 * Shows a product's reviews, passed in through the fragment arguments or the host intent, with a
 * footer that fetches more. Loading more downloads every page again from the start, 50 reviews per
 * request, until the current count plus 50 is reached. It then replaces the list and writes it
 * into the cached product JSON. A tap on a row's rate button goes to the host through the listener
 * contract, which calls setVote on the adapter with the result.
 */
package fr.drasaria.android.prixing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import fr.drasaria.android.prixing.api.Command;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.http.PrixingHttpClient;
import fr.drasaria.android.prixing.model.Review;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.widget.LoadMoreView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductReviewsListFragment extends PrixingFragment<ProductReviewsListFragment.OnProductReviewsListFragmentListener> {

	/**
	 * Indexed by a review's rating value plus one, so values -1 through 2 map to the four entries
	 * and any other value goes out of bounds.
	 */
	private static final int[] IC_RATE_REVIEW = new int[] {
			R.drawable.ic_review_unknown,
			R.drawable.ic_review_positive,
			R.drawable.ic_review_negative,
			R.drawable.ic_review_unknown
	};
	public interface OnProductReviewsListFragmentListener {
		void onRateReview(ReviewsAdapter adapter, long reviewId, int rating);
	}

	/**
	 * Both the step between request indexes and the number of extra reviews that a load-more asks
	 * for.
	 */
	public static final int REVIEWS_PER_PAGE = 50;

	private ListView mListView;
	private ReviewsAdapter mAdapter;
	private StatefulView mStatefulView;

	private long mProductId;
	/**
	 * Total review count from the extras; the load-more footer shows only while fewer reviews than
	 * this are held.
	 */
	private int mProductCount;

	public static ProductReviewsListFragment newInstance(Bundle extras) {
		ProductReviewsListFragment f = new ProductReviewsListFragment();
		f.setArguments(extras);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.product_reviews_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mListView = (ListView)view.findViewById(android.R.id.list);
		mAdapter = new ReviewsAdapter();

		Bundle extras = getArguments();
		// Without fragment arguments, the host activity's intent extras supply the reviews.
		if (extras == null && getActivity() != null) {
			extras = getActivity().getIntent().getExtras();
		} 
		if (extras != null) {
			List<Review> reviews = extras.getParcelableArrayList(ProductReviewsListActivity.EXTRA_REVIEW_LIST);
			mProductId = extras.getLong(ProductReviewsListActivity.EXTRA_PRODUCT_ID);
			mProductCount = extras.getInt(ProductReviewsListActivity.EXTRA_REVIEWS_COUNT);
			// setDataSet adds the footer before setAdapter is called, so the footer is attached
			// first.
			mAdapter.setDataSet(reviews);
			mListView.setAdapter(mAdapter);
		} else {
			// With no data the host is closed and the state view is never set up.
			getActivity().finish();
			return;
		}

		mStatefulView = (StatefulView)view.findViewById(R.id.state);
		mStatefulView.setDataView(mListView);
		mStatefulView.setState(StatefulView.State.Data);
	}

	public class ReviewsAdapter extends BaseAdapter  {

		private List<Review> mReviews = new LinkedList<Review>();
		private LoadMoreView mLoadMoreView;

		public ReviewsAdapter() {
			super();
			mLoadMoreView = new LoadMoreView(getActivity());
			mLoadMoreView.setBackgroundResource(R.drawable.list_selector);
			mLoadMoreView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					extendReviewList();
				}
			});
		}

		/**
		 * Keeps the given list itself rather than a copy. The footer is removed first so it is
		 * never added twice. It is added back only while the list is short of the total: 50 of 120
		 * shows it, 120 of 120 hides it. It is also re-enabled and reset after a load.
		 */
		public void setDataSet(List<Review> reviews) {
			mReviews = reviews;

			mListView.removeFooterView(mLoadMoreView);
			if (reviews.size() < mProductCount) {
				mListView.addFooterView(mLoadMoreView);
			}
			mLoadMoreView.setEnabled(true);
			mLoadMoreView.setNormalMode();

			notifyDataSetChanged();
		}

		/**
		 * Updates only the first review with that id; the cache is saved and the rows redrawn even
		 * when none matches.
		 */
		public void setVote(long reviewId, int rating) {
			for (Review r : mReviews) {
				if (r.id == reviewId) {
					r.reviewRating = Review.ReviewRating.valueOf(rating);
					break;
				}
			}
			saveReviews();
			notifyDataSetChanged();
		}

		/**
		 * Reads the cached product data, replaces the product_reviews array inside its reviews
		 * entry with the current list, and saves it back. Any exception is caught and ignored, and
		 * the displayed list stays as it is.
		 */
		public void saveReviews() {
			ProductDataHandler.load(getActivity(), mProductId, new ProductDataHandler.OnProductCacheLoadedListener() {
				@Override
				public void onProductCacheParsed(JSONArray productInfos) {
					try {
						JSONObject reviewsObj = ProductDataHandler.findJSonObject(productInfos, "reviews", 1);
						if (null != reviewsObj) {
							JSONObject iReviewsObj = reviewsObj.optJSONObject("reviews");
							iReviewsObj.put("product_reviews", ProductDataHandler.reviewsToJSon(mReviews));
							ProductDataHandler.save(getActivity(), productInfos, null);
						}
					} catch (Exception e) {}
				}
			});
		}

		@Override
		public int getCount() {
			return mReviews.size();
		}

		@Override
		public Object getItem(int position) {
			return mReviews.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mReviews.get(position).id;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.product_review_item_view, parent, false);
				ReviewsViewHolder holder = new ReviewsViewHolder();
				holder.ratingBar = (RatingBar)convertView.findViewById(R.id.rating);
				holder.authorView = (TextView)convertView.findViewById(R.id.author);
				holder.reviewView = (TextView)convertView.findViewById(R.id.review);
				holder.dateView = (TextView)convertView.findViewById(R.id.date);
				holder.rateReviewButton = (ImageButton)convertView.findViewById(R.id.btn_rate_review);

				// Set the holder on the view
				convertView.setTag(holder);

				// The click listener and line limit are set only when a row is inflated, since
				// recycled rows keep them.
				holder.rateReviewButton.setOnClickListener(mOnRateReviewButtonClickListener);
				holder.reviewView.setMaxLines(Integer.MAX_VALUE);
			}

			// Update the view
			ReviewsViewHolder holder = (ReviewsViewHolder)convertView.getTag();
			Review review = (Review)getItem(position);
			holder.ratingBar.setRating(review.rating);
			holder.authorView.setText(review.username);
			holder.reviewView.setText(review.content);
			// The date is multiplied by 1000 to get milliseconds before formatting.
			holder.dateView.setText(FormatUtils.buildRelativeTimeText(review.date*1000L));
			holder.rateReviewButton.setImageResource(IC_RATE_REVIEW[review.reviewRating.getValue() + 1]);

			return convertView;
		}

		/**
		 * Disables the footer so repeated taps start no second download, then fetches again from
		 * page 1 and index 0 into a fresh list. With 50 reviews shown the target is 100, so two
		 * requests are made, at indexes 0 and 50.
		 */
		private void extendReviewList() {
			mLoadMoreView.setEnabled(false);
			mLoadMoreView.setLoadingMode();
			downloadReviews(1, 0, mReviews.size() + REVIEWS_PER_PAGE,  new ArrayList<Review>(mReviews.size()));
		}

		/**
		 * Each reply is appended to the shared list, and the next page is requested with the index
		 * raised by 50 until the index reaches finalCount. Only then is the list applied and
		 * saved. The number of requests depends only on finalCount, not on how many reviews each
		 * reply holds.
		 */
		private void downloadReviews(final int page, final int downloaded, final int finalCount, final ArrayList<Review> reviews) {
			if (downloaded >= finalCount) {
				setDataSet(reviews);
				saveReviews();
				return;
			}

			ParameterMap params = PrixingHttpClient.obtainDefaultParameterMap(getActivity());
			params.add("index", String.valueOf(downloaded));
			params.add("product_id", String.valueOf(mProductId));
			params.add("page", String.valueOf(page));
			AsyncCallback callback = new AsyncCallback() {

				@Override
				public void onComplete(HttpResponse httpResponse) {
					// Replies that arrive after the fragment is detached are dropped.
					if (getActivity() != null) {
						try {
							JSONObject response = new JSONObject(new String(httpResponse.getBody()));
							appendToReviews(reviews, response);
							downloadReviews(page+1, downloaded+REVIEWS_PER_PAGE, finalCount, reviews);
						} catch (JSONException e) {
							e.printStackTrace();
							// A body that cannot be parsed is handled like a network error, and
							// the partly filled list is discarded.
							onError(e);
						}
					}
				}

				@Override
				public void onError(Exception e) {
					if (getActivity() != null) {
						Crouton.makeText(getPrixingActivity(), R.string.product_reviews_more_error, 2).show();
						// Restores the footer so the user can try again.
						mLoadMoreView.setNormalMode();
						mLoadMoreView.setEnabled(true);							
					}
				}

			};
			PrixingHttpClient prixingHttpClient = new PrixingHttpClient(getActivity());
			prixingHttpClient.get(Command.V4.ProductReviews.Reviews(mProductId), params, callback);
		}
	}

	/**
	 * Shared by every row's rate button. The row position is found from the clicked view; a view
	 * no longer in the list gives INVALID_POSITION and is ignored.
	 */
	private View.OnClickListener mOnRateReviewButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = mListView.getPositionForView(v);
			if (index != AdapterView.INVALID_POSITION) {
				getContract().onRateReview(mAdapter, mAdapter.getItemId(index), ((Review)mAdapter.getItem(index)).reviewRating.getValue());
			}
		}
	};	

	private static class ReviewsViewHolder {
		RatingBar ratingBar;
		TextView authorView;
		TextView reviewView;
		TextView dateView;
		ImageButton rateReviewButton;
	}

	/**
	 * Either key may be absent. Votes are applied after this reply's reviews are added. They are
	 * matched against the whole accumulated list, so a vote can reach a review from an earlier
	 * page.
	 */
	private static void appendToReviews(List<Review> reviews, JSONObject response) throws JSONException {
		if (response.has("product_reviews")) {
			JSONArray jsonReviewList = response.getJSONArray("product_reviews");
			int size = jsonReviewList.length();
			for (int i=0; i<size; i++) {
				JSONObject jsonReview = jsonReviewList.getJSONObject(i);
				Review review = new Review(jsonReview);
				reviews.add(review);
			}
		}
		if (response.has("votes")) {
			JSONArray jsonVotes = response.getJSONArray("votes");
			int size = jsonVotes.length();
			for (int i=0; i<size; i++) {
				JSONObject jsonVote = jsonVotes.getJSONObject(i);
				Review review = getReview(reviews, jsonVote.getLong("product_review_id"));
				if (null != review) {
					review.reviewRating = Review.ReviewRating.valueOf(jsonVote.getInt("vote"));
				}
			}
		}
	}

	/**
	 * Linear search that returns the first review with that id, or null when none matches or the
	 * list is null.
	 */
	private static Review getReview(List<Review> reviews, long reviewId) {
		if (reviews == null) {
			return null;
		}
		for (ListIterator<Review> iterator = reviews.listIterator(); iterator.hasNext();){
			Review cur = iterator.next();
			if (cur.id == reviewId)
				return cur;
		}
		return null;
	} 
}
