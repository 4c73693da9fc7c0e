/*
 * Stand-in for GreenDroid's PageIndicator: a row of dots, one per page, drawn with a Canvas, the
 * active one highlighted. Written from this app's calls, not the library's code.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one dot per page in a centred row, as circles or with a given drawable, and highlights
 * either only the active dot or every dot up to it. Unlike GreenDroid's PageIndicator, which takes
 * dot settings and gravity from styled XML attributes, this stub passes attrs and defStyle only to
 * View, so those settings come only from the setters, and the row is always centred.
 */
public class PageIndicator extends View {

    /**
     * Dot type 0: only the active dot is highlighted. Any other type highlights every dot up to
     * and including the active one.
     */
    private static final int DOT_TYPE_SINGLE = 0;

    private static final int COLOR_ACTIVE = 0xFFFFFFFF;
    private static final int COLOR_INACTIVE = 0x80FFFFFF;
    private static final int[] STATE_ACTIVE = {android.R.attr.state_selected};
    private static final int[] STATE_INACTIVE = {};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mDefaultDotSize;

    private int mDotCount;
    private int mActiveDot;
    private int mDotType = DOT_TYPE_SINGLE;
    private int mDotSpacing;
    private Drawable mDotDrawable;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float density = context.getResources().getDisplayMetrics().density;
        mDefaultDotSize = Math.round(6 * density);
        mDotSpacing = Math.round(4 * density);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setDotCount(int count) {
        if (count != mDotCount) {
            mDotCount = count;
            requestLayout();
            invalidate();
        }
    }

    public void setActiveDot(int index) {
        if (index != mActiveDot) {
            mActiveDot = index;
            invalidate();
        }
    }

    public void setDotType(int dotType) {
        if (dotType != mDotType) {
            mDotType = dotType;
            invalidate();
        }
    }

    /**
     * Dots are drawn with this drawable instead of circles; the active one gets the selected state.
     */
    public void setDotDrawable(Drawable dotDrawable) {
        mDotDrawable = dotDrawable;
        requestLayout();
        invalidate();
    }

    public void setDotSpacing(int dotSpacing) {
        mDotSpacing = dotSpacing;
        requestLayout();
        invalidate();
    }

    private int getDotWidth() {
        if (mDotDrawable != null && mDotDrawable.getIntrinsicWidth() > 0) {
            return mDotDrawable.getIntrinsicWidth();
        }
        return mDefaultDotSize;
    }

    private int getDotHeight() {
        if (mDotDrawable != null && mDotDrawable.getIntrinsicHeight() > 0) {
            return mDotDrawable.getIntrinsicHeight();
        }
        return mDefaultDotSize;
    }

    private boolean isHighlighted(int index) {
        return mDotType == DOT_TYPE_SINGLE ? index == mActiveDot : index <= mActiveDot;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        if (mDotCount > 0) {
            width += mDotCount * getDotWidth() + (mDotCount - 1) * mDotSpacing;
        }
        final int height = getPaddingTop() + getPaddingBottom() + getDotHeight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDotCount <= 0) {
            return;
        }
        final int dotWidth = getDotWidth();
        final int dotHeight = getDotHeight();
        final int contentWidth = mDotCount * dotWidth + (mDotCount - 1) * mDotSpacing;
        // The row is centered in the space left by the padding.
        int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2;
        final int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - dotHeight) / 2;

        for (int i = 0; i < mDotCount; i++) {
            final boolean highlighted = isHighlighted(i);
            if (mDotDrawable != null) {
                mDotDrawable.setState(highlighted ? STATE_ACTIVE : STATE_INACTIVE);
                mDotDrawable.setBounds(left, top, left + dotWidth, top + dotHeight);
                mDotDrawable.draw(canvas);
            } else {
                mPaint.setColor(highlighted ? COLOR_ACTIVE : COLOR_INACTIVE);
                canvas.drawCircle(left + dotWidth / 2f, top + dotHeight / 2f,
                        Math.min(dotWidth, dotHeight) / 2f, mPaint);
            }
            left += dotWidth + mDotSpacing;
        }
    }
}
