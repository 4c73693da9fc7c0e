/*
 * Collects shops that share one logo URL and name into an ordered list, which is filled through
 * add and read by index or as a whole.
 */
package fr.drasaria.android.prixing.type;

import java.util.ArrayList;

public class ShopGroup {

    private String mUrlLogo;
    private String mName;
    private ArrayList<Shop> mShops;

    public ShopGroup(String urlLogo, String name) {
        mUrlLogo = urlLogo;
        mName = name;
        mShops = new ArrayList<Shop>();
    }

    public String getUrlLogo() {
        return mUrlLogo;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns the live list, so changes made through it also change count and getShop.
     */
    public ArrayList<Shop> getShops() {
        return mShops;
    }

    /**
     * num must be between 0 and count() - 1. Any other value makes the list throw.
     */
    public Shop getShop(int num) {
        return mShops.get(num);
    }

    public int count() {
        if(mShops == null)
            return 0;
        return mShops.size();
    }

    public void add(Shop shop) {
        mShops.add(shop);
    }
}
