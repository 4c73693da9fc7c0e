package fr.drasaria.android.prixing.widget;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import fr.drasaria.beamy.R;

/**
 * A "mixin" that provides common functionality for the controls that represent app menu items. This class is
 * not itself a control; the controls delegate a few methods to it.
 */
public final class AppMenuItemHelper {
  private final View mView;

  private final Paint mDividerPaint;

  private int mDividerHeight;

  /**
   * Build a new mixin helper associated with the specified view.
   *
   * @param view The view to which this helper is associated. The view is expected to call
   *             {@link #onDraw(Canvas)} from its own onDraw().
   * @param attrs See {@code View(Context, AttributeSet)}.
   * @param defaultStyleAttr See {@code View(Context, AttributeSet, int)}.
   */
  public AppMenuItemHelper(View view, AttributeSet attrs, int defaultStyleAttr) {
    mView = view;

    mDividerPaint = new Paint();
    mDividerPaint.setStyle(Paint.Style.FILL);

    TypedArray a = view.getContext().obtainStyledAttributes(
        attrs, R.styleable.AppMenuItem, defaultStyleAttr, 0);

    setDividerColor(a.getColor(0, Color.WHITE));
    // mDividerHeight starts at 0, so a zero height from the attributes leaves the view's padding
    // untouched. Any other value replaces the bottom padding.
    setDividerHeight(a.getDimensionPixelSize(1, 0));

    a.recycle();
  }

  /**
   * Set the height in pixels of the list divider. The bottom padding of the view is set to this height.
   *
   * @param dividerHeight The height of the divider line in pixels.
   */
  public void setDividerHeight(int dividerHeight) {
    if (mDividerHeight != dividerHeight) {
      mDividerHeight = dividerHeight;

      // Reserving the divider height as bottom padding keeps the content out of the strip where
      // onDraw() paints the divider.
      mView.setPadding(mView.getPaddingLeft(), mView.getPaddingTop(),
                       mView.getPaddingRight(), dividerHeight);
    }
  }

  /**
   * Set the divider color with which the divider line will be drawn.
   *
   * @param color The color to use to draw the divider line.
   */
  public void setDividerColor(int color) {
    if (mDividerPaint.getColor() != color) {
      mDividerPaint.setColor(color);

      mView.invalidate();
    }
  }

  public void onDraw(Canvas canvas) {
    if (mDividerHeight > 0) {
      // The divider covers the full width, ignoring horizontal padding, over the last
      // dividerHeight pixels. For example, a height of 60 with a divider of 2 fills rows 58 to 60.
      canvas.drawRect(0, mView.getHeight() - mDividerHeight, mView.getWidth(), mView.getHeight(),
                      mDividerPaint);
    }
  }

}
