/*
 * Shows the entries of one stored shopping list and lets the user edit them, either as a plain
 * list or as a cart where items are checked off and priced for the store the user is checked into.
 * onCreate reads the list id, name, mode and pick flags from the intent, builds two quick-action
 * grids, and calls refreshUi. refreshUi closes the old cursor and installs one of two inner cursor
 * adapters, chosen by mMode. New items come from child activities started for a result with a
 * FROM_* request code; onActivityResult sends their returned "ean" strings to addProduct, which
 * writes the entry and may ask the API for product data. mApiHandler receives the API messages,
 * stores products and prices, drives a progress dialog, and rebuilds the screen when a request
 * ends. In the pick modes the activity returns the chosen codes to its caller instead of opening
 * details.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.BadTokenException;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.scanner.ScanActivity;
import fr.drasaria.beamy.type.InfoScan;
import fr.drasaria.beamy.type.Price;
import fr.drasaria.beamy.type.Product;
import fr.drasaria.beamy.widget.QuickAction;
import fr.drasaria.beamy.widget.QuickActionGrid;
import fr.drasaria.beamy.widget.QuickActionWidget;
import fr.drasaria.beamy.widget.QuickActionWidget.OnQuickActionClickListener;
import fr.drasaria.beamy.widget.StatusBox;
import fr.drasaria.beamy.widget.TabLayout;
import fr.drasaria.beamy.widget.TitleBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself handles taps and long-presses on the ListView rows, but onItemClick acts
 * only in list mode. Cart rows handle clicks through listeners on their own child views, which
 * MyAdapterCartMode sets up.
 */
public class InfoScanViewActivity extends BaseActivity implements OnItemClickListener, OnItemLongClickListener {
	public static final  boolean DEBUG          = false;
	public final static  String  TAG            = "InfoScanViewActivity";
	/**
	 * These two values are the only ones mMode takes, in onCreate and from the tab clicks;
	 * refreshUi's switch has a branch for each.
	 */
	private final static int     MODE_LISTE          = 1;
	private final static int     MODE_CADDIE         = 2;
	/**
	 * These request codes go to startActivityForResult and come back in onActivityResult.
	 * FROM_LIST results are split on commas, FROM_CHECKIN triggers a price refresh, FROM_RAFALE
	 * reopens the scanner, and FROM_SCANNER_REPLACE replaces mOldTag's entry instead of adding
	 * one.
	 */
	private final static int     FROM_SCANNER        = 1;
	private final static int     FROM_RAFALE         = 2;
	private final static int     FROM_SEARCH         = 3;
	private final static int     FROM_LIST           = 4;
	private final static int     FROM_CHECKIN        = 5;
	private final static int     FROM_SCANNER_REPLACE= 6;

	private String      mListName;
	private int         mIdList          ;
	private int         mMode            ;
	/**
	 * Set only from the presence of the "pick_item" / "pick_item_multi" extras. Either flag turns
	 * row taps into selection and hides the editing controls.
	 */
	private boolean     mPickItem        ;
	private boolean     mPickItemMulti   ;
	/**
	 * True from the moment dorefresh sends a cart_refresh request until the handler sees eof or an
	 * I/O error. While it is true, api_init shows the progress dialog.
	 */
	private boolean     mRefreshCart     = false;
	/**
	 * The entry waiting for a price. The add-price button sets it and docheckin clears it, but
	 * checkin() restores it, so that after the FROM_CHECKIN result the price dialog can open for
	 * this same entry.
	 */
	private InfoScan    mInfoScan        ;
	private ListView    mListView        ;
	/**
	 * Multi-pick selection state, keyed by entry id. MyAdapterListMode.bindView puts false for
	 * every id it shows, and onItemClick depends on that before it unboxes and toggles the value.
	 */
	private HashMap<Integer, Boolean> mChecked;
	/**
	 * Codes picked in multi-pick mode, in tap order. Custom entries are stored in their "TITLE="
	 * form; the confirm button joins the list with commas.
	 */
	private ArrayList<String> mEanList   ;
	private TextView    mQuantity        ;
	private TextView    mTotalPrice      ;
	private TextView    mModeListe       ;
	private TextView    mModeCaddie      ;
	private TextView    mMissingPrice    ;
	private FrameLayout mTipBoxCompare   ;
	private FrameLayout mTipBoxCaddie    ;
	private LinearLayout mTabLayout      ;
	private android.widget.RelativeLayout mInfoLayout    ;
	private ImageButton mButton          ;
	private Button      mButtonMulti     ;
	private QuickActionWidget  mGridAction   ;
	private QuickActionWidget  mGridAdd      ;
	/**
	 * Makes refreshUi run the scan for entries without product data only on its first call, from
	 * onCreate, and not on every rebuild.
	 */
	private boolean     mNeverCheked        = true;
	/**
	 * The cart row whose add-price button was tapped last. The handler writes a confirmed price
	 * into this row's price text.
	 */
	private MyAdapterCartMode.MyTag mTag    ;
	/**
	 * The cart row picked for "replace" from the long-press menu. Its info.ean names the entry
	 * that addProduct replaces when the FROM_SCANNER_REPLACE result arrives.
	 */
	private MyAdapterCartMode.MyTag mOldTag ;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// The receiver is registered here, before anything else can fail, and unregistered in
    	// onDestroy. Each check-out broadcast rebuilds the screen, so prices and totals stop
    	// reflecting the old store.
    	registerReceiver(mCheckedOutReceiver, new IntentFilter("fr.drasaria.beamy.intent.action.CHECK_OUT"));

    	// The caller must pass extras: getExtras returns null when there are none, and the next
    	// line would then throw. "id_list" selects the list that every data-helper call below
    	// uses.
    	Bundle extras     = this.getIntent().getExtras();
    	this.mIdList      = extras.getInt("id_list");
    	this.mListName    = extras.getString("name_list");
    	// Only the keys are checked, so any value turns these flags on. That includes the "true"
    	// strings this activity itself passes to its child pickers.
    	this.mPickItem    = extras.containsKey("pick_item");
    	this.mPickItemMulti    = extras.containsKey("pick_item_multi");
    	this.mChecked     = new HashMap<Integer, Boolean>();
    	this.mEanList     = new ArrayList<String>();
    	// Any mode value other than "caddie", including none at all, opens in list mode.
    	this.mMode        = "caddie".equals(extras.getString("mode")) ? MODE_CADDIE : MODE_LISTE;

        this.setContentView(R.layout.infoscan_view_activity);

        this.mTitleBar = new TitleBar(this);
        this.mTitleBar.setInfoText(this.mListName);

        this.mListView       = (ListView) this.findViewById(R.id.listview);
        this.mListView.setOnItemClickListener(this);
        this.mListView.setOnItemLongClickListener(this);
        // The order of these six actions matters: mAddListener switches on the tapped position, 0
        // to 5, in this same order.
        this.mGridAdd = new QuickActionGrid(this);
        this.mGridAdd.addQuickAction(new QuickAction(this, R.drawable.ic_title_barcode1_default, R.string.ajout_scan));
        this.mGridAdd.addQuickAction(new QuickAction(this, R.drawable.ic_title_rafale, R.string.ajout_rafale));
        this.mGridAdd.addQuickAction(new QuickAction(this, R.drawable.gd_action_bar_search, R.string.ajout_motcle));
        this.mGridAdd.addQuickAction(new QuickAction(this, R.drawable.ic_title_list_default, R.string.ajout_depuis_liste));
        this.mGridAdd.addQuickAction(new QuickAction(this, R.drawable.gd_action_bar_edit, R.string.ajout_note));
        this.mGridAdd.addQuickAction(new QuickAction(this, R.drawable.ic_title_close_default, R.string.effacer));
        this.mGridAdd.setOnQuickActionClickListener(this.mAddListener);
        // The four actions here map to positions 0 to 3 in mActionListener: compare, check in,
        // share, reset.
        this.mGridAction = new QuickActionGrid(this);
        this.mGridAction.addQuickAction(new QuickAction(this, R.drawable.ic_title_barchart_default, R.string.comparer));
        this.mGridAction.addQuickAction(new QuickAction(this, R.drawable.ic_title_check_default, R.string.checkin_magasin));
        this.mGridAction.addQuickAction(new QuickAction(this, R.drawable.ic_title_share, R.string.partager));
        this.mGridAction.addQuickAction(new QuickAction(this, R.drawable.ic_title_cart_default, R.string.vider));
        this.mGridAction.setOnQuickActionClickListener(this.mActionListener);
        this.mQuantity       = (TextView) this.findViewById(R.id.article);
        this.mMissingPrice   = (TextView) this.findViewById(R.id.prix_absent);
        this.mTotalPrice     = (TextView) this.findViewById(R.id.prix_total);
        this.mTabLayout      = (LinearLayout) this.findViewById(R.id.tab_layout);
        this.mInfoLayout     = (android.widget.RelativeLayout) this.findViewById(R.id.info_layout);
        this.mButtonMulti    = (Button) this.findViewById(R.id.button);
        // The confirm button is shown only when picking several items; single pick returns as soon
        // as a row is tapped.
        this.mButtonMulti.setVisibility(this.mPickItemMulti ? Button.VISIBLE : Button.GONE);
        this.mButtonMulti.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// Joins the picked codes with commas and removes the trailing comma. For example,
            	// ["123", "TITLE=Milk"] becomes "123,TITLE=Milk". With nothing picked, an empty
            	// string is still returned with RESULT_OK, and the FROM_LIST handler ignores empty
            	// strings.
            	StringBuilder ean_multi = new StringBuilder();
            	for(String e : InfoScanViewActivity.this.mEanList) {
            		ean_multi.append(e).append(",");
            	}
            	if(ean_multi.length() > 0) {
            		ean_multi.deleteCharAt(ean_multi.length() - 1);
            	}
            	Intent result = new Intent();
            	result.putExtra("ean", ean_multi.toString());
            	Log.d(TAG, "finishing ean=" + ean_multi.toString());
            	InfoScanViewActivity.this.setResult(RESULT_OK, result);
            	InfoScanViewActivity.this.finish();
            }
        });
        this.mButton         = (ImageButton) this.findViewById(R.id.compare);
        this.mButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	InfoScanViewActivity.this.mGridAction.show(v);
            }
        });
        this.mModeListe      = (TextView) this.findViewById(R.id.tab_liste);
        this.mModeListe.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// The tab handlers only change the mode and rebuild the screen. Stored entries are
            	// left as they are.
            	InfoScanViewActivity.this.mMode = InfoScanViewActivity.MODE_LISTE;
            	InfoScanViewActivity.this.refreshUi();
            }
        });
        this.mModeCaddie     = (TextView) this.findViewById(R.id.tab_caddie);
        this.mModeCaddie.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	InfoScanViewActivity.this.mMode = InfoScanViewActivity.MODE_CADDIE;
            	InfoScanViewActivity.this.refreshUi();
            }
        });
        this.mTipBoxCompare  = (FrameLayout) this.findViewById(R.id.tipbox_compare);
        this.mTipBoxCaddie   = (FrameLayout) this.findViewById(R.id.tipbox_caddie);
        // Pick modes, list id 1 and the favorites list get a close button instead of the add grid.
        // They also hide the tabs and the totals row, so the user cannot switch modes here.
        if(this.mPickItem || this.mPickItemMulti || this.mIdList == 1 || this.mIdList == this.mBeamy.getFavoriteListId()) {
        	this.mTitleBar.showButton2(R.drawable.ic_title_close, new OnClickListener() {
                public void onClick(View v) {
                	InfoScanViewActivity.this.finish();
                }
            });
            this.mTitleBar.setInfoText(this.getString(R.string.choix_item));
            this.mTabLayout.setVisibility(LinearLayout.GONE);
            this.mInfoLayout.setVisibility(RelativeLayout.GONE);
        } else {
        	this.mTitleBar.showButton2(R.drawable.ic_title_add, new OnClickListener() {
                public void onClick(View v) {
                	InfoScanViewActivity.this.mGridAdd.show(v);
                }
            });
        }
        // The first call also runs refreshIfProductMissing, because mNeverCheked is still true.
        this.refreshUi();
    }

    @Override
    public void onResume() {
    	super.onResume();
    }

    /**
     * Closes the cursor of the adapter currently set, before refreshUi and onDestroy replace or
     * drop it. On the very first refreshUi no adapter is set yet, and nothing happens.
     */
    private void closeAdapter() {
    	CursorAdapter cursorAdapter = (CursorAdapter) this.mListView.getAdapter();
    	if(cursorAdapter != null)
    		cursorAdapter.getCursor().close();
    }

    /**
     * Rebuilds the screen from scratch each time, with a new cursor and adapter. The quantity text
     * is reset to 24sp and both price labels are hidden first; the chosen mode then shows only
     * what it needs.
     */
    private void refreshUi() {
    	this.closeAdapter();
    	this.mQuantity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
    	this.mTotalPrice.setVisibility(View.GONE);
    	this.mMissingPrice.setVisibility(View.GONE);

    	switch(this.mMode) {
    	case MODE_CADDIE :
        	TabLayout.select(this.mModeCaddie);
        	TabLayout.unselect(this.mModeListe);
            // In cart mode the title-bar button refreshes prices when the user is checked in.
            // Otherwise it opens store selection, and the FROM_CHECKIN result later calls
            // dorefresh.
            this.mTitleBar.showButton1(R.drawable.ic_title_refresh, new OnClickListener() {
                public void onClick(View v) {
                	if(InfoScanViewActivity.this.mBeamy.isUserCheckedIn()) {
                		InfoScanViewActivity.this.dorefresh();
                	} else {
                		InfoScanViewActivity.this.docheckin();
                	}
                }
            });
        	this.mInfoLayout.setVisibility(View.VISIBLE);
    		// Cart mode always queries with false as the second argument. List mode passes true
    		// unless one of the pick flags is set.
    		this.mListView.setAdapter(new MyAdapterCartMode(this, this.mBeamy.getDataHelper().getCursorInfoScan(this.mIdList, false)));
        	this.mTotalPrice.setVisibility(View.VISIBLE);
        	this.mTipBoxCompare.setVisibility(View.VISIBLE);
        	this.mTipBoxCaddie.setVisibility(View.VISIBLE);
        	// Cart mode fills the quantity, total and missing-price labels through updateNumbers;
        	// list mode sets only the quantity, just below.
        	this.updateNumbers();
        	break;
    	case MODE_LISTE :
        	TabLayout.select(this.mModeListe);
        	TabLayout.unselect(this.mModeCaddie);
        	int quantity = this.mBeamy.getDataHelper().getQuantityTotalFromList(this.mIdList);
            this.mTitleBar.showButton1(R.drawable.ic_title_share, new OnClickListener() {
                public void onClick(View v) {
                	InfoScanViewActivity.this.share();
                }
            });
        	this.mInfoLayout.setVisibility(View.GONE);
    		this.mListView.setAdapter(new MyAdapterListMode(this, this.mBeamy.getDataHelper().getCursorInfoScan(this.mIdList, !(this.mPickItem || this.mPickItemMulti))));
    		this.mQuantity.setText(this.getResources().getQuantityString(R.plurals.article, quantity, quantity));
        	this.mTipBoxCompare.setVisibility(View.GONE);
        	this.mTipBoxCaddie.setVisibility(View.GONE);
        	break;
    	default :
        	break;
    	}
    	// The scan runs after the adapter is set, so a refresh it triggers ends in another
    	// refreshUi that shows the updated titles.
    	if(this.mNeverCheked) {
        	this.refreshIfProductMissing();
        	this.mNeverCheked = false;
    	}
    }

    /**
     * Walks every entry of the list. If any entry still has its title equal to its code, it makes
     * one dorefresh call after the cursor is closed. An SQLException is reported through the Beamy
     * singleton and ends the scan early; a refresh still happens if a match was found before it.
     */
    private void refreshIfProductMissing() {
    	Cursor cursor = null;
    	boolean needRefresh = false;
		try {
			cursor = this.mBeamy.getDataHelper().getCursorInfoScan(this.mIdList, false);
			if(cursor.moveToFirst()) {
				do {
					InfoScan infoScan = this.mBeamy.getDataHelper().getInfoScan(cursor);
					// an entry whose title is still its EAN has no product data yet
					if(infoScan.title.equals(infoScan.ean)) {
						needRefresh = true;
					}
				} while (cursor.moveToNext());
			}
		} catch(SQLException e) {
			Beamy.getInstance().reportExceptionToCapptain(e);
		} finally {
			// Runs in the finally block, so the cursor is closed even when the query or the
			// reading throws.
			if(cursor != null && !cursor.isClosed()) cursor.close();
		}
		if(needRefresh)
			this.dorefresh();
    }
    
    /**
     * Fills the cart summary. The missing-price count is forced to 0 when the user is not checked
     * in, which hides that label. For example, with 5 items and 2 of them lacking a price, both
     * labels show and the quantity shrinks to 12sp so they fit together.
     */
    private void updateNumbers() {
		int quantity = this.mBeamy.getDataHelper().getQuantityTotalFromList(this.mIdList);
		int missing  = this.mBeamy.isUserCheckedIn() ? this.mBeamy.getDataHelper().getTotalMissingPricesFromList(this.mIdList, this.mBeamy.getCheckedInLocationId()) : 0;
		// The total is asked for with the checked-in location id even when no store is checked in.
		float tot    = this.mBeamy.getDataHelper().getTotalPriceFromList(this.mIdList, this.mBeamy.getCheckedInLocationId());

    	this.mTotalPrice.setText(this.getString(R.string.montant_total_valeur, tot));
    	if(missing > 0) {
        	this.mMissingPrice.setText(this.getResources().getQuantityString(R.plurals.prix_absent, missing, missing));
        	this.mMissingPrice.setVisibility(View.VISIBLE);
        	this.mQuantity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
    	} else {
    		this.mMissingPrice.setVisibility(View.GONE);
    		this.mQuantity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
    	}
        // A quantity of 0 uses its own string instead of the plural resource.
        if(quantity == 0) {
			this.mQuantity.setText(this.getString(R.string.aucun_article));
		} else {
			this.mQuantity.setText(this.getResources().getQuantityString(R.plurals.article, quantity, quantity));
		}
    }
    
    /**
     * Closes the current cursor and unregisters the receiver registered in onCreate. Unregistering
     * a receiver that was never registered throws IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	this.closeAdapter();
    	this.unregisterReceiver(this.mCheckedOutReceiver);
    }

    /**
     * Reads the tapped row's InfoScan from the adapter's cursor. Only list mode does anything
     * here.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		final InfoScan infoScan = this.mBeamy.getDataHelper().getInfoScan(cursor);
		switch(this.mMode) {
		case MODE_LISTE :
			// Single pick returns one code and finishes. Custom entries go back as "TITLE=" plus
			// the title, the same form addProduct parses. Entries whose code is "qrcode" cannot be
			// picked, and tapping them does nothing.
			if(this.mPickItem) {
	   			Intent result = new Intent();
	       		if(infoScan.isCustom()) {
	       			result.putExtra("ean", "TITLE=" + infoScan.title);
		       		this.setResult(RESULT_OK, result);
		       		this.finish();
	       		} else {
		       		if(!infoScan.ean.equals("qrcode")) {
			       		result.putExtra("ean", infoScan.ean);
			       		this.setResult(RESULT_OK, result);
			       		this.finish();
		       		}
	       		}
			} else if(this.mPickItemMulti) {
				MyAdapterListMode.MyTag tag = (MyAdapterListMode.MyTag) v.getTag();
				// Flips the row's selection. This relies on bindView having already stored false
				// for this id.
				this.mChecked.put(infoScan.id, !this.mChecked.get(infoScan.id));
				// The same string is built for adding and for removing, so remove finds the
				// earlier add; remove deletes only the first equal element.
				String ean = infoScan.isCustom() ? "TITLE=" + infoScan.title : infoScan.ean;
				if(this.mChecked.get(infoScan.id)) {
					tag.image.setImageDrawable(this.getResources().getDrawable(R.drawable.item_selected));
					this.mEanList.add(ean);
				} else {
					// Unselecting puts the product image back where the selected icon was.
					this.mBeamy.getImageLoader().load(tag.image, tag.info.url_img);
					this.mEanList.remove(ean);
				}
			} else {
		       	// Normal browsing: QR entries open the QR screen and real products open their
		       	// product page. Weight-generated and custom entries open a rename dialog instead.
		       	if(infoScan.ean.equals("qrcode")) {
		    		Intent i = new Intent(this, QRCodeActivity.class);
		    		i.putExtra("qrcode_from_list", infoScan.title);
		    		this.startActivity(i);
		       	} else if(!infoScan.isGeneratedByWeight() && !infoScan.isCustom()) {
	           		Intent scanView = new Intent(this, ProductActivity.class);
	        		scanView.putExtra("ean_from_list", infoScan.ean);
	        		this.startActivity(scanView);
		       	} else {
		       		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		       		final EditText input = new EditText(this);
		       		// The field is pre-filled only with a real title. It stays empty when the
		       		// title still equals the code or when the entry is weight-generated.
		       		if(!infoScan.title.equals(infoScan.ean) && !infoScan.isGeneratedByWeight()) {
		       			input.setText(infoScan.title);
		       		}
		       		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		       		alert.setView(input);
		       		alert.setTitle(this.getString(R.string.editer));
		       		alert.setIcon(R.drawable.icon_small);
		       		alert.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
		       		  public void onClick(DialogInterface dialog, int whichButton) {
		    				String title = input.getText().toString().trim();
		    				// Blank or whitespace-only input is ignored, and nothing is saved.
		    				if(title.length() > 0) {
		    					infoScan.title = title;
		    					InfoScanViewActivity.this.mBeamy.getDataHelper().updateListEntry(InfoScanViewActivity.this.mIdList, infoScan);
		    					InfoScanViewActivity.this.refreshUi();
		    				}
		    			}
		       		});
		       		alert.setNegativeButton(this.getString(R.string.annuler), new DialogInterface.OnClickListener() {
		       		  public void onClick(DialogInterface dialog, int whichButton) {
		       			  dialog.cancel();
		       		  }
		       		});
		       		alert.show();
		       	}
			}			
			break;
		default :
			break;
		}
    }

    /**
     * Deletes an entry after confirmation. On the favorites list the long-press does nothing, but
     * it still returns true, so the event is consumed and no click follows.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
    	if(this.mIdList == this.mBeamy.getFavoriteListId()) {
    		return true;
    	}
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		final InfoScan infoScan = this.mBeamy.getDataHelper().getInfoScan(cursor);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(this.getString(R.string.attention));
		alert.setIcon(R.drawable.icon_small);
		alert.setMessage(this.getString(R.string.suppression_infoscan));
		alert.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
			  InfoScanViewActivity.this.mBeamy.getDataHelper().deleteInfoScan(infoScan.id);
			  InfoScanViewActivity.this.refreshUi();
		  }
		});

		alert.setNegativeButton(this.getString(R.string.annuler), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    dialog.cancel();
		  }
		});

		alert.show();
        return true;
    }

    /**
     * Only RESULT_OK results are used. The default branch covers FROM_SCANNER, FROM_RAFALE,
     * FROM_SEARCH and FROM_SCANNER_REPLACE, each of which returns a single code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
        	switch(requestCode) {
        	default :
        		String ean = data.getStringExtra("ean");
        		if(ean != null && ean.length() > 0) {
        			this.addProduct(ean, requestCode);
        			this.refreshUi();
        		}
        		break;
        	// Multi-pick results are comma-separated. For example, "123,TITLE=Milk" adds one
        	// scanned product and one custom entry, and the screen is rebuilt once after both.
        	case FROM_LIST :
        		ean = data.getStringExtra("ean");
        		if(ean != null && ean.length() > 0) {
        			String[] eans = ean.split(",");
        			for(int i = 0; i < eans.length; i++)
        				this.addProduct(eans[i], requestCode);
        			this.refreshUi();
        		}
        		break;
        	// After a check-in, prices are refreshed for the new store. mInfoScan is non-null only
        	// when checkin() restored it, which means the check-in started from an add-price tap;
        	// in that case the price dialog opens next.
        	case FROM_CHECKIN :
        		this.dorefresh();
        		if(this.mInfoScan != null)
        			new AddPriceDialog(this, this.mApiHandler, this.mInfoScan).show();
        		break;
        	}
        }
    }

    /**
     * Turns a returned string into an InfoScan and writes it to the list. The string is one of
     * three kinds: "TITLE=" free text, a weight-generated code, or a product code. Any quantity
     * already stored for the code is merged in. The entry is inserted or replaced, the scanner is
     * relaunched in burst mode, and product data may be requested from the API.
     */
    private void addProduct(String ean, int requestCode) {
    	InfoScan infoScan;
    	// "TITLE=" marks a free-text entry rather than a barcode
    	if(ean.startsWith("TITLE=")) {
    		// substring(6) drops the six-character "TITLE=" prefix, so "TITLE=Milk" becomes
    		// "Milk". ean is then replaced by the code generated for the custom entry, so the
    		// quantity lookup below uses that code.
    		String title = ean.substring(6, ean.length());
			infoScan = InfoScan.generateCustom(title);
			ean      = infoScan.ean;
    	} else if(InfoScan.isEanGeneratedByWeight(ean)) {
       		// Weight-generated codes carry their price. When a store is checked in, that decoded
       		// price is recorded for the store straight away.
       		infoScan = InfoScan.generateByWeight(ean, this);
       		if(this.mBeamy.isUserCheckedIn())
       			this.mBeamy.getDataHelper().insertPriceEntry(ean, InfoScan.decodePrice(ean), this.mBeamy.getCheckedInLocationId(), 1);
       	} else {
    		Product product = this.mBeamy.getDataHelper().loadProduct(ean);
    		// For a code with no stored product, a placeholder titled with the code itself is
    		// built. A title equal to the code is exactly what refreshIfProductMissing and the API
    		// request below look for.
    		if(product == null) {
    			product = new Product();
    			product.setEan(ean);
    			product.setTitle(ean);
    		}
    		infoScan = new InfoScan(product.getEan(), this.mBeamy.getLastKnownLocation(), this.mBeamy.getCheckedInLocationId(), this.mBeamy.getCheckedInLocationName(), product.getPreferredImageUrl(0), product.getTitle());
    	}
		// Merges with an existing entry for the same code. For example, if the list already holds
		// 2 of this code, the new entry's quantity is raised by 2 before it is written.
		int quantity = this.mBeamy.getDataHelper().selectQuantityListEntry(this.mIdList, ean);
		if(quantity > 0)
			infoScan.quantity += quantity;
        // Replacement uses mOldTag, which the long-press menu set before it launched the scanner.
        if(requestCode == FROM_SCANNER_REPLACE)
          	this.mBeamy.getDataHelper().replaceListEntry(this.mIdList, this.mOldTag.info.ean, infoScan);
        else
        	this.mBeamy.getDataHelper().insertListEntry(this.mIdList, infoScan);
		// Burst mode reopens the scanner after every successful scan. The loop ends when the
		// scanner returns anything other than RESULT_OK.
		if(requestCode == FROM_RAFALE) {
			Intent intent = new Intent(this, ScanActivity.class);
			intent.putExtra("pick_item", "true");
			intent.putExtra("mode_rafale", "true");
			this.startActivityForResult(intent, FROM_RAFALE);
		}
       	// Asks the API for product data only for valid products, and only when a store is checked
       	// in (so the store price comes back too) or when the entry still has no title of its own.
       	// The replies arrive in mApiHandler.
       	if(infoScan.isValidProduct() && (this.mBeamy.isUserCheckedIn() || infoScan.ean.equals(infoScan.title))) {
	    	Bundle bundle = new Bundle();
	    	bundle.putString("ean", ean);
	    	bundle.putString("id_store_cart", String.valueOf(this.mBeamy.getCheckedInLocationId()));
	    	bundle.putString("origin", "cart");
	    	this.mBeamy.getApiRunner().request("GET", "product", bundle, this.mApiHandler);
       	}
    }
    
    /**
     * Shares the list by a send intent, either as a text list or as semicolon-separated CSV with a
     * header row. In cart mode only entries with status 0 are included, which means items not yet
     * checked off; list mode includes every entry.
     */
    private void share() {
    	CharSequence[] items = {this.getString(R.string.partager_format_liste), this.getString(R.string.partager_format_csv)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle(R.string.partager_choisissez);
        builder.setItems(items, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    	    	StringBuilder body = new StringBuilder();
    	    	Cursor cursor;
    	    	switch(item) {
    	    	case 0 :
	    	    	body.append("Liste \"").append(InfoScanViewActivity.this.mListName).append("\"\n");
	    	    	cursor = InfoScanViewActivity.this.mBeamy.getDataHelper().getCursorInfoScan(InfoScanViewActivity.this.mIdList, true);
	    			if(cursor.moveToFirst()) {
	    				do {
	    					InfoScan infoScan = InfoScanViewActivity.this.mBeamy.getDataHelper().getInfoScan(cursor);
	    					if(InfoScanViewActivity.this.mMode == MODE_LISTE || infoScan.status == 0) {
		    		    		body.append("- ").append(infoScan.title);
		    		    		// The count is added only above 1, for example "- Milk (x3)".
		    		    		if(infoScan.quantity > 1) body.append(" (x").append(infoScan.quantity).append(")");
		    		    		body.append("\n");
	    					}
	    				} while (cursor.moveToNext());
	    			}
	    			if(cursor != null && !cursor.isClosed()) cursor.close();
	    	    	body.append("\nShopList http://www.shoplist.example");
    				break;
    	    	case 1 :
    	    		body.append("EAN;Titre;Image\n");
        	    	cursor = InfoScanViewActivity.this.mBeamy.getDataHelper().getCursorInfoScan(InfoScanViewActivity.this.mIdList, true);
    				if(cursor.moveToFirst()) {
    					do {
    						InfoScan infoScan = InfoScanViewActivity.this.mBeamy.getDataHelper().getInfoScan(cursor);
	    					if(InfoScanViewActivity.this.mMode == MODE_LISTE || infoScan.status == 0) {
	    						body.append(infoScan.ean).append(";").append(infoScan.title).append(";").append(infoScan.url_img).append("\n");
	    					}
    					} while (cursor.moveToNext());
    				}
    				if(cursor != null && !cursor.isClosed()) cursor.close();
    				break;
    	    	default :
    	    		break;
    	    	}
				try {
					// If no app can handle the send intent, a toast is shown instead.
					Intent email = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
			        email.putExtra(Intent.EXTRA_TEXT, body.toString());
			        email.setType("text/plain");
			        email.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			        InfoScanViewActivity.this.startActivity(email);
				} catch(ActivityNotFoundException ex) {
					StatusBox.toast(InfoScanViewActivity.this, R.string.partager_erreur_email, 4500, 1);
				}
    	    }
    	});
        builder.show();
    }

	/**
	 * Asks for confirmation and then resets the status of the list's entries before rebuilding.
	 * The dialog cannot be cancelled, so the user must press yes or no.
	 */
	private void reset() {
        AlertDialog dialog = new AlertDialog.Builder(this)
        .setCancelable(false)
        .setIcon(R.drawable.icon_small)
        .setTitle(R.string.attention)
        .setMessage(R.string.reset_liste)
        .setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog, int id) {
        		InfoScanViewActivity.this.mBeamy.getDataHelper().resetListStatus(InfoScanViewActivity.this.mIdList);
        		InfoScanViewActivity.this.refreshUi();
                dialog.dismiss();
            }
        })
        .setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog, int id) {
        		dialog.dismiss();
            }
        })
        .create();
        dialog.show();
	}
	
	/**
	 * Asks for confirmation before running dorefresh. The dialog cannot be cancelled.
	 */
	private void refresh() {
        AlertDialog dialog = new AlertDialog.Builder(this)
        .setCancelable(false)
        .setIcon(R.drawable.icon_small)
        .setTitle(R.string.attention)
        .setMessage(R.string.refresh_liste)
        .setPositiveButton(R.string.oui, new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog, int id) {
        		InfoScanViewActivity.this.dorefresh();
                dialog.dismiss();
            }
        })
        .setNegativeButton(R.string.non, new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog, int id) {
        		dialog.dismiss();
            }
        })
        .create();
        dialog.show();
	}
	
	/**
	 * Sends one cart_refresh request with a body of the form {"eans": [...], "id_store": id},
	 * listing the codes of valid products. Weight-generated entries are not sent; their decoded
	 * price is stored locally instead. Nothing is sent when no code qualifies, so mRefreshCart
	 * stays false and no progress dialog opens.
	 */
	private void dorefresh() {
		try {
			ArrayList<InfoScan> products = this.mBeamy.getDataHelper().selectScanList(this.mIdList);
			JSONObject postData = new JSONObject();
			JSONArray eans = new JSONArray();
			for(InfoScan scan : products) {
				if(scan.isValidProduct()) {
					eans.put(scan.ean);
				} else {
			       	if(scan.isGeneratedByWeight()) {
			       		this.mBeamy.getDataHelper().insertPriceEntry(scan.ean, InfoScan.decodePrice(scan.ean), this.mBeamy.getCheckedInLocationId(), 1);
			       	}
				}
			}
			if(eans.length() > 0) {
				postData.put("eans", eans);
				postData.put("id_store", this.mBeamy.getCheckedInLocationId());
				this.mRefreshCart = true;
				this.mBeamy.getApiRunner().request("POST", "cart_refresh", postData, this.mApiHandler);
			}
		} catch(JSONException e) {
			Beamy.getInstance().reportExceptionToCapptain(e);
		}
	}

	/**
	 * docheckin clears mInfoScan, so the entry is saved before the call and put back after it. The
	 * FROM_CHECKIN result can then open the price dialog for the entry whose add-price button was
	 * tapped.
	 */
	private void checkin() {
        AlertDialog dialog = new AlertDialog.Builder(this)
        .setCancelable(false)
        .setIcon(R.drawable.icon_small)
        .setTitle(R.string.attention)
        .setMessage(R.string.cart_prix_checkin)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog, int id) {
        		InfoScan infoScan = InfoScanViewActivity.this.mInfoScan;
        		InfoScanViewActivity.this.docheckin();
        		InfoScanViewActivity.this.mInfoScan = infoScan;
            }
        })
        .setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
        	public void onClick(final DialogInterface dialog, int id) {
        		dialog.dismiss();
            }
        })
        .create();
        dialog.show();
	}
	
	/**
	 * Clears any pending price entry and opens store selection for check-in. Its result comes back
	 * as FROM_CHECKIN.
	 */
	private void docheckin() {
		this.mInfoScan = null;
		Intent intent = new Intent(this, StoreListActivity.class);
		intent.putExtra("checkin", true);
		this.startActivityForResult(intent, FROM_CHECKIN);
	}

	/**
	 * Asks for confirmation and then clears the list before rebuilding.
	 */
	private void clear() {
	  	AlertDialog.Builder alert = new AlertDialog.Builder(this);
	  	alert.setTitle(this.getString(R.string.attention));
	  	alert.setIcon(R.drawable.icon_small);
	  	alert.setMessage(this.getString(R.string.vider_liste_question));
	  	alert.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
	  	  public void onClick(DialogInterface dialog, int whichButton) {
	  		InfoScanViewActivity.this.mBeamy.getDataHelper().clearList(InfoScanViewActivity.this.mIdList);
			InfoScanViewActivity.this.refreshUi();
	  	  }
	  	});

	  	alert.setNegativeButton(this.getString(R.string.annuler), new DialogInterface.OnClickListener() {
	  	  public void onClick(DialogInterface dialog, int whichButton) {
	  	    dialog.cancel();
	  	  }
	  	});

	  	alert.show();
	}
	
	/**
	 * Adds a free-text entry directly. Unlike addProduct, no existing quantity is merged in, and
	 * blank names are ignored.
	 */
	private void showAddCustomProductDialog() {
	  	AlertDialog.Builder alert = new AlertDialog.Builder(this);
	  	final EditText input = new EditText(this);
	  	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	  	alert.setView(input);
	  	alert.setTitle(this.getString(R.string.ajout_produit_libre));
	  	alert.setIcon(R.drawable.icon_small);
	  	alert.setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
	  	  public void onClick(DialogInterface dialog, int whichButton) {
	  			String name = input.getText().toString().trim();
	  			if(name.length() > 0) {
	  				InfoScan infoScan = InfoScan.generateCustom(name);
	  				InfoScanViewActivity.this.mBeamy.getDataHelper().insertListEntry(InfoScanViewActivity.this.mIdList, infoScan);
	  				InfoScanViewActivity.this.refreshUi();
	  			}
	  	  }
	  	});
	  	alert.setNegativeButton(this.getString(R.string.annuler), new DialogInterface.OnClickListener() {
	  	  public void onClick(DialogInterface dialog, int whichButton) {
	  	    dialog.cancel();
	  	  }
	  	});
	  	alert.show();
	}

	/**
	 * Positions match the order in which onCreate added the actions to mGridAdd. The scan and
	 * search pickers get "pick_item", so they return one "ean"; the list picker gets
	 * "pick_item_multi", so it returns a comma-joined list handled under FROM_LIST.
	 */
	private OnQuickActionClickListener mAddListener = new OnQuickActionClickListener() {
		public void onQuickActionClicked(QuickActionWidget widget, int position) {
			switch(position) {
			case 0 : {
				Intent intent = new Intent(InfoScanViewActivity.this, ScanActivity.class);
				intent.putExtra("pick_item", "true");
				InfoScanViewActivity.this.startActivityForResult(intent, FROM_SCANNER);
				break;
			}
			case 1 : {
				Intent intent = new Intent(InfoScanViewActivity.this, ScanActivity.class);
				intent.putExtra("pick_item", "true");
				intent.putExtra("mode_rafale", "true");
				InfoScanViewActivity.this.startActivityForResult(intent, FROM_RAFALE);
				break;
			}
			case 2 : {
				Intent intent = new Intent(InfoScanViewActivity.this, CategoryActivity.class);
				intent.putExtra("pick_item", "true");
				InfoScanViewActivity.this.startActivityForResult(intent, FROM_SEARCH);
				break;
			}
			case 3 : {
				Intent intent = new Intent(InfoScanViewActivity.this, ScanListViewActivity.class);
				intent.putExtra("pick_item_multi", "true");
				InfoScanViewActivity.this.startActivityForResult(intent, FROM_LIST);
				break;
			}
			case 4 :
				InfoScanViewActivity.this.showAddCustomProductDialog();
				break;
			case 5 :
				InfoScanViewActivity.this.clear();
				break;
			default : break;
			}
		}
	};
	
	/**
	 * Positions match the order in which onCreate added the actions to mGridAction. Check-in here
	 * goes through docheckin, so no price dialog follows.
	 */
	private OnQuickActionClickListener mActionListener = new OnQuickActionClickListener() {
		public void onQuickActionClicked(QuickActionWidget widget, int position) {
			switch(position) {
			case 0 : {
				Intent intent = new Intent(InfoScanViewActivity.this, CartCompareActivity.class);
				intent.putExtra("id_list", InfoScanViewActivity.this.mIdList);
				intent.putExtra("name_list", InfoScanViewActivity.this.mListName);
				// FLAG_ACTIVITY_CLEAR_TOP reuses an existing comparison screen in the task,
				// clearing the activities above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				InfoScanViewActivity.this.startActivity(intent);
				break;
			}
			case 1 : {
				InfoScanViewActivity.this.docheckin();
				break;
			}
			case 2 : {
				InfoScanViewActivity.this.share();
				break;
			}
			case 3 : {
				InfoScanViewActivity.this.reset();
				break;
			}
			default : break;
			}
		}
	};

    /**
     * Cart rows with check-off, quantity minus and plus, price and add-price controls. Each row's
     * MyTag holds its views and current InfoScan. The tag is set on the row and on every clickable
     * child, so the listeners created once in newView can find the row at click time.
     */
    private class MyAdapterCartMode extends CursorAdapter {
    	/**
    	 * Drawables and colors are looked up once per adapter instead of on every bind.
    	 */
    	private final Drawable sDrawableItemUnselected = InfoScanViewActivity.this.getResources().getDrawable(R.drawable.item_unselected);
    	private final Drawable sDrawableItemSelected   = InfoScanViewActivity.this.getResources().getDrawable(R.drawable.item_selected);
    	private final int      sColorWhite             = InfoScanViewActivity.this.getResources().getColor(R.color.white);
    	private final int      sColorItemSelected      = InfoScanViewActivity.this.getResources().getColor(R.color.selected_item);
    	private final int      sColorGray              = InfoScanViewActivity.this.getResources().getColor(R.color.gray);
    	private final int      sColorBlack             = InfoScanViewActivity.this.getResources().getColor(R.color.black);
    	private final int      sColorRed               = InfoScanViewActivity.this.getResources().getColor(R.color.alert_red);
        private final LayoutInflater mInflater;

        MyAdapterCartMode(Activity context, Cursor c) {
        	super(context, c);
        	this.mInflater = LayoutInflater.from(context);
        }

        /**
         * Holds the views of one row and the InfoScan currently bound to it. bindView replaces
         * info whenever the row view is reused.
         */
        public class MyTag{
        	LinearLayout   layout;
			LinearLayout   text_layout;
			FrameLayout    image_layout;
			ImageView      image;
			TextView       name;
			TextView       quantity;
			TextView       price;
			ImageButton    add_price;
			ImageButton    minus;
			ImageButton    plus;
			InfoScan       info;
        }

		/**
		 * Removes the strikethrough and sets a white background. The product image is shown unless
		 * its URL is null, shorter than 3 characters, or the placeholder square image; in those
		 * cases the unselected icon is shown instead.
		 */
		private void uncheck(MyTag tag) {
			tag.name.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
			if(tag.info.url_img == null || "http://www.shoplist.example/img/square.png".equals(tag.info.url_img) || tag.info.url_img.length() < 3)
				tag.image.setImageDrawable(this.sDrawableItemUnselected);
			else
				InfoScanViewActivity.this.mBeamy.getImageLoader().load(tag.image, tag.info.url_img);
			tag.layout.setBackgroundColor(this.sColorWhite);
		}
		
		/**
		 * Marks a row as taken: strikethrough name, selected icon and highlighted background.
		 */
		private void check(MyTag tag) {
			tag.name.setPaintFlags(Paint.ANTI_ALIAS_FLAG|Paint.STRIKE_THRU_TEXT_FLAG);
			tag.image.setImageDrawable(this.sDrawableItemSelected);
			tag.layout.setBackgroundColor(this.sColorItemSelected);
		}
		
		/**
		 * Used for quantity 0: the row is unchecked, greyed and stripped of its minus, price and
		 * image controls. The plus button is not touched, so the user can raise the quantity
		 * again.
		 */
		private void hide(MyTag tag) {
			this.uncheck(tag);
			tag.minus.setVisibility(ImageButton.INVISIBLE);
			tag.add_price.setVisibility(ImageButton.INVISIBLE);
			tag.image_layout.setVisibility(FrameLayout.INVISIBLE);
			tag.price.setVisibility(TextView.GONE);
			tag.quantity.setVisibility(TextView.INVISIBLE);
			tag.name.setTextColor(this.sColorGray);
			tag.text_layout.setEnabled(false);
		}
		
		/**
		 * Undoes hide and writes the current quantity. The price text appears only while a store
		 * is checked in.
		 */
		private void show(MyTag tag) {
			tag.minus.setVisibility(ImageButton.VISIBLE);
			tag.add_price.setVisibility(ImageButton.VISIBLE);
			tag.image_layout.setVisibility(FrameLayout.VISIBLE);
			if(InfoScanViewActivity.this.mBeamy.isUserCheckedIn()) {
				tag.price.setVisibility(TextView.VISIBLE);
			} else {
				tag.price.setVisibility(TextView.GONE);
			}
			tag.name.setTextColor(this.sColorBlack);
			tag.quantity.setVisibility(TextView.VISIBLE);
			tag.quantity.setText(String.valueOf(tag.info.quantity));
			tag.text_layout.setEnabled(true);
		}

		/**
		 * Loads the entry from the cursor and its status. It then applies hide or show by
		 * quantity, sets the price text, and applies the checked state last, so the checked look
		 * wins over what uncheck did inside hide.
		 */
		@Override
        public void bindView(View view, Context context, Cursor cursor) {
        	MyTag tag = (MyTag) view.getTag();
    		tag.info = InfoScanViewActivity.this.mBeamy.getDataHelper().getInfoScan(cursor);
    		InfoScanViewActivity.this.mBeamy.getDataHelper().getInfoScanStatus(tag.info);			
        	if(tag.info.quantity == 0) {
        		this.hide(tag);
        	} else {
        		this.show(tag);
        	}
        	if(InfoScanViewActivity.this.mBeamy.isUserCheckedIn()) {
        		float price = InfoScanViewActivity.this.mBeamy.getDataHelper().getPriceEntry(tag.info.ean, InfoScanViewActivity.this.mBeamy.getCheckedInLocationId());
        		// A stored price of 0 is treated as unknown and shown in red.
        		if(price == 0) {
            		tag.price.setText(InfoScanViewActivity.this.getString(R.string.prix_inconnu));
            		tag.price.setTextColor(this.sColorRed);
        		} else {
        			tag.price.setText(Price.getPriceFormat(price, InfoScanViewActivity.this.mBeamy.getCheckinStore().getCurrency()));
        			tag.price.setTextColor(this.sColorBlack);
        		}
        	} else {
        		tag.price.setVisibility(TextView.GONE);
        	}
			tag.name.setText(tag.info.title);
    		// Tags are set again on every bind because row views are reused; each listener reads
    		// the tag only when clicked.
    		tag.text_layout.setTag(tag);
    		tag.image_layout.setTag(tag);
    		tag.minus.setTag(tag);
    		tag.plus.setTag(tag);
    		tag.add_price.setTag(tag);
    		if(tag.info.status == 0) {
    			this.uncheck(tag);
    		} else {
    			this.check(tag);
    		}
        }
        
        /**
         * Inflates a row, builds its MyTag and wires every listener once, then binds it to the
         * current cursor position.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
        	View view = this.mInflater.inflate(R.layout.cart_list_cell, parent, false);
        	MyTag tag  = new MyTag();
			tag.layout      =(LinearLayout) view.findViewById(R.id.layout);
			tag.text_layout =(LinearLayout) view.findViewById(R.id.text_layout);
			tag.image_layout=(FrameLayout) view.findViewById(R.id.image_layout);
			tag.image       =(ImageView) view.findViewById(R.id.cart_cell_image);
			tag.name        =(TextView) view.findViewById(R.id.cart_cell_name);
			tag.quantity    =(TextView) view.findViewById(R.id.cart_cell_quantity);
			tag.price       =(TextView) view.findViewById(R.id.cart_cell_price);
			tag.add_price   =(ImageButton) view.findViewById(R.id.cart_cell_add_price);
			tag.minus       =(ImageButton) view.findViewById(R.id.cart_cell_minus);
			tag.plus        =(ImageButton) view.findViewById(R.id.cart_cell_plus);
			// Does nothing at 0. Otherwise it saves the new quantity and switches the row to hide
			// when it reaches 0. The totals are updated without re-querying the list.
			tag.minus.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MyTag tag = (MyTag) v.getTag();
					if(tag.info.quantity > 0) {
						tag.info.quantity--;
						InfoScanViewActivity.this.mBeamy.getDataHelper().updateInfoScanQuantity(tag.info);
			        	if(tag.info.quantity == 0) {
			        		MyAdapterCartMode.this.hide(tag);
			        	} else {
			        		MyAdapterCartMode.this.show(tag);
			        	}
						InfoScanViewActivity.this.updateNumbers();
					}
				}
			});
			// No upper limit: each tap adds one, saves it and refreshes the totals.
			tag.plus.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MyTag tag = (MyTag) v.getTag();
					tag.info.quantity++;
					InfoScanViewActivity.this.mBeamy.getDataHelper().updateInfoScanQuantity(tag.info);
		        	MyAdapterCartMode.this.show(tag);
		        	InfoScanViewActivity.this.updateNumbers();
				}
			});
			// Remembers the row in mTag for the handler and the entry in mInfoScan. Without a
			// check-in, it asks the user to check in first, and the price dialog follows later
			// from onActivityResult.
			tag.add_price.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					InfoScanViewActivity.this.mTag = (MyTag) v.getTag();
					InfoScanViewActivity.this.mInfoScan = InfoScanViewActivity.this.mTag.info;
					if(InfoScanViewActivity.this.mBeamy.isUserCheckedIn()) {
						new AddPriceDialog(InfoScanViewActivity.this, InfoScanViewActivity.this.mApiHandler, InfoScanViewActivity.this.mInfoScan).show();
					} else {
						InfoScanViewActivity.this.checkin();
					}
				}
			});
			// On an unchecked row, real products open their product page, while custom and
			// weight-generated entries get checked. A checked row gets unchecked. The status is
			// saved in every case, unchanged when only the product page was opened.
			tag.image_layout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MyTag tag = (MyTag) v.getTag();
					switch(tag.info.status) {
	        		case 0 :
	        			if(!tag.info.isGeneratedByWeight() && !tag.info.isCustom()) {
	                		Intent scanView = new Intent(InfoScanViewActivity.this, ProductActivity.class);
	                		scanView.putExtra("ean_from_list", tag.info.ean);
	                		InfoScanViewActivity.this.startActivity(scanView);
	        			} else {
	        				MyAdapterCartMode.this.check(tag);
		        			tag.info.status = 1;        			
	        			}
	        			break;
	        		case 1 :
	        			MyAdapterCartMode.this.uncheck(tag);
	        			tag.info.status = 0;
	        			break;
	        		}
	        		InfoScanViewActivity.this.mBeamy.getDataHelper().updateInfoScanStatus(tag.info);			
				}
			});
			// Tapping the text toggles the checked state and saves it.
			tag.text_layout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MyTag tag = (MyTag) v.getTag();
					if(tag.info.status == 0) {
	        			MyAdapterCartMode.this.check(tag);
	        			tag.info.status = 1;
	        		} else {
	        			MyAdapterCartMode.this.uncheck(tag);
	        			tag.info.status = 0;
	        		}
	        		InfoScanViewActivity.this.mBeamy.getDataHelper().updateInfoScanStatus(tag.info);			
				}
			});
			// Long-pressing a row offers replace or delete, and returns true so no click follows.
			tag.text_layout.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(View v) {
					final MyTag tag = (MyTag) v.getTag();
			    	CharSequence[] items = {InfoScanViewActivity.this.getString(R.string.remplacer_infoscan), InfoScanViewActivity.this.getString(R.string.supprimer_infoscan) };
			        AlertDialog.Builder builder = new AlertDialog.Builder(InfoScanViewActivity.this);
			        builder.setIcon(R.drawable.icon_small);
			        builder.setTitle(R.string.choisissez);
			        builder.setItems(items, new DialogInterface.OnClickListener() {
			    	    public void onClick(DialogInterface dialog, int item) {
			    	    	switch(item) {
							case 0:
								// mOldTag must be set before the scanner starts, because
								// addProduct reads it when the FROM_SCANNER_REPLACE result
								// arrives.
								InfoScanViewActivity.this.mOldTag = tag;
				    			Intent intent = new Intent(InfoScanViewActivity.this, ScanActivity.class);
				    			intent.putExtra("pick_item", "true");
			    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								InfoScanViewActivity.this.startActivityForResult(intent, FROM_SCANNER_REPLACE);
								break;
							case 1:
						        AlertDialog.Builder alert = new AlertDialog.Builder(InfoScanViewActivity.this);
						        alert.setTitle(InfoScanViewActivity.this.getString(R.string.attention));
						        alert.setIcon(R.drawable.icon_small);
						        alert.setMessage(InfoScanViewActivity.this.getString(R.string.suppression_infoscan));
						        alert.setPositiveButton(InfoScanViewActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int whichButton) {
						      		  InfoScanViewActivity.this.mBeamy.getDataHelper().deleteInfoScan(tag.info.id);
						      		  InfoScanViewActivity.this.refreshUi();
						            }
						        });

						        alert.setNegativeButton(InfoScanViewActivity.this.getString(R.string.annuler), new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int whichButton) {
						              dialog.cancel();
						            }
						        });

						        alert.show();
								break;
							default:
								break;
							}
			    	    }
			    	});
			        builder.show();
					return true;
				}
			});
			view.setTag(tag);
			this.bindView(view, context, cursor);
			return view;
        }
    }

    /**
     * Plain rows with image, title and scan time, used in list mode and in both pick modes. The
     * selected icon replaces the image for entries picked in multi-pick.
     */
    private class MyAdapterListMode extends CursorAdapter {
        private final Drawable sDrawableItemSelected = InfoScanViewActivity.this.getResources().getDrawable(R.drawable.item_selected);
        private final LayoutInflater mInflater;

        public class MyTag{
			ImageView    image;
			TextView     name;
			TextView     time;
			InfoScan     info;
        }

        MyAdapterListMode(Activity context, Cursor c) {
        	super(context, c);
        	this.mInflater = LayoutInflater.from(context);
        }

		@Override
        public void bindView(View view, Context context, Cursor cursor) {
        	MyTag tag = (MyTag) view.getTag();
        	InfoScan infoScan = InfoScanViewActivity.this.mBeamy.getDataHelper().getInfoScan(cursor);
        	tag.name.setText(infoScan.title);
			tag.info = infoScan;
			// The scan time is hidden for custom entries and for entries with a scantime of 0.
			if(infoScan.isCustom() || infoScan.scantime == 0) {
				tag.time.setVisibility(TextView.GONE);
			} else {
				tag.time.setVisibility(TextView.VISIBLE);
			}
			tag.time.setText(InfoScanViewActivity.this.getString(R.string.scanne_ilya, infoScan.getRelativeDateFormat()));
			// Stores false for every id shown, so onItemClick can always read and flip the value.
			if(!InfoScanViewActivity.this.mChecked.containsKey(infoScan.id))
				InfoScanViewActivity.this.mChecked.put(infoScan.id, new Boolean(false));
			if(InfoScanViewActivity.this.mChecked.get(infoScan.id)) {
				tag.image.setImageDrawable(this.sDrawableItemSelected);
			} else {
				InfoScanViewActivity.this.mBeamy.getImageLoader().load(tag.image, tag.info.url_img);
			}
        }

		@Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = this.mInflater.inflate(R.layout.infoscan_cell, parent, false);
        	MyTag tag  = new MyTag();
    		tag.image   = (ImageView) view.findViewById(R.id.image);
    		tag.name    = (TextView) view.findViewById(R.id.name);
    		tag.time    = (TextView) view.findViewById(R.id.time);
    		view.setTag(tag);
    		this.bindView(view, context, cursor);
    		return view;
        }
    }

	/**
	 * Handles the price-sent message and the stream of generic API messages on the main thread.
	 * mProduct, mTotal and mCount carry state from one message to the next within a request, and
	 * api_init resets them.
	 */
	private Handler mApiHandler = new Handler() {
		private Product mProduct;
		private int     mTotal;
		private int     mCount;
		private ProgressDialog mPingDialog;
	    // Dismisses any earlier dialog, then shows a non-cancellable horizontal progress dialog. A
	    // BadTokenException, raised when the window can no longer host a dialog, is ignored.
	    private void showPingProgressDialog() {
	    	this.dismissPingProgressDialog();
	        try {
	    		this.mPingDialog = new ProgressDialog(InfoScanViewActivity.this);
	    		this.mPingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				this.mPingDialog.setMessage(InfoScanViewActivity.this.getString(R.string.mise_a_jour));
	    		this.mPingDialog.setCancelable(false);
				this.mPingDialog.show();
	        } catch(BadTokenException e) {}    	
	    }

	    private void dismissPingProgressDialog() {
	    	try {
	    		if(this.mPingDialog != null && this.mPingDialog.isShowing())
	    			this.mPingDialog.dismiss();
	    	} catch(IllegalArgumentException e) {
	    	} catch(Exception e) {}
	    }
	    
        public void handleMessage(Message msg) {
	       	// A confirmed price is stored for the current store with a last argument of 1. It is
	       	// written into the row that mTag points to, and the totals are recomputed.
	       	if(msg.what == R.id.api_send_price) {
	    		float price = msg.getData().getFloat("price");
	    		String ean = msg.getData().getString("ean");
	    		InfoScanViewActivity.this.mBeamy.getDataHelper().insertPriceEntry(ean, price, InfoScanViewActivity.this.mBeamy.getCheckedInLocationId(), 1);
	    		InfoScanViewActivity.this.mTag.price.setText(Price.getPriceFormat(price, InfoScanViewActivity.this.mBeamy.getCheckinStore().getCurrency()));
	    		InfoScanViewActivity.this.updateNumbers();
	    	} else {
		        JSONObject response = new JSONObject();
		        try {
					Bundle bundle = msg.getData();
					// The API payload arrives under "json". Without it the response stays an empty
					// object, and every has() check below fails.
					if(bundle != null && bundle.containsKey("json")) {
						String json = bundle.getString("json");
						response = new JSONObject(json);
					}
		            switch (msg.what) {
		            // Both I/O error and end of stream finish the request: the dialog and the
		            // title progress are hidden, the list is rebuilt, and mRefreshCart is cleared.
		            case R.id.api_error_io_exception :
		            case R.id.api_eof :
		            	this.dismissPingProgressDialog();
		            	InfoScanViewActivity.this.mTitleBar.setProgressVisible(false);
		            	InfoScanViewActivity.this.refreshUi();
		            	InfoScanViewActivity.this.mRefreshCart           = false;
			            break;
		            // Resets the per-request counters. Progress is shown only for a cart refresh
		            // started by dorefresh.
		            case R.id.api_init :
						this.mProduct = null;
						this.mTotal   = 0;
						this.mCount   = 0;
		            	if(InfoScanViewActivity.this.mRefreshCart) {
			            	this.showPingProgressDialog();
			            	InfoScanViewActivity.this.mTitleBar.setProgressVisible(true);
		            	}
		            	break;
		            case R.id.api_result_ok :
		            	// Each product reply updates the list entry and advances the progress. For
		            	// example, with mTotal 4, the third product sets it to 100 * 3 / 4 = 75.
		            	// The product is saved only if it is not stored yet.
		            	if(response.has("product")) {
		            		this.mProduct = new Product(response.getJSONObject("product"));
		            		InfoScanViewActivity.this.mBeamy.getDataHelper().updateListEntry(InfoScanViewActivity.this.mIdList, this.mProduct);
		            		if(this.mTotal > 0) this.mPingDialog.setProgress(100 * ++this.mCount / this.mTotal);
		            		if(InfoScanViewActivity.this.mBeamy.getDataHelper().loadProduct(this.mProduct.getEan()) == null)
		            			InfoScanViewActivity.this.mBeamy.getDataHelper().saveProduct(this.mProduct);
		            	} else if(response.has("price_store_cart") && this.mProduct != null) {
		            		InfoScanViewActivity.this.mBeamy.getDataHelper().insertPriceEntry(this.mProduct.getEan(), new Float(response.getString("price_store_cart")).floatValue(), InfoScanViewActivity.this.mBeamy.getCheckedInLocationId(), 0);
		            	} else if(response.has("product_start")) {
		            		this.mTotal   = response.getInt("product_start");
		            	}
		            	break;
		            }
		        } catch(NumberFormatException e) {
		        	InfoScanViewActivity.this.mBeamy.reportError(InfoScanViewActivity.this, e);
				} catch (JSONException e) {
					InfoScanViewActivity.this.mBeamy.reportError(InfoScanViewActivity.this, e);
				}
	    	}
	    }
	};
	
	/**
	 * Rebuilds the screen whenever the check-out broadcast arrives, so the cart no longer shows
	 * prices for the old store.
	 */
	private BroadcastReceiver mCheckedOutReceiver = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent) {
			InfoScanViewActivity.this.refreshUi();
		}
	};
}
