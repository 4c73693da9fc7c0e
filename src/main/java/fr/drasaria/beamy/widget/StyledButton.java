/*
 * A flat button: a white text label from a string resource inside a black frame one pixel wide.
 * Only the constructor that takes a text id builds this content and sets mContext. The other
 * constructors leave an empty FrameLayout.
 */
package fr.drasaria.beamy.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.drasaria.beamy.R;

public class StyledButton extends FrameLayout {

    private Context mContext;

    public StyledButton(Context context) {
        this(context, null, 0);
    }

    public StyledButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyledButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds the black frame and the white label; mContext is only set here.
     */
    public StyledButton(Context context, int textId) {
        this(context, null, 0);

        mContext = context;

        this.setBackgroundColor(mContext.getResources().getColor(R.color.black));
        // The 1-pixel padding lets the black background show around the white label as a frame.
        this.setPadding(1, 1, 1, 1);
        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        TextView label = new TextView(mContext);
        label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        label.setBackgroundColor(Color.WHITE);
        label.setTextColor(mContext.getResources().getColor(R.color.black));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        label.setPadding(5, 5, 5, 5);
        label.setText(mContext.getResources().getString(textId));

        this.addView(label);
    }

}
