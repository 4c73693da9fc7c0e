/*
 * Adds a long-press tooltip to a title bar button: pressing and holding shows its content
 * description in a short toast placed near the button. A button with no description leaves the
 * long press unhandled.
 */
package fr.drasaria.android.prixing.widget.titlebar;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/**
 * Used to represent a button in the TitleBar.
 */
class TitleBarImageButton extends Button {


    public TitleBarImageButton(Context context) {
        super(context);
        init();
    }

    public TitleBarImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TitleBarImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnLongClickListener(mOnLongClickListener);
    }

    private OnLongClickListener mOnLongClickListener = new OnLongClickListener() {

        private static final int INDEX_Y = 1;
        private static final int INDEX_X = 0;
        private final int[] mLocationOnScreen = new int[2];
        private final Rect mVisibleFrame = new Rect();

        @Override
        public boolean onLongClick(View v) {
            final CharSequence contentDescription = getContentDescription();
            if (TextUtils.isEmpty(contentDescription)) {
                // Returning false leaves the long press unconsumed, so no toast appears.
                return false;
            }

            // Window coordinates of the view's top-left corner; index 0 is x and index 1 is y.
            v.getLocationInWindow(mLocationOnScreen);
            getWindowVisibleDisplayFrame(mVisibleFrame);

            // A view in the upper half of the visible frame gets its toast
            // right below it; otherwise the toast is shown at the bottom.
            final int barHeight = mVisibleFrame.top;
            final int viewHeight = v.getHeight();
            final int viewWidth = v.getWidth();
            // Vertical center of the view, compared with the center of the visible frame to choose
            // the toast position.
            final int midy = mLocationOnScreen[INDEX_Y] + viewHeight / 2;
            final int screenWidth = getResources().getDisplayMetrics().widthPixels;

            final Toast toast = Toast.makeText(getContext(), contentDescription, Toast.LENGTH_SHORT);
            if (midy < mVisibleFrame.centerY()) {
                // With RIGHT gravity the x offset counts from the right edge, so the toast's right
                // edge lands on the view's center: a 480 px wide screen and a 60 px view at x 400
                // give 480 - 400 - 30 = 50. The y offset is the view's bottom minus the visible
                // frame top.
                toast.setGravity(Gravity.TOP | Gravity.RIGHT, screenWidth
                        - mLocationOnScreen[INDEX_X] - viewWidth / 2, mLocationOnScreen[INDEX_Y]
                        + viewHeight - barHeight);
            } else {
                toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, viewHeight);
            }
            toast.show();
            // Returning true consumes the long press once the toast is shown.
            return true;
        }
    };
}
