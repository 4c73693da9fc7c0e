/*
 * Builds a per-store cart price comparison from a JSON answer. The constructor first indexes
 * stores by id, and the cart's EANs by quantity, average price, title and image. It then calls
 * parseTree on the internet and local sections, which prices every cart EAN for each store id.
 * parseTree reads mStoresMap and mEanMap, so both maps must be filled before it runs. The sort
 * helpers reorder a result list in place.
 */
package fr.drasaria.beamy.type;

import fr.drasaria.beamy.Beamy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>Model classe Cart et dataType associé.</p>
 *
 */
public class Cart {
	public static final String TAG = "Cart";
	public static final boolean DEBUG = false;	
	
	public static final int LOCAL_PRICES = 0;
	public static final int INTERNET_PRICES = 1;
	
	protected static final String LOCAL = "local";
	protected static final String INTERNET = "internet";
	protected static final String STORES = "stores";
	protected static final String EANS = "eans";
	protected static final String CURRENCY = "currency";
	protected static final String EAN = "ean";
	protected static final String QUANTITY = "quantity";
	protected static final String MOYENNE = "moyenne";

	/**
	 * <p>Classe pour stocker le résultat du panier pour une enseigne donnée.</p>
	 *
	 */
	public class StoreResult {
		public boolean isInternet;
		/**
		 * nbEan counts every cart EAN and splits into nbHit (store price found), nbMoyenne
		 * (average used) and nbEmpty (no price). total sums price times quantity.
		 */
		public int nbEan;
		public int nbHit;
		public int nbMoyenne;
		public int nbEmpty;
		public float confiance;
		public float total;
		public String currency;
		public Store store;
		public ArrayList<InfoScan> items;
	}

	/**
	 * <p>Informations renvoyées pour un EAN.</p>
	 *
	 */
	private class EanInfo {
		public int quantity;
		public float moyenne;
		public String title;
		public String url_img;
	}

	private String mListName;
	private String mCurrency;
	/**
	 * Sum of quantity times average over the EANs with a positive average; mTotalHit counts those
	 * EANs.
	 */
	private float mMoyenne;
	private int mTotalHit;

	private ArrayList<StoreResult> mLocalResults = new ArrayList<StoreResult>();
	private ArrayList<StoreResult> mInternetResults = new ArrayList<StoreResult>();
	
	private HashMap<Integer, Store> mStoresMap = new HashMap<Integer, Store>();
	private HashMap<String, EanInfo> mEanMap = new HashMap<String, EanInfo>();
	private JSONObject mJSONObject;

	public ArrayList<StoreResult> getInternetResults() {
		return mInternetResults;
	}

	
	public ArrayList<StoreResult> getLocalResults() {
		return mLocalResults;
	}

	public String getListName() {
		return mListName;
	}

	public void setListName(String name) {
		this.mListName = name;
	}
	
	public int getTotalHit() {
		return mTotalHit;
	}

	public int getTotalEan() {
		return mEanMap.size();
	}

	public float getTotalMoyenne() {
		return mMoyenne;
	}

	public void sortByTotalPrice (ArrayList<StoreResult> result) {
		Comparator<StoreResult> c = new Comparator<StoreResult>() {
			public int compare(StoreResult item1, StoreResult item2) {
				return Float.valueOf(item1.total).compareTo(Float.valueOf(item2.total));
			}
		};

		Collections.sort(result, c);
	}

	public void sortByConfiance(ArrayList<StoreResult> result) {
		Comparator<StoreResult> c = new Comparator<StoreResult>() {
			public int compare(StoreResult item1, StoreResult item2) {
				// Compares item2 to item1, so the highest confiance comes first.
				return Float.valueOf(item2.confiance).compareTo(Float.valueOf(item1.confiance));
			}
		};

		Collections.sort(result, c);
	}
	
	public void sortByDistance(ArrayList<StoreResult> result) {
		Comparator<StoreResult> c = new Comparator<StoreResult>() {
			public int compare(StoreResult item1, StoreResult item2) {
				return item1.store.getDistance().compareTo(item2.store.getDistance());
			}
		};

		Collections.sort(result, c);
	}

	public Cart(JSONObject json) throws JSONException {
		this.mJSONObject = json;
		if (mJSONObject.has(CURRENCY)) {
			mCurrency = mJSONObject.getString(CURRENCY);
		} else {
			mCurrency = "EUR";
		}
    	
		try {			

			if (mJSONObject.has(STORES)) {
				JSONArray items = mJSONObject.getJSONArray(STORES);   		
				for (int i = 0; i < items.length(); i++) {
					Store store = new Store(items.getJSONObject(i));
					mStoresMap.put(store.getIdStore(), store);
				}
			}
						
			// Détermine la liste d'infos des EAN mis dans la liste
			mMoyenne = 0;
			mTotalHit = 0;
			// eans is required, and its absence throws JSONException. Averages arrive as strings,
			// so a malformed one throws NumberFormatException, which the catch below rethrows as
			// JSONException.
			JSONArray eans = mJSONObject.getJSONArray(EANS);
			for (int i = 0; i < eans.length(); i++) {
				JSONObject item = eans.getJSONObject(i);
				EanInfo eanInfo = new EanInfo();
				
				String ean = item.getString(EAN);
				eanInfo.quantity = item.getInt(QUANTITY);
				eanInfo.moyenne = Float.valueOf(item.getString(MOYENNE));
				// Example: quantity 3 with average 2.5 adds 7.5 to mMoyenne and one hit; an
				// average of 0 adds nothing.
				if (eanInfo.moyenne > 0) {
					mMoyenne += (eanInfo.quantity * eanInfo.moyenne);
					mTotalHit++;
				}
				
				InfoScan infoscan = new InfoScan();
				infoscan.ean = ean;
				// The title and image kept for this EAN are read back from the InfoScan the data
				// helper fills.
				Beamy.getInstance().getDataHelper().populateInfoScan(infoscan);
				
				eanInfo.title = infoscan.title;
				eanInfo.url_img = infoscan.url_img;

				// A repeated EAN replaces the earlier map entry, while its average has already
				// been added to the totals.
				mEanMap.put(ean, eanInfo);
			}

			if (mJSONObject.has(INTERNET)) {
				parseTree(mJSONObject.getJSONObject(INTERNET), mInternetResults, true);
			}
			
			if (mJSONObject.has(LOCAL)) {
				parseTree(mJSONObject.getJSONObject(LOCAL), mLocalResults, false);
			}
			
		} catch(NumberFormatException e) {
			throw new JSONException(e.getMessage());
		}

	}
	
	public JSONObject toJSONObject() {
        return mJSONObject;
	}
	
	/**
	 * Each key is a store id as text, and Integer.valueOf throws NumberFormatException for a
	 * non-numeric key. An id missing from the stores list leaves store null.
	 */
	private void parseTree(JSONObject hash, ArrayList<Cart.StoreResult> items, boolean isInternet) throws JSONException, NumberFormatException {
			Integer idStore;
			
			Iterator<String> keys = hash.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				idStore = Integer.valueOf(key);

				StoreResult result = new StoreResult();
				result.isInternet = isInternet;
				result.currency = mCurrency;
				result.store = mStoresMap.get(idStore);
				result.items = new ArrayList<InfoScan>();

				JSONObject eans = hash.getJSONObject(key);
				// mEanMap is a HashMap, so items arrive in no fixed order; the sort below sets
				// their order.
				for (String ean : mEanMap.keySet()) {
					result.nbEan ++;
					EanInfo eanInfo = mEanMap.get(ean);
					
					InfoScan item = new InfoScan();
					item.ean = ean;
					item.title = eanInfo.title;
					item.url_img = eanInfo.url_img;
					item.quantity = eanInfo.quantity;
					// statut : 2 = prix trouvé, 1 = prix moyen, 0 = aucun prix
					item.status = 2;
					item.moyenne = eanInfo.moyenne;
					
					if (eans.has(ean)) {
						JSONObject eanResult = eans.getJSONObject(ean);
						item.price = Float.valueOf(eanResult.getString("price"));
						// ts is given in seconds and stored in milliseconds.
						item.scantime = Long.valueOf(eanResult.getString("ts")) * 1000;
						result.nbHit ++;
					} else {
						// Only local results fall back to the average, so for internet results
						// nbMoyenne stays 0.
						if (eanInfo.moyenne > 0 && !isInternet) {
							item.price = eanInfo.moyenne;
							item.status = 1;
							result.nbMoyenne++;
						} else {
							item.price = 0;
							item.moyenne = 0;
							item.status = 0;
							result.nbEmpty ++;
						}
					}
	
					result.items.add(item);
					result.total += item.price * item.quantity;
				}
	
				Comparator<InfoScan> c = new Comparator<InfoScan>() {
					// Higher status first; within the same status, higher price first.
					public int compare(InfoScan item1, InfoScan item2) 
					{
						if (item1.status == item2.status)
						{
							return item1.price > item2.price ? -1 : item1.price == item2.price ? 0 : 1;
						}
						return (item1.status > item2.status) ? -1 : 1;
					}
				};
				Collections.sort(result.items, c); // on trie par statut

				// on coupe les magasins n'ayant aucun produit en LS et ceux n'ayant aucun résultat InternetS
				if (result.nbEmpty < result.nbEan) {
					
					// Uses integer arithmetic. With nbEan 5, nbEmpty 1 and nbHit 2, this gives
					// 200/4 = 50, and the local store is dropped because it needs more than 50.
					// The outer check ensures the divisor is above zero. For internet results
					// nbEan minus nbEmpty equals nbHit, so confiance is 100.
					result.confiance = result.nbHit * 100 / (result.nbEan-result.nbEmpty); // confiance basée sur les prix scannés
					
					if (isInternet || result.confiance > 50) {
						items.add(result);
					}
				}
			}
	}

}
