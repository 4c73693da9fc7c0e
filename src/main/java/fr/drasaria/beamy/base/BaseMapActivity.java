/*
 * Base for map screens, repeating the custom title bar request, the logged-out finish and the
 * search key handling, and adding map helpers. setupMap fits the map to the stores in mStores, and
 * buildMarker draws a store logo onto the generic marker image. Subclasses must set mMapController
 * and mStores before calling setupMap.
 */
package fr.drasaria.beamy.base;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.ubikod.capptain.android.sdk.activity.CapptainMapActivity;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.scanner.ScanActivity;
import fr.drasaria.beamy.type.Store;
import fr.drasaria.beamy.widget.TitleBar;

import java.util.ArrayList;

public class BaseMapActivity extends CapptainMapActivity {

    protected Beamy mBeamy;
	protected MapController mMapController;
	protected MapView mMapView;
	protected ArrayList<Store> mStores;

	protected TitleBar mTitleBar;
	private ProgressDialog mDialog;


	/**
	 * MapActivity requires this method; returning false reports that no route is drawn on the map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // display the titlebar unless the caller asked for none
        Bundle extras = getIntent().getExtras();
        if (extras == null || !extras.containsKey("notitlebar"))
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        registerReceiver(mLoggedOutReceiver, new IntentFilter("fr.drasaria.beamy.intent.action.LOGGED_OUT"));

        mBeamy = Beamy.getInstance();
	}

	private BroadcastReceiver mLoggedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

	@Override
	public void onResume() {
	    super.onResume();
		// Only refreshes the title bar's location; unlike BaseActivity, this does not register the
		// title bar with Beamy.
		if (mTitleBar != null) mTitleBar.updateLocation();
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
		unregisterReceiver(mLoggedOutReceiver);
	}


	protected void setupMap() {

		// Starting values lie beyond any valid coordinate, so the first counted store replaces
		// them. If no store counts, the map is left as it is.
		int lat_min = 81000000, lat_max = -81000000, lng_min = 181000000, lng_max = -181000000;

		for (Store store : mStores) {
			// GeoPoint works in millionths of a degree, so coordinates are scaled by 1E6 and
			// truncated: 48.85 becomes 48850000.
			final int lat = (int) (store.getLat() * 1E6);
			final int lng = (int) (store.getLng() * 1E6);

			// A store whose latitude or longitude comes out as 0 is left out of the bounds.
			if (lat != 0 && lng != 0) {
				if (lat_min > lat) lat_min = lat;
				if (lat_max < lat) lat_max = lat;

				if (lng_min > lng) lng_min = lng;
				if (lng_max < lng) lng_max = lng;
			}
		}

		if (lat_min > lat_max) return;

		// For stores at (48.85, 2.35) and (45.76, 4.83) the span is 3090000 by 2480000 and the
		// center is (47305000, 3590000). A single counted store gives a zero span.
		mMapController.zoomToSpan(lat_max - lat_min, lng_max - lng_min);
		mMapController.animateTo(new GeoPoint((lat_max + lat_min) / 2, (lng_max + lng_min) / 2));
	}


	protected Drawable buildMarker(Bitmap bitmapLogo) {
		final float scale = getResources().getDisplayMetrics().density;

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.marker_generic);
		// Bitmaps decoded from resources are immutable, and the Canvas below needs a mutable
		// bitmap to draw on.
		bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

		if (bitmapLogo != null) {
			// The logo must fit a 39 by 38 dp box, converted to pixels with the screen density.
			int markerWidth = (int) (39 * scale);
			int markerHeight = (int) (38 * scale);

			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			Matrix matrix = new Matrix();

			int bitmapWidth = bitmapLogo.getWidth();
			int bitmapHeight = bitmapLogo.getHeight();

			float scaleTo; // the ratio between max sized and the current one
			// Scales by the longer side so the whole logo fits: a 100 by 50 logo at density 2 gets
			// scaleTo 78 / 100 = 0.78 and becomes 78 by 39 pixels.
			if (bitmapWidth > bitmapHeight) {
				scaleTo = (float) markerWidth / (float) bitmapWidth;
			} else {
				scaleTo = (float) markerHeight / (float) bitmapHeight;
			}
			matrix.postScale(scaleTo, scaleTo);

			Bitmap zoomedBitmap = Bitmap.createBitmap(bitmapLogo, 0, 0, bitmapWidth, bitmapHeight, matrix, true);

			int fit_x = 0;
			int fit_y = 0;

			// Centers only along the shorter side: for that logo fit_y is (76 − 39) / 2 = 18 and
			// fit_x stays 0.
			if (bitmapWidth > bitmapHeight) {
				fit_y = (markerHeight - zoomedBitmap.getHeight()) / 2;
			} else {
				fit_x = (markerWidth - zoomedBitmap.getWidth()) / 2;
			}

			Matrix m = new Matrix();
			// Adds a 4 dp inset, so the example logo is drawn at (8, 26).
			m.postTranslate(fit_x + (int) (4 * scale), fit_y + (int) (4 * scale));

			canvas.drawBitmap(zoomedBitmap, m, paint);
		}

		// With a null logo the plain marker image is returned.
		return new BitmapDrawable(bitmap);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			Intent intent = new Intent(getBaseContext(), ScanActivity.class);
			// Unlike BaseActivity, no FLAG_ACTIVITY_CLEAR_TOP is added here.
			startActivity(intent);
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, ev);
			break;
		}
		return ret;
	}

	public void showIndeterminateProgressDialog(int messageId) {
        // Dismissing the previous dialog first keeps only one tracked. The dialog is not
        // cancelable, so only dismissIndeterminateProgressDialog closes it.
        dismissIndeterminateProgressDialog();

        try {
            mDialog = new ProgressDialog(this);
            mDialog.setIcon(R.drawable.icon_small);
            mDialog.setMessage(getString(messageId));
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);
            mDialog.show();
        } catch (WindowManager.BadTokenException e) {
            // the activity window is no longer valid; ignore
        }
    }

    public void dismissIndeterminateProgressDialog() {
        try {
            if ((mDialog != null) && mDialog.isShowing())
                mDialog.dismiss();
        } catch (final IllegalArgumentException e) {
            // dialog no longer attached to a window; ignore
        } catch (final Exception e) {
            // ignore
        }
    }
	
}
