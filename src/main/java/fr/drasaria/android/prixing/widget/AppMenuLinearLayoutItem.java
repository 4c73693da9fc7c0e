package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout "item" that is displayed in the app menu, with a divider drawn at its bottom.
 */
public class AppMenuLinearLayoutItem extends LinearLayout {
  /**
   * A "mixin" to implement a feature that would otherwise have to be implemented in multiple places.
   */
  private AppMenuItemHelper mHelper;

  public AppMenuLinearLayoutItem(Context context) {
    super(context);
    init(null, 0);
  }

  public AppMenuLinearLayoutItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs, 0);
  }

  /**
   * defStyle is always 0 here. When a non-zero divider height comes from the attributes, the
   * helper replaces any bottom padding set in the layout.
   */
  private void init(AttributeSet attrs, int defStyle) {
    mHelper = new AppMenuItemHelper(this, attrs, defStyle);
  }

  public void setDividerHeight(int dividerHeight) {
    mHelper.setDividerHeight(dividerHeight);
  }

  public void setDividerColor(int dividerColor) {
    mHelper.setDividerColor(dividerColor);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The divider is drawn after the layout's own drawing, so it is painted over the background.
    super.onDraw(canvas);

    mHelper.onDraw(canvas);
  }

}
