/*
 * Shows an empty-state placeholder made of up to four lazily created children: an image, a title,
 * a subtitle and an action button whose click is forwarded to an OnEmptyViewListener. Setters
 * create a child on its first non-empty value and mark it through its LayoutParams.isRequired
 * flag. An empty value only clears the flag, so the child stays attached. onMeasure picks a
 * vertical or horizontal arrangement, measures the required children in priority order, sets GONE
 * each part that is not required or does not fit, and caches the content size in fields. onLayout
 * then reads that orientation and those sizes to center the remaining children inside the padding.
 */
package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasaria.beamy.R;

/**
 * Only the four children held in fields are measured and positioned; any other child added to this
 * group is neither measured nor laid out by this class.
 */
public class EmptyView extends ViewGroup {

    /**
     * Orientation values accepted by setOrientation; AUTO defers the choice to onMeasure, which
     * compares the inner height and width on each pass.
     */
    public static final int AUTO = -1;
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /**
     * Share of the inner width given to the text column in horizontal mode, the image getting the
     * rest: 900 px of inner width gives the texts 600 px and the image 300 px.
     */
    private static final float DEFAULT_HORIZONTAL_TEXTS_WEIGHT = 2f / 3f;
    /**
     * Default for mMinimumImageScalingRatio: the image is shown only if two thirds of its natural
     * size still fits.
     */
    private static final float DEFAULT_MINIMUM_IMAGE_SCALING_RATIO = 2f / 3f;

    /**
     * Called from the action button's click listener, only when a listener has been set.
     */
    public interface OnEmptyViewListener {
        public void onActionClicked(EmptyView emptyView);
    }

    /**
     * Spacing separating subviews.
     */
    private int mSpacing;
    /**
     * {@link #HORIZONTAL}, {@link #VERTICAL} orientation of the children, or
     * {@link #AUTO} to fit the best orientation for the available space.
     */
    private int mOrientation;
    /**
     * Minimum scaling ratio of the image, when scaling is required to fit
     * the available space.
     */
    private float mMinimumImageScalingRatio;

    /**
     * Title text appearance style.
     *
     * @see #setTitleAppearance(int)
     */
    private int mTitleTextAppearance;
    /**
     * Subtitle text appearance style.
     *
     * @see #setSubtitleAppearance(int)
     */
    private int mSubtitleTextAppearance;
    /**
     * Action button text appearance style.
     *
     * @see #setActionAppearance(int)
     */
    private int mActionTextAppearance;

    /**
     * Orientation used by the last onMeasure, either HORIZONTAL or VERTICAL, never AUTO; onLayout
     * relies on it, so layout has to follow a measure pass.
     */
    private int mComputedOrientation;
    /**
     * Size of the visible content without padding, written by the measure methods and used by the
     * layout methods to center that box with Gravity.apply.
     */
    private int mContentWidth, mContentHeight;
    /**
     * Size of the text column, written only by measureHorizontal and read only by layoutHorizontal
     * to center the texts beside the image.
     */
    private int mTextsWidth, mTextsHeight;
    /**
     * May stay null, in which case action clicks do nothing.
     */
    private OnEmptyViewListener mOnEmptyViewListener;

    /**
     * The image of the empty view.
     *
     * @see #setImageResource(int)
     */
    private ImageView mImageView;
    /**
     * The title of the empty view.
     *
     * @see #setTitle(int)
     */
    private TextView mTitleView;
    /**
     * The subtitle explaining the empty view state.
     *
     * @see #setSubtitle(int)
     */
    private TextView mSubtitleView;
    /**
     * Optional action to fix the error.
     *
     * @see #setAction(int)
     */
    private Button mActionButton;

    // Used as temporary holders in onLayout.
    private final Rect mInRect = new Rect();
    private final Rect mOutRect = new Rect();
    /**
     * Reused list of children in stacking order for the layout loops, so onLayout allocates
     * nothing.
     */
    private final View[] mChildrenLayout = new View[4];

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // initialize has to run before the attributes are read, because the default values passed
        // to the TypedArray getters below come from the fields it sets.
        initialize(context);

        // The indices 0 to 7 address entries of the EmptyView styleable. Missing text attributes
        // give null and a missing image gives 0, which the setters treat as nothing to show, so no
        // child is created for them.
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.EmptyView, 0, 0);

        setAction(a.getString(0));
        setActionAppearance(a.getResourceId(1, mActionTextAppearance));
        setImageResource(a.getResourceId(2, 0));
        setMinimumImageScalingRatio(a.getFloat(3, mMinimumImageScalingRatio));
        setOrientation(a.getInteger(4, mOrientation));
        setSpacing(a.getDimensionPixelSize(5, 0));
        setSubtitle(a.getString(6));
        setTitle(a.getString(7));

        a.recycle();
    }

    /**
     * Sets the orientation and scaling defaults and the text appearances handed to children
     * created later.
     */
    private void initialize(Context context) {
        mTitleTextAppearance = R.style.Prixing_TextAppearance_EmptyError_Title;
        mSubtitleTextAppearance = R.style.Prixing_TextAppearance_EmptyError_Subtitle;
        mActionTextAppearance = R.style.Prixing_TextAppearance_EmptyError_Action;
        mOrientation = AUTO;
        mMinimumImageScalingRatio = DEFAULT_MINIMUM_IMAGE_SCALING_RATIO;
    }

    /**
     * Negative spacing becomes 0. The spacing goes between consecutive visible parts in both
     * orientations, and between image and text column in horizontal mode; only a changed value
     * triggers a new layout.
     */
    public void setSpacing(int spacing) {
        if (spacing < 0) spacing = 0;
        if (mSpacing != spacing) {
            mSpacing = spacing;
            requestLayout();
            invalidate();
        }
    }

    public int getSpacing() {
        return mSpacing;
    }

    /**
     * Any value other than AUTO, HORIZONTAL or VERTICAL falls back to AUTO; a new layout is
     * requested only when the stored value changes.
     */
    public void setOrientation(int orientation) {
        switch (orientation) {
        case AUTO:
        case HORIZONTAL:
        case VERTICAL:
            break;
        default:
            orientation = AUTO;
        }

        if (orientation != mOrientation) {
            mOrientation = orientation;
            requestLayout();
            invalidate();
        }
    }

    public int getOrientation() {
        return mOrientation;
    }

    /**
     * @param ratio
     *        value is clamped in the [0, 1] range
     */
    public void setMinimumImageScalingRatio(float ratio) {
        if (ratio < 0.0f) ratio = 0.0f;
        else if (ratio > 1.0f) ratio = 1.0f;

        // The ratio only decides whether the image is shown; once shown, the image is sized to the
        // space that is left, which can be smaller than this ratio allows.
        if (mMinimumImageScalingRatio != ratio) {
            mMinimumImageScalingRatio = ratio;
            requestLayout();
            invalidate();
        }
    }

    public float getMinimumImageScalingRatio() {
        return mMinimumImageScalingRatio;
    }

    /**
     * A resource id of 0 becomes null, which hides the title.
     */
    public void setTitle(int resId) {
        setTitle(getSafeString(resId));
    }

    /**
     * Non-empty text creates the title view if needed and marks it required. Empty or null text
     * only clears the flag: the view keeps its old text, so getTitle still returns it, and the
     * next measure pass sets the view GONE.
     */
    public void setTitle(CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            ensureTitleView();
            mTitleView.setText(text);
            setRequiredFlag(mTitleView, true);
        } else if (mTitleView != null) {
            setRequiredFlag(mTitleView, false);
        }
    }

    public CharSequence getTitle() {
        return mTitleView == null ? null : mTitleView.getText();
    }

    /**
     * The appearance is stored for a title view created later and applied at once to an existing
     * one.
     */
    public void setTitleAppearance(int appearance) {
        mTitleTextAppearance = appearance;
        if (mTitleView != null) {
            mTitleView.setTextAppearance(getContext(), appearance);
        }
    }

    public void setSubtitle(int resId) {
        setSubtitle(getSafeString(resId));
    }

    /**
     * Same rules as setTitle: empty text only clears the required flag, leaving the view attached
     * and hidden at the next measure.
     */
    public void setSubtitle(CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            ensureSubtitleView();
            mSubtitleView.setText(text);
            setRequiredFlag(mSubtitleView, true);
        } else if (mSubtitleView != null) {
            setRequiredFlag(mSubtitleView, false);
        }
    }

    public CharSequence getSubtitle() {
        return mSubtitleView == null ? null : mSubtitleView.getText();
    }

    public void setSubtitleAppearance(int appearance) {
        mSubtitleTextAppearance = appearance;
        if (mSubtitleView != null) {
            mSubtitleView.setTextAppearance(getContext(), appearance);
        }
    }

    /**
     * Resource 0 hides the image by clearing its flag; the ImageView keeps its current drawable.
     */
    public void setImageResource(int resId) {
        if (resId != 0) {
            ensureImageView();
            mImageView.setImageResource(resId);
            setRequiredFlag(mImageView, true);
        } else if (mImageView != null) {
            setRequiredFlag(mImageView, false);
        }
    }

    public void setAction(int resId) {
        setAction(getSafeString(resId));
    }

    public void setAction(CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            ensureActionButton();
            mActionButton.setText(text);
            setRequiredFlag(mActionButton, true);
            // This VISIBLE state holds only until the next measure pass, which sets visibility
            // again from the required flag and the space available.
            mActionButton.setVisibility(View.VISIBLE);
        } else if (mActionButton != null) {
            setRequiredFlag(mActionButton, false);
        }
    }

    public CharSequence getAction() {
        return mActionButton == null ? null : mActionButton.getText();
    }

    /**
     * Stored for a button created later and applied at once to an existing one.
     */
    public void setActionAppearance(int appearance) {
        mActionTextAppearance = appearance;
        if (mActionButton != null) {
            mActionButton.setTextAppearance(getContext(), appearance);
        }
    }

    /**
     * Passes 0 for the action, which hides any action set before.
     */
    public void setSpecs(int titleResId, int subtitleResId, int imageResId) {
        setSpecs(titleResId, subtitleResId, imageResId, 0);
    }

    /**
     * Ids of 0 become null, so each missing part is hidden rather than left unchanged.
     */
    public void setSpecs(int titleResId, int subtitleResId, int imageResId, int actionResId) {
        setSpecs(
                getSafeString(titleResId),
                getSafeString(subtitleResId),
                imageResId,
                getSafeString(actionResId));
    }

    public void setSpecs(CharSequence title, CharSequence subtitle, int imageResId) {
        // Passes a null action, hiding any action button set before.
        setSpecs(title, subtitle, imageResId, null);
    }

    public void setSpecs(CharSequence title, CharSequence subtitle,
            int imageResId, CharSequence action) {
        // Applies all four parts in one call; null text or image 0 hides the matching part.
        setTitle(title);
        setSubtitle(subtitle);
        setImageResource(imageResId);
        setAction(action);
    }

    public void setOnEmptyViewListener(OnEmptyViewListener listener) {
        // The listener is read at click time, so it can be set before or after the action button
        // exists.
        mOnEmptyViewListener = listener;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Gives children inflated with attributes the EmptyView.LayoutParams type.
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        // Rejecting other params makes ViewGroup convert them through
        // generateLayoutParams(ViewGroup.LayoutParams), so the casts to LayoutParams in the
        // measure methods and setRequiredFlag hold.
        return params instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return new LayoutParams(params);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Used by addView for the children built in the ensure methods, which carry no params; the
        // new params start with isRequired false, so a child stays hidden until a setter marks it.
        return new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Determine whether horizontal or vertical orientation best suit to
        // layout the content with a non-null area.
        mComputedOrientation = mOrientation;
        // Only AUTO needs a decision; a fixed orientation is used as is.
        if (mComputedOrientation == AUTO) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            // Padding is removed so the comparison is made on the inner area.
            widthSize -= getPaddingLeft() + getPaddingRight();
            heightSize -= getPaddingTop() + getPaddingBottom();

            // Default to vertical orientation.
            mComputedOrientation = VERTICAL;

            // With an unspecified dimension or a zero inner width no ratio can be taken, so the
            // vertical default stays.
            if (widthMode != MeasureSpec.UNSPECIFIED
                    && heightMode != MeasureSpec.UNSPECIFIED
                    && widthSize != 0) {
                // The vertical orientation is more suitable when the empty
                // view height exceeds its width.
                if ((heightSize / widthSize) < 1) {
                    // Integer division makes the test true only when the inner height is below the
                    // width: 800 wide and 480 high gives 480 / 800 = 0 and goes horizontal, while
                    // 480 wide and 800 high gives 1 and stays vertical.
                    mComputedOrientation = HORIZONTAL;
                }
            }
        }

        if (mComputedOrientation == VERTICAL) {
            measureVertical(widthMeasureSpec, heightMeasureSpec);
        } else {
            measureHorizontal(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Stacks parts in priority order title, action, subtitle, image, adding each only if the
     * running height plus its height, and the spacing before it when something is already placed,
     * stays strictly below the inner height. The first text part that does not fit sets
     * limitReached, which hides each later part even if it would be smaller. The content size is
     * kept without padding for layoutVertical, then resolved against the specs with padding added.
     */
    private void measureVertical(int widthMeasureSpec, int heightMeasureSpec) {
        boolean required;
        int contentWidth;
        int contentHeight;
        // MAX_VALUE marks an unbounded dimension, so the fit tests pass when the spec is
        // UNSPECIFIED.
        int widthSize = Integer.MAX_VALUE;
        int heightSize = Integer.MAX_VALUE;

        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            widthSize = MeasureSpec.getSize(widthMeasureSpec);
            widthSize -= getPaddingLeft() + getPaddingRight();
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            heightSize = MeasureSpec.getSize(heightMeasureSpec);
            heightSize -= getPaddingTop() + getPaddingBottom();
        }

        contentWidth = contentHeight = 0;
        boolean hasPrevious = false;
        boolean limitReached = false;

        if (mTitleView != null) {
            required = ((LayoutParams) mTitleView.getLayoutParams()).isRequired;
            if (required) {
                // Set the text maximum width to the given width.
                measureChild(mTitleView, widthMeasureSpec, heightMeasureSpec);
                final int titleHeight = mTitleView.getMeasuredHeight();
                // The test is strict: with 100 px of inner height a 100 px title does not fit and
                // is hidden, and limitReached then hides everything after it.
                if (contentHeight + titleHeight < heightSize) {
                    contentWidth = Math.max(contentWidth, mTitleView.getMeasuredWidth());
                    contentHeight += titleHeight;
                    hasPrevious = true;
                    mTitleView.setVisibility(View.VISIBLE);
                } else {
                    mTitleView.setVisibility(View.GONE);
                    limitReached = true;
                }
            } else {
                mTitleView.setVisibility(View.GONE);
            }
        }

        if (mActionButton != null) {
            required = ((LayoutParams) mActionButton.getLayoutParams()).isRequired;
            // A part that is not required, or comes after an overflow, is set GONE so
            // layoutVertical skips it.
            if (required && !limitReached) {
                measureChild(mActionButton, widthMeasureSpec, heightMeasureSpec);
                final int actionHeight =
                        mActionButton.getMeasuredHeight() + (hasPrevious ? mSpacing : 0);
                if (contentHeight + actionHeight < heightSize) {
                    contentWidth = Math.max(contentWidth, mActionButton.getMeasuredWidth());
                    contentHeight += actionHeight;
                    hasPrevious = true;
                    mActionButton.setVisibility(View.VISIBLE);
                } else {
                    mActionButton.setVisibility(View.GONE);
                    limitReached = true;
                }
            } else {
                mActionButton.setVisibility(View.GONE);
            }
        }

        if (mSubtitleView != null) {
            required = ((LayoutParams) mSubtitleView.getLayoutParams()).isRequired;
            if (required && !limitReached) {
                measureChild(mSubtitleView, widthMeasureSpec, heightMeasureSpec);
                final int subtitleHeight =
                        mSubtitleView.getMeasuredHeight() + (hasPrevious ? mSpacing : 0);
                if (contentHeight + subtitleHeight < heightSize) {
                    contentWidth = Math.max(contentWidth, mSubtitleView.getMeasuredWidth());
                    contentHeight += subtitleHeight;
                    hasPrevious = true;
                    mSubtitleView.setVisibility(View.VISIBLE);
                } else {
                    mSubtitleView.setVisibility(View.GONE);
                    limitReached = true;
                }
            } else {
                mSubtitleView.setVisibility(View.GONE);
            }
        }

        if (mImageView != null) {
            required = ((LayoutParams) mImageView.getLayoutParams()).isRequired;
            if (required && !limitReached) {
                // Measure the image with no constraints to determine its
                // natural size.
                measureChild(mImageView,
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                // The image needs spacing above it only if some text is already placed.
                final int spacing = (hasPrevious ? mSpacing : 0);
                boolean fits;
                // The fit test uses the image shrunk to the minimum ratio. Example with ratio 2/3,
                // spacing 16, a 300x300 image, a 400x500 inner area and 200 px already used: width
                // limit 200 < 400, height limit 200 + 16 = 216, and 200 + 216 < 500, so the image
                // fits.
                int imageWidthLimit = (int) (mImageView.getMeasuredWidth() *
                        mMinimumImageScalingRatio);
                int imageHeightLimit = (int) (mImageView.getMeasuredHeight() *
                        mMinimumImageScalingRatio + spacing);
                fits = (imageWidthLimit < widthSize && (contentHeight + imageHeightLimit < heightSize));

                if (fits) {
                    // Resize the image to scale down if it does not fit in the
                    // available height.
                    final int allowedHeight =
                            Math.min(mImageView.getMeasuredHeight(), heightSize - contentHeight - spacing);
                    // Width is forced to the natural width capped by the inner width, height is
                    // capped by what is left; continuing the example, allowedHeight is min(300,
                    // 500 - 200 - 16) = 284 and the content height reaches 500.
                    mImageView.measure(
                            MeasureSpec.makeMeasureSpec(
                                    Math.min(mImageView.getMeasuredWidth(), widthSize),
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    allowedHeight,
                                    MeasureSpec.AT_MOST));

                    contentWidth = Math.max(contentWidth, mImageView.getMeasuredWidth());
                    contentHeight += allowedHeight + spacing;
                    mImageView.setVisibility(View.VISIBLE);
                } else {
                    mImageView.setVisibility(View.GONE);
                }
            } else {
                mImageView.setVisibility(View.GONE);
            }
        }

        // Stored without padding: layoutVertical centers a box of this size inside the padded
        // area.
        mContentWidth = contentWidth;
        mContentHeight = contentHeight;

        contentWidth += getPaddingLeft() + getPaddingRight();
        contentHeight += getPaddingTop() + getPaddingBottom();

        // resolveSize keeps the desired size under UNSPECIFIED, caps it under AT_MOST and takes
        // the spec size under EXACTLY.
        setMeasuredDimension(
                resolveSize(contentWidth, widthMeasureSpec),
                resolveSize(contentHeight, heightMeasureSpec));
    }

    /**
     * Places the image in a left column and stacks title, action and subtitle in a text column.
     * The image is measured first against one third of the inner width; the texts then get two
     * thirds, or the full inner width when no image is placed. Content width is texts plus image
     * plus one spacing between them, and content height is the taller of the two columns.
     */
    private void measureHorizontal(int widthMeasureSpec, int heightMeasureSpec) {
        boolean required;
        boolean hasPrevious;
        int widthSize = Integer.MAX_VALUE;
        int heightSize = Integer.MAX_VALUE;
        int textAreaWidth = Integer.MAX_VALUE;

        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            widthSize = MeasureSpec.getSize(widthMeasureSpec);
            widthSize -= getPaddingLeft() + getPaddingRight();
            textAreaWidth = (int) (widthSize * DEFAULT_HORIZONTAL_TEXTS_WEIGHT);
            widthSize = widthSize - textAreaWidth;
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            heightSize = MeasureSpec.getSize(heightMeasureSpec);
            heightSize -= getPaddingTop() + getPaddingBottom();
        }

        int imageWidth = 0;
        int imageHeight = 0;

        if (mImageView != null) {
            required = ((LayoutParams) mImageView.getLayoutParams()).isRequired;
            if (required) {
                // Measure the image with no constraints to determine its
                // natural size.
                measureChild(mImageView,
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                int imageWidthLimit = (int) (mImageView.getMeasuredWidth() *
                        mMinimumImageScalingRatio);
                int imageHeightLimit = (int) (mImageView.getMeasuredHeight() *
                        mMinimumImageScalingRatio);
                // Here the spacing is added to the width, as it separates the image from the
                // texts. With 300 px for the image, a 360 px wide image at ratio 2/3 has width
                // limit 240, and 240 + 16 < 300 fits; it is then measured at min(360, 300) = 300.
                boolean fits = (imageWidthLimit + mSpacing) < widthSize && imageHeightLimit < heightSize;

                if (fits) {
                    // Resize the image to scale down if it does not fit in the
                    // available space.
                    imageWidth = Math.min(mImageView.getMeasuredWidth(), widthSize);
                    imageHeight = Math.min(mImageView.getMeasuredHeight(), heightSize);
                    // Both dimensions are EXACTLY the capped sizes; the FIT_CENTER scale type set
                    // in ensureImageView scales the drawable inside them keeping its aspect ratio.
                    mImageView.measure(
                            MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
                    mImageView.setVisibility(View.VISIBLE);
                } else {
                    mImageView.setVisibility(View.GONE);
                }
            } else {
                mImageView.setVisibility(View.GONE);
            }
        }

        // Without an image, the texts take the whole width.
        widthSize = textAreaWidth;
        // imageWidth stays 0 when the image is absent, not required or too large, so the texts
        // then get the full inner width.
        if (imageWidth == 0) {
            widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        }

        int textHeight = 0;
        int textWidth = 0;
        boolean limitReached = false;
        hasPrevious = false;

        if (mTitleView != null) {
            required = ((LayoutParams) mTitleView.getLayoutParams()).isRequired;
            if (required) {
                // Set the text maximum width to the given width.
                mTitleView.measure(
                        MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));

                final int titleHeight = mTitleView.getMeasuredHeight();
                // Same strict fit test as in measureVertical, but against the column height; the
                // AT_MOST width lets long titles wrap within the text column.
                if (textHeight + titleHeight < heightSize) {
                    textWidth = Math.max(textWidth, mTitleView.getMeasuredWidth());
                    textHeight += titleHeight;
                    hasPrevious = true;
                    mTitleView.setVisibility(View.VISIBLE);
                } else {
                    mTitleView.setVisibility(View.GONE);
                    limitReached = true;
                }
            } else {
                mTitleView.setVisibility(View.GONE);
            }
        }

        if (mActionButton != null) {
            required = ((LayoutParams) mActionButton.getLayoutParams()).isRequired;
            if (required && !limitReached) {
                // Set the text maximum width to the given width.
                mActionButton.measure(
                        MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));

                // Spacing goes above the action only when the title is shown.
                final int actionHeight =
                        mActionButton.getMeasuredHeight() +
                        (hasPrevious ? mSpacing : 0);
                if (textHeight + actionHeight < heightSize) {
                    textWidth = Math.max(textWidth, mActionButton.getMeasuredWidth());
                    textHeight += actionHeight;
                    hasPrevious = true;
                    mActionButton.setVisibility(View.VISIBLE);
                } else {
                    mActionButton.setVisibility(View.GONE);
                    limitReached = true;
                }
            } else {
                mActionButton.setVisibility(View.GONE);
            }
        }

        if (mSubtitleView != null) {
            required = ((LayoutParams) mSubtitleView.getLayoutParams()).isRequired;
            if (required && !limitReached) {
                // Set the text maximum width to the given width.
                mSubtitleView.measure(
                        MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));

                final int subtitleHeight =
                        mSubtitleView.getMeasuredHeight() +
                        (hasPrevious ? mSpacing : 0);
                // The subtitle is the last text part, so an overflow here hides only itself.
                if (textHeight + subtitleHeight < heightSize) {
                    textWidth = Math.max(textWidth, mSubtitleView.getMeasuredWidth());
                    textHeight += subtitleHeight;
                    mSubtitleView.setVisibility(View.VISIBLE);
                } else {
                    mSubtitleView.setVisibility(View.GONE);
                }
            } else {
                mSubtitleView.setVisibility(View.GONE);
            }
        }

        // Kept for layoutHorizontal, which centers the text column on its own size rather than on
        // the whole content size.
        mTextsWidth = textWidth;
        mTextsHeight = textHeight;

        // Example: texts 400 wide, an image 200 wide and spacing 16 give 616; without an image the
        // content width is just 400.
        mContentWidth = textWidth + imageWidth + (imageWidth > 0 ? mSpacing : 0);
        mContentHeight = Math.max(textHeight, imageHeight);

        int contentWidth = mContentWidth + getPaddingLeft() + getPaddingRight();
        int contentHeight = mContentHeight + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(
                resolveSize(contentWidth, widthMeasureSpec),
                resolveSize(contentHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // mComputedOrientation comes from the last measure, so AUTO is never seen here.
        if (mComputedOrientation == HORIZONTAL) {
            layoutHorizontal(changed, left, top, right, bottom);
        } else {
            layoutVertical(changed, left, top, right, bottom);
        }
    }

    /**
     * Centers the content box inside the padded area, then stacks the visible children from its
     * top as image, title, subtitle, action, each centered horizontally in the box and followed by
     * one spacing. This order differs from the measure priority, which only decides which parts
     * remain; the gaps still match the measured height, since both count one spacing between
     * consecutive visible parts.
     */
    private void layoutVertical(boolean changed, int left, int top, int right, int bottom) {
        mInRect.set(
                getPaddingLeft(), getPaddingTop(),
                right - left - getPaddingRight(), bottom - top - getPaddingBottom());
        // Gravity.apply writes into mOutRect a rect of the content size centered in mInRect,
        // giving the content box's top-left corner.
        Gravity.apply(Gravity.CENTER, mContentWidth, mContentHeight, mInRect, mOutRect);

        int leftPos = mOutRect.left;
        int topPos = mOutRect.top;
        int childWidth, childHeight;

        mChildrenLayout[0] = mImageView;
        mChildrenLayout[1] = mTitleView;
        mChildrenLayout[2] = mSubtitleView;
        mChildrenLayout[3] = mActionButton;

        for (View c : mChildrenLayout) {
            // Null slots are children never created; GONE ones were dropped by the measure pass.
            if (c == null || c.getVisibility() == GONE) {
                continue;
            }

            childWidth = c.getMeasuredWidth();
            childHeight = c.getMeasuredHeight();

            // Example: a 400 px wide box and a 240 px wide child give an offset of 80 px from the
            // box's left edge.
            int alignCenterLeft = leftPos + (mOutRect.width() - childWidth) / 2;
            c.layout(alignCenterLeft, topPos, alignCenterLeft + childWidth, topPos + childHeight);
            topPos += childHeight + mSpacing;
        }
    }

    /**
     * Puts the image at the left of the content box, centered vertically, and the text column
     * right after it, its stack centered vertically in the box.
     */
    private void layoutHorizontal(boolean changed, int left, int top, int right, int bottom) {
        mInRect.set(
                getPaddingLeft(), getPaddingTop(),
                right - left - getPaddingRight(), bottom - top - getPaddingBottom());
        Gravity.apply(Gravity.CENTER, mContentWidth, mContentHeight, mInRect, mOutRect);

        int leftPos = mOutRect.left;
        int topPos = mOutRect.top;
        int childWidth, childHeight;
        int topForCenteredElements;

        // Midline of the content box: with a 300 px content height and a 200 px image, the image
        // top sits 150 - 100 = 50 px below the box top.
        topForCenteredElements = topPos + mContentHeight / 2;

        // Layout the icon view to the left of the texts, they are centered
        // between each other (title, subtitle, actionButton) and themselves the
        // content is also centered.
        if (mImageView != null && mImageView.getVisibility() != GONE) {
            int imageTop = topForCenteredElements - mImageView.getMeasuredHeight() / 2;
            childWidth = mImageView.getMeasuredWidth();
            childHeight = mImageView.getMeasuredHeight();
            mImageView.layout(leftPos, imageTop, leftPos + childWidth, imageTop + childHeight);
            // The texts start one spacing to the right of the image, matching the spacing counted
            // in mContentWidth.
            leftPos += childWidth + mSpacing;
        }

        // Centers the text stack vertically: 300 px of content and 180 px of texts put the first
        // text 60 px below the box top.
        int textTop = mOutRect.top + (mContentHeight - mTextsHeight) / 2;

        // The texts stack as title, subtitle, action; the measure order title, action, subtitle
        // only decided which of them fit.
        mChildrenLayout[0] = mTitleView;
        mChildrenLayout[1] = mSubtitleView;
        mChildrenLayout[2] = mActionButton;
        // layoutVertical leaves the action button in this slot; without clearing it, that child
        // would be positioned twice.
        mChildrenLayout[3] = null;

        for (View c : mChildrenLayout) {
            if (c == null || c.getVisibility() == GONE) {
                continue;
            }

            childWidth = c.getMeasuredWidth();
            childHeight = c.getMeasuredHeight();

            // Each text is centered within the text column's width, not the whole box.
            int alignCenterLeft = leftPos + (mTextsWidth - childWidth) / 2;
            c.layout(alignCenterLeft, textTop, alignCenterLeft + childWidth, textTop + childHeight);
            textTop += childHeight + mSpacing;
        }
    }

    private CharSequence getSafeString(int resId) {
        // Resource id 0 maps to null, which the text setters treat as a request to hide the part.
        return resId == 0 ? null : getContext().getString(resId);
    }

    /**
     * Creates the title once, with centered gravity and the current title appearance, and adds it
     * as a child; later calls reuse it.
     */
    private void ensureTitleView() {
        if (mTitleView != null) {
            return;
        }
        mTitleView = new TextView(getContext());
        mTitleView.setGravity(Gravity.CENTER);
        mTitleView.setTextAppearance(getContext(), mTitleTextAppearance);
        addView(mTitleView);
    }

    /**
     * Besides creating the button once, wires its click to mOnEmptyViewListener, which is read
     * only when the click happens.
     */
    private void ensureActionButton() {
        if (mActionButton != null) {
            return;
        }
        mActionButton = new Button(getContext());
        mActionButton.setGravity(Gravity.CENTER);
        mActionButton.setTextAppearance(getContext(), mActionTextAppearance);
        mActionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnEmptyViewListener != null) {
                    mOnEmptyViewListener.onActionClicked(EmptyView.this);
                }
            }
        });
        addView(mActionButton);
    }

    /**
     * Creates the subtitle once with centered gravity and the current subtitle appearance.
     */
    private void ensureSubtitleView() {
        if (mSubtitleView != null) {
            return;
        }
        mSubtitleView = new TextView(getContext());
        mSubtitleView.setGravity(Gravity.CENTER);
        mSubtitleView.setTextAppearance(getContext(), mSubtitleTextAppearance);
        addView(mSubtitleView);
    }

    /**
     * FIT_CENTER lets the measure methods give the view a size below the drawable's natural size
     * while the drawable keeps its aspect ratio.
     */
    private void ensureImageView() {
        if (mImageView != null) {
            return;
        }
        mImageView = new ImageView(getContext());
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView);
    }

    /**
     * Expects the child to carry EmptyView.LayoutParams, which holds for the children added
     * through the ensure methods; changing the flag alone does not request a layout.
     */
    private static void setRequiredFlag(View v, boolean required) {
        ((LayoutParams) v.getLayoutParams()).isRequired = required;
    }

    /**
     * Adds the isRequired flag that the setters write and the measure methods read to decide which
     * children to show.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * Whether this child view is required to be displayed or not.
         *
         * Not expected to be modified manually.
         */
        private boolean isRequired;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

}
