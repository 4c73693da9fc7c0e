/*
 * Adapts a Store to the Pod base type. The constructor parses the JSON into a Store and sets type
 * 0. Every getter delegates to that store, mapping its id, logo and name to the Pod's id, small
 * image and title.
 */
package fr.drasaria.beamy.type;

import com.google.android.maps.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

public class PodStore extends Pod {

	private Store mStore;

	@Override
	public long getId() {
		return mStore.getIdStore();
	}

	@Override
	public float getLat() {
		return mStore.getLat();
	}

	@Override
	public float getLng() {
		return mStore.getLng();
	}

	@Override
	public String getUrlImageSmall() {
		return mStore.getUrlLogo();
	}

	@Override
	public float getDistance() {
		return mStore.getDistance();
	}

	@Override
	public String getTitle() {
		return mStore.getName();
	}
	
	public int getPromotionsCount() {
		return mStore.getPromotionsCount();
	}
	
	public String getAddress1() {
		return mStore.getAddress();
	}

	public String getAddress2() {
		// The second address line joins zip and city with a space.
		return mStore.getZip()+" "+mStore.getCity();
	}
	
	@Override
	public GeoPoint getGeoPoint() {
		return mStore.getGeoPoint();
	}

	public PodStore(JSONObject o) throws JSONException {
		mStore = new Store(o);
		mType = 0;
	}

}
