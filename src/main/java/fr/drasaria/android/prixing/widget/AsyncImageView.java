package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import fr.drasaria.android.prixing.image.ImageRequest;
import fr.drasaria.beamy.R;

/**
 * <p>
 * This class aims to render image from an URL.
 * </p>
 * <p>
 * You can set an optional default image to display while it loads the original image request.
 * </p>
 */
public class AsyncImageView extends ImageView {

    /**
     * Fully transparent color drawable, held in a static field and shared by every instance.
     */
    private static final Drawable EMPTY_DRAWABLE = new ColorDrawable(0);

    private static final int DEFAULT_CROSS_FADING_DURATION = 300;

    private boolean mIsCrossFadingEnabled;
    private int mCrossFadingDuration;
    private boolean mForceLoad = false;

    private Drawable mDefaultDrawable = null;

    private BitmapFactory.Options mOptions;

    private ImageRequest mRequest;

    private boolean mIsLoading;
    private String mUrl;

    private boolean mIsFixedSize;
    private boolean mBlockLayout;
    private Bitmap mBitmap;
    private int mTint;

    private OnAsyncImageViewLoadListener mOnAsyncImageViewLoadListener;

    public AsyncImageView(Context context) {
        this(context, null);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Sets the cross-fading defaults first, because the attribute reads below fall back to the
        // current field values.
        initAsyncImageView();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AsyncImageView, defStyle,
                0);

        Drawable defaultDrawable = a.getDrawable(2);
        if( defaultDrawable != null )
            setDefaultImageDrawable(defaultDrawable);

        // -1 means the density attribute is absent. Decoding options are only created when a
        // density is given.
        int density = a.getInt(4, -1);
        if (density != -1)
            setInDensity(density);

        setCrossFadingEnabled(a.getBoolean(1,
                mIsCrossFadingEnabled));
        setCrossFadingDuration(a.getInt(0,
                mCrossFadingDuration));

        // The force flag is set before setUrl so that the first request started from XML already
        // sees it through onSlowConnection.
        setForceDownload(a.getBoolean(3, false));
        setUrl(a.getString(6));
        // Fixed size is applied only after setUrl, so a default image set during construction
        // still requests a layout.
        mIsFixedSize = a.getBoolean(5, false);

        // Must stay after every attribute read; the TypedArray cannot be used once recycled.
        a.recycle();
    }

    private void initAsyncImageView() {

        mIsCrossFadingEnabled = true;
        mCrossFadingDuration = DEFAULT_CROSS_FADING_DURATION;
    }

    /**
     * Launch the image loading with force download option on. The current loaded image will still
     * render until the new image recovery is finished then replaced by the new one.
     */
    public void forceDownload() {

        mForceLoad = true;
        // Only a request still in flight is reloaded. With no request, the flag only affects the
        // next one.
        if( mRequest != null ) {

            mRequest.reload(getContext());
        }
    }

    /**
     * Allow you to set the behavior of an AsyncImageView regarding downloading image. By default,
     * it will be off.
     * 
     * @param forceDownload if set to true, every newly image set to this view will be downloaded
     * by force regardless of its existence in the cache.
     */
    public void setForceDownload(boolean forceDownload) {

        mForceLoad = forceDownload;
    }

    /**
     * @return true if this AsyncImageView is currently forcing image request to be download, false
     * otherwise
     */
    public boolean isForcingDownload() {

        return mForceLoad;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {

        // Prevent layout to be modified
        if( mIsFixedSize )
            mBlockLayout = true;
        // While mBlockLayout is set, requestLayout calls triggered by the drawable change are
        // dropped. The flag is cleared right after so later layout requests go through.
        super.setImageDrawable(drawable);
        mBlockLayout = false;
    }

    @Override
    public void requestLayout() {

        // Layout requests are dropped only inside setImageDrawable or setImageBitmap, and only
        // when the size is fixed.
        if( !mBlockLayout ) {

            super.requestLayout();
        }
    }

    /**
     * @return true if the cross fading is enabled, false otherwise. It is enabled by default.
     */
    public boolean isCrossFadingEnabled() {

        return mIsCrossFadingEnabled;
    }

    /**
     * Enable or disable the cross fading between each image being displayed in this
     * {@link AsyncImageView}
     * 
     * @param crossFadingEnabled true to enable the cross fading, false to disable it.
     */
    public void setCrossFadingEnabled(boolean crossFadingEnabled) {

        mIsCrossFadingEnabled = crossFadingEnabled;
    }

    /**
     * @return the duration of the cross fading animation.
     */
    public int getCrossFadingDuration() {

        return mCrossFadingDuration;
    }

    /**
     * Sets the cross fading duration.
     * 
     * @param crossFadingDuration the duration of the cross fading animation.
     * @see #setCrossFadingEnabled(boolean)
     */
    public void setCrossFadingDuration(int crossFadingDuration) {

        mCrossFadingDuration = crossFadingDuration;
    }

    @SuppressWarnings("unused")
    private boolean canCrossFade() {

        // Cross fading needs both the flag and a strictly positive duration.
        return mIsCrossFadingEnabled && mCrossFadingDuration > 0;
    }

    /**
     * @return true if the size of this View is fixed, false otherwise. This feature help to boost
     * the application by avoiding measurement calls.
     */
    public boolean isFixedSize() {

        return mIsFixedSize;
    }

    /**
     * @return true when this view is currently loading the requested image, false otherwise.
     */
    public boolean isLoading() {

        // Based on mRequest, which stopLoading and every completion callback set back to null.
        return mRequest != null;
    }

    /**
     * @return true if this image view is loaded and displays image, false otherwise. This method is
     * set to false when loading and when the AsyncImageView is empty.
     */
    public boolean isLoaded() {

        // False while a request is attached, even if an older bitmap is still on screen.
        return mRequest == null && mBitmap != null;
    }

    /**
     * <p>
     * You may need it from time to time, especially to stock image in memory.
     * </p>
     * <p>
     * Warning ! using this method implies that you know what you're doing. You can use it as long
     * as it's reference is fading in memory and that nothing else uses it.
     * </p>
     * 
     * @return the current {@link Bitmap} used under this ImageView
     */
    public Bitmap getBitmap() {

        return mBitmap;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {

        if( mIsFixedSize )
            mBlockLayout = true;
        mBitmap = bitmap;
        super.setImageBitmap(bitmap);
        mBlockLayout = false;
    }

    /**
     * Sets the density of the decoded bitmap, creating the decoding options if needed.
     */
    public void setInDensity(int inDensity) {

        // The options object is created once. Later calls only change inDensity, and after
        // setOptions they modify the caller's object.
        if (mOptions == null) {
            mOptions = new BitmapFactory.Options();
            mOptions.inDither = true;
            mOptions.inScaled = true;
            // With inScaled, BitmapFactory scales by inTargetDensity / inDensity. For example,
            // inDensity 160 on a 320 dpi screen turns a 100px wide image into 200px.
            mOptions.inTargetDensity = getContext().getResources().getDisplayMetrics().densityDpi;
        }
        mOptions.inDensity = inDensity;
    }

    /**
     * The options used to decode the downloaded bitmap
     */
    public void setOptions(BitmapFactory.Options options) {

        mOptions = options;
    }

    /**
     * Ask for a reloading of the current url. Shows the default image if the loading could not
     * start.
     * 
     * @return true if reload started correctly, false otherwise
     */
    public boolean reload() {

        // Returns true without starting anything when a request is already attached or there is no
        // url, so duplicate requests are never started.
        if( mRequest != null || mUrl == null )
            return true;

        // The old bitmap is cleared so that setDefaultImage below can replace it, and so isLoaded
        // reports false during the load.
        mBitmap = null;
        // Assigned before load, so a callback fired from inside load clears this field instead of
        // being overwritten afterwards.
        mRequest = ImageRequest.obtain(mUrl, mImageRequestCallback);
        mRequest.options = mOptions;
        mIsLoading = true;
        boolean reloadStarted = mRequest.load(getContext());
        mIsLoading = false;

        if( !reloadStarted ) {

            setDefaultImage();
        }
        return reloadStarted;
    }

    /**
     * Cancels the current request attached to this view.
     */
    public void stopLoading() {

        if( mRequest != null ) {

            // The callback for a cancelled request also clears mRequest and reports a failure to
            // the listener.
            mRequest.cancel();
            mRequest = null;
        }
    }

    /**
     * Set a {@link OnAsyncImageViewLoadListener} that will notify listener when an image is
     * successfully loaded or failed to load.
     * 
     * @param listener the listener you want to receive feedback from this
     */
    public void setOnAsyncImageViewLoadListener(OnAsyncImageViewLoadListener listener) {

        mOnAsyncImageViewLoadListener = listener;
    }

    /**
     * Sets the url of the image to display and starts loading it. Does nothing if the url is the
     * same as the current one. An empty url shows the default image.
     */
    public boolean setUrl(String url) {

        // The same url is a no-op that leaves any running request in place. A null url never
        // matches, so it always falls through and shows the default image again.
        if( url != null && url.equals(mUrl) ) {

            return true;
        }
        // The previous request is cancelled before the url changes, so only one request is
        // attached to the view.
        stopLoading();
        mUrl = url;
        if( TextUtils.isEmpty(url) ) {

            // Null or empty url: the bitmap is cleared so that the default image actually replaces
            // what is displayed.
            mBitmap = null;
            setDefaultImage();
            return true;
        }
        return reload();
    }
    
    /**
     * Same as {@link #setUrl(String)}, tinting the loaded image with the given color.
     */
    public boolean setUrl(String url, int tint) {
        
        // The tint stays for later setUrl(String) calls; 0 means no tint. If the url is unchanged,
        // nothing reloads and the tint is not applied to the current image.
        mTint = tint;
        return setUrl(url);
    }

    /**
     * Set a bitmap as default image
     *
     * @param defaultImageBitmap
     * @see #setDefaultImageDrawable(Drawable)
     */
    public void setDefaultImageBitmap(Bitmap defaultImageBitmap) {

        // Wrapping with the view's resources lets the drawable take the display density.
        setDefaultImageDrawable(new BitmapDrawable(getResources(), defaultImageBitmap));
    }

    /**
     * Sets the drawable displayed while no bitmap is set. It is shown right away if no bitmap is
     * currently displayed.
     * 
     * @param defaultImageDrawable the drawable to set as default image, may be null.
     * @see #setImageDrawable(Drawable)
     */
    public void setDefaultImageDrawable(Drawable defaultImageDrawable) {

        mDefaultDrawable = defaultImageDrawable;
        // Shown right away only while no bitmap is set. A null drawable clears the image.
        setDefaultImage();
    }

    /**
     * Sets a drawable resource as default image.
     * 
     * @param resId the resource identifier of the drawable
     * @see #setImageResource(int)
     */
    public void setDefaultImageResource(int resId) {

        setDefaultImageDrawable(getResources().getDrawable(resId));
    }

    /**
     * Displays the default image if no bitmap is set.
     */
    private void setDefaultImage() {

        if( mBitmap == null )
            setImageDrawable(mDefaultDrawable);
    }

    /**
     * Scales the wrapped drawable to fit inside its bounds, keeping the aspect ratio and centering
     * it.
     */
    private static class KeepRatioDrawable extends Drawable {

        private Drawable mDrawable;

        public KeepRatioDrawable(Drawable drawable) {

            mDrawable = drawable;
        }

        @Override
        public void draw(Canvas canvas) {

            mDrawable.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {

            mDrawable.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {

            mDrawable.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {

            return mDrawable.getOpacity();
        }

        @Override
        protected void onBoundsChange(Rect bounds) {

            super.onBoundsChange(bounds);

            int intrinsicWidth = mDrawable.getIntrinsicWidth();
            int intrinsicHeight = mDrawable.getIntrinsicHeight();
            // A drawable without an intrinsic size (such as a color) is simply stretched to the
            // bounds.
            if( intrinsicWidth <= 0 || intrinsicHeight <= 0 ) {

                mDrawable.setBounds(bounds);
                return;
            }

            int boundWidth = bounds.width();
            int boundHeight = bounds.height();
            // Example: bounds 200x100 and an intrinsic size of 50x50 give scale min(4, 2) = 2, so
            // the drawable is 100x100 with left (200 - 100) * 0.5 + 0.5 = 50.5 -> 50 and top 0.5
            // -> 0.
            float scale = Math.min((float) boundWidth / intrinsicWidth, (float) boundHeight
                    / intrinsicHeight);

            // Adding 0.5 before the int cast rounds the offset to the nearest pixel instead of
            // truncating it.
            float x1 = (boundWidth - intrinsicWidth * scale) * 0.5f + 0.5f;
            int left = (int) x1;
            float y1 = (boundHeight - intrinsicHeight * scale) * 0.5f + 0.5f;
            int top = (int) y1;
            mDrawable.setBounds(left, top, (int) (intrinsicWidth * scale + left),
                    (int) (intrinsicHeight * scale + top));
        }
    };

    @Override
    public Parcelable onSaveInstanceState() {

        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // Only the url is saved. The bitmap and tint are not, so restoring starts the request
        // again.
        ss.url = mUrl;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        // Assumes the state was produced by onSaveInstanceState of this class; any other
        // Parcelable makes the cast fail.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Called after the super restore. If the url equals the current one, nothing is reloaded.
        setUrl(ss.url);
    }

    static class SavedState extends View.BaseSavedState {

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {

                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {

                return new SavedState[size];
            }
        };

        String url;

        SavedState(Parcelable superState) {

            super(superState);
        }

        private SavedState(Parcel in) {

            super(in);
            // Read order must match the write order in writeToParcel.
            url = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {

            super.writeToParcel(out, flags);
            out.writeString(url);
        }
    }

    private ImageRequest.Callback mImageRequestCallback = new ImageRequest.Callback() {

        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {

        }

        @Override
        public void onImageRequestStarted(ImageRequest request) {

            if( mOnAsyncImageViewLoadListener != null ) {

                mOnAsyncImageViewLoadListener.onLoadingStarted(AsyncImageView.this);
            }
        }

        @Override
        public boolean onSlowConnection() {

            // When the request reports a slow connection, it gets back the force-download flag.
            return mForceLoad;
        }

        @Override
        public void onImageRequestFailed(ImageRequest request, Exception e) {

            // Cleared before notifying, so the listener sees isLoading() false and can call
            // reload().
            mRequest = null;
            if( mOnAsyncImageViewLoadListener != null ) {

                mOnAsyncImageViewLoadListener.onLoadingFailed(AsyncImageView.this, e);
            }
            // On failure, the tint color is used as the background; the displayed image is left
            // unchanged.
            if (mTint != 0) {
                
                setBackgroundColor(mTint);
            }
        }

        @Override
        public void onImageRequestEnded(ImageRequest request, Bitmap bitmap) {

            mRequest = null;
            if (mTint != 0) {
                
                // MULTIPLY multiplies each pixel channel by the tint. For example, tint 0xFF808080
                // turns the pixel (200, 100, 50) into about (100, 50, 25), and black stays black.
                Rect dstRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // The tint is drawn into a new ARGB_8888 copy; the decoded bitmap itself is not
                // modified.
                Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Paint paint = new Paint();
                Canvas canvas = new Canvas(b);
                paint.setColorFilter(new PorterDuffColorFilter(mTint, PorterDuff.Mode.MULTIPLY));
                canvas.drawBitmap(bitmap, dstRect, dstRect, paint);

                mBitmap = b;
            }
            else {

                mBitmap = bitmap;
            }
            // Goes through setImageBitmap so that the fixed-size layout blocking applies.
            setImageBitmap(mBitmap);
            if( mOnAsyncImageViewLoadListener != null ) {

                mOnAsyncImageViewLoadListener.onLoadingEnded(AsyncImageView.this, mBitmap);
            }
        }

        @Override
        public void onImageRequestCancelled(ImageRequest request) {

            // A cancellation is reported as a failure with a null exception, so listeners must
            // accept null.
            mRequest = null;
            if( mOnAsyncImageViewLoadListener != null ) {

                mOnAsyncImageViewLoadListener.onLoadingFailed(AsyncImageView.this, null);
            }
        }
    };

    /**
     * A listener that will notify caller about updates from request
     */
    public interface OnAsyncImageViewLoadListener {

        public void onLoadingStarted(AsyncImageView asyncImageView);

        public void onLoadingFailed(AsyncImageView asyncImageView, Exception exception);

        public void onLoadingEnded(AsyncImageView asyncImageView, Bitmap bitmap);
    }
}
