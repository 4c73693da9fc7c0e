/*
 * Draws a grid over the whole view in the gauge color, with vertical lines every fifth of the
 * width and horizontal lines every third of the height.
 */
package fr.drasaria.beamy.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import fr.drasaria.beamy.R;

public final class TicketViewLayer extends View {
    private static final int NB_HORIZONTAL = 5;
    private static final int NB_VERTICAL = 3;

    private final Paint mPaint = new Paint();
    private final int mGaugeColor;

    public TicketViewLayer(Context context, AttributeSet set) {
        super(context, set);
        mGaugeColor = getResources().getColor(R.color.black);
    }

    @Override
    public void onDraw(Canvas c) {
        int w = c.getWidth();
        int h = c.getHeight();
        // Integer division: an 800x480 view gives lines at x = 0, 160, ..., 640 and y = 0, 160,
        // 320, none on the right or bottom edge.
        int dw = w / NB_HORIZONTAL;
        int dh = h / NB_VERTICAL;

        mPaint.setColor(mGaugeColor);
        for (int x=0; x < w;x+=dw) {
            c.drawLine(x, 0, x, h, mPaint);
        }
        for (int y=0; y < h;y+=dh) {
            c.drawLine(0, y, w, y, mPaint);
        }
    }
}
