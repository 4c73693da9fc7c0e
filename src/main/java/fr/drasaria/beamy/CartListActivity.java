/*
 * Shows the entries of one shopping list from the local database in a cursor-backed list, under a
 * header with the total quantity and, when a store id above zero is given, the total price and a
 * count of missing prices. Items are added through a grid of quick actions: some start scanner,
 * search or list pickers for a result, and one opens a free-text dialog. onActivityResult turns
 * the returned code into an InfoScan, adds any quantity already stored for it, saves it and may
 * ask the API for product data. Each database change, whether from the plus and minus buttons, the
 * price dialog or API replies handled by mApiHandler, ends in refreshUi, which swaps the adapter's
 * cursor and recomputes the header.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import fr.drasaria.beamy.widget.TitleBar;

import org.json.JSONException;
import org.json.JSONObject;

public class CartListActivity 
	extends BaseActivity
	implements OnItemClickListener {

	public static final String TAG = "CartListActivity";
	public static final boolean DEBUG = false;

	
	/**
	 * Request codes for startActivityForResult; onActivityResult handles all of them the same way
	 * except FROM_RAFALE, which relaunches the scanner after each result.
	 */
	private static final int FROM_SCANNER = 1;
	private static final int FROM_RAFALE = 2;
	private static final int FROM_SEARCH = 3;
	private static final int FROM_LIST = 4;
	
	private ListView mListView;
	private TextView mQuantity;
	private TextView mTotalPrice;
	private TextView mMissingPrice;
	private int mIdList ;
	private String mListName;
	/**
	 * Store id from the launching intent; getInt gives 0 when the key is absent, and any value of
	 * 0 or below hides the price totals and the per-row prices.
	 */
	private int mIdStore = 0;
	
	/**
	 * Opened by the title bar add button; its positions are set by the order of addQuickAction
	 * calls in onCreate and decoded in mAddListener.
	 */
	private QuickActionWidget mGridAdd;
	
	/**
	 * Opened by the refresh button; its two positions are decoded in mActionListener.
	 */
	private QuickActionWidget mGridAction;

	/**
	 * Position 0 is a single scan, 1 burst scanning, 2 keyword search, 3 picking from the scanned
	 * list and 4 the free-text dialog; each picker gets the pick_item extra, and its result is
	 * read in onActivityResult from the ean extra.
	 */
	private OnQuickActionClickListener mAddListener = new OnQuickActionClickListener() {
		public void onQuickActionClicked(QuickActionWidget widget, int position) {
			switch (position) {
		     
		        case 0: 
		        {
		        	Intent myIntent = new Intent(CartListActivity.this, ScanActivity.class);
		        	myIntent.putExtra("pick_item", "true");
		        	startActivityForResult(myIntent, FROM_SCANNER);
		        	break;
		        }
		        
		        case 1: 
		        {
		        	Intent myIntent = new Intent(CartListActivity.this, ScanActivity.class);
		        	myIntent.putExtra("pick_item", "true");
		        	// mode_rafale together with FROM_RAFALE makes onActivityResult start this same
		        	// intent again after each accepted result, so scanning continues until a
		        	// result other than RESULT_OK comes back.
		        	myIntent.putExtra("mode_rafale", "true");
		        	startActivityForResult(myIntent, FROM_RAFALE);
		        	break;
		        }
		        
		        case 2: 
		        {
		        	Intent myIntent = new Intent(CartListActivity.this, SearchActivity.class);
		        	myIntent.putExtra("pick_item", "true");
		        	startActivityForResult(myIntent, FROM_SEARCH);
		        	break;
		        }
		        
		        case 3: 
		        {
		        	Intent myIntent = new Intent(CartListActivity.this, ScanListViewActivity.class);
		        	myIntent.putExtra("pick_item", "true");
		        	startActivityForResult(myIntent, FROM_LIST);
		        	break;
		        }
		        
		        case 4: 
		        {
		        	showAddProductDialog();
		        	break;
		        }
			}
		}
	};
	
	/**
	 * Both positions start SearchActivity without pick_item and without a request code, so nothing
	 * comes back to onActivityResult from here.
	 */
	private OnQuickActionClickListener mActionListener = new OnQuickActionClickListener() {
		public void onQuickActionClicked(QuickActionWidget widget, int position) {
			switch (position) {
    	     
		        case 0: 
		        {
		        	Intent myIntent = new Intent(CartListActivity.this, SearchActivity.class);
		        	startActivity(myIntent);
		        	break;
		        }
		        
		        case 1: 
		        {
		        	Intent myIntent = new Intent(CartListActivity.this, SearchActivity.class);
		        	startActivity(myIntent);
		        	break;
		        }
			}
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras returns null when the intent carries no extras, so this activity has to be
        // launched with id_list, name_list and id_store set.
        Bundle extras = getIntent().getExtras();
        mIdList = extras.getInt("id_list");
        mListName = extras.getString("name_list");
        mIdStore = extras.getInt("id_store");

        
        setContentView(R.layout.cart_list_activity);
        
        mTitleBar = new TitleBar(this);
        mTitleBar.setInfoText(mListName);
        // The click listener reads mGridAdd only when tapped, so assigning it further down in
        // onCreate is enough.
        mTitleBar.showButton2(R.drawable.ic_title_add, new OnClickListener() {
			public void onClick(View view) {
				mGridAdd.show(view);
			}
		});
        
        ImageButton refreshButton = (ImageButton) findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				mGridAction.show(view);
			}
		});
        
        // Reordering or inserting actions here shifts the positions the switch in mAddListener
        // relies on.
        mGridAdd = new QuickActionGrid( this );
        mGridAdd.addQuickAction( new QuickAction(this, R.drawable.ic_title_barcode1_default, R.string.ajout_scan));
        mGridAdd.addQuickAction( new QuickAction(this, R.drawable.ic_title_rafale, R.string.ajout_rafale));
        mGridAdd.addQuickAction( new QuickAction(this, R.drawable.gd_action_bar_search, R.string.ajout_motcle));
        mGridAdd.addQuickAction( new QuickAction(this, R.drawable.ic_title_list_default, R.string.ajout_depuis_liste));
        mGridAdd.addQuickAction( new QuickAction(this, R.drawable.gd_action_bar_edit, R.string.ajout_note));
        mGridAdd.setOnQuickActionClickListener(mAddListener);

        mGridAction = new QuickActionGrid( this );
        mGridAction.addQuickAction( new QuickAction(this, R.drawable.ic_title_barchart_default, R.string.comparer));
        mGridAction.addQuickAction( new QuickAction(this, R.drawable.ic_title_cart_default, R.string.courses));
        mGridAction.setOnQuickActionClickListener(mActionListener);
        
        
        // These views must be found before refreshUi, which writes into all of them.
        mListView = (ListView)findViewById(R.id.cart_listview);
        mQuantity = (TextView)findViewById(R.id.article);
        mMissingPrice = (TextView)findViewById(R.id.prix_absent);
        mTotalPrice = (TextView)findViewById(R.id.prix_total);
        refreshUi();
		mListView.setOnItemClickListener(this);
    }
    
    /**
     * The first call installs a new adapter; later calls close the current cursor and give the
     * adapter a fresh query, so rows written to the database since the last call appear. The
     * header is then recomputed from the same list id.
     */
    private void refreshUi(){
	        MyAdapter adapter = (MyAdapter)mListView.getAdapter(); 
	        if (adapter == null)
	        	mListView.setAdapter(new MyAdapter(this, mBeamy.getDataHelper().getCursorInfoScan(mIdList, false)));
			else{
				adapter.getCursor().close();
				adapter.changeCursor(mBeamy.getDataHelper().getCursorInfoScan(mIdList, false));
			}
	        
	        int quantity = mBeamy.getDataHelper().getQuantityTotalFromList(mIdList);
	        // The plural resource picks its form from the count, which is also passed as the
	        // format argument, so a count of 1 and a count of 3 can use different wording.
	        mQuantity.setText(getResources().getQuantityString(R.plurals.article, quantity, quantity));
	        
	        if (mIdStore > 0){
	        	float total = mBeamy.getDataHelper().getTotalPriceFromList(mIdList, mIdStore);
	        	int missing = mBeamy.getDataHelper().getTotalMissingPricesFromList(mIdList, mIdStore);
	        	mTotalPrice.setText(getString(R.string.montant_total_valeur, total));
	        	// When some prices are missing, the quantity text shrinks to 12sp to leave room
	        	// for the missing-price line; otherwise it goes back to 24sp.
	        	if (missing > 0){
	        		mMissingPrice.setText(getResources().getQuantityString(R.plurals.prix_absent, missing, missing));
	        		mMissingPrice.setVisibility(View.VISIBLE);
	        		mQuantity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	        	} else{
	        		mMissingPrice.setVisibility(View.GONE);
	        		mQuantity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
	        	}
	        } else{
	        	// Without a store no price can be looked up, so both price lines are hidden.
	        	mTotalPrice.setVisibility(View.GONE);
        		mMissingPrice.setVisibility(View.GONE);
        		mQuantity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
	        }
    }
    
    @Override
    public void onDestroy() {
        // The adapter always exists here because onCreate calls refreshUi, which sets it.
        super.onDestroy();
        
        ((MyAdapter)mListView.getAdapter()).getCursor().close();
    }
    
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

	            // Results other than RESULT_OK are ignored, which also ends a burst-scanning loop.
	            // An OK result must carry the ean extra.
	            if (resultCode == Activity.RESULT_OK) {
	            	String ean = data.getStringExtra("ean");
	            	InfoScan infoScan;
	            	// The prefix marks a free-text title; substring(6) drops the six prefix
	            	// characters, so "TITLE=Milk" gives "Milk". The ean of the generated entry
	            	// then replaces ean, so the quantity lookup and the API request below use it.
	            	if (ean.startsWith("TITLE=")){
	            		String title = ean.substring(6, ean.length());
	            		infoScan = InfoScan.generateCustom(title);
	            		ean = infoScan.ean;
	            	}
	            	else if(InfoScan.isEanGeneratedByWeight(ean)){
	            		infoScan = InfoScan.generateByWeight(ean, CartListActivity.this);
	            		// For a weight-coded ean the price is decoded from the code itself and
	            		// stored for the current store id.
	            		mBeamy.getDataHelper().insertPriceEntry(ean, InfoScan.decodePrice(ean), mIdStore, 1);
	            	}
	            	else{//if the product is not known locally, use the ean as title until the product is fetched
	            		Product prod = mBeamy.getDataHelper().loadProduct(ean);
	            		if (prod == null){
	            			prod = new Product();
	            			prod.setEan(ean);
	            			prod.setTitle(ean);
	            		}
	            		infoScan = new InfoScan(prod.getEan(),
	    	                    mBeamy.getLastKnownLocation(),
	    	                    mBeamy.getCheckedInLocationId(),
	    	                    mBeamy.getCheckedInLocationName(),
	    	                    prod.getPreferredImageUrl(0),
	    	                    prod.getTitle());
	            	}
	            		
	            	// Quantity already stored for the same ean in this list is added to the new
	            	// entry before it is written, so an existing 2 plus a new scan of 1 gives 3.
	            	int quantity = mBeamy.getDataHelper().selectQuantityListEntry(mIdList, ean);
	            	if (quantity > 0)
	            		infoScan.quantity += quantity;
	              	mBeamy.getDataHelper().insertListEntry(mIdList, infoScan);
	              	refreshUi();
	              	
	              	// Runs after refreshUi so the list is already updated when the scanner opens
	              	// again.
	              	if (requestCode == FROM_RAFALE){
	              		Intent myIntent = new Intent(CartListActivity.this, ScanActivity.class);
	      	        	myIntent.putExtra("pick_item", "true");
	      	        	myIntent.putExtra("mode_rafale", "true");
	      	        	startActivityForResult(myIntent, FROM_RAFALE);
	              	}
	              	
	                // Asks the server for product data only for valid products when a store is set
	                // or the title is still the raw ean. The reply reaches mApiHandler, which
	                // renames the entry and may store a store price.
	                if (infoScan.isValidProduct() && (mIdStore>0 || infoScan.ean.equals(infoScan.title))) {
	                    Bundle params = new Bundle();
	                    params.putString("ean", ean);
	                    params.putString("id_store_cart", String.valueOf(mIdStore));
	                    params.putString("origin", "cart");
	                    mBeamy.getApiRunner().request("GET", "product", params, mApiHandler);
	                }
	            }

	    }
   

 
    /**
     * newView inflates a row and wires its buttons once; bindView fills the row from the current
     * cursor position each time a view is shown or reused.
     */
    private class MyAdapter extends CursorAdapter {
    	private final LayoutInflater mInflater;
    	
    	MyAdapter (Activity context, Cursor cursor) {
         
    		super(context, cursor);
    		
    		mInflater = LayoutInflater.from(context);
        }
    	
    	/**
    	 * Holder kept as the row view's tag so bindView avoids repeated findViewById calls.
    	 */
    	private class MyTag{
    		ProgressBar progress;
    		ImageView image;
    		TextView name;
    		TextView quantity;
    		TextView price;
    		ImageButton add_price;
    		ImageButton minus;
    		ImageButton plus;
    	}
    	
    	@Override
    	public void bindView(View view, Context context, Cursor cursor) {
    		
    		MyTag tag = (MyTag)view.getTag();
    		
    		// The cursor comes from getCursorInfoScan and is converted to an InfoScan by the same
    		// data helper.
    		InfoScan infoScan = mBeamy.getDataHelper().getInfoScan(cursor);
    		
    		tag.name.setText(infoScan.title);
    		tag.quantity.setText(String.valueOf(infoScan.quantity));
    		
    		// The row's InfoScan is stored on each button, so the listeners set once in newView
    		// act on whichever entry the reused view currently shows.
    		tag.minus.setTag(infoScan);
    		
    		tag.plus.setTag(infoScan);
    		
    		if (mIdStore > 0){
	    		Float price_entry = mBeamy.getDataHelper().getPriceEntry(infoScan.ean, mIdStore);
	    		
	    		// Prices can be added only for scanned products, not for weight-coded or free-text
	    		// entries.
	    		tag.add_price.setVisibility(!infoScan.isGeneratedByWeight() && !infoScan.isCustom()?View.VISIBLE:View.GONE);
	    		
	    		tag.add_price.setTag(infoScan);
	    		
		    	// A positive price is formatted in the checked-in store's currency; zero or less
		    	// shows the unknown-price text. Free-text entries hide the price line.
		    	if (price_entry > 0){	
		    		tag.price.setText(Price.getPriceFormat(price_entry, mBeamy.getCheckinStore().getCurrency()));
		    	}
		    	else tag.price.setText(getString(R.string.prix_inconnu));
		    	tag.price.setVisibility(infoScan.isCustom()?View.GONE:View.VISIBLE);	
    		} else {
    			tag.price.setVisibility(View.GONE);
    			tag.add_price.setVisibility(View.GONE);
    		}
    		
    		
    		mBeamy.getImageLoader().load(tag.image, tag.progress, infoScan.url_img);
    	}

    	@Override
    	public View newView(Context context, Cursor cursor, ViewGroup parent) {
    		
    		// Passing false lets the list attach the row itself while the parent still supplies
    		// the layout params.
    		final View view = mInflater.inflate(R.layout.cart_list_cell, parent, false);
    		
    		MyTag tag = new MyTag();
    		
    		tag.image = (ImageView)view.findViewById(R.id.cart_cell_image);
    		tag.name = (TextView)view.findViewById(R.id.cart_cell_name);
    		tag.quantity = (TextView)view.findViewById(R.id.cart_cell_quantity);
    		tag.price = (TextView)view.findViewById(R.id.cart_cell_price);
    		tag.add_price = (ImageButton)view.findViewById(R.id.cart_cell_add_price);
    		tag.minus = (ImageButton)view.findViewById(R.id.cart_cell_minus);
    		tag.plus = (ImageButton)view.findViewById(R.id.cart_cell_plus);
    		
    		// Above 1 the quantity drops by one and is saved, so 3 becomes 2; at 1 the user is
    		// asked to confirm, and the entry is deleted only on OK.
    		tag.minus.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					final InfoScan infoScan = (InfoScan)view.getTag();	
					if (infoScan.quantity > 1){
						infoScan.quantity--;
						mBeamy.getDataHelper().updateInfoScanQuantity(infoScan);
						refreshUi();
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(CartListActivity.this);

						alert.setTitle(getString(R.string.attention));
						alert.setIcon(R.drawable.icon_small);
						alert.setMessage(getString(R.string.suppression_infoscan));
						
						alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mBeamy.getDataHelper().deleteInfoScan(infoScan.id);
							refreshUi();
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
			});
    		// Increments without any upper bound, then saves and redraws.
    		tag.plus.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					final InfoScan infoScan = (InfoScan)view.getTag();	
					
					infoScan.quantity++;
					mBeamy.getDataHelper().updateInfoScanQuantity(infoScan);
					refreshUi();
				}
			});
    		
    		// The dialog receives mApiHandler, whose api_send_price branch stores the entered
    		// price locally.
    		tag.add_price.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					final InfoScan infoScan = (InfoScan)view.getTag();	
					new AddPriceDialog(CartListActivity.this, mApiHandler, infoScan).show();
				}
			});
    		
    		// The tag has to be set before bindView, which reads it back.
    		view.setTag(tag);
    		
    		bindView(view, context, cursor);
    		
    		return view;
    	}

    }
    
    /**
     * Runs on the thread that created it, here the UI thread. mProduct persists between messages:
     * api_init clears it, a reply holding product sets it, and a later reply holding
     * price_store_cart uses its ean, so the product reply must come first.
     */
    private Handler mApiHandler = new Handler() {
        private Product mProduct;

        @Override
        public void handleMessage(Message inputMessage) {
        	
        	// A price sent through AddPriceDialog is also saved locally for the current store.
        	if (inputMessage.what == R.id.api_send_price){
        		float price = inputMessage.getData().getFloat("price");
        		String ean = inputMessage.getData().getString("ean");
        		mBeamy.getDataHelper().insertPriceEntry(ean, price, mIdStore, 1);
      		  	refreshUi();
        	}
        	else{
				// Starts from an empty object so the has checks below are false when the message
				// carries no json extra.
				JSONObject json = new JSONObject();
	            try{	
	            	Bundle extras = inputMessage.getData();
	            	if (extras!= null && extras.containsKey("json")){
	            		String json_debug = extras.getString("json");
	            		json = new JSONObject(json_debug);
	            	}
	            	
		            switch (inputMessage.what) {
		            
		                case R.id.api_init:
		                	mProduct = null;
		                    return;
		
		                case R.id.api_result_ok:
		                	// The received product updates the matching entry in this list, for
		                	// example replacing a title that was only the ean.
		                	if (json.has("product")){
		                		mProduct = new Product(json.getJSONObject("product"));
		                		mBeamy.getDataHelper().updateListEntry(mIdList, mProduct);
		                		refreshUi();
		                		return;
		                	}
		                	else if (json.has("price_store_cart") && mProduct!= null){
		                		// The price arrives as a string; a non-numeric value throws
		                		// NumberFormatException, caught below.
		                		mBeamy.getDataHelper().insertPriceEntry(mProduct.getEan(), new Float(json.getString("price_store_cart")), mIdStore, 0);
		                		refreshUi();
		                	}
		                	return; 
		                	
		                default:
		                	return;
		
		            }
	            
	            }
		        catch (NumberFormatException numberFormatException) {
		        	// Parse errors are handed to the application's error reporting instead of
		        	// crashing the handler.
		        	mBeamy.reportError(CartListActivity.this,
		                    numberFormatException);
		        } catch (JSONException nfe) {
	                 mBeamy.reportError(CartListActivity.this, nfe);
	            }
        	}
        }
    };
    
 
    /**
     * The free-text title is trimmed, and an empty result adds nothing; sentence capitalization is
     * enabled on the keyboard.
     */
    private void showAddProductDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
	
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		alert.setView(input);
	
		alert.setTitle(getString(R.string.ajout_produit_libre));
		alert.setIcon(R.drawable.icon_small);
		
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    String title = input.getText().toString().trim();
			    if (title.length() > 0){
			    	// The entry is written directly, without the quantity merge or API request
			    	// done in onActivityResult.
			    	InfoScan infoScan = InfoScan.generateCustom(title);
			    	mBeamy.getDataHelper().insertListEntry(mIdList, infoScan);
			    	refreshUi();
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
