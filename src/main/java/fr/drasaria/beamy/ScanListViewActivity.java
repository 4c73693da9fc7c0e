/*
 * Lists the user's scan lists in one of two modes, chosen in onCreate from the intent extras. In
 * browsing mode a tap opens the list's contents; in picking mode a tap returns the chosen list's
 * name and id to the caller. updateAdapter reloads the cursor on every resume and after each edit,
 * and decides whether the history list is included. A long press offers clearing, renaming or
 * deleting a list through dialogs that write through the data helper and then reload. The add
 * button and an empty picker both lead to showAddListDialog, which creates a list and then either
 * opens it or returns it like a pick.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import fr.drasaria.beamy.adapter.ScanListAdapter;
import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.type.ScanList;
import fr.drasaria.beamy.widget.StatusBox;
import fr.drasaria.beamy.widget.TitleBar;

public class ScanListViewActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	public static final String TAG = "ScanListViewActivity";
	public static final boolean DEBUG = false;

	private ListView mListView;
	/**
	 * Code to be filed into a list; a non-null value turns the screen into a list picker.
	 */
	private String mEan = null;
	/**
	 * mPickList also puts the screen in picker mode. mShowHistory is set only for the pick_list
	 * extra and makes that picker load the full list.
	 */
	private boolean mPickList = false;
	/**
	 * mPickItem and mPickItemMulti keep browsing mode but ask the opened list to return an item,
	 * which onActivityResult relays back to this screen's caller.
	 */
	private boolean mPickItem = false;
	private boolean mPickItemMulti = false;
	private boolean mShowHistory = false;
	/**
	 * Request codes that tell the two item-picking launches apart in onActivityResult.
	 */
	private static final int PICK_ITEM = 1;
	private static final int PICK_ITEM_MULTI = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scanlist_view_activity);
		mTitleBar = new TitleBar(this);
		mTitleBar.showButton2(R.drawable.ic_title_add, new View.OnClickListener() {
			public void onClick(View view) {
				showAddListDialog();
			}
		});

		mListView = (ListView) findViewById(R.id.listview);

		Bundle extras = getIntent().getExtras();
		// Any one of these keys switches the title to the choice prompt, and the flags below are
		// read independently. For example, pick_list_history alone gives mPickList true and
		// mShowHistory false.
		if (extras != null && (extras.containsKey("add_ean") || extras.containsKey("pick_list") || extras.containsKey("pick_list_history")  || extras.containsKey("pick_item")  || extras.containsKey("pick_item_multi"))) {
			mEan = extras.getString("add_ean");
			mPickList = extras.containsKey("pick_list") || extras.containsKey("pick_list_history");
			mShowHistory = extras.containsKey("pick_list");
			mPickItem  = extras.containsKey("pick_item");
			mPickItemMulti  = extras.containsKey("pick_item_multi");
			mTitleBar.setInfoText(getString(R.string.choix_liste));
		}
		else {
			mTitleBar.setInfoText(getString(R.string.dashboard_listes));
		}
		
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up lists and items changed in screens opened from here.
		updateAdapter();
	}
	
	public void onDestroy() {
		super.onDestroy();
		((ScanListAdapter)mListView.getAdapter()).getCursor().close();
	}

	/**
	 * Chooses the cursor by mode. With a code to file, or in a picker without mShowHistory, it
	 * loads the lists without history; otherwise it loads the full list. Each swap closes the
	 * previous cursor before the new one is set.
	 */
	public void updateAdapter() {
		ScanListAdapter adapter = (ScanListAdapter)mListView.getAdapter();
		if (mEan != null || mPickList) {
			if (mEan != null || !mShowHistory) {
				if (adapter == null) {
					mListView.setAdapter(new ScanListAdapter(this, mBeamy.getDataHelper().getCursorScanListWithoutHistory()));
					adapter = (ScanListAdapter)mListView.getAdapter();
				}
				else {
					adapter.getCursor().close();
					adapter.changeCursor(mBeamy.getDataHelper().getCursorScanListWithoutHistory());
				}
				// An empty picker opens the add dialog straight away, since there is nothing to
				// choose.
				if (adapter.getCursor().getCount() == 0) {
					showAddListDialog();
				}
			}
			else {
				if (adapter == null) {
					mListView.setAdapter(new ScanListAdapter(this, mBeamy.getDataHelper().getCursorScanList()));
				}
				else {
					adapter.getCursor().close();
					adapter.changeCursor(mBeamy.getDataHelper().getCursorScanList());
				}
			}
		}
		else {
			if (adapter == null) {
				mListView.setAdapter(new ScanListAdapter(this, mBeamy.getDataHelper().getCursorScanList()));
			}
			else {
				adapter.getCursor().close();
				adapter.changeCursor(mBeamy.getDataHelper().getCursorScanList());
			}
		}
	}
	
	 public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			super.onActivityResult(requestCode, resultCode, intent);
			// Only successful returns are handled. Both request codes pass the chosen item's ean
			// on to this activity's caller and close it, so the pick goes through unchanged.
			switch (resultCode) {
				case (Activity.RESULT_OK) :
					Bundle extras = intent.getExtras();
					switch (requestCode) {
			        	case (PICK_ITEM) : {
							Intent in = new Intent();
							in.putExtra("ean", extras.getString("ean"));
							setResult(Activity.RESULT_OK, in);
							finish();
							break;
			        	}
			        	case (PICK_ITEM_MULTI) : {
							Intent in = new Intent();
							in.putExtra("ean", extras.getString("ean"));
							setResult(Activity.RESULT_OK, in);
							finish();
							break;
			        	}
					}
				default :
					break;
			}
		}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = (Cursor)parent.getItemAtPosition(position);
		// The list is read from the cursor row at the tapped position.
		final ScanList scanlist = mBeamy.getDataHelper().getScanList(cursor);
		if (mEan == null && !mPickList) {
			Intent intent = new Intent(this, InfoScanViewActivity.class);
			intent.putExtra("id_list", scanlist.id);
			intent.putExtra("name_list", scanlist.name);
			
			if (mPickItem) {
				intent.putExtra("pick_item", "true");
				startActivityForResult(intent, PICK_ITEM);
			}
			else if (mPickItemMulti) {
				intent.putExtra("pick_item_multi", "true");
				startActivityForResult(intent, PICK_ITEM_MULTI);
			}
			else {
				// Plain browsing clears any activities above an existing list view so it comes to
				// the front.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(intent);
			}
		}
		else {
			// Picker mode returns the list under list_name and id_list, the extras QRCodeActivity
			// reads.
			Intent intent = new Intent();
			intent.putExtra("list_name", scanlist.name);
			intent.putExtra("id_list", scanlist.id);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = (Cursor)parent.getItemAtPosition(position);
		final ScanList scanlist = mBeamy.getDataHelper().getScanList(cursor);
		// The favorite list gets no menu, but the long press is still consumed.
		if (scanlist.id != Beamy.getInstance().getFavoriteListId()) {
			final CharSequence items_full[] = new CharSequence[]{getString(R.string.vider_liste), getString(R.string.editer_liste), getString(R.string.supprimer_liste)};
			final CharSequence items_history[] = new CharSequence[]{getString(R.string.vider_liste)};
			// Lists with an id above 1 get all three actions; ids of 1 or lower can only be
			// cleared, so their dialog offers just index 0.
			final CharSequence items[] = (scanlist.id > 1) ? items_full : items_history;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setIcon(R.drawable.icon_small);
			builder.setTitle(R.string.choisissez);
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	AlertDialog.Builder alert = new AlertDialog.Builder(ScanListViewActivity.this);
			    	// The switch goes by position in items, which matches because the full array
			    	// keeps the clear, rename, delete order and the short array only reaches case
			    	// 0.
			    	switch(item) {
				    	case (0): // Vider
				    		alert.setTitle(ScanListViewActivity.this.getString(R.string.attention));
				    		alert.setIcon(R.drawable.icon_small);
				    		// Id 1 gets the history wording; other lists get a message that
				    		// includes the list name.
				    		if (scanlist.id == 1) {
				    			alert.setMessage(ScanListViewActivity.this.getString(R.string.vider_historique));
				    		}
				    		else {
				    			alert.setMessage(ScanListViewActivity.this.getString(R.string.vider_liste, scanlist.name));
				    		}
				    		alert.setPositiveButton(ScanListViewActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
				    	        public void onClick(DialogInterface dialog, int whichButton) {
		    	        			// The list is cleared in storage first, then the cursor is
		    	        			// reloaded so the view shows the change.
		    	        			ScanListViewActivity.this.mBeamy.getDataHelper().clearList(scanlist.id);
		    	              		ScanListViewActivity.this.updateAdapter();
				    	        }
				    	    });
				    	    alert.setNegativeButton(ScanListViewActivity.this.getString(R.string.annuler), new DialogInterface.OnClickListener() {
				    	        public void onClick(DialogInterface dialog, int whichButton) {
				    	            dialog.cancel();
				    	        }
				    	    });
				    	    alert.show();
				    	    
		    		    	break;
				    	case (1): // Renommer
				    		final EditText input = new EditText(ScanListViewActivity.this);
			    			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			    			input.setText(scanlist.name);
				    	    alert.setView(input);
				    	    alert.setTitle(ScanListViewActivity.this.getString(R.string.editer_liste));
				    		alert.setIcon(R.drawable.icon_small);
				    	    alert.setPositiveButton(ScanListViewActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
				    	        public void onClick(DialogInterface dialog, int whichButton) {
				    	        	// Blank or whitespace-only names are refused with a toast; a
				    	        	// rename the data helper rejects shows an error and leaves the
				    	        	// view as it was.
				    	        	String name = input.getText().toString().trim();
				    	        	if (name.length() > 0) {
				    	        		if (ScanListViewActivity.this.mBeamy.getDataHelper().renameList(scanlist.id, name)) {
				    	        			ScanListViewActivity.this.updateAdapter();
				    	        		}
				    	        		else {
				    	        			StatusBox.toast(ScanListViewActivity.this, R.string.editer_liste_erreur, 2500, 0);
				    	        		}
				    	        	}
				    	        	else {
				    	        		StatusBox.toast(ScanListViewActivity.this, R.string.ajout_liste_erreur, 2500, 1);
				    	        	}
				    	        }
				    	    });
				    	    alert.setNegativeButton(ScanListViewActivity.this.getString(R.string.annuler), new DialogInterface.OnClickListener() {
				    	        public void onClick(DialogInterface dialog, int whichButton) {
				    	            dialog.cancel();
				    	        }
				    	    });
				    	    alert.show();
		    		    	break;
				    	case (2): // Supprimer
				    		alert.setTitle(ScanListViewActivity.this.getString(R.string.attention));
				    		alert.setIcon(R.drawable.icon_small);
				    		if (scanlist.id == 1) {
				    			alert.setMessage(ScanListViewActivity.this.getString(R.string.suppression_historique));
				    		}
				    		else {
				    			alert.setMessage(ScanListViewActivity.this.getString(R.string.suppression_liste, scanlist.name));
				    		}
				    		alert.setPositiveButton(ScanListViewActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
				    	        public void onClick(DialogInterface dialog, int whichButton) {
				    	              // Deletes the list in storage, then reloads so it disappears
				    	              // from the view.
				    	              ScanListViewActivity.this.mBeamy.getDataHelper().deleteList(scanlist.id);
				    	              ScanListViewActivity.this.updateAdapter();
				    	        }
				    	    });
				    	    alert.setNegativeButton(ScanListViewActivity.this.getString(R.string.annuler), new DialogInterface.OnClickListener() {
				    	        public void onClick(DialogInterface dialog, int whichButton) {
				    	            dialog.cancel();
				    	        }
				    	    });
				    	    alert.show();
		    		    	break;
			    	}
			    }
			});
		    builder.show();
		}
		
		// Returning true marks the press as handled, so no click follows it.
		return true;
	}
	
	/**
	 * Asks for a new list name. On a non-blank trimmed name the list is inserted, then opened in
	 * browsing mode or returned at once in picker mode, as if it had been picked.
	 */
	private void showAddListDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	    alert.setView(input);
	    alert.setTitle(getString(R.string.ajout_liste_nom));
		alert.setIcon(R.drawable.icon_small);
	    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	String name = input.getText().toString().trim();
	        	if (name.length() > 0) {
		            long id_list = ScanListViewActivity.this.mBeamy.getDataHelper().insertList(name);

		    		if (mEan == null && !mPickList) {
		    			Intent intent = new Intent(ScanListViewActivity.this, InfoScanViewActivity.class);
		    			intent.putExtra("name_list", name);
		    			// The new row id comes back as a long and is narrowed to int to match the
		    			// id_list extra read as an int elsewhere.
		    			intent.putExtra("id_list", (int) id_list);
	                    startActivity(intent);
		    		}
		    		else {
	        			Intent intent = new Intent();
	        			intent.putExtra("list_name", name);
	        			intent.putExtra("id_list", (int) id_list);
	        			setResult(Activity.RESULT_OK, intent);
	        			finish();
		    		}
	        	}
	        	else {
	        		// An empty name creates nothing and only shows an error toast.
	        		StatusBox.toast(ScanListViewActivity.this, R.string.ajout_liste_erreur, 2500, 1);
	        	}
	        }
	    });
	    alert.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            dialog.cancel();
	        }
	    });
	    alert.show();
	}

}
