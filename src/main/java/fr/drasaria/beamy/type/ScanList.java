/*
 * Holds scan records (InfoScan) in a Stack, filled either from a JSON array or through add, and
 * serializes them back with toJSONArray. Parsing sorts the records newest first. add pushes at the
 * end without re-sorting, and toJSONArray iterates in index order.
 */
package fr.drasaria.beamy.type;

import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanList {
	public static final String TAG = "ScanList";
	public static final boolean DEBUG = false;
	
	public int id;
	public String name;
	public int size;
	
	private Stack<InfoScan> mStack;
	
	public ScanList() {
		mStack = new Stack<InfoScan>();
	}
	
	/**
	 * A null array gives an empty list. If one entry has a missing or wrongly typed key, reading
	 * stops there: earlier entries are kept, later ones are dropped, and what was read is still
	 * sorted.
	 */
	public ScanList(JSONArray jsonArrayScan) {
		mStack = new Stack<InfoScan>();
		if (jsonArrayScan != null) {
			try {
				for (int i = 0; i < jsonArrayScan.length(); i++) {
					InfoScan infoScan = new InfoScan();
					JSONObject jsonObjectScan = jsonArrayScan.getJSONObject(i);
					
					// EAN
					infoScan.ean = jsonObjectScan.getString("ean");
					// DATE
					infoScan.date = new Date(jsonObjectScan.getLong("date"));
					// LAT
					infoScan.lat = jsonObjectScan.getDouble("lat");
					// LNG
					infoScan.lng = jsonObjectScan.getDouble("lng");
					// ID_STORE
					infoScan.id_store = jsonObjectScan.getInt("id_store");
					
					// STORE_NAME
					infoScan.store_name = jsonObjectScan.getString("store_name");
					
					mStack.push(infoScan);
				}
			} catch (JSONException e) {
				Log.e(TAG, "Impossible to create list from json", e);
			}
			
			// Most recent scans first
			Comparator<InfoScan> comparator = new Comparator<InfoScan>() {
				@Override
				public int compare(InfoScan object1, InfoScan object2) {
					// The arguments are swapped to get descending order, so the later date comes
					// first.
					return object2.date.compareTo(object1.date);
				}
    	    };
    	    
    		// Stack is a List, so Collections.sort reorders it by index, and iteration follows
    		// that order.
    		Collections.sort(mStack, comparator);
		}
	}
	
	public void add(InfoScan infoScan) {
		mStack.push(infoScan);
	}
	
	public JSONArray toJSONArray() throws JSONException {
		JSONArray jsonArrayScans = new JSONArray();
		
		for (InfoScan infoScan : mStack) {
			JSONObject jsonObjectScan = new JSONObject();
			jsonObjectScan.put("ean", infoScan.ean);
			jsonObjectScan.put("date", infoScan.date.getTime());
			jsonObjectScan.put("lat", infoScan.lat);
			jsonObjectScan.put("lng", infoScan.lng);
			jsonObjectScan.put("id_store", infoScan.id_store);
			jsonObjectScan.put("store_name", infoScan.store_name);
			// url_img and title are written, but the JSON constructor does not read them back.
			jsonObjectScan.put("url_img", infoScan.url_img);			
			jsonObjectScan.put("title", infoScan.title);
			jsonArrayScans.put(jsonObjectScan);
		}
		
		return jsonArrayScans;
	}
}
