package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RatingBar;

import fr.drasaria.beamy.R;

/**
 * A rating bar that is animated the first time a rating is set. This view is invisible by default, and
 * becomes visible when a valid rating is set through {@link #setRating(float, boolean)}.
 *
 * A typical use case of this view:
 * <ul>
 *   <li>
 *   In the layout, add an instance of this view with the animation attribute set to an animation resource.
 *   </li>
 *   <li>
 *   While no rating is known, leave the rating at {@link #INVALID_RATING}.
 *   </li>
 *   <li>
 *   When the rating is known, call setRating() with the parameter animate set to true.
 *   </li>
 *   <li>
 *   From then on, set the rating normally.
 *   </li>
 * </ul>
 */
public class AnimatedRatingBar extends RatingBar {
  /**
   * The value for {@link #setRating(float)} meaning that there is no rating.
   */
  public static final float INVALID_RATING = -1.0F;

  /**
   * The resource id of the animation to show when the first rating is set.
   */
  private int mAnimationResId;

  /**
   * The current rating.
   */
  private float mRating;

  /**
   * The style argument is passed as the default style attribute, both to the superclass and when
   * reading AnimatedRatingBar attributes.
   */
  public AnimatedRatingBar(Context context, AttributeSet attrs, int style) {
    super(context, attrs, style);

    mAnimationResId = android.R.anim.fade_in;  // Default animation.

    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnimatedRatingBar, style, 0);

      // Index 0 is the first attribute of R.styleable.AnimatedRatingBar. Without it, the fade_in
      // default set above is kept.
      mAnimationResId = a.getResourceId(0, mAnimationResId);

      a.recycle();
    }

    // The view starts hidden and the rating starts at INVALID_RATING. The field alone would start
    // at 0, and then the first setRating(x, true) would not be seen as the first valid rating.
    setVisibility(INVISIBLE);  // We'll show ourselves when we're assigned a rating for the first time.
    setRating(INVALID_RATING);
  }

  public AnimatedRatingBar(Context context) {
    this(context, null, 0);
  }

  public AnimatedRatingBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Set the rating, possibly animating when the first rating is set.
   *
   * @param rating The rating to set. Can be {@link #INVALID_RATING} in which case this view will be hidden.
   * @param animate Whether to animate on the first rating.
   */
  public void setRating(float rating, boolean animate) {
    // Read before setRating() overwrites mRating, so the first change from INVALID_RATING to a
    // valid rating can be detected.
    final float previousRating = mRating;

    setRating(rating);

    // Only that first change shows and animates the view. If animate is false, visibility is left
    // as it is.
    if (animate && mRating != INVALID_RATING && previousRating == INVALID_RATING) {
      setVisibility(VISIBLE);

      Animation curveInAnim = AnimationUtils.loadAnimation(getContext(), mAnimationResId);
      startAnimation(curveInAnim);
    } else if (mRating == INVALID_RATING) {
      setVisibility(INVISIBLE);
    }
  }

  @Override
  public void setRating(float rating) {
    super.setRating(rating);
    // Keep the raw value. The superclass turns it into clamped progress, so getRating() would give
    // 0 rather than -1, and INVALID_RATING could no longer be detected.
    mRating = rating;
  }

}
