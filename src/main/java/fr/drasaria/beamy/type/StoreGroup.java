/*
 * Groups stores under one logo and name. The list starts empty in the constructor and grows
 * through add, and getStores returns that same list, so changes made through it show in count and
 * getStore.
 */
package fr.drasaria.beamy.type;

import java.util.ArrayList;

public class StoreGroup {

	private String mUrlLogo;
	private String mName;
	private ArrayList<Store> mStores;

	public StoreGroup(String urlLogo, String name) {
		mUrlLogo = urlLogo;
		mName = name;
		mStores = new ArrayList<Store>();
	}
	
	public String getUrlLogo() {
		return mUrlLogo;
	}

	public String getName() {
		return mName;
	}
	
	public ArrayList<Store> getStores() {
		return mStores;
	}

	public Store getStore(int index) {
		// Throws IndexOutOfBoundsException when index is outside 0 to count()-1.
		return mStores.get(index);
	}
	
	public int count() {
		return mStores==null?0:mStores.size();
	}
	public void add(Store store) {
		mStores.add(store);
	}
}
