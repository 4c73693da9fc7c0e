/*
 * Shows a list of shop reviews parsed from a JSON string passed in through the fragment arguments.
 * newInstance stores the raw string, and onCreate parses it once into mParsedReviews.
 * onViewCreated then hands the array to a ReviewsAdapter, or switches the StatefulView to its
 * empty state. Each row shows three rating bars, the author and a relative date. Child view
 * lookups are cached in a ReviewsViewHolder kept in the row's tag, so recycled rows skip
 * findViewById.
 */
package fr.drasaria.android.prixing;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.graphics.drawable.EmptyDrawable;
import fr.drasaria.android.prixing.model.ShopReview;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.beamy.R;

public class ShopReviewsListFragment extends PrixingFragment<Void> {

	private static final String ARGS_REVIEWS_DATA = "args:reviewsData";

	private ListView mListView;
	private StatefulView mStatefulView;

	private ShopReview[] mParsedReviews;

	/**
	 * The JSON is kept unparsed in the arguments Bundle, so it goes with the fragment when it is
	 * recreated and is parsed again in onCreate.
	 */
	public static ShopReviewsListFragment newInstance(final String reviewsData) {
		final ShopReviewsListFragment fragment = new ShopReviewsListFragment();
		final Bundle args = new Bundle();
		args.putString(ARGS_REVIEWS_DATA, reviewsData);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			final String reviewsData = getArguments().getString(ARGS_REVIEWS_DATA);
			// A null or empty string leaves mParsedReviews null, which onViewCreated turns into
			// the Empty state instead of an adapter.
			if (!TextUtils.isEmpty(reviewsData)) {
				mParsedReviews = ShopReview.buildFromJson(reviewsData);
			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.product_reviews_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setSelector(new EmptyDrawable(getActivity(), 1));

		mStatefulView = (StatefulView) view.findViewById(R.id.state);
		mStatefulView.setDataView(mListView);

		// Only a null array gives the Empty state; a parsed array of length zero still gets the
		// Data state, with an adapter that reports zero rows.
		if (mParsedReviews == null) {
			mStatefulView.setState(StatefulView.State.Empty);
		} else {
			mStatefulView.setState(StatefulView.State.Data);
			mListView.setAdapter(new ReviewsAdapter(mParsedReviews));
		}
	}

	private class ReviewsAdapter extends BaseAdapter {

		private final ShopReview[] mReviews;

		public ReviewsAdapter(final ShopReview[] reviews) {
			mReviews = reviews;
		}

		@Override
		public int getCount() {
			// getCount and getItem both accept a null array, and getItem also accepts out-of-range
			// positions; they return 0 and null instead of throwing.
			return mReviews == null ? 0 : mReviews.length;
		}

		@Override
		public ShopReview getItem(final int position) {
			if (mReviews == null) return null;
			if (position < 0 || position >= mReviews.length) {
				return null;
			} else {
				return mReviews[position];
			}
		}

		@Override
		public long getItemId(final int position) {
			// Row ids are just positions, so an id does not stay tied to one review if the array
			// changes.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Rows are inflated and their children looked up only when the list offers no recycled
			// row; otherwise the holder stored in the tag is reused.
			if (convertView == null) {
				final LayoutInflater li = LayoutInflater.from(getActivity());
				convertView = li.inflate(R.layout.shop_review_item_view, parent, false);

				final ReviewsViewHolder viewHolder = new ReviewsViewHolder();
				viewHolder.qualityRatingBar = (RatingBar) convertView.findViewById(R.id.rating_quality);
				viewHolder.cleannessRatingBar = (RatingBar) convertView.findViewById(R.id.rating_cleanness);
				viewHolder.accessibilityRatingBar = (RatingBar) convertView.findViewById(R.id.rating_accessibility);

				viewHolder.authorView = (TextView) convertView.findViewById(R.id.author);
				viewHolder.dateView = (TextView) convertView.findViewById(R.id.date);

				convertView.setTag(viewHolder);
			}
			final ShopReview review = getItem(position);
			final ReviewsViewHolder viewHolder = (ReviewsViewHolder) convertView.getTag();
			viewHolder.qualityRatingBar.setRating(review.qualityRating);
			viewHolder.cleannessRatingBar.setRating(review.cleanRating);
			viewHolder.accessibilityRatingBar.setRating(review.accessRating);
			viewHolder.authorView.setText(review.userName);
			// The long literal keeps the multiplication in long arithmetic, so the scaled
			// timestamp cannot wrap around as an int product could before FormatUtils builds the
			// relative-time text.
			viewHolder.dateView.setText(FormatUtils.buildRelativeTimeText(review.createdAt * 1000L));

			return convertView;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false tells the ListView not to assume that every row is enabled.
			return false;
		}
	}

	/**
	 * Caches the five child views of one inflated row; one holder lives in each row's tag for as
	 * long as that row exists.
	 */
	private static class ReviewsViewHolder {
		public RatingBar qualityRatingBar;
		public RatingBar cleannessRatingBar;
		public RatingBar accessibilityRatingBar;
		public TextView authorView;
		public TextView dateView;
	}
}
