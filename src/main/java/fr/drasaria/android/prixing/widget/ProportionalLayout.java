package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout keeping a fixed height / width ratio. The side given exactly by the parent drives
 * the other one: for example, with a ratio of 1.43 an exact height of 286 px gives a width of
 * 200 px, and an exact width of 200 px gives a height of 286 px. The width drives when both or
 * neither are exact.
 */
public class ProportionalLayout extends FrameLayout {

    private float mRatio = 1f;

    public ProportionalLayout(Context context) {
        super(context);
    }

    public ProportionalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProportionalLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param ratio The height divided by the width
     */
    public void setRatio(float ratio) {
        if (mRatio != ratio) {
            mRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width;
        int height;
        if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
            width = (int) (height / mRatio + 0.5f);
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = (int) (width * mRatio + 0.5f);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
