/*
 * Draws a single pushpin bitmap at a geo point and, when movable, moves that point to where the
 * user taps. A tap is an ACTION_DOWN followed by an ACTION_UP less than 5 pixels away on both
 * axes; x and y hold the down position between the two events. The new position is shown in a
 * toast in degrees. Touches are never consumed, so the map still pans.
 */
package fr.drasaria.beamy.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import fr.drasaria.beamy.R;

public class PushpinOverlay extends Overlay {

	Context mContext;
	GeoPoint mGeoPoint;
	boolean mMovable;
	
	public PushpinOverlay(Context context, GeoPoint geoPoint) {
		this(context, geoPoint, true);
	}
	
	public PushpinOverlay(Context context, GeoPoint geoPoint, boolean movable) {
		mContext = context;
		mGeoPoint = geoPoint;
		mMovable = movable;
	}

	public void setGeoPoint(GeoPoint geoPoint) {
		mGeoPoint = geoPoint;
	}
	
	public GeoPoint getGeoPoint() {
		return mGeoPoint;
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		super.draw(canvas, mapView, shadow);
		Point screenPts = new Point();
		mapView.getProjection().toPixels(mGeoPoint, screenPts);
		final Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.pushpin);
		canvas.drawBitmap(bmp, screenPts.x-31, screenPts.y-37, null);
		return true;
	}
	
	/**
	 * Screen position of the last ACTION_DOWN, which the following ACTION_UP is compared against.
	 */
	int x, y;

	@Override
	public boolean onTouchEvent(MotionEvent ev, MapView mapView) {
		if (ev.getAction() == MotionEvent.ACTION_UP && mMovable) {
			int x_up = (int) ev.getX();
			int y_up = (int) ev.getY();
			// For example, a down at (100,200) and an up at (103,198) differ by 3 and 2, so it
			// counts as a tap. An up at (110,200) is treated as a drag and the pin stays put.
			if (Math.abs(x - x_up) < 5 && Math.abs(y - y_up) < 5) {
				mGeoPoint = mapView.getProjection().fromPixels(x_up, y_up);
				Toast.makeText(mContext,
						mGeoPoint.getLatitudeE6()/1E6 + "," + mGeoPoint.getLongitudeE6()/1E6,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				x = (int) ev.getX();
				y = (int) ev.getY();
			}
		}
		// Returning false leaves the gesture to the MapView, so pan and zoom still work.
		return false;
	}
}
