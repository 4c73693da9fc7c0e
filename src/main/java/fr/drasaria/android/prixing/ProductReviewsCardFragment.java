/*
 * Shows a product's review summary card: the review count and a button labelled add or modify
 * depending on whether the user already has a review. The card's data is a Parcelable ReviewCard
 * passed in the arguments; onViewCreated reads it and invalidate binds the views. addReview,
 * replaceReview and removeReview edit the card's review list in place, then rebind. ReviewCard can
 * be built from API JSON, where it also applies the user's votes to matching reviews, and it
 * round-trips through a Parcel.
 */
package fr.drasaria.android.prixing;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.model.Review;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductReviewsCardFragment extends PrixingFragment<ProductReviewsCardFragment.OnProductReviewsItemFragmentListener>{

    private final static String ARGS_REVIEW_CARD = "args:reviewCard";
    private TextView mAddButton;
    private LinearLayout mSeeAllButton;

    /**
     * One listener serves both buttons, telling them apart by identity against the fields set in
     * invalidate. Both callbacks pass this fragment to the host.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mAddButton) {
                getContract().onAddReview(ProductReviewsCardFragment.this);
            } else if (v == mSeeAllButton) {
                getContract().onSeeAllReviews(ProductReviewsCardFragment.this);
            }
        }
    };
    private ReviewCard mReviewCard;

    public static ProductReviewsCardFragment newInstance(ReviewCard card) {
        ProductReviewsCardFragment fragment = new ProductReviewsCardFragment();
        final Bundle b = new Bundle();
        b.putParcelable(ARGS_REVIEW_CARD, card);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.product_card_reviews, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle b = getArguments();
        if (b == null) {
            return;
        }
        // A missing bundle or card leaves the views unbound, so invalidate is not reached without
        // a card.
        mReviewCard = b.getParcelable(ARGS_REVIEW_CARD);
        if (mReviewCard == null) {
            return;
        }
        invalidate();
    }

    /**
     * Requires a created view and a non-null mReviewCard. It re-finds the buttons, sets the label
     * and count from the card and reattaches the listener, so it can run again after every edit.
     */
    public void invalidate() {
        View view = getView();
        mAddButton = (TextView) view.findViewById(R.id.btn_add);
        mAddButton.setText(mReviewCard.myReview == null ? R.string.add_a_review : R.string.modify_my_review);
        mAddButton.setOnClickListener(mOnClickListener);
        mSeeAllButton = (LinearLayout) view.findViewById(R.id.btn_see_all);
        mSeeAllButton.setOnClickListener(mOnClickListener);
        ((TextView) view.findViewById(R.id.count)).setText("" + mReviewCard.totalCount);



    }

    public ReviewCard getReviewCard() {
        return mReviewCard;
    }

    /**
     * Inserts the user's review at the front of the list, creating the list if the card had none.
     */
    public void addReview(Review myReview) {
        if (mReviewCard.reviews == null) {
            mReviewCard.reviews = new ArrayList<Review>();
        }
        mReviewCard.reviews.add(0, myReview);
        invalidate();
    }

    /**
     * Matches reviews on username, content and date together and copies newReview's content,
     * username, date and rating into every match in place. If nothing matches, only the rebind
     * happens.
     */
    public void replaceReview(Review review, Review newReview) {
        if (mReviewCard.reviews == null) {
            mReviewCard.reviews = new ArrayList<Review>();
        }
        for (Review r : mReviewCard.reviews) {
            if (r.username.equals(review.username)) {
                if (r.content.equals(review.content)) {
                    if (r.date == review.date) {
                        r.content = newReview.content;
                        r.username = newReview.username;
                        r.date = newReview.date;
                        r.rating = newReview.rating;
                    }
                }
            }
        }
        invalidate();
    }

    /**
     * Carries both the summary fields and the full list. When the JSON constructor saw any
     * reviews, rating, author, review and date mirror the first one.
     */
    public static final class ReviewCard implements Parcelable {

        public ReviewCard() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. The list is always created,
         * and myReview is read only when the flag byte is 1.
         */
        private ReviewCard(Parcel source) {
            rating = source.readInt();
            author = source.readString();
            review = source.readString();
            date = source.readLong();
            totalAverageRating = source.readDouble();
            totalCount = source.readInt();
            reviews = new ArrayList<Review>();
            source.readList(reviews, Review.class.getClassLoader());
            boolean b = source.readByte() == 1;
            if (b) {
                myReview = source.readParcelable(Review.class.getClassLoader());
            }
        }

        /**
         * totalCount starts from reviews_count but is replaced by the list size when the list is
         * non-empty. Example: reviews_count 12 with 3 reviews in the array gives totalCount 3.
         */
        public ReviewCard(JSONObject o) {
            totalCount = o.optInt(JSonKey.COUNT);
            totalAverageRating = o.optDouble(JSonKey.AVERAGE_RATING);
            if (o.has(JSonKey.REVIEWS)) {
                JSONArray array = o.optJSONArray(JSonKey.REVIEWS);
                int l = array.length();
                reviews = new ArrayList<Review>(l);
                for (int i = 0; i < l; ++i) {
                    JSONObject review = array.optJSONObject(i);
                    if (review != null) {
                        reviews.add(new Review(review));
                    }
                }
            }
            if (reviews != null && reviews.size() > 0) {
                totalCount = reviews.size();

                Review r = reviews.get(0);
                author = r.username;
                rating = r.rating;
                date = r.date;
                review = r.content;
            }

            // Each vote carrying a review id is applied to the review with that id. Votes for ids
            // not in the list are ignored, and getReview returns null when no reviews were parsed.
            if (o.has(JSonKey.VOTES)) {
                JSONArray votes_array = o.optJSONArray(JSonKey.VOTES);
                int l = votes_array.length();
                for (int i = 0; i < l; ++i) {
                    JSONObject review = votes_array.optJSONObject(i);
                    if (review != null && review.has(JSonKey.Vote.PRODUCT_REVIEW_ID)) {
                        Review r = getReview(reviews, review.optLong(JSonKey.Vote.PRODUCT_REVIEW_ID));
                        if (r != null)
                            r.setVote(review.optInt(JSonKey.Vote.VOTE));

                    }
                }
            }
            // Remove the votes from the JSON object and write back the reviews with their votes applied
            try {
                // In org.json, putting null removes the key. This changes the JSONObject the
                // caller passed in.
                o.put(JSonKey.VOTES, null);
                o.put(JSonKey.REVIEWS, ProductDataHandler.reviewsToJSon(reviews));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (o.has(JSonKey.MY_REVIEW)) {
                myReview = new Review(o.optJSONObject(JSonKey.MY_REVIEW));
            }
        }

        /**
         * Linear search by id that returns the first match, or null for a null list or when
         * nothing matches.
         */
        private static Review getReview(List<Review> reviews, long id) {
            if (reviews == null) {
                return null;
            }
            ListIterator<Review> iter = reviews.listIterator();
            while (iter.hasNext()) {
                Review next = iter.next();
                if (next.id == id){
                    return next;
                }
            }
            return null;
        }

        /**
         * Writes only the review list and my review, not the counts or summary fields. reviews
         * must be non-null, or the loop throws.
         */
        JSONObject toJSONObject() throws JSONException {
            JSONObject o = new JSONObject();
            JSONArray reviewsArray = new JSONArray();
            for (Review r : reviews) {
                reviewsArray.put(r.toJSONObject());
            }
            o.put(JSonKey.REVIEWS, reviewsArray);
            if (myReview != null) {
                o.put(JSonKey.MY_REVIEW, myReview.toJSONObject());
            }
            return o;
        }

        public static final Parcelable.Creator<ReviewCard> CREATOR = new Parcelable.Creator<ReviewCard>() {
            public ReviewCard createFromParcel(Parcel source) {
                return new ReviewCard(source);
            }
            public ReviewCard[] newArray(int size) {
                return new ReviewCard[size];
            }
        };

        private interface JSonKey {
            String REVIEWS = "product_reviews";
            String AVERAGE_RATING = "reviews_average";
            String COUNT = "reviews_count";
            String MY_REVIEW = "product_review";
            String VOTES = "votes";
            interface Vote {
                String VOTE = "vote";
                String PRODUCT_REVIEW_ID = "product_review_id";
            }
            interface Review {
                String USER_NAME = "user_name";
                String CONTENT = "content";
                String CREATED_AT = "created_at";
                String RATING = "rating";
            }
        }

        int rating;
        String author;
        String review;
        long date;
        double totalAverageRating;
        int totalCount;
        /**
         * Stays null after the JSON constructor when the API sent no reviews; the edit methods
         * create it when needed.
         */
        ArrayList<Review> reviews;
        Review myReview;
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The flag byte written before myReview tells the Parcel constructor whether a review
         * follows.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(rating);
            dest.writeString(author);
            dest.writeString(review);
            dest.writeLong(date);
            dest.writeDouble(totalAverageRating);
            dest.writeInt(totalCount);
            dest.writeList(reviews);
            dest.writeByte((byte) (myReview != null ? 1 : 0));
            if (myReview != null) {
                dest.writeParcelable(myReview, flags);
            }

        }

    }

    /**
     * Unlike getReviewCard, falls back to reading the card from the arguments when onViewCreated
     * has not set it yet, so it works before the view exists.
     */
    public ReviewCard getReviewCardModel() {
        if (mReviewCard == null) {
            Bundle b = getArguments();
            if (b != null) {
                mReviewCard = b.getParcelable(ARGS_REVIEW_CARD);
            }
        }

        return mReviewCard;
    }

    /**
     * Removes only the first review matching on date, username and content, then rebinds.
     */
    public void removeReview(Review myReview) {
        if (mReviewCard.reviews == null) {
            mReviewCard.reviews = new ArrayList<Review>();
        }
        ListIterator<Review> iter = mReviewCard.reviews.listIterator();
        while (iter.hasNext()) {
            Review current = iter.next();
            if (current.date == myReview.date && current.username.equals(myReview.username) && current.content.equals(myReview.content)){
                iter.remove();
                break;
            }
        }
        invalidate();
    }

    /**
     * Host callbacks; each receives this fragment, whose public addReview, replaceReview and
     * removeReview edit the shown card.
     */
    public interface OnProductReviewsItemFragmentListener {
        public void onSeeAllReviews(ProductReviewsCardFragment fragment);
        public void onAddReview(ProductReviewsCardFragment fragment);
    }
}
