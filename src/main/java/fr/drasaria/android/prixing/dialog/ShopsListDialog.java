package fr.drasaria.android.prixing.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.drasaria.android.prixing.ShopActivity;
import fr.drasaria.android.prixing.adapter.ShopsAdapter;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.model.Shop;
import fr.drasaria.android.prixing.provider.ContentHelper;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.beamy.R;

/**
 * Lists the shops that carry a given catalogue and lie within the device's search radius of the
 * user's location, and opens the tapped shop as a modal ShopActivity. The constructor builds the
 * projection, selection and arguments once and keeps them in fields, so queryShops can run the
 * same query again later. The adapter's cursor follows the dialog's visibility: onStop releases
 * it, and onStart queries again if none is held.
 */
public class ShopsListDialog extends Dialog {

	private final Activity mActivity;
	private final ShopsAdapter mAdapter;
	private final String[] mProjection;
	private final String mSelection;
	private final String[] mSelectionArgs;

	public ShopsListDialog(final Activity activity, long catalogId) {
		super(activity, R.style.PopupDialog);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shops_list_dialog);

		// Read once here; the distances and the radius filter use this position for as long as
		// this dialog object exists.
		Location location = LocatorManager.get(activity).getUserLocation();

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(activity, ShopActivity.class);
				intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
				intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
				// The id passed in is the row id that the adapter gives for the tapped row, used
				// as the shop id.
				intent.putExtra("fr.drasaria.beamy.extra.SHOP_ID", id);
				activity.startActivity(intent);
				dismiss();
			}
		});

		ShopsAdapter adapter = new ShopsAdapter(activity, false);
		list.setAdapter(adapter);

		// the distance column of the projection is computed from the user location
		String[] projection = Shop.Query.PROJECTION;
		projection[8] = ContentHelper.buildDistanceProjection(location);
		// The parentheses keep the whole distance condition as one term when it is joined to the
		// catalogue clause with AND.
		String distanceSelection = "(" + ContentHelper.buildDistanceSelection(location, Double.valueOf(DeviceManager.get(activity).getSearchRadius())) + ")";
		mActivity = activity;
		mAdapter = adapter;
		// The copy is taken after the distance column is set, so the kept projection holds that
		// column.
		mProjection = projection.clone();
		mSelection = "CataloguesPerShops.catalogue_id=?" + " AND " + distanceSelection;
		// One argument for the single placeholder in mSelection.
		mSelectionArgs = new String[] {String.valueOf(catalogId)};

		// The first query runs here, so the first onStart finds a cursor and does not query a
		// second time.
		adapter.changeCursor(queryShops());
	}

	private Cursor queryShops() {
		// Ordered by distance descending; the distance expression grows as shops get closer, so the
		// nearest shop comes first.
		return mActivity.getContentResolver().query(PrixingContract.Shops.CONTENT_WITH_CHAINS_AND_CATEGORIES_AND_CATALOGUES_URI, mProjection, mSelection,
				mSelectionArgs, "distance DESC");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Shown, hidden and shown again: onStop cleared the cursor, so this reruns the same stored
		// query.
		if (mAdapter.getCursor() == null) {
			mAdapter.changeCursor(queryShops());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// CursorAdapter.changeCursor closes the old cursor, so none stays open while the dialog is
		// hidden.
		mAdapter.changeCursor(null);
	}
}
