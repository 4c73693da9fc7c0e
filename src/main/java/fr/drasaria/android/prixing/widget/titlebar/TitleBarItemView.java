package fr.drasaria.android.prixing.widget.titlebar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import fr.drasaria.beamy.R;

/**
 * The actual item view that is added to the {@link TitleBarView} for each
 * {@link TitleBarItem} that is programmed to show as action.
 */
public class TitleBarItemView extends FrameLayout {
    private TitleBarImageButton mImageButton;
    private ProgressBar mProgressBar;
    /**
     * This flag is read when setContentDescription and setImageDrawable are called. Changing it
     * later does not redo what those calls already did.
     */
    private boolean showAsText = false;

    public TitleBarItemView(Context context) {
        super(context);
        init(context);
    }

    public TitleBarItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TitleBarItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mImageButton = new TitleBarImageButton(context);
        mImageButton.setBackgroundResource(R.drawable.tb_item_background);
        mImageButton.setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mImageButton.setLayoutParams(layoutParams);
        addView(mImageButton);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner button is enabled or disabled. The frame's own enabled state is left
        // unchanged because super is not called.
        mImageButton.setEnabled(enabled);
    }

    public void showAsText(boolean show) {
        this.showAsText = show;
    }

    @Override
    public void setOnClickListener(final View.OnClickListener l) {
        if (l == null) {
            mImageButton.setOnClickListener(null);
        } else {
            // The listener is wrapped so that it receives this item view rather than the inner
            // button.
            mImageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    l.onClick(TitleBarItemView.this);
                }
            });
        }
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // In text mode, the description also becomes the button's visible label, in white at 16
        // sp.
        if (showAsText) {
            mImageButton.setTextColor(getResources().getColor(R.color.white));
            mImageButton.setText(contentDescription);
            mImageButton.setTextSize(16f);
        }
        mImageButton.setContentDescription(contentDescription);
    }

    public void setImageDrawable(Drawable drawable) {
        if (!showAsText) {
            mImageButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            // In text mode, any compound drawable is removed, so only the label shows.
            mImageButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * Sets if this item being loaded. If set to true, then the image button is
     * replaced by a progress bar. The default value is false - after all
     * operations which might show this progress bar, its recommended to set it
     * back to false.
     * 
     * @param loading True, to show the progress bar - False (default), to show
     *            the image button.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            if (mProgressBar == null) {
                // The progress bar is created lazily on first use and then reused. Later calls
                // only toggle visibility.
                mProgressBar = new ProgressBar(getContext());

                /*
                 * Width and height are the 50% of the height of the item - in
                 * order to have a proper a circular shape.
                 */

                final int itemHeight = (int) (getResources().getDimensionPixelSize(
                        R.dimen.pi_tb_height) / 2);
                // Integer division, so for example a 48 px bar height gives a 24 x 24 px bar
                // centered in the item.
                LayoutParams layoutParams = new LayoutParams(itemHeight, itemHeight, Gravity.CENTER);
                mProgressBar.setLayoutParams(layoutParams);
                mProgressBar.setIndeterminate(true);
                addView(mProgressBar);
            }
            // GONE rather than INVISIBLE, so the hidden button takes no space while loading.
            mImageButton.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mImageButton.setVisibility(View.VISIBLE);
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

}
