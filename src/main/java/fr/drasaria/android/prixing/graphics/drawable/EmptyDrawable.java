/*
 * Supplies a drawable that draws nothing but can be padded. A transparent inner drawable is
 * wrapped in an inset whose sizes are dimension resources chosen by an inset mode.
 * INSET_MODE_LIST_VIEW gives margin_large left and right, and every mode gives margin_none at top
 * and bottom.
 */
package fr.drasaria.android.prixing.graphics.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

import fr.drasaria.beamy.R;

public class EmptyDrawable extends InsetDrawable {
	
	public static final int INSET_MODE_NONE = 0;
	public static final int INSET_MODE_LIST_VIEW = 1;

	/**
	 * The helpers return resource ids, not pixels, and each id is resolved with
	 * getDimensionPixelSize. The horizontal value fills left and right, and the vertical value
	 * fills top and bottom.
	 */
	public EmptyDrawable(Context context, int insetMode) {
		super(new InnerEmptyDrawable(), 
				context.getResources().getDimensionPixelSize(insetHorizontalForMode(context, insetMode)), 
				context.getResources().getDimensionPixelSize(insetVerticalForMode(context, insetMode)), 
				context.getResources().getDimensionPixelSize(insetHorizontalForMode(context, insetMode)), 
				context.getResources().getDimensionPixelSize(insetVerticalForMode(context, insetMode)));
	}
	
	/**
	 * Any mode other than INSET_MODE_LIST_VIEW, including unknown values, falls back to
	 * margin_none. The context argument is not read.
	 */
	private static final int insetHorizontalForMode(Context context, int insetMode) {
		switch (insetMode) {
		case INSET_MODE_LIST_VIEW:
			return R.dimen.margin_large;
		default:
			return R.dimen.margin_none;
		}
	}
	
	/**
	 * Every mode, known or not, yields margin_none.
	 */
	private static final int insetVerticalForMode(Context context, int insetMode) {
		switch (insetMode) {
		case INSET_MODE_NONE:
		default:
			return R.dimen.margin_none;
		}
	}
	
	private static class InnerEmptyDrawable extends Drawable {

		@Override
		public void draw(Canvas canvas) {
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}
		
		@Override
		public int getOpacity() {
			// TRANSPARENT matches a draw method that paints nothing.
			return PixelFormat.TRANSPARENT;
		}
	}
}
