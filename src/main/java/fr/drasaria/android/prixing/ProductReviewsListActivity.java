/*
 * Hosts the review list screen, sets its result to OK when created, and reports the screen under a
 * fixed name on each resume. When the fragment asks to rate a review, a vote dialog opens only for
 * a confirmed user. A completed vote is pushed back into the fragment's adapter, so the row and
 * the cached reviews update.
 */
package fr.drasaria.android.prixing;

import android.os.Bundle;

import fr.drasaria.android.prixing.api.Command;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.dialog.VoteDialog;
import fr.drasaria.beamy.R;

/**
 * Displays product's reviews. Allows to vote for one.
 * Hosts ProductReviewsListFragment.
 */
public class ProductReviewsListActivity extends BaseActivity implements ProductReviewsListFragment.OnProductReviewsListFragmentListener {
	public static final String EXTRA_REVIEW_LIST = "extras:reviews";
	public static final String EXTRA_PRODUCT_ID = "extras:product_id";
	public static final String EXTRA_REVIEWS_COUNT = "extras:reviews_count";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.product_reviews_title);
		setHostContentView(R.layout.product_reviews_list_activity);

		// The result is OK as soon as the screen is created, whatever the user does afterwards.
		setResult(RESULT_OK);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sendView("Fiche produit - Liste avis");
	}

	@Override
	public void onRateReview(final ProductReviewsListFragment.ReviewsAdapter adapter, final long reviewId, int rating) {
		if (UserManager.get(this).checkForConfirmedUser(this)) {
			final VoteDialog dialog = new VoteDialog(this, reviewId, rating, Command.V4.ProductReviews.Votes(reviewId), "vote", null);
			dialog.setOnVoteListener(new VoteDialog.OnVoteListener() {
				@Override
				public void onVote(long id, int vote) {
					adapter.setVote(id, vote);
				}

				@Override
				public void onDelegate(long id, int rating, String callingActivity, String extras) {
				}
			});
			dialog.show();
		}
	}
}
