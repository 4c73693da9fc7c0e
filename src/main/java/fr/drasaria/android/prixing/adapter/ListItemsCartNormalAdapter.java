/*
 * Cart adapter that keeps the parent's cart and discarded grouping unchanged.
 */
package fr.drasaria.android.prixing.adapter;

import android.app.Activity;

public class ListItemsCartNormalAdapter extends ListItemsCartAdapter {

    public ListItemsCartNormalAdapter(Activity activity) {
		super(activity);
    }
}
