package fr.drasaria.android.prixing.dialog;

import android.app.Dialog;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.beamy.R;

import java.util.ArrayList;

/**
 * Filters of the catalogues list: "favourite shops only", and the chains whose catalogues are
 * shown. Confirming saves them where CataloguesListFragment reads them (the favourite-shops flag
 * and the "prefs:filters:catalogues_chains" ids of DeviceManager), then calls the confirm
 * listener, which is left to dismiss the dialog.
 */
public class CataloguesFilterDialog extends Dialog {

	/**
	 * Holds the chains left OUT of the list, as CataloguesListFragment excludes them.
	 */
	private static final String PREFS_FILTERED_CHAINS = "prefs:filters:catalogues_chains";

	private interface ChainsQuery {
		String[] PROJECTION = { "_id", "name" };
		/**
		 * Only chains with a shop holding a catalogue are offered.
		 */
		String SELECTION = "_id IN (SELECT Shops.chain_id FROM Shops"
				+ " INNER JOIN CataloguesPerShops ON Shops._id=CataloguesPerShops.shop_id)";
		String ORDER = "name";
	}

	private final DeviceManager mDeviceManager;
	private final CheckBox mFavoritesOnly;
	private final ListView mListView;
	private final SimpleCursorAdapter mAdapter;
	private View.OnClickListener mOnConfirmClickListener;

	public CataloguesFilterDialog(FragmentActivity activity) {
		super(activity, R.style.PopupDialog);
		mDeviceManager = DeviceManager.get(activity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filters_dialog);
		((TextView) findViewById(R.id.title)).setText(R.string.catalogues_filter_title);

		mFavoritesOnly = (CheckBox) findViewById(R.id.favorites_only);
		mFavoritesOnly.setChecked(mDeviceManager.shouldShowOnlyCataloguesInFavoriteShops());

		Cursor cursor = activity.getContentResolver().query(PrixingContract.Chains.CONTENT_URI,
				ChainsQuery.PROJECTION, ChainsQuery.SELECTION, null, ChainsQuery.ORDER);
		mAdapter = new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_multiple_choice, cursor,
				new String[] { "name" }, new int[] { android.R.id.text1 }, 0);
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setAdapter(mAdapter);
		// A chain is checked when its catalogues are shown.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			mListView.setItemChecked(i, !mDeviceManager.isIdFiltered(mAdapter.getItemId(i), PREFS_FILTERED_CHAINS));
		}

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveFilters();
				if (mOnConfirmClickListener != null) {
					mOnConfirmClickListener.onClick(v);
				} else {
					dismiss();
				}
			}
		});
	}

	/**
	 * Called after the filters are saved.
	 */
	public void setOnConfirmClickListener(View.OnClickListener listener) {
		mOnConfirmClickListener = listener;
	}

	/**
	 * Chains that are filtered out but not listed (no catalogue right now) stay filtered out.
	 */
	private void saveFilters() {
		mDeviceManager.setShouldShowOnlyCataloguesInFavoriteShops(mFavoritesOnly.isChecked());

		ArrayList<Long> filteredIds = new ArrayList<Long>();
		for (String id : mDeviceManager.getFilteredIds(PREFS_FILTERED_CHAINS).split(",")) {
			if (id.length() > 0) {
				filteredIds.add(Long.valueOf(id));
			}
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			Long chainId = Long.valueOf(mAdapter.getItemId(i));
			filteredIds.remove(chainId);
			if (!mListView.isItemChecked(i)) {
				filteredIds.add(chainId);
			}
		}
		mDeviceManager.setFilteredIds(filteredIds, PREFS_FILTERED_CHAINS);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the chains cursor.
		mAdapter.changeCursor(null);
	}
}
