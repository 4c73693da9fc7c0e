package fr.drasaria.android.prixing.dialog;

import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;

import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.beamy.R;

/**
 * Filters of the catalogues list: "favourite shops only", and the chains whose catalogues are
 * shown. Confirming saves them where CataloguesListFragment reads them (the favourite-shops flag
 * and the "prefs:filters:catalogues_chains" ids of DeviceManager), then calls the confirm
 * listener, which is left to dismiss the dialog.
 */
public class CataloguesFilterDialog extends CategoriesFilterDialog {

	/**
	 * Holds the chains left OUT of the list, as CataloguesListFragment excludes them.
	 */
	private static final String PREFS_FILTERED_CHAINS = "prefs:filters:catalogues_chains";

	/**
	 * Only chains with a shop holding a catalogue are offered.
	 */
	private static final String CHAINS_SELECTION = "_id IN (SELECT Shops.chain_id FROM Shops"
			+ " INNER JOIN CataloguesPerShops ON Shops._id=CataloguesPerShops.shop_id)";

	private final CheckBox mFavoritesOnly;

	public CataloguesFilterDialog(FragmentActivity activity) {
		super(activity, R.string.catalogues_filter_title, PrixingContract.Chains.CONTENT_URI, CHAINS_SELECTION, null,
				PREFS_FILTERED_CHAINS);

		mFavoritesOnly = (CheckBox) findViewById(R.id.favorites_only);
		mFavoritesOnly.setChecked(mDeviceManager.shouldShowOnlyCataloguesInFavoriteShops());
	}

	@Override
	protected void saveFilters() {
		mDeviceManager.setShouldShowOnlyCataloguesInFavoriteShops(mFavoritesOnly.isChecked());
		super.saveFilters();
	}
}
