/*
 * Stand-in for Google Play services' GoogleMap (play-services-maps gave way, see MapView): keeps
 * the markers, the camera and the padding; points stand on a Web Mercator plane of 256 dp tiles
 * around the camera's target. It draws the markers, the info window of the one tapped (from the
 * InfoWindowAdapter, else its title and snippet), the my-location button when that layer is on
 * and the zoom buttons, on a plain background, and passes taps and camera moves to the listeners
 * set. The my-location button only calls its listener (the app's moves the camera itself).
 */
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    private final MapView mView;
    private final float mDensity;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private int mMarkerCount;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
    private boolean mMyLocationEnabled;
    private Marker mShownMarker;
    private View mInfoWindow;
    private boolean mFramed;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnMarkerClickListener mOnMarkerClickListener;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnCameraMoveStartedListener mOnCameraMoveStartedListener;
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnMapClickListener mOnMapClickListener;
    private OnMyLocationButtonClickListener mOnMyLocationButtonClickListener;

    GoogleMap(MapView view) {
        mView = view;
        mDensity = view.getResources().getDisplayMetrics().density;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + mMarkerCount++, options);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    public void clear() {
        mMarkers.clear();
        mShownMarker = null;
        mView.invalidate();
    }

    /**
     * Unlike the real map, which animates over time, this one moves the camera at once;
     * onCameraMoveStarted still comes first and onCameraIdle after a post.
     */
    public void animateCamera(CameraUpdate update) {
        moveStarted(OnCameraMoveStartedListener.REASON_API_ANIMATION);
        // The real map throws IllegalStateException for a bounds update before the view has a
        // size; here the current size is used as it stands.
        CameraPosition to = update.positionOn(this);
        mCamera = new CameraPosition(to.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, to.zoom)));
        idle();
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /**
     * The real call throws SecurityException without a location permission and draws the device's
     * location; this one checks nothing and draws only the button.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        mView.invalidate();
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
        mView.invalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mOnCameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mOnMyLocationButtonClickListener = listener;
    }

    /** The stand-in's own, for Marker. */
    public Marker getShownInfoWindowMarker() {
        return mShownMarker;
    }

    /** The stand-in's own, for Marker: asks the adapter for the window again and shows it. */
    public void showInfoWindow(Marker marker) {
        View window = mInfoWindowAdapter != null ? mInfoWindowAdapter.getInfoWindow(marker) : null;
        mFramed = window == null;
        if (window == null && mInfoWindowAdapter != null) window = mInfoWindowAdapter.getInfoContents(marker);
        if (window == null) {
            TextView text = new TextView(mView.getContext());
            text.setTextColor(Color.BLACK);
            text.setText(marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
            window = text;
        }
        window.measure(View.MeasureSpec.makeMeasureSpec(mView.getWidth() - (int) (32 * mDensity), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(mView.getHeight() / 2, View.MeasureSpec.AT_MOST));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        mInfoWindow = window;
        mShownMarker = marker;
        mView.invalidate();
    }

    // The plane: x and y from 0 to 1 over the world, y growing southwards.
    static double worldX(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    static double worldY(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    /** The world's width in pixels at zoom 0. */
    float tile() {
        return 256 * mDensity;
    }

    int width() {
        return mView.getWidth() - mPaddingLeft - mPaddingRight;
    }

    int height() {
        return mView.getHeight() - mPaddingTop - mPaddingBottom;
    }

    private double scale() {
        return tile() * Math.pow(2, mCamera.zoom);
    }

    private float[] toScreen(LatLng point) {
        return new float[] { (float) (mPaddingLeft + width() / 2f + (worldX(point) - worldX(mCamera.target)) * scale()),
                (float) (mPaddingTop + height() / 2f + (worldY(point) - worldY(mCamera.target)) * scale()) };
    }

    private LatLng fromScreen(float x, float y) {
        return fromWorld(worldX(mCamera.target) + (x - mPaddingLeft - width() / 2f) / scale(),
                worldY(mCamera.target) + (y - mPaddingTop - height() / 2f) / scale());
    }

    void moveStarted(int reason) {
        if (mOnCameraMoveStartedListener != null) mOnCameraMoveStartedListener.onCameraMoveStarted(reason);
    }

    /** Reports the camera idle once the current moves are drawn. */
    void idle() {
        mView.invalidate();
        mView.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraIdleListener != null) mOnCameraIdleListener.onCameraIdle();
            }
        });
    }

    /** A drag: the point under the view's centre moves by the given pixels. */
    void panBy(float dx, float dy) {
        mCamera = new CameraPosition(fromScreen(mPaddingLeft + width() / 2f + dx, mPaddingTop + height() / 2f + dy), mCamera.zoom);
        mView.invalidate();
    }

    void tap(float x, float y) {
        if (mShownMarker != null && infoWindow().contains(x, y)) {
            if (mOnInfoWindowClickListener != null) mOnInfoWindowClickListener.onInfoWindowClick(mShownMarker);
            return;
        }
        if (mMyLocationEnabled && button(0, false).contains(x, y)) {
            if (mOnMyLocationButtonClickListener != null) mOnMyLocationButtonClickListener.onMyLocationButtonClick();
            return;
        }
        for (int zoom = 1; zoom >= -1; zoom -= 2) {
            if (button(zoom > 0 ? 1 : 0, true).contains(x, y)) {
                animateCamera(CameraUpdateFactory.newLatLngZoom(mCamera.target, mCamera.zoom + zoom));
                return;
            }
        }
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            float[] p = toScreen(marker.getPosition());
            RectF bounds = new RectF(marker.getIcon(mView.getResources()).getBounds());
            bounds.offset(p[0], p[1]);
            if (bounds.contains(x, y)) {
                // When the listener is absent or returns false, the real map also centres the
                // camera on the marker; this one only opens the info window.
                if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) showInfoWindow(marker);
                return;
            }
        }
        mShownMarker = null;
        mView.invalidate();
        if (mOnMapClickListener != null) mOnMapClickListener.onMapClick(fromScreen(x, y));
    }

    /** The shown info window, above its marker's icon, with the frame's margin when it has one. */
    private RectF infoWindow() {
        float[] p = toScreen(mShownMarker.getPosition());
        float margin = mFramed ? 8 * mDensity : 0;
        float bottom = p[1] - mShownMarker.getIcon(mView.getResources()).getIntrinsicHeight();
        float width = mInfoWindow.getMeasuredWidth() + 2 * margin;
        return new RectF(p[0] - width / 2, bottom - mInfoWindow.getMeasuredHeight() - 2 * margin, p[0] + width / 2, bottom);
    }

    /** A 40 dp button at the right: the n-th from the top (my location), or from the bottom (zoom). */
    private RectF button(int n, boolean fromBottom) {
        float size = 40 * mDensity, margin = 12 * mDensity;
        float right = mView.getWidth() - mPaddingRight - margin;
        float top = fromBottom ? mView.getHeight() - mPaddingBottom - margin - (n + 1) * size : mPaddingTop + margin + n * size;
        return new RectF(right - size, top, right, top + size);
    }

    void draw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
        for (Marker marker : mMarkers) {
            float[] p = toScreen(marker.getPosition());
            Drawable icon = marker.getIcon(mView.getResources());
            canvas.save();
            canvas.translate(p[0], p[1]);
            icon.draw(canvas);
            canvas.restore();
        }
        if (mShownMarker != null) {
            RectF window = infoWindow();
            if (mFramed) {
                mPaint.setColor(Color.WHITE);
                canvas.drawRect(window, mPaint);
            }
            canvas.save();
            float margin = mFramed ? 8 * mDensity : 0;
            canvas.translate(window.left + margin, window.top + margin);
            mInfoWindow.draw(canvas);
            canvas.restore();
        }
        if (mMyLocationEnabled) {
            RectF button = button(0, false);
            mPaint.setColor(Color.rgb(0x42, 0x85, 0xF4));
            canvas.drawCircle(button.centerX(), button.centerY(), button.width() / 2, mPaint);
        }
        mPaint.setTextSize(24 * mDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int n = 0; n < 2; n++) {
            RectF button = button(n, true);
            mPaint.setColor(Color.WHITE);
            canvas.drawRect(button.left, button.top + 1, button.right, button.bottom - 1, mPaint);
            mPaint.setColor(Color.DKGRAY);
            canvas.drawText(n == 1 ? "+" : "\u2212", button.centerX(), button.centerY() + 8 * mDensity, mPaint);
        }
    }
}
