/*
 * Draws one line of text turned a quarter turn counter-clockwise, so it reads from bottom to top.
 * The constructors build a centered TextPaint, and the attribute constructor then applies text,
 * color, size, style, shadow and padding from XML through the same setters that callers use.
 * onMeasure stores the text's bounds in mTextBounds, and measureWidth and measureHeight read those
 * bounds with width and height swapped. onDraw reuses mTextBounds and the mAscent saved during
 * measuring, so drawing depends on a measure pass having run first.
 */
package fr.drasaria.beamy.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import fr.drasaria.beamy.R;

public class VerticalLabelView extends View {
    static final int DEFAULT_TEXT_SIZE = 15;
    static final int DEFAULT_TEXT_COLOR = 0xFF000000;

    private Rect mTextBounds = new Rect();
    private int mAscent;
    private float mShadowRadius;
    private float mShadowDx;
    private float mShadowDy;
    private String mText;
    private TextPaint mTextPaint;
    private int mPaddingTop;
    private int mPaddingLeft;
    private int mPaddingBottom;
    private int mPaddingRight;

    public VerticalLabelView(Context context){
        super(context);
        mPaddingTop = mPaddingBottom = mPaddingLeft = mPaddingRight = 3;
        initTextView();
        setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
    }

    public VerticalLabelView(Context context, AttributeSet attrs){
        super(context, attrs);
        initTextView();
        mPaddingTop = mPaddingBottom = mPaddingLeft = mPaddingRight = 3;
        TypedArray params = context.obtainStyledAttributes(attrs,
            fr.drasaria.beamy.R.styleable.VerticalLabelView);
        float shadowRadius = 0f;
        float shadowDx = 0f;
        float shadowDy = 0f;
        int shadowColor = 0;
        // getIndexCount counts only the attributes actually set, so unset ones keep their
        // defaults. The shadow values wait in locals until the loop ends, so setShadowLayer gets
        // all four values in one call.
        for (int i = 0; i < params.getIndexCount(); i++) {
            int index = params.getIndex(i);
            // indices into the VerticalLabelView styleable
            switch (index){
                case 11 :
                    String text = params.getString(index);
                    setText(text);
                    break;
                case 8:
                    int color = params.getColor(index, DEFAULT_TEXT_COLOR);
                    setTextColor(color);
                    break;
                case 9:
                    // The size is read as whole pixels and passed straight to the paint; 15 px is
                    // used when it is absent.
                    int textSize = params.getDimensionPixelOffset(index, DEFAULT_TEXT_SIZE);
                    setTextSize(textSize);
                    break;
                case 10:
                    setTextStyle(params.getString(index));
                    break;
                case 7:
                    shadowRadius = params.getFloat(index, 0f);
                    break;
                case 4:
                    shadowColor = params.getColor(index, 0);
                    break;
                case 5:
                    shadowDx = params.getFloat(index, 0f);
                    break;
                case 6:
                    shadowDy = params.getFloat(index, 0f);
                    break;
                case 0:
                    mPaddingBottom = params.getDimensionPixelOffset(index, mPaddingBottom);
                    break;
                case 1:
                    mPaddingLeft = params.getDimensionPixelOffset(index, mPaddingLeft);
                    break;
                case 2:
                    mPaddingRight = params.getDimensionPixelOffset(index, mPaddingRight);
                    break;
                case 3:
                    mPaddingTop = params.getDimensionPixelOffset(index, mPaddingTop);
                    break;
            }
        }
        // The shadow is applied only when both offsets are strictly positive, so a radius alone,
        // or any zero or negative offset, adds no shadow.
        if(shadowDx > 0 &&shadowDy > 0){
            setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
        }
        setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        // The TypedArray is released only after every value has been copied out, since it cannot
        // be read once recycled.
        params.recycle();
    }

    private final void initTextView() {
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
        mTextPaint.setColor(DEFAULT_TEXT_COLOR);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text){
        mText = text;
        requestLayout();
        invalidate();
    }

    public void setTextSize(int size){
        mTextPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color){
        mTextPaint.setColor(color);
        invalidate();
    }

    public void setShadowLayer(float radius, float dx, float dy, int color){
        mTextPaint.setShadowLayer(radius, dx, dy, color);
        mShadowRadius = radius;
        mShadowDx = dx;
        mShadowDy = dy;
        invalidate();
    }

    public void setTextStyle(String style){
        if("italic".equals(style)){
            // A negative skew slants the glyphs to look italic; any other style string leaves the
            // paint as it is.
            mTextPaint.setTextSkewX(-0.25f);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(mText != null){
            // With null text, mTextBounds keeps its last bounds (empty at first), so the size
            // comes only from padding and shadow.
            mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
        }
        setMeasuredDimension(measureWidth(widthMeasureSpec),measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);
        if(mode != View.MeasureSpec.EXACTLY){
            // Because the text is rotated, the width comes from the text's height plus 15%, with
            // top and bottom padding. For example, a height of 20 gives 23, plus padding 3 + 3 and
            // a shadow of dy 2 + radius 1, which is 32.
            int width = (mTextBounds.height() * 115 / 100) + getPaddingTop() + getPaddingBottom()
                + (int)(mShadowDy + mShadowRadius);
            if(mode == View.MeasureSpec.AT_MOST){
                return Math.min(width, size);
            }
            return width;
        }
        return size;
    }
    private int measureHeight(int measureSpec) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);
        // The ascent is negative, and onDraw subtracts it so that the baseline sits clear of the
        // top padding.
        mAscent = (int) mTextPaint.ascent();
        if(mode != View.MeasureSpec.EXACTLY){
            // The height comes from the text's width plus left and right padding and the
            // horizontal shadow; under AT_MOST it is capped at the parent's size.
            int height = mTextBounds.width() + getPaddingLeft() + getPaddingRight() +
                (int)(mShadowDx + mShadowRadius);
            if(mode == View.MeasureSpec.AT_MOST){
                return Math.min(height, size);
            }
            return height;
        }
        return size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float px = getPaddingLeft() + ((float)mTextBounds.width()/2);
        // After rotate(-90), the local x axis points up and local y points right. With paddingTop
        // 3 and ascent -14, the baseline lies at x = 17 and the glyphs reach left to about x = 3.
        // Center alignment puts the text's midpoint at y = px, for example 3 + 100/2 = 53 for a
        // 100 px run.
        canvas.translate(getPaddingTop()- mAscent, px);
        canvas.rotate(-90f);
        if(mText != null) {
            canvas.drawText(mText, 0, 0, mTextPaint);
        }
    }
}
