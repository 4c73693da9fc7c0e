/*
 * Shows the user's saved scan lists and past comparison results under two tabs, and runs a price
 * comparison for a chosen list. The tab handlers set mMode, and refreshUi swaps in a cursor
 * adapter for that mode. A comparison starts either from the launch extras or from a list row: the
 * list id and name are stored in fields, and the location picker is opened for a result. On
 * success, launchComparison builds a JSON request and posts it, and mApiHandler follows the call's
 * messages. It saves the returned cart and opens the result screen, so the stored fields must
 * still hold the chosen list when the picker returns.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.beamy.adapter.ScanListAdapter;
import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.type.InfoScan;
import fr.drasaria.beamy.type.ScanList;
import fr.drasaria.beamy.widget.TabLayout;
import fr.drasaria.beamy.widget.TitleBar;
import fr.drasaria.util.Helper;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as click and long-click listener for the single list, so each callback branches on mMode
 * to know which kind of row was touched.
 */
public class CartCompareActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    public static final String TAG = "CartCompareActivity";
    public static final boolean DEBUG = false;

    private ListView mListView;
    private TextView mModeNouveau;
    private TextView mModeHistorique;
    private FrameLayout mTipBox;
    private TextView mEmpty;

    /**
     * Holds MODE_NOUVEAU or MODE_HISTORIQUE; refreshUi picks the adapter and labels from it, and
     * both item listeners pick their behaviour from it.
     */
    private int mMode;
    private final static int MODE_NOUVEAU = 1;
    private final static int MODE_HISTORIQUE = 2;

    /**
     * Request codes for startActivityForResult; onActivityResult handles both the same way, by
     * running launchComparison.
     */
    private final static int FROM_LOGIN = 5;
    private final static int FROM_LOCATION = 7;

    /**
     * The list being compared; written before the location picker opens and read by
     * launchComparison after it returns, which also sends mListName as "list_name".
     */
    private int mIdList;
    private String mListName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart_compare_activity);

        mTitleBar = new TitleBar(this);
        // The second title-bar button simply closes this screen.
        mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener(){
            public void onClick(View v) {
                finish();
            }
        });

        mListView = (ListView)findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        mModeNouveau = (TextView)findViewById(R.id.tab_nouveau);
        mModeNouveau.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mMode = MODE_NOUVEAU;
                TabLayout.select(mModeNouveau);
                TabLayout.unselect(mModeHistorique);
                refreshUi();
            }
        });

        mModeHistorique = (TextView)findViewById(R.id.tab_historique);
        mModeHistorique.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mMode = MODE_HISTORIQUE;
                TabLayout.unselect(mModeNouveau);
                TabLayout.select(mModeHistorique);
                refreshUi();
            }
        });

        mTipBox = (FrameLayout)findViewById(R.id.tipbox);
        mEmpty = (TextView)findViewById(R.id.label);

        // The first list shown is the saved scan lists; onResume calls refreshUi, which builds the
        // adapter for this mode.
        mMode = MODE_NOUVEAU;
        
        Bundle extras = getIntent().getExtras();
        // When launched with extras, comparison starts at once by opening the location picker;
        // getInt yields 0 if "id_list" is absent.
        if (extras != null) {
        	mIdList   = extras.getInt("id_list");
        	mListName =  extras.getString("name_list");
        	
        	compare();
        }
        
    }

    /**
     * The adapter is rebuilt on every resume, so rows reflect changes made in screens opened from
     * here.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshUi();
    }

    /**
     * Closes the cursor of the adapter about to be replaced (or of the last one on destroy); the
     * adapter is null on the first refresh, before any is set.
     */
    private void closeAdapter() {
        CursorAdapter adapter = (CursorAdapter)mListView.getAdapter();
        if (adapter != null)
            adapter.getCursor().close();
    }

    /**
     * Builds a fresh cursor adapter for the current mode; whether the empty label shows is decided
     * by a separate count query, not by the new cursor. The tip box is shown only on the scan-list
     * tab.
     */
    private void refreshUi() {
        // The old cursor is closed before setAdapter replaces it, since nothing else holds a
        // reference to close it later.
        closeAdapter();
        switch (mMode) {
            case MODE_NOUVEAU:
                mTitleBar.setInfoText(getString(R.string.cart_comparer_nouveau));
                mListView.setAdapter(new ScanListAdapter(CartCompareActivity.this, mBeamy.getDataHelper().getCursorScanListWithoutHistory()));
                mTipBox.setVisibility(View.VISIBLE);
                mEmpty.setText(getString(R.string.aucune_liste));
                if (mBeamy.getDataHelper().getScanListCount() > 0)
                    mEmpty.setVisibility(View.GONE);
                else
                    mEmpty.setVisibility(View.VISIBLE);
                break;
            case MODE_HISTORIQUE:
                mTitleBar.setInfoText(getString(R.string.cart_comparer_historique));
                mListView.setAdapter(new CartAdapter(CartCompareActivity.this, mBeamy.getDataHelper().getCursorCart()));
                mTipBox.setVisibility(View.GONE);
                mEmpty.setText(getString(R.string.aucun_historique));
                if (mBeamy.getDataHelper().getCartCount() > 0)
                    mEmpty.setVisibility(View.GONE);
                else
                    mEmpty.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        closeAdapter();
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        switch (mMode) {
            case MODE_NOUVEAU:
            	// For a CursorAdapter, getItemAtPosition returns the cursor moved to that row,
            	// which getScanList reads into a ScanList.
            	Cursor cursor = (Cursor)parent.getItemAtPosition(position);
            	final ScanList scanlist = mBeamy.getDataHelper().getScanList(cursor);

            	// Array order must match the switch below: index 0 compares, index 1 opens the
            	// list's contents.
            	final CharSequence[] items = { getString(R.string.comparer_liste), getString(R.string.gerer_liste) };

            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setIcon(R.drawable.icon_small);
            	builder.setTitle(R.string.choisissez);
            	builder.setItems(items, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int item) {
            			switch (item) {
            			case 0:
            				// Kept in fields because the picker's answer arrives later in
            				// onActivityResult, where launchComparison reads them.
            				mIdList = scanlist.id;
            				mListName = scanlist.name;

            				Intent intent = new Intent(CartCompareActivity.this, LocationPickerActivity.class);
            				startActivityForResult(intent, FROM_LOCATION);
            				break;

            			case 1:
            				intent = new Intent(CartCompareActivity.this, InfoScanViewActivity.class);
            				intent.putExtra("id_list", scanlist.id);
            				intent.putExtra("name_list", scanlist.name);
            				intent.putExtra("mode", "caddie");
            				CartCompareActivity.this.startActivity(intent);
            				break;
            			}
            		}
            	});
            	builder.show();
                break;
            case MODE_HISTORIQUE:
                // In history mode the listener's id is the cursor row's _id, which is passed on as
                // the long extra "id_cart".
                Intent intent = new Intent(CartCompareActivity.this, CartResultActivity.class);
                intent.putExtra("id_cart", id);
                startActivity(intent);
                break;
        }
    }

    /**
     * Returns true when the press opens the menu, marking it handled; scan-list rows get no
     * long-press menu and return false.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

        switch (mMode) {
            case MODE_NOUVEAU:
                return false;

            case MODE_HISTORIQUE:
            	// Copied to a final local so the nested dialog listeners can read it.
            	final long idCart = id;
            	final CharSequence[] items = { getString(R.string.supprimer_resultat), getString(R.string.vider_tous_resultats) };
            	
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setIcon(R.drawable.icon_small);
            	builder.setTitle(R.string.choisissez);
            	builder.setItems(items, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int item) {
            		
            			AlertDialog.Builder alert;
            			
	        			alert = new AlertDialog.Builder(CartCompareActivity.this);		    			

		            	// Both options ask for confirmation first. Item 0 deletes only this result
		            	// and item 1 deletes all results; each then calls refreshUi so the list
		            	// drops the removed rows.
		            	switch (item) {
		            	case 0:
		                    alert.setTitle(getString(R.string.attention));
		                    alert.setIcon(R.drawable.icon_small);
		                    alert.setMessage(getString(R.string.supprimer_resultat_confirmer));
		                    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int whichButton) {
		                            mBeamy.getDataHelper().deleteCartResult(idCart);
		                            refreshUi();
		                        }
		                    });
		                    alert.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int whichButton) {
		                            // Cancelling only closes the confirmation; nothing is deleted.
		                            dialog.cancel();
		                        }
		                    });
		                    alert.show();
		                    break;
		                    
		            	case 1:
		                    alert.setTitle(getString(R.string.attention));
		                    alert.setIcon(R.drawable.icon_small);
		                    alert.setMessage(getString(R.string.vider_tous_resultats_confirmer));
		                    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int whichButton) {
		                            mBeamy.getDataHelper().deleteAllCartResults();
		                            refreshUi();
		                        }
		                    });
		                    alert.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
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
                return true;
        }

        // Reached only when mMode holds neither mode value.
        return false;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK goes on; backing out of the picker leaves everything unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
	            case FROM_LOGIN:
	            case FROM_LOCATION:
	                launchComparison();
	                break;
            }

        }
    }
    
    /**
     * Opens the location picker; the comparison itself runs when it returns with RESULT_OK.
     */
    private void compare() {
		Intent intent = new Intent(this, LocationPickerActivity.class);
		startActivityForResult(intent, FROM_LOCATION);
    }
    
    /**
     * Builds the request from the chosen list and the location mode saved in preferences, then
     * posts it. When no valid product is found, or the mode's requirement fails, it shows an alert
     * instead. When the stored mode is -1, nothing is sent and no alert shows.
     */
    private void launchComparison() {
		     
	    int locationMode = mBeamy.getPreferences().getLocationMode();
	    if (locationMode != -1) {
	
	    	try {
			    // Construction de la requete JSON a envoyer a l'API
			    JSONObject request = new JSONObject();
			    JSONArray eans = new JSONArray();
			    ArrayList<InfoScan> list = mBeamy.getDataHelper().selectScanList(mIdList);
			    // Only products passing isValidProduct are sent; for example, a list of three with
			    // one invalid product yields two {"ean","quantity"} entries.
			    for (InfoScan produit : list) {
			    	if (produit.isValidProduct()) {
			    		JSONObject entry = new JSONObject();
					    entry.put("ean", produit.ean);
					    entry.put("quantity", produit.quantity);
					    eans.put(entry);
			    	}
			    }
			    request.put("eans", eans);
			    
			    // Checked before the mode switch, so a list with no valid products stops here
			    // whatever the mode.
			    if (eans.length() == 0) {
					Helper.showAlert(this, R.string.comparer_impossible, R.string.comparer_impossible_produit, R.drawable.icon_small);
					return;
			    }
			    
				boolean ok = false;
				int error = 0;
				// Each case sets the request "mode", the alert message used if sending is refused,
				// and whether it may be sent: mode 1 needs geolocation allowed and a last known
				// location, mode 3 needs at least one favourite store id, and mode 2 always
				// proceeds with the checked-in store id.
				switch (locationMode) {
					case 1:
						request.put("mode", "local");
						error = R.string.comparer_impossible_geoloc;
						
						if (mBeamy.getPreferences().isGeoLocationAuthorized() && mBeamy.getLastKnownLocation() != null)
							ok = true;
						break;
	
					case 3:
						error = R.string.comparer_impossible_favoris;

						// The variable is reused for store ids; the product array already put
						// under "eans" stays in the request, since put kept that earlier object. A
						// preference "12,45" becomes ["12","45"].
						eans = new JSONArray();
						request.put("mode", "favorites");
						if (mBeamy.getPreferences().getString("store_favorites_id") != null) {
							String[] stores_ids_str = mBeamy.getPreferences().getString("store_favorites_id").split(",");
							for (String store_id_str : stores_ids_str)
								eans.put(store_id_str);
						}
						request.put("stores", eans);
						
						if (eans.length() > 0)
							ok = true;
						break;
	
					case 2:
						ok = true;
						request.put("mode", "checkin");
						request.put("id_store", mBeamy.getCheckedInLocationId());
						break;
				}
				
				// Radius and list name are added whatever the mode; the POST to "compare" reports
				// its progress back through mApiHandler.
				if (ok) {
					request.put("radius", mBeamy.getPreferences().getSearchRadius());
					request.put("list_name", mListName);
					//lancement de la requete
					Beamy.getInstance().getCapptainAgent().sendSessionEvent("compare", null);
					Beamy.getInstance().getApiRunner().request("POST", "compare", request, mApiHandler);
				}
				else 
					Helper.showAlert(this, R.string.comparer_impossible, error, R.drawable.icon_small);
			} catch (JSONException e) {
				Beamy.getInstance().reportExceptionToCapptain(e);
			}
        }
        
    }
    
    /**
     * Expects messages in the order api_init, api_result_ok, then api_eof, or
     * api_error_io_exception on failure. mIdCart carries the saved cart id from the result message
     * to the end message.
     */
    private Handler mApiHandler = new Handler(){

        private ProgressDialog mDialog;
        private long mIdCart;

        // Any earlier dialog is dismissed first so only one shows; a BadTokenException, raised
        // when the activity window is no longer valid, is swallowed.
        private void showProgressDialog() {
            dismissProgressDialog();
            try {
                mDialog = new ProgressDialog(CartCompareActivity.this);
                mDialog.setIcon(R.drawable.icon_small);
                mDialog.setMessage(getString(R.string.patientez));
                mDialog.setIndeterminate(true);
                mDialog.setCancelable(false);
                mDialog.show();
            } catch (WindowManager.BadTokenException e) { }
        }

        // Exceptions from dismissing, such as a dialog whose window has already been removed, are
        // ignored.
        private void dismissProgressDialog() {
            try {
                if (mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
            } catch (IllegalArgumentException e) {
                /* Ignore */
            } catch (Exception e) {
                /* Ignore */
            }
        }

        @Override
        public void handleMessage(Message msg) {

            // Starts as an empty object, so messages without a "json" payload still reach the
            // switch, and has("cart") is then false.
            JSONObject json = new JSONObject();

            try {

                //traitement de la reponse
                Bundle res = msg.getData();
                if (res != null && res.containsKey("json")) {
                    String json_debug = res.getString("json");
                    json = new JSONObject(json_debug);
                }

                switch(msg.what) {

                    case R.id.api_init:
                        showProgressDialog();
                        // Reset here so an id saved by an earlier comparison is not reopened if
                        // this one returns no cart.
                        mIdCart = -1;
                        break;

                    case R.id.api_result_ok:
                        // saveCart stores the returned cart with the list name and returns its id;
                        // a response without "cart" leaves mIdCart at -1.
                        if (json.has("cart"))
                            mIdCart = mBeamy.getDataHelper().saveCart(json.getJSONObject("cart").toString(), mListName);
                        break;

                    case R.id.api_eof:
                        dismissProgressDialog();
                        // An id of -1 means no cart was saved, so the dialog just closes and no
                        // result screen opens.
                        if (mIdCart > -1) {
                            Intent intent = new Intent(CartCompareActivity.this, CartResultActivity.class);
                            intent.putExtra("id_cart", mIdCart);
                            CartCompareActivity.this.startActivity(intent);
                        }
                        break;

                    case R.id.api_error_io_exception:
                        // An I/O error only closes the dialog; no message is shown here.
                        dismissProgressDialog();
                        break;
                }

            } catch (NumberFormatException e) {
                mBeamy.reportError(CartCompareActivity.this, e);
            } catch (JSONException e) {
                mBeamy.reportError(CartCompareActivity.this, e);
            }
        }
    };

    /**
     * Binds history rows, reading column 1 as the name and column 2 as a time in milliseconds.
     */
    public class CartAdapter extends CursorAdapter {

        /**
         * Holds a row's views, stored as its tag so bindView avoids repeated findViewById calls.
         */
        private class MyTag {
            TextView name;
            TextView date;
        }

        final LayoutInflater mInflater;

        public CartAdapter(Activity context, Cursor cursor) {
            super(context, cursor);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            MyTag tag = (MyTag) view.getTag();
            tag.name.setText(cursor.getString(1));
            // The stored milliseconds become a Date, shown as a relative date by
            // Helper.buildRelativeDate.
            tag.date.setText(Helper.buildRelativeDate(new Date(cursor.getLong(2))));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = mInflater.inflate(R.layout.cart_history_cell, parent, false);

            MyTag tag = new MyTag();
            tag.name = (TextView)view.findViewById(R.id.name);
            tag.date = (TextView)view.findViewById(R.id.date);

            // The tag must be set before bindView runs, since bindView reads it with no null
            // check.
            view.setTag(tag);

            bindView(view, context, cursor);

            return view;
        }
    }
    
}
