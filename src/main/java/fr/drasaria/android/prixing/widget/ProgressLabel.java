package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * An indeterminate progress wheel followed by an optional label. The two children are created
 * here, so the layout declares this view without children.
 */
public class ProgressLabel extends LinearLayout {

    private static final int LABEL_MARGIN = 8;

    private final TextView mLabelView;

    public ProgressLabel(Context context) {
        this(context, null);
    }

    public ProgressLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mLabelView = new TextView(context);
        final LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 8 dp between the wheel and the text, rounded to the nearest pixel.
        labelParams.leftMargin = (int) (getResources().getDisplayMetrics().density * LABEL_MARGIN + 0.5f);
        mLabelView.setVisibility(View.GONE);
        addView(mLabelView, labelParams);
    }

    /**
     * Sets the label. Null or empty text hides it, leaving the wheel alone.
     */
    public void setText(CharSequence text) {
        mLabelView.setText(text);
        mLabelView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
