package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.drasaria.beamy.R;

/**
 * Vertical wrapper of a product page card: a section title on top of the card content declared in
 * the layout. The title uses the same header style as {@link HeadedItemView}.
 */
public class ProductItemWrapperView extends LinearLayout {

    private final TextView mSectionTitleView;

    public ProductItemWrapperView(Context context) {
        this(context, null);
    }

    public ProductItemWrapperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        // Added before the inflater adds the declared children, so the title always comes first.
        // It stays hidden until a title is set.
        mSectionTitleView = new TextView(context, null, R.attr.headedItemView_HeaderStyle);
        mSectionTitleView.setVisibility(View.GONE);
        addView(mSectionTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Sets the section title. Null or empty text hides it.
     */
    public void setSectionTitle(String title) {
        mSectionTitleView.setText(title);
        mSectionTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }
}
