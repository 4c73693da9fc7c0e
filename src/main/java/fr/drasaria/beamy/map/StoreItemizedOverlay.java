/*
 * Draws one marker per store of a single store group on a map and opens a store detail screen when
 * a marker's balloon is tapped. Callers add items through addOverlay, and the base overlay reads
 * them back through size and createItem. On a tap, the item index is used to look up the store in
 * the group, which is serialized to JSON and sent in the intent. In check-in mode the screen is
 * started for a result through the owning activity.
 */
package fr.drasaria.beamy.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import fr.drasaria.beamy.StoreActivity;
import fr.drasaria.beamy.type.Store;
import fr.drasaria.beamy.type.StoreGroup;

import java.util.ArrayList;

import org.json.JSONException;

public class StoreItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context mContext;
	private StoreGroup mGroup;
	private Activity mActivity;
	private boolean mCheckIn;
	private static String TAG = "StoreItemizedOverlay";

	public StoreItemizedOverlay(Drawable defaultMarker, MapView mapView, Activity activity, StoreGroup sg, boolean checkIn) {
		super(boundCenterBottom(defaultMarker), mapView);
		mContext = mapView.getContext();
		mGroup = sg;
		mCheckIn = checkIn;
		mActivity = activity;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// populate must follow every add so the base overlay re-reads size and createItem; without
		// it the new item would not be drawn or tappable.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onBalloonTap(int index) {
		try {
			// The index is the item's position in mOverlays, so items must be added in the same
			// order as the group's stores.
			Store s = mGroup.getStore(index);
			Intent intent = new Intent(mContext, StoreActivity.class);
			intent.putExtra("store", s.toJSONObject().toString());
			// In check-in mode the result must come back to the owning activity, so it launches
			// the screen rather than the map's context.
			if (mCheckIn) {
				intent.putExtra("checkin", mCheckIn);
				mActivity.startActivityForResult(intent, 0);
			} else
				mContext.startActivity(intent);
		} catch (JSONException e) {
			Log.d(TAG, "Store JSON encoding error", e);
		}
		// Reports the tap as handled even when JSON encoding failed.
		return true;
	}
}
