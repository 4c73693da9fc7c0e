/*
 * Draws a vertical divider line centred in its bounds, sized to sit between pages. Its intrinsic
 * width reserves an extra-large margin on each side plus the divider itself. Colour and widths are
 * read from resources once, in the constructor.
 */
package fr.drasaria.android.prixing.graphics.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import fr.drasaria.beamy.R;

public class PageMarginDrawable extends Drawable {

	private final Paint mPaint = new Paint();
	private final int mDividerWidth;
	private final int mIntrinsicWidth;
	
	public PageMarginDrawable(Context context) {
		mPaint.setColor(context.getResources().getColor(R.color.divider));
        mDividerWidth = context.getResources().getDimensionPixelSize(R.dimen.divider_normal);
        // For example, a 16 px margin and a 1 px divider give 16×2+1 = 33 px.
        mIntrinsicWidth = context.getResources().getDimensionPixelSize(R.dimen.margin_extra_large) * 2
        		+ mDividerWidth;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
        // Nothing is drawn when the bounds are narrower than the divider or have no height.
        if (bounds.width() < mDividerWidth 
        		|| bounds.height() <= 0)
            return;
        // Shifting right by one halves the spare width to centre the line. Bounds 33 px wide with
        // a 1 px divider put left at bounds.left + 16.
        final int left = bounds.left + ((bounds.width() - 
        		mDividerWidth) >> 1);
        canvas.drawRect(left, bounds.top, left + mDividerWidth, bounds.bottom, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mIntrinsicWidth;
	}
	
	/**
	 * Alpha and colour filter changes are rejected with UnsupportedOperationException.
	 */
	@Override
	public void setAlpha(int alpha) {
		oops();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		oops();
	}
	
	private void oops() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getOpacity() {
		// TRANSLUCENT because only the divider strip is painted and the rest of the bounds stays
		// see-through.
		return PixelFormat.TRANSLUCENT;
	}
}
