/*
 * Stacks a ProgressBar and an ImageView in a FrameLayout so that a spinner shows until an image
 * arrives. Each constructor stores the context and calls initView, which builds both children.
 * setImageBitmap then swaps their visibility, and getImageView exposes the inner view.
 */
package fr.drasaria.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class RemoteImageView extends FrameLayout {

    //============================================
    //  Member Variables
    //============================================

    private static final String TAG = "RemoteImageView";
    private static final boolean DEBUG = true;
    private ImageView mImageView;
    private ProgressBar mProgressBar;
    private Context mContext;

    //============================================
    //  Constructor
    //============================================
    /** Create a new RemoteImageView. */
    public RemoteImageView(Context context) {
        super(context);
        mContext = context;
        initView();
    }
    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initView();
    }

    //============================================
    //  Initialization
    //============================================
    /** Initializes the view */
    private void initView() {
        // The progress bar is added first, so the image view draws above it once visible; both
        // fill the frame.
        mProgressBar = new ProgressBar(mContext);
        mProgressBar.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        addView(mProgressBar);
        mImageView = new ImageView(mContext);
        mImageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Starts hidden, so only the spinner shows until a bitmap is set.
        mImageView.setVisibility(View.INVISIBLE);
        addView(mImageView);
    }

    //============================================
    //  Event Passthroughs
    //============================================
    public void setImageBitmap(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
        mImageView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Setting a bitmap on the returned view directly leaves its visibility and the progress bar
     * unchanged.
     */
    public ImageView getImageView() {
        return mImageView;
    }
}
