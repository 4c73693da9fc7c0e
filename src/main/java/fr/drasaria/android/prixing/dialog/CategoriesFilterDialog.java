package fr.drasaria.android.prixing.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.beamy.R;

import java.util.ArrayList;

/**
 * Lists the child categories of one parent with a check box each; unchecked ones are filtered
 * out. Confirming saves the unchecked ids under the given DeviceManager filter name (the shops
 * screens exclude them with "NOT IN"), then calls the confirm listener, which is left to dismiss
 * the dialog.
 */
public class CategoriesFilterDialog extends Dialog {

	private interface CategoriesQuery {
		String[] PROJECTION = { "_id", "name" };
		String SELECTION = "parent_id = ?";
		String ORDER = "name";
	}

	protected final DeviceManager mDeviceManager;
	private final String mPrefsName;
	private final ListView mListView;
	private final SimpleCursorAdapter mAdapter;
	private View.OnClickListener mOnConfirmClickListener;

	public CategoriesFilterDialog(Activity activity, long parentCategoryId, String prefsName) {
		this(activity, R.string.shops_filter_title, PrixingContract.Categories.CONTENT_URI, CategoriesQuery.SELECTION,
				new String[] { String.valueOf(parentCategoryId) }, prefsName);
		// The favourite-shops option belongs to the catalogues filters only.
		findViewById(R.id.favorites_only).setVisibility(View.GONE);
	}

	/**
	 * Lists the rows of uri that match selection, each checked unless its id is filtered out
	 * under prefsName. Also used by CataloguesFilterDialog for chains.
	 */
	protected CategoriesFilterDialog(Activity activity, int titleResId, Uri uri, String selection,
			String[] selectionArgs, String prefsName) {
		super(activity, R.style.PopupDialog);
		mDeviceManager = DeviceManager.get(activity);
		mPrefsName = prefsName;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filters_dialog);
		((TextView) findViewById(R.id.title)).setText(titleResId);

		Cursor cursor = activity.getContentResolver().query(uri, CategoriesQuery.PROJECTION, selection,
				selectionArgs, CategoriesQuery.ORDER);
		mAdapter = new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_multiple_choice, cursor,
				new String[] { "name" }, new int[] { android.R.id.text1 }, 0);
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setAdapter(mAdapter);
		// A row is checked when it is shown.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			mListView.setItemChecked(i, !mDeviceManager.isIdFiltered(mAdapter.getItemId(i), mPrefsName));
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
	 * Filtered ids that are not listed here (other parents, chains without a catalogue now) are kept.
	 */
	protected void saveFilters() {
		ArrayList<Long> filteredIds = new ArrayList<Long>();
		for (String id : mDeviceManager.getFilteredIds(mPrefsName).split(",")) {
			if (id.length() > 0) {
				filteredIds.add(Long.valueOf(id));
			}
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			Long categoryId = Long.valueOf(mAdapter.getItemId(i));
			filteredIds.remove(categoryId);
			if (!mListView.isItemChecked(i)) {
				filteredIds.add(categoryId);
			}
		}
		mDeviceManager.setFilteredIds(filteredIds, mPrefsName);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the listed rows' cursor.
		mAdapter.changeCursor(null);
	}
}
