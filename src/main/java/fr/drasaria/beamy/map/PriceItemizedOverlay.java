/*
 * A balloon overlay for one LocalPriceGroup. Items are expected to be added in the group's price
 * order, so an item's index matches mGroup.getPrice(index). Tapping a balloon opens PriceActivity
 * with a JSON array holding that price followed by any nested prices, plus its store as a JSON
 * string. An encoding failure is only logged, and the tap still counts as handled.
 */
package fr.drasaria.beamy.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import fr.drasaria.beamy.PriceActivity;
import fr.drasaria.beamy.type.LocalPrice;
import fr.drasaria.beamy.type.LocalPriceGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PriceItemizedOverlay extends
		BalloonItemizedOverlay<OverlayItem> {

	private static String TAG = "PriceItemizedOverlay";
	
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Context mContext;
	private LocalPriceGroup mGroup;

	public PriceItemizedOverlay(Drawable defaultMarker, MapView mapView, LocalPriceGroup group) {
		super(boundCenterBottom(defaultMarker), mapView);
		mContext = mapView.getContext();
		mGroup = group;
	}

	/**
	 * populate() must follow each add so the base class re-reads size() and createItem().
	 */
	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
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
			// This index lookup works only if items were added in the group's price order, as
			// PricesMapActivity does.
			LocalPrice price = mGroup.getPrice(index);
			Intent intent = new Intent(mContext, PriceActivity.class);
			JSONArray json_array = new JSONArray();
			json_array.put(price.toJSONObject());
			if (price.getPrices() != null) {
				for (LocalPrice p : price.getPrices()) {
					json_array.put(p.toJSONObject());
				}
			}
			intent.putExtra("price", json_array.toString());
			intent.putExtra("store", price.getStore().toJSONObject().toString());
			mContext.startActivity(intent);
		} catch (JSONException e) {
			Log.d(TAG, "Price encoding error", e);
		}
		return true;
	}
}
