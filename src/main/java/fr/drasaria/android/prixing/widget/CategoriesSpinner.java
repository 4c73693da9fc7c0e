/*
 * Fills a spinner with the names of the categories whose parent_id matches a given id, ordered by
 * rank. It keeps two lookups between spinner positions and category row ids, so callers can read
 * and set the selection by id. loadCategoriesForParentId() must run before the id-based methods
 * give real results, because until then both lookups are empty.
 */
package fr.drasaria.android.prixing.widget;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoriesSpinner extends Spinner {

	private static final String LOG_TAG = "CategoriesSpinner";
	
	private Context mContext;
	private long mParentId;
	private ArrayList<Long> mPositionToId;
	private HashMap<Long, Integer> mIdToPosition;

	public CategoriesSpinner(Context context) {
		super(context);
		init(context);
	}

	public CategoriesSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mPositionToId = new ArrayList<Long>();
		mIdToPosition = new HashMap<Long, Integer>();
		setPromptId(R.string.category_choice);
	}

	public void loadCategoriesForParentId(long parent_id) {
		mParentId = parent_id;
		Cursor c = mContext.getContentResolver().query(PrixingContract.Categories.CONTENT_URI, CategoriesQuery.PROJECTION,
				CategoriesQuery.SELECTION, new String[] { String.valueOf(mParentId) }, CategoriesQuery.ORDER);
		// Both lookups and the adapter are rebuilt only when the query returns a cursor; a null
		// cursor leaves the previous ones in place.
		if (c != null) {
			int position = 0;
			mPositionToId.clear();
			mIdToPosition.clear();
			ArrayList<String> array = new ArrayList<String>(c.getCount());
			while (c.moveToNext()) {
				long id = c.getLong(CategoriesQuery.ID);
				array.add(c.getString(CategoriesQuery.NAME));
				mPositionToId.add(id);
				// The list index and the map value always match; for example, the third row gets
				// position 2 in both.
				mIdToPosition.put(id, position++);
			}
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item,
					array);
			arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			setAdapter(arrayAdapter);
			c.close();
		}
		// The toast fires whenever no categories are held, including after a null cursor on the
		// first load.
		if (mPositionToId.size() == 0) {
			Toast.makeText(mContext, R.string.db_empty, Toast.LENGTH_LONG).show();
		}
	}

	public long getSelectedCategoryId() {
		// With no categories loaded, a fixed constant is returned instead of a row id.
		if (mPositionToId.size() == 0) {
			return 201412;
		}
		return mPositionToId.get(getSelectedItemPosition());
	}

	public void setSelectionFromCategoryId(long category_id) {
		// An id that is not in the current list leaves the selection unchanged.
		Integer position = mIdToPosition.get(category_id);
		if (position != null) {
			setSelection(position);
		}
	}

	private interface CategoriesQuery {
		String[] PROJECTION = { "_id", "name" };

		int ID = 0;
		int NAME = 1;

		String SELECTION = "parent_id = ?";
		String ORDER = "rank ASC";
	}
}
