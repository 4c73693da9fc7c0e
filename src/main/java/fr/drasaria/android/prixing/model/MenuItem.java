/*
 * Describes one navigation menu entry by id, title and drawable values, with constants giving the
 * ids of the known entries.
 */
package fr.drasaria.android.prixing.model;

public class MenuItem {
    public final static int HELP = 0;
    public final static int PRODUCTS = 1;
    public final static int CONDITIONS = 2;
    public final static int SCAN = 3;
    public final static int SHOPS = 4;
    public final static int CATALOGUE = 5;
    public final static int LIST = 6;
    public final static int COMPENSATION = 7;

    private int mId;
    private int mTitle;
    private int mDrawable;

    public MenuItem(int id, int title, int drawable) {
        mId = id;
        mTitle = title;
        mDrawable = drawable;
    }

    /**
     * The id is stored as an int and widened to long here.
     */
    public long getId() {
        return mId;
    }

    public int getTitle() {
        return mTitle;
    }

    public int getDrawable() {
        return mDrawable;
    }
}
