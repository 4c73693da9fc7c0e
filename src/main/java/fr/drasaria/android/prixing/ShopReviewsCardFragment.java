/*
 * Shows a card with a shop's average rating, three per-criterion rating bars, and two buttons, one
 * to add or edit a review and one to see all reviews, both routed to the host listener.
 * onViewCreated hides the card and then calls setData when arguments exist. Every setter makes the
 * card visible again and returns without effect while there is no view, so the host may call them
 * at any point.
 */
package fr.drasaria.android.prixing;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.text.format.RatingColorer;
import fr.drasaria.beamy.R;

public class ShopReviewsCardFragment extends
        PrixingFragment<ShopReviewsCardFragment.OnShopReviewsCardFragmentListener> {

    public interface OnShopReviewsCardFragmentListener {

        public void onAddReview();

        public void onSeeAllReviews();

    }

    private static final String ARGS_RATING_COUNT = "args:ratingCount";
    private static final String ARGS_QUALITY_RATING = "args:qualityRating";
    private static final String ARGS_CLEAN_RATING = "args:cleanRating";
    private static final String ARGS_ACCESS_RATING = "args:accessRating";

    /**
     * Packs the review count and the three ratings into the arguments that onViewCreated reads
     * back.
     */
    public static ShopReviewsCardFragment newInstance(int ratingCount, float qualityRating, float cleanRating,
            float accessRating) {
        ShopReviewsCardFragment fragment = new ShopReviewsCardFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARGS_RATING_COUNT, ratingCount);
        bundle.putFloat(ARGS_QUALITY_RATING, qualityRating);
        bundle.putFloat(ARGS_CLEAN_RATING, cleanRating);
        bundle.putFloat(ARGS_ACCESS_RATING, accessRating);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Tells the two buttons apart by identity against the fields assigned in onViewCreated.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == mAddButton) {
                getContract().onAddReview();
            } else if (v == mSeeAllButton) {
                getContract().onSeeAllReviews();
            }
        }

    };

    private RatingColorer mRatingColorer;
    private LinearLayout mSeeAllButton;
    private TextView mAddButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRatingColorer = new RatingColorer(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shop_card_reviews, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAddButton = (TextView) view.findViewById(R.id.btn_add);
        mAddButton.setText(R.string.add_a_review);
        mAddButton.setOnClickListener(mOnClickListener);
        mSeeAllButton = (LinearLayout) view.findViewById(R.id.btn_see_all);
        mSeeAllButton.setOnClickListener(mOnClickListener);
        // See all starts disabled until the host calls setSeeAllReviewsEnabled(true).
        mSeeAllButton.setEnabled(false);

        // The card is hidden until one of the setters makes it visible.
        view.setVisibility(View.GONE);

        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        setData(args.getInt(ARGS_RATING_COUNT), args.getFloat(ARGS_QUALITY_RATING), args.getFloat(ARGS_CLEAN_RATING),
                args.getFloat(ARGS_ACCESS_RATING));
    }

    /**
     * true shows the empty placeholder and hides the content block; false does the opposite.
     */
    public void setEmpty(boolean state) {
        if (getView() == null) {
            return;
        }
        getView().setVisibility(View.VISIBLE);
        getView().findViewById(R.id.empty).setVisibility(state ? View.VISIBLE : View.GONE);
        getView().findViewById(com.hcnx.hello.R.id.content).setVisibility(state ? View.GONE : View.VISIBLE);
    }

    /**
     * true labels the button for adding a review, false for modifying the user's existing one.
     */
    public void setAddReview(boolean addReview) {
        if (getView() == null) {
            return;
        }
        getView().setVisibility(View.VISIBLE);
        ((TextView) getView().findViewById(R.id.btn_add)).setText(addReview ? R.string.add_a_review
                : R.string.modify_my_review);
    }

    public void setSeeAllReviewsEnabled(boolean enabled) {
        if (getView() == null) {
            return;
        }
        getView().setVisibility(View.VISIBLE);
        ((LinearLayout) getView().findViewById(R.id.btn_see_all)).setEnabled(enabled);
    }

    /**
     * The overall score is the plain mean of the three ratings. For example, 4, 3 and 5 give 4.0,
     * shown as 4.0/5 with the last two characters, the /5, drawn at 60 percent size.
     */
    public void setData(int ratingCount, float rating1, float rating2, float rating3) {
        if (getView() == null) {
            return;
        }
        getView().setVisibility(View.VISIBLE);

        float total = (rating1 + rating2 + rating3) / 3;
        TextView rating = ((TextView) getView().findViewById(R.id.rating));
        SpannableString text = new SpannableString(String.format("%.1f/5", total));
        text.setSpan(new RelativeSizeSpan(0.6f), text.length() - 2, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        rating.setText(text);
        // The colorer receives the mean against a maximum of 5.
        mRatingColorer.setRating(rating, total, 5f);
        ((RatingBar) getView().findViewById(R.id.rating_quality)).setRating(rating1);
        ((RatingBar) getView().findViewById(R.id.rating_cleanness)).setRating(rating2);
        ((RatingBar) getView().findViewById(R.id.rating_accessibility)).setRating(rating3);
    }

}
