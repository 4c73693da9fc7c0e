/*
 * Draws one line of text turned a quarter turn counterclockwise, so it reads from bottom to top.
 * The attribute constructor reads padding, text, color, size, style and shadow from the
 * VerticalLabelView styleable, and the setters update a shared TextPaint. onMeasure swaps the
 * text's width and height to size the view, and onDraw rotates the canvas to match. onDraw relies
 * on the ascent and text bounds that measuring stores.
 */
package fr.drasaria.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import fr.drasaria.R;

public class VerticalLabelView extends View {
	 
    private TextPaint mTextPaint;
    private String mText;
    private Rect mTextBounds = new Rect();
    private int mPaddingLeft = 3;
    private int mPaddingRight = 3;
    private int mPaddingTop = 3;
    private int mPaddingBottom = 3;
    private float mShadowDx;
    private float mShadowDy;
    private int mAscent;
    private float mShadowRadius;
 
    static final int DEFAULT_TEXT_COLOR = Color.BLACK;
    static final int DEFAULT_TEXT_SIZE = 15;
     
    public VerticalLabelView(Context context) {
        super(context);
        initTextView();
    }
     
    public VerticalLabelView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
 
        initTextView();
         
        float sdx = 0, sdy = 0, sradius = 0;
        int scolor = 0;
 
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.VerticalLabelView);
        // Each case number is a position in the styleable array: 0 to 3 are paddings, 4 is text, 5
        // color, 6 size, 7 style, 8 shadow color, and 9 to 11 are shadow dx, dy and radius.
        for ( int i  = 0; i < typedArray.getIndexCount(); i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
            	case 0:
            		mPaddingLeft = typedArray.getDimensionPixelOffset(attr, mPaddingLeft);
            		break;
            	case 1:
            		mPaddingRight = typedArray.getDimensionPixelOffset(attr, mPaddingRight);
            		break;
            	case 2:
            		mPaddingTop = typedArray.getDimensionPixelOffset(attr, mPaddingTop);
            		break;
            	case 3:
            		mPaddingBottom = typedArray.getDimensionPixelOffset(attr, mPaddingBottom);
            		break; 		        
                case 4:
                	setText(typedArray.getString(attr));
                    break;
                case 5:
                    setTextColor(typedArray.getColor(attr, DEFAULT_TEXT_COLOR));
                    break;
                case 6:
                    // Read as pixels, falling back to 15 pixels when unset.
                    setTextSize(typedArray.getDimensionPixelOffset(attr, DEFAULT_TEXT_SIZE));
                    break;
                case 7:
                	setTextStyle(typedArray.getString(attr));
                    break;
                case 8:
                	scolor = typedArray.getColor(attr, 0);
                    break;
                case 9:
                	sdx = typedArray.getFloat(attr, 0);
                    break;
                case 10:
                	sdy = typedArray.getFloat(attr, 0);
                    break;
                case 11:
                	sradius = typedArray.getFloat(attr, 0);
                    break;
            	default:
            		break;
            }
        }
        // A shadow is applied only when both offsets are positive; otherwise the color and radius
        // read above are dropped too.
        if (sdx > 0 && sdy > 0) {
            setShadowLayer(sradius, sdx, sdy, scolor);        	
        }
        // The attribute paddings, or 3 px each by default, become the view's padding, which
        // measuring and drawing read through getPadding*.
        setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        typedArray.recycle();
    }
     
    private final void initTextView() {
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
        mTextPaint.setColor(DEFAULT_TEXT_COLOR);
        // Centered alignment puts the middle of the text at the drawing origin that onDraw
        // computes.
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }
     
    public void setText(String text) {
        mText = text;
        // A text change alters the measured size, so layout is requested as well as a redraw; a
        // color change only needs the redraw.
        requestLayout();
        invalidate();
    }
     
    public void setTextSize(int size) {
        mTextPaint.setTextSize(size);
        requestLayout();
        invalidate();
    }
     
    public void setTextColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }
     
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        mTextPaint.setShadowLayer(radius, dx, dy, color);
        // The offsets and radius are kept so that measuring can add room for the shadow.
        mShadowRadius = radius;
        mShadowDx = dx;
        mShadowDy = dy;
        invalidate();
    }
     
    public void setTextStyle(String style) {
        // Only "italic" has an effect, by skewing the glyphs. Other values, including null, leave
        // the paint as it is, and nothing here removes an earlier skew.
        if ("italic".equals(style)) {
            mTextPaint.setTextSkewX(-0.25f);
        }
    }
     
    /**
     * Bounds are refreshed only when text is set; with null text the earlier bounds, empty at
     * first, are used.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mText != null) {
            mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
        }
        setMeasuredDimension(
                measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }
     
    /**
     * Because the text is rotated, width comes from the text's height plus 15 percent, top and
     * bottom padding and the vertical shadow. For bounds 40 wide by 12 high, padding 3 and no
     * shadow: 12*115/100 = 13, plus 6 gives 19.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if ( specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = mTextBounds.height()*115/100 + getPaddingTop() + getPaddingBottom() + (int)(mShadowDy+mShadowRadius);
            if ( specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
     
    /**
     * Height comes from the text's width plus left and right padding and the horizontal shadow: 40
     * + 6 = 46 for the same text, or 30 under an AT_MOST limit of 30. The ascent stored here is
     * read by onDraw.
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
 
        mAscent = (int) mTextPaint.ascent();
        if ( specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = mTextBounds.width() + getPaddingLeft() + getPaddingRight()+ (int)(mShadowDx+mShadowRadius);
            if ( specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
     
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
         
        // The rotation turns the text's up direction toward the left edge. The negative ascent
        // therefore places glyph tops paddingTop from the left edge, and the centered text's
        // midpoint sits paddingLeft plus half its width below the top.
        float text_horizontally_centered_origin_x = getPaddingLeft()+ mTextBounds.width()/2.0f;
        float text_horizontally_centered_origin_y = getPaddingTop()- mAscent;
 
        canvas.translate(text_horizontally_centered_origin_y, text_horizontally_centered_origin_x);
        canvas.rotate(-90);
        if (mText != null) {
            canvas.drawText(mText, 0, 0, mTextPaint);
        }
    }
}
