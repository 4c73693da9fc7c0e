/*
 * Picks a text color resource for a rating by its share of the maximum, and applies it to a
 * TextView.
 */
package fr.drasaria.android.prixing.text.format;

import android.content.Context;
import android.widget.TextView;

import fr.drasaria.beamy.R;

public class RatingColorer {

    private Context mContext;

    public RatingColorer(Context context) {
        this.mContext = context;
    }

    public void setRating(TextView textView, float value, float totalRate) {
        textView.setTextColor(getColorForRating(value, totalRate));
    }

    public int getColorForRating(float rating, float totalRate) {
        // A share below 0.2 is bad, below 0.4 correct, otherwise good; e.g. 3 of 10 gives 0.3 and
        // the correct color.
        float percentage = rating / totalRate;
        int colorId;
        if (percentage < RATIO_TOP_BOUND_BAD) {
            colorId = R.color.rating_bad;
        } else if (percentage < RATIO_TOP_BOUND_CORRECT) {
            colorId = R.color.rating_correct;
        } else {
            colorId = R.color.rating_good;
        }
        return mContext.getResources().getColor(colorId);
    }

    private static final float RATIO_TOP_BOUND_BAD = .2f;

    private static final float RATIO_TOP_BOUND_CORRECT = .4f;

}
