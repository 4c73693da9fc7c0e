package fr.drasaria.beamy.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.util.DiskCache;
import fr.drasaria.beamy.util.RemoteImageLoader;

import java.lang.ref.SoftReference;

/**
 * Layer drawn over the camera preview: a dark mask around the scan frame and a blinking laser
 * line across it, or a sponsored theme picture instead of the mask. A decoded barcode picture
 * can be shown in the frame in place of the laser.
 */
public final class ScanViewLayer extends View {

    /**
     * Side of the scan frame, as a share of the view's smaller side
     */
    private static final float FRAME_RATIO = 0.7f;
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xffffffff;
    private static final int LASER_COLOR = 0xffff0000;
    private static final int[] LASER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};
    private static final long ANIMATION_DELAY = 80L;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mFrame = new Rect();
    private final Rect mBounds = new Rect();

    private Bitmap mTheme;
    private Bitmap mResultBitmap;
    private boolean mCleared;
    private int mLaserAlphaIndex;

    public ScanViewLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Uses the picture at this URL as the layer's background, taken from the image cache where
     * the synchronization preloads it (memory first, then disk). Nothing is downloaded here.
     *
     * @param url The theme picture URL
     * @return true if the picture was found and is now shown
     */
    public boolean setTheme(String url) {
        if (url == null) {
            return false;
        }
        Bitmap theme = null;
        final PrixingApplication application = PrixingApplication.getInstance();
        final SoftReference<Bitmap> reference = application.getImageLoader().get(url);
        if (reference != null) {
            theme = reference.get();
        }
        if (theme == null) {
            final DiskCache diskCache = application.getDiskCache();
            final String key = RemoteImageLoader.getHash(url);
            if (diskCache.exists(key)) {
                theme = BitmapFactory.decodeFile(diskCache.getFile(key).getPath());
            }
        }
        if (theme == null) {
            return false;
        }
        mTheme = theme;
        invalidate();
        return true;
    }

    /**
     * Shows the picture in the scan frame in place of the laser; null goes back to the laser.
     */
    public void drawResultBitmap(Bitmap barcode) {
        mResultBitmap = barcode;
        invalidate();
    }

    /**
     * Removes the laser and any result picture, leaving the mask or theme, e.g. while the
     * scan result is being handled.
     */
    public void clear() {
        mCleared = true;
        mResultBitmap = null;
        invalidate();
    }

    /**
     * Back to scanning: the laser shows again and any result picture is removed.
     */
    public void reset() {
        mCleared = false;
        mResultBitmap = null;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();
        final int side = (int) (Math.min(width, height) * FRAME_RATIO);
        mFrame.set((width - side) / 2, (height - side) / 2, (width + side) / 2, (height + side) / 2);

        if (mTheme != null) {
            mBounds.set(0, 0, width, height);
            canvas.drawBitmap(mTheme, null, mBounds, mPaint);
        } else {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(MASK_COLOR);
            canvas.drawRect(0, 0, width, mFrame.top, mPaint);
            canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mPaint);
            canvas.drawRect(mFrame.right, mFrame.top, width, mFrame.bottom, mPaint);
            canvas.drawRect(0, mFrame.bottom, width, height, mPaint);

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2);
            mPaint.setColor(FRAME_COLOR);
            canvas.drawRect(mFrame, mPaint);
        }

        if (mResultBitmap != null) {
            mPaint.setAlpha(255);
            canvas.drawBitmap(mResultBitmap, null, mFrame, mPaint);
        } else if (!mCleared) {
            // The laser crosses the frame along the screen's short side, which is the user's
            // horizontal when the phone is held upright.
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(LASER_COLOR);
            mPaint.setAlpha(LASER_ALPHA[mLaserAlphaIndex]);
            mLaserAlphaIndex = (mLaserAlphaIndex + 1) % LASER_ALPHA.length;
            if (width > height) {
                final int middle = mFrame.centerX();
                canvas.drawRect(middle - 1, mFrame.top + 2, middle + 2, mFrame.bottom - 1, mPaint);
            } else {
                final int middle = mFrame.centerY();
                canvas.drawRect(mFrame.left + 2, middle - 1, mFrame.right - 1, middle + 2, mPaint);
            }
            postInvalidateDelayed(ANIMATION_DELAY, mFrame.left, mFrame.top, mFrame.right, mFrame.bottom);
        }
        mPaint.setAlpha(255);
    }
}
