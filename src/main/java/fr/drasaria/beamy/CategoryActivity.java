/*
 * Lets the user browse a category tree one level at a time using the "catnav" API. From a level
 * the user can open search results for a category, return a chosen category id to the caller, or
 * pass a picked item's "ean" back up. onCreate reads the intent extras to choose the mode and the
 * starting id, then calls queryCategories. ApiHandler turns each answer into a list of Category
 * rows, caches it in mHashCategories under the requested id, and CategoryAdapter draws those rows.
 * Clicking a non-leaf row pushes the current id on mStack and goes one level down; Back pops the
 * stack and goes up.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.beamy.base.BaseListActivity;
import fr.drasaria.beamy.widget.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends BaseListActivity implements AdapterView.OnItemClickListener {
	public static final String TAG = "CategoryActivity";
	public static final boolean DEBUG = false;

	/**
	 * Request code used when a child screen may return a picked item; onActivityResult only acts
	 * on this code.
	 */
	private static final int PICK_ITEM = 1;

	/**
	 * Set from the "pick_item" extra; while true, child screens are told to return an item and the
	 * result is passed on to this screen's caller.
	 */
	private boolean mPickItem = false;
	/**
	 * Set from the "pick_category" extra; while true, a leaf click returns its id to the caller
	 * instead of opening results, and the search field is hidden.
	 */
	private boolean mPickCategory = false;

	private ListView mListView;

	/**
	 * Ids of the levels above the current one, pushed on descent and popped by Back; when it is
	 * empty, Back leaves the activity.
	 */
	private Stack<Integer> mStack = new Stack<Integer>();
	/**
	 * Title for each level id; a level's entry is written when it is entered, so the title is
	 * available again when Back returns to it.
	 */
	private HashMap<Integer, String> mHashName = new HashMap<Integer, String>();
	/**
	 * Rows already loaded for each level id, so revisiting a level shows them without a new
	 * request.
	 */
	private HashMap<Integer, ArrayList<Category>> mHashCategories = new HashMap<Integer, ArrayList<Category>>();
	private ArrayList<Category> mCategories;
	private EditText mEdit;
	/**
	 * Id of the level on screen; 0 is the root, and queryCategories sends no id_cat parameter for
	 * it.
	 */
	private int mId = 0;
	/**
	 * Readable breadcrumb from the last API answer that had a "path"; it is passed to
	 * SearchActivity.
	 */
	private String mPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category_activity);

		mListView = (ListView) findViewById(R.id.listview);
		// The retry action reloads whichever level is current.
		initListComponents(new OnClickListener() {
			@Override
			public void onClick(View v) {
				queryCategories(mId);
			}
		}, getString(R.string.aucun_produit), mListView);

		mTitleBar = new TitleBar(this);
		mTitleBar.setInfoText(getString(R.string.dashboard_search));
		mTitleBar.showButton1(R.drawable.ic_title_map, new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CategoryActivity.this, LocationPickerActivity.class);
				startActivityForResult(intent, 0);
			}
		});
		mListView.setOnItemClickListener(this);
		mEdit = (EditText) findViewById(R.id.query);
		mEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CategoryActivity.this, SearchActivity.class);
				if (mPickItem) {
					intent.putExtra("pick_item", "true");
				}
				if (mId > 0) {
					intent.putExtra("id_cat", mId);
				}
				if (mPath != null) {
					intent.putExtra("path", mPath);
				}
				// Search results come back through onActivityResult only in pick-item mode.
				startActivityForResult(intent, mPickItem ? PICK_ITEM : 0);
			}

		});

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mPickItem = extras.containsKey("pick_item");
			mPickCategory = extras.containsKey("pick_category");
			// A missing "id_cat" extra gives 0, which starts at the root level.
			mId = extras.getInt("id_cat");

		}

		// The root level's title depends on the mode and is stored before the first query reads
		// it.
		if (mPickCategory) {
			mHashName.put(mId, getString(R.string.choix_categorie));
			mEdit.setVisibility(View.GONE);
		} else {
			mHashName.put(mId, getString(R.string.recherche));
		}

		queryCategories(mId);
	}

	/**
	 * Makes id current and shows its title. Cached levels are shown at once; otherwise a request
	 * is sent and its ApiHandler stores the answer under the id it was sent for.
	 */
	private void queryCategories(int id) {
		mId = id;
		mTitleBar.setInfoText(mHashName.get(id));
		if (mHashCategories.get(id) == null) {
			Bundle param = new Bundle();
			if (id > 0) {
				param.putString("id_cat", String.valueOf(id));
			}
			ApiHandler handler = new ApiHandler();
			handler.mRequestId = id;
			mBeamy.getApiRunner().request("GET", "catnav", param, handler);
		} else {
			mListView.setAdapter(new CategoryAdapter(this, mHashCategories.get(id)));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Category category = (Category) parent.getItemAtPosition(position);
		// Leaf rows end the browsing, either by returning a result or by opening results; a
		// separator row does nothing.
		if (category.leaf) {
			if (mPickCategory) {
				Intent intent = new Intent();
				// The synthetic "all products" row has id -1, so it falls back to the current
				// level: in level 12 it yields id_cat 12. An id of 0 falls back the same way.
				intent.putExtra("id_cat", category.id > 0 ? category.id : mId);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {

				Intent intent = new Intent(this, SearchResultActivity.class);
				intent.putExtra("id_cat", category.id > 0 ? category.id : mId);
				// The fallback row takes the current level's title instead of its own label.
				intent.putExtra("title", (category.id > 0 ? category.name : mHashName.get(mId)));
				if (mPickItem) {
					intent.putExtra("pick_item", "true");
					startActivityForResult(intent, PICK_ITEM);
				} else {
					startActivity(intent);
				}
			}
		} else if (!category.separator) {
			// The name is stored before the query so the title bar can show it straight away.
			mStack.push(mId);
			mHashName.put(category.id, category.name);
			queryCategories(category.id);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks up the visited levels and only goes to the default behaviour once the
		// stack is empty.
		if (keyCode == KeyEvent.KEYCODE_BACK && !mStack.empty()) {
			mId = mStack.pop();
			mTitleBar.setInfoText(mHashName.get(mId));
			// If the level's request has not answered yet, only the title changes; the handler
			// fills the list later because mRequestId then matches mId.
			if (mHashCategories.get(mId) != null) {
				mListView.setAdapter(new CategoryAdapter(this, mHashCategories.get(mId)));
			}
			return (true);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			Bundle extras = data.getExtras();
			Intent intent;
			switch (requestCode) {
			// The picked item's "ean" is forwarded and this screen closes, so the result reaches
			// the caller through each screen in the chain.
			case (PICK_ITEM): {
				intent = new Intent();
				intent.putExtra("ean", extras.getString("ean"));
				setResult(RESULT_OK, intent);
				finish();
			}
			}
		}
	}

	/**
	 * Gère la mise à jour de la liste des categories à partir des messages
	 * envoyés par l'ApiRunner
	 */

	private class ApiHandler extends Handler {
		/**
		 * Set by error messages and cleared at api_init, so api_eof can choose fail or normal mode
		 * for this request.
		 */
		boolean mHasError;
		/**
		 * Category id this handler's request was sent for.
		 */
		int mRequestId;

		@Override
		public void handleMessage(Message msg) {
			try {
				Bundle bundle = msg.getData();
				JSONObject object = null;
				// Messages without a "json" string leave object null.
				if (bundle != null && bundle.containsKey("json")) {
					object = new JSONObject(bundle.getString("json"));
				}
				switch (msg.what) {
				case (R.id.api_eof): {
					if (mHasError) {
						setFailMode();
					} else {
						setNormalMode();
					}
					break;
				}
				case (R.id.api_result_ok): {
					if (object.has("categories")) {
						mCategories = new ArrayList<Category>();

						// A "count" field adds a leaf row for the whole level ahead of the
						// subcategories.
						if (object.has("count")) {
							mCategories.add(new Category(object.getInt("count")));
						}
						// Separator row headed by the categories label.
						mCategories.add(new Category(getString(R.string.categories)));

						JSONArray array = object.getJSONArray("categories");
						for (int i = 0; i < array.length(); i++) {
							mCategories.add(new Category(array.getJSONObject(i)));
						}
						// The result is cached under the id the request was sent for, even if the
						// user has moved to another level.
						mHashCategories.put(mRequestId, mCategories);
						// The list is replaced only when this answer is for the level now shown,
						// so a slow reply cannot overwrite a newer level.
						if (mRequestId == mId) {
							mListView.setAdapter(new CategoryAdapter(CategoryActivity.this, mCategories));
						}
					}
					if (object.has("path")) {
						StringBuilder sb = new StringBuilder();
						JSONArray paths = object.getJSONArray("path");
						// Index 0 of the path is skipped. For entries [root, A, B] the builder
						// holds "A > B > " (length 8), and trimming the last 3 characters gives "A
						// > B". A path with one entry leaves mPath empty.
						for (int i = 1; i < paths.length(); i++) {
							sb.append(paths.getJSONObject(i).getString("name"));
							sb.append(" > ");
						}
						if (sb.length() > 2) {
							sb.delete(sb.length() - 3, sb.length());
						}
						mPath = sb.toString();
					}
					break;
				}
				case (R.id.api_error_internal):
				case (R.id.api_error_io_exception): {
					mHasError = true;
					break;
				}
				case (R.id.api_init): {
					setLoadingMode();
					mHasError = false;
					break;
				}
				default: {
					mBeamy.notifyError(CategoryActivity.this, msg);
				}
				}
			} catch (JSONException e) {
				mBeamy.reportError(CategoryActivity.this, e);
			}
		}
	}

	/**
	 * One list row, built in three ways: a separator heading, the synthetic leaf for the whole
	 * level, or a category read from the API.
	 */
	private class Category {
		String name;
		boolean separator = false;
		int id;
		int count;
		boolean leaf;
		String url_image;

		public Category(String str) {
			name = str;
			separator = true;
		}

		/**
		 * The label depends on pick-category mode; id -1 tells onItemClick to use the current
		 * level's id instead.
		 */
		public Category(int c) {
			count = c;

			if (mPickCategory) {
				name = getResources().getString(R.string.choisir_cette_categorie);
			} else {
				name = getResources().getString(R.string.tous_produits);
			}
			leaf = true;
			id = -1;
		}

		public Category(JSONObject obj) throws JSONException {

			name = obj.getString("name");
			id = obj.getInt("id");
			count = obj.getInt("count");
			// A row is a leaf when the "leaf" key is present, whatever its value.
			leaf = obj.has("leaf");
			if (obj.has("url")) {
				url_image = obj.getString("url");
			}
		}
	}

	private class CategoryAdapter extends ArrayAdapter<Category> {
		Activity mContext;
		ArrayList<Category> mContent;

		public CategoryAdapter(Activity context, ArrayList<Category> content) {
			super(context, R.layout.category_cell, content);
			mContext = context;
			mContent = content;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyTag tag;
			View v;
			Category cat = mContent.get(position);
			// Separator rows are inflated fresh each time and are not tagged, so the null-tag
			// check below never reuses them as category cells.
			if (cat.separator) {
				v = View.inflate(mContext, R.layout.list_separator, null);
				((TextView) v.findViewById(android.R.id.title)).setText(cat.name);
			} else {
				if (convertView == null || convertView.getTag() == null) {
					tag = new MyTag();
					v = View.inflate(mContext, R.layout.category_cell, null);
					tag.image = (ImageView) v.findViewById(R.id.image);
					tag.imageLayout = (FrameLayout) v.findViewById(R.id.image_layout);
					tag.name = (TextView) v.findViewById(R.id.name);
					tag.count = (TextView) v.findViewById(R.id.count);
					v.setTag(tag);
				} else {
					v = convertView;
					tag = (MyTag) v.getTag();
				}
				tag.name.setText(cat.name);
				// The plural form is chosen from count, and count is also the number shown.
				tag.count.setText(getResources().getQuantityString(R.plurals.produit, cat.count, cat.count));
				// The image frame is hidden when there is no URL, so a recycled cell does not keep
				// a previous row's image area.
				if (cat.url_image != null) {
					Beamy.getInstance().getImageLoader().load(tag.image, cat.url_image);
					tag.imageLayout.setVisibility(View.VISIBLE);
				} else {
					tag.imageLayout.setVisibility(View.GONE);
				}
			}
			return v;
		}

		private class MyTag {
			TextView name;
			TextView count;
			ImageView image;
			FrameLayout imageLayout;

		}
	}
}
