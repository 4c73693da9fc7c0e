/*
 * A balloon overlay that holds marker items for one Pod. A tap acts on that pod, not on the tapped
 * item. For pod type 0 it opens PodCategoryActivity with the store id and name; for type 1 it
 * fetches "deals/<id>" through the API runner and shows the result in a DealDialog. The API
 * handler expects its messages in order: init shows a progress dialog, an ok result parses the
 * deal into mDeal, and EOF hides the dialog and shows the deal if one was parsed.
 */
package fr.drasaria.beamy.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.DealDialog;
import fr.drasaria.beamy.PodCategoryActivity;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.type.Deal;
import fr.drasaria.beamy.type.Pod;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PodItemizedOverlay extends
		BalloonItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private Pod mPod;
	private PodMapActivity mActivity;
	private Context mContext;

	public PodItemizedOverlay(Drawable defaultMarker, MapView mapView, PodMapActivity activity, Pod pod) {
		super(boundCenterBottom(defaultMarker), mapView);
		mPod = pod;
		mActivity = activity;
		mContext = mapView.getContext();
	}

	/**
	 * populate() must follow each add so the base ItemizedOverlay re-reads size() and
	 * createItem(); without it, new items are not drawn.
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
		// The index is ignored because every item in this overlay shares mPod. Pods of other types
		// do nothing, but the tap is still reported as handled.
		switch (mPod.getType()) {
		case 0: // store
			Intent intent = new Intent(mActivity, PodCategoryActivity.class);
			intent.putExtra("id_store", (int) mPod.getId());
			intent.putExtra("name_store", mPod.getTitle());
			mActivity.startActivity(intent);
			break;
		case 1: // deal
			requestDeal(mPod.getId());
			break;
		}
		return true;
	}
	
	private void requestDeal(long id_deal) {
		Beamy.getInstance().getApiRunner().requestRails("GET", "deals/" + id_deal, new Handler() {
			Deal mDeal;
			
			public void handleMessage(Message msg) {
				// Starts empty so messages without a "json" extra still reach the switch. An ok
				// result without a "deal" object then throws JSONException, which is reported
				// below.
				JSONObject json = new JSONObject();
				try {
					Bundle data = msg.getData();
					if (data != null && data.containsKey("json")) {
						json = new JSONObject(data.getString("json"));
					}
					switch (msg.what) {
						case R.id.api_init:
							mActivity.showIndeterminateProgressDialog(R.string.patientez);
							break;
						case R.id.api_result_ok:
							mDeal = new Deal(json.getJSONObject("deal"));
							break;
						case R.id.api_eof:
							mActivity.dismissIndeterminateProgressDialog();
							// mDeal stays null if no ok result arrived or parsing failed; in that
							// case only the progress dialog is dismissed.
							if (mDeal != null) {
								new DealDialog(mActivity, mContext, mDeal).show();
							}
							break;
						// Any other what code is treated as an API error and handed to
						// notifyError.
						default:
							Beamy.getInstance().notifyError(mActivity, msg);
							break;
					} 
				} catch (JSONException e) {
					Beamy.getInstance().reportExceptionToCapptain(e);
				}
			}
		});
	}
}
