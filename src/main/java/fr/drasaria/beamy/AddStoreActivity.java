/*
 * Runs a form that either adds a new store or edits the one passed in the "store" extra when an
 * "edit" extra is present. At start it sends a get_chains request with the device's or store's
 * position. ApiHandler receives the answer and fills the chain spinner and the country
 * suggestions. The map button opens PlacePointActivity, and the point picked there is reverse
 * geocoded on a worker thread to fill the address fields. Submitting posts add_store through the
 * same handler, which either opens a dialog of possible duplicate stores or returns the saved
 * store to the caller.
 */
package fr.drasaria.beamy;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import fr.drasaria.beamy.adapter.ArrayStoreAdapter;
import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.map.PlacePointActivity;
import fr.drasaria.beamy.type.Store;
import fr.drasaria.beamy.widget.TitleBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the OK, cancel and map buttons, which onClick tells apart by
 * identity.
 */
public class AddStoreActivity extends BaseActivity implements View.OnClickListener {

	public static final boolean DEBUG = false;
	public static final String TAG = "AddStoreActivity";

	Button mButtonOk, mButtonCancel, mButtonShowMap;
	Spinner mChain;
	EditText mName, mAddress, mZip, mCity, mTel, mInfo;
	AutoCompleteTextView mCountry;
	ArrayAdapter<String> mChainAdapter, mCountryAdapter;
	LinearLayout mLayoutChain, mLayoutForm;
	/**
	 * Request code that onActivityResult matches for the map picker result.
	 */
	private static final int RETURN_FROM_PLACE_POINT = 0;
	/**
	 * Blocking progress dialog, shown on api_init and dismissed on api_eof or in onPause.
	 */
	private ProgressDialog mDialog;
	ProgressDialog mProgressDialog;
	/**
	 * Position in microdegrees. It stays null unless a last known location, an edited store or a
	 * map pick sets it, and submitting is refused while it is null.
	 */
	GeoPoint mLocation = null;
	Store mStore;
	/**
	 * When true, mStore holds the store parsed from the "store" extra, and both the chain
	 * preselection and the submit payload depend on it.
	 */
	boolean mEdit = false;

	/**
	 * Created during activity construction, so it is bound to the main thread and may touch views
	 * for both the get_chains and add_store requests.
	 */
	ApiHandler mApiHandler = new ApiHandler();

	/**
	 * Dispatches on msg.what, with any JSON payload carried as a string under the "json" key of
	 * the message bundle.
	 */
	private class ApiHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Default empty object, so a message without a payload fails every has() check below
			// instead of throwing.
			JSONObject data = new JSONObject();
			try {
				Bundle b = msg.getData();
				if (b!=null && b.containsKey("json")) {
					data = new JSONObject(b.getString("json"));
				}
				switch (msg.what) {
				case R.id.api_result_ok:
					// The payload key decides which request answered: "chains" for get_chains, and
					// "potential_stores" or "store" for add_store.
					if (data.has("chains")) {							
						JSONArray array = data.getJSONArray("chains");
						// Two leading slots hold the prompt and the independent entry. For
						// example, server chains ["A","B"] give [prompt, independent, A, B], and
						// an edited store of chain B gets selected = 3.
						String[] chains = new String[ array.length() + 2 ];
						int selected = 0;
						chains[0] = getString(R.string.choix_chaine);
						chains[1] = getString(R.string.magasin_independant);
						for (int i=0; i< array.length(); i++) {
							chains[i+2] = array.getString(i);
							if (mEdit && mStore.getChain()!=null && mStore.getChain().getName().equals(array.getString(i))) {
								selected = i+2;
							}
						}
						// When editing, a store chain missing from the server list overwrites or
						// adds position 2 so that it can still be preselected.
						if (mEdit && mStore.getChain()!=null && selected==0) {
							// With an empty server list the array only has the two fixed slots, so
							// it is grown to three before slot 2 is written.
							if (chains.length==2) chains = new String[] { chains[0], chains[1], null };
							chains[2] = mStore.getChain().getName();
							selected = 2;
						} else if (mEdit && mStore.getChain()==null) {
							// An edited store with no chain preselects the independent entry.
							selected = 1;
						}
						mChainAdapter = new ArrayAdapter<String>(AddStoreActivity.this, android.R.layout.simple_spinner_item, chains);
						mChainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						mChain.setAdapter(mChainAdapter);
						// Selecting fires onItemSelected, which shows the form and may overwrite
						// the name field.
						mChain.setSelection(selected);

						// Read without a has() check, so a response lacking "countries" throws
						// JSONException after the spinner is already set; the catch below reports
						// it.
						array = data.getJSONArray("countries");
						String[] countries = new String[ array.length() ];
						for (int i=0; i< array.length(); i++) {
							countries[i] = array.getString(i);
						}
						mCountryAdapter = new ArrayAdapter<String>(AddStoreActivity.this, R.layout.list_item, countries);							
						mCountry.setAdapter(mCountryAdapter);
					} else if (data.has("potential_stores")) {
						ArrayList<Store> stores = new ArrayList<Store>();
						JSONArray array = data.getJSONArray("potential_stores");
						for (int i=0; i< array.length(); i++) {
							stores.add(new Store(array.getJSONObject(i)));						
						}
						// Lets the user either resubmit anyway or pick one of the listed existing
						// stores.
						new DuplicateStoresDialog(AddStoreActivity.this, stores).show();
					} else if (data.has("store")) {
						getCapptainAgent().sendSessionEvent("add_store", null);					
						Intent i = new Intent();
						// The caller receives the saved store as a JSON string under the "store"
						// extra.
						i.putExtra("store", data.getJSONObject("store").toString());
						setResult(RESULT_OK, i);
						finish();
					}
					break;
				case R.id.api_init:
					mTitleBar.setProgressVisible(true);
					// Indeterminate and not cancelable, so the user waits until api_eof dismisses
					// it.
					mDialog = ProgressDialog.show(AddStoreActivity.this, "", getString(R.string.patientez), true, false);
					break;
				case R.id.api_eof:
					mTitleBar.setProgressVisible(false);
					if (mDialog!=null) mDialog.dismiss();
					break;
				case R.id.api_process_score:
					mBeamy.processScore(data.getString("score"));						
					break;
				default:
					// Any other what code is handed to the shared error notifier together with the
					// message.
					mBeamy.notifyError(AddStoreActivity.this, msg);
				}
			} catch (JSONException ex) {
				mBeamy.reportExceptionToCapptain(ex);
			} catch (WindowManager.BadTokenException e) {
				mBeamy.reportExceptionToCapptain(e);
			} catch (IllegalArgumentException ex) {
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_store_activity);
		mTitleBar = new TitleBar(this);
		mTitleBar.setInfoText(getString(R.string.ajout_magasin));
		mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {			
			public void onClick(View v) {
				finish();
			}
		});
		
		mButtonOk = (Button) findViewById(R.id.add_store_ok);
		mButtonOk.setOnClickListener(this);			
		mButtonCancel = (Button) findViewById(R.id.add_store_cancel);
		mButtonCancel.setOnClickListener(this);			
		mButtonShowMap = (Button) findViewById(R.id.add_store_map);
		mButtonShowMap.setOnClickListener(this);			

		mChain = (Spinner) findViewById(R.id.add_store_chain);
		mName = (EditText) findViewById(R.id.add_store_name);
		mAddress = (EditText) findViewById(R.id.add_store_address);
		mZip = (EditText) findViewById(R.id.add_store_zip);
		mCity = (EditText) findViewById(R.id.add_store_city);
		mCountry = (AutoCompleteTextView) findViewById(R.id.add_store_country);
		mTel = (EditText) findViewById(R.id.add_store_tel);
		mInfo = (EditText) findViewById(R.id.add_store_info);

		mLayoutChain = (LinearLayout) findViewById(R.id.layout_chain);
		mLayoutForm = (LinearLayout) findViewById(R.id.layout_form);

		mChain.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> adapterView, View view,
					int pos, long arg3) {
				// Position 1 (independent) shows the form as is. A real chain also prefills the
				// name as chain plus city, unless it is the edited store's own chain. The prompt
				// at position 0 hides the form.
				if (pos==1) {
					mLayoutForm.setVisibility(View.VISIBLE);
				} else if (pos>1) {
					if (!mEdit || mStore.getChain()==null || !mStore.getChain().getName().equals(mChain.getSelectedItem()))
						mName.setText( mChain.getSelectedItem() + " " + mCity.getText().toString() );
					mLayoutForm.setVisibility(View.VISIBLE);
				} else {
					mLayoutForm.setVisibility(View.GONE);
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// Degrees are scaled to microdegrees, so a latitude of 48.8566 becomes 48856600.
		if (mBeamy.getLastKnownLocationForce()!=null) 
			mLocation = new GeoPoint((int)(mBeamy.getLastKnownLocationForce().getLatitude()*1E6),(int)(mBeamy.getLastKnownLocationForce().getLongitude()*1E6));
		
		try {
			Bundle b = getIntent().getExtras();
			// Until get_chains answers, the spinner holds only the store's own chain or the
			// independent label; ApiHandler later replaces this adapter with the full list.
			if (b!=null && b.containsKey("edit")) {
				mEdit = true;
				mButtonOk.setText( getString(R.string.magasin_modifier) );
				mStore = new Store(new JSONObject(b.getString("store")));
				String[] chains = new String[1];
				if (mStore.getChain()!=null) {
					chains[0] = mStore.getChain().getName();
				} else {
					chains[0] = getString(R.string.magasin_independant);
				}
				mChainAdapter = new ArrayAdapter<String>(AddStoreActivity.this, android.R.layout.simple_spinner_item, chains);
				mChainAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mChain.setAdapter(mChainAdapter);
				mChain.setSelection(0);
				mName.setText(mStore.getName());
				mAddress.setText(mStore.getAddress());
				mZip.setText(mStore.getZip());
				mCity.setText(mStore.getCity());
				mCountry.setText(mStore.getCountry());
				mTel.setText(mStore.getTel());
				mInfo.setText(mStore.getInfo());
				// The stored store position replaces any last known device location.
				mLocation = new GeoPoint((int)(mStore.getLat()*1E6), (int)(mStore.getLng()*1E6));
				mLayoutForm.setVisibility(View.VISIBLE);					
				mLayoutChain.setVisibility(View.VISIBLE);					
			}			
			
			JSONObject data = new JSONObject();
			if (mLocation!=null) {
				// Microdegrees times 10 give ten-millionths of a degree, for example 48856600
				// becomes 488566000; even 180 degrees, at 1800000000, still fits in an int.
				data.put("lat", mLocation.getLatitudeE6() * 10);
				data.put("lng", mLocation.getLongitudeE6() * 10);
			}
			// Without a position the request is sent with no lat or lng keys.
			mBeamy.getApiRunner().request("POST", "get_chains", data, mApiHandler);

		} catch (JSONException e) {
			mBeamy.reportError(this, e);
		}
	}

	public void onClick(View view) {
		if (view == mButtonCancel) {
			Intent i = new Intent();		
			setResult(RESULT_CANCELED, i);
			finish();
		} else if (view == mButtonOk) {
			// Name, address, zip and city must be non-blank after trimming; country, phone and
			// info may be empty.
			if (mName.getText().toString().trim().length()>0 && 
					mAddress.getText().toString().trim().length()>0 && 
					mZip.getText().toString().trim().length()>0 && 
					mCity.getText().toString().trim().length()>0) {
				if (mLocation==null) {
					Toast.makeText(this, getString(R.string.ajout_magasin_location_invalide), Toast.LENGTH_SHORT).show();										
				} else {
					// The first submit asks for a duplicate check, and the duplicate dialog may
					// later resubmit without it.
					submitStore(true);
				}
			} else {
				Toast.makeText(this, getString(R.string.ajout_magasin_invalide), Toast.LENGTH_SHORT).show();					
			}
		} else if (view == mButtonShowMap) {
			Intent i = new Intent(this, PlacePointActivity.class);		
			i.putExtra("notitlebar", "true");
			if (mLocation!=null) {
				// The current point is passed in microdegrees so the map can open on it.
				i.putExtra("lat",mLocation.getLatitudeE6());
				i.putExtra("lng",mLocation.getLongitudeE6());
			}
			startActivityForResult(i, RETURN_FROM_PLACE_POINT);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes the progress dialog when the activity leaves the foreground, since api_eof may
		// arrive after the window is gone.
		if (mDialog!=null) mDialog.dismiss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RETURN_FROM_PLACE_POINT:
			if (resultCode==RESULT_OK) {
				// The chain section is revealed once a point has been placed on the map.
				mLayoutChain.setVisibility(View.VISIBLE);
				// Built on the main thread, so the geocoding thread can update the text fields
				// only through this handler.
				final Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						if (msg.what!=1) return;
						Bundle bundle = msg.getData();
						mAddress.setText(bundle.getString("address")); 
						mZip.setText(bundle.getString("zip")); 
						mCity.setText(bundle.getString("city")); 
						mCountry.setText(bundle.getString("country")); 
					}
				};
								
				Bundle b = data.getExtras();
				// The picker returns microdegree ints, which are divided back to degrees for the
				// geocoder.
				final GeoPoint newLocation = new GeoPoint(b.getInt("lat"),b.getInt("lng"));
				
				// Reverse geocode the chosen point in the background, then fill the form fields
		        Thread thread = new Thread() {
					public void run() {
		        		Geocoder geocoder = new Geocoder(AddStoreActivity.this, Locale.getDefault());
		        		Address address = null;
		        		List<Address>  addresses = null;
		        		try {
		        			// Asks for at most one address; only the first result is used.
		        			addresses =  geocoder.getFromLocation(newLocation.getLatitudeE6() / 1E6, newLocation.getLongitudeE6() / 1E6, 1);
		        			if (addresses!=null && addresses.size()>0) {
		        				address = (Address)addresses.get(0);
		        			}
		        			} catch (IOException ex) {
		        				mBeamy.reportExceptionToCapptain(ex);
		        			} finally {
		        			// This always runs, so a message is sent even after an IOException.
		        			// A failed lookup sends what 0, which the receiving handler ignores,
		        			// leaving the four fields as they are.
		        			Message msg = Message.obtain();
		        			msg.setTarget(handler);
		        			if (address!=null) {
		        				msg.what = 1;
		        				Bundle bundle = new Bundle();
		        				bundle.putString("address", address.getAddressLine(0)); 
		        				bundle.putString("zip", address.getPostalCode()); 
		        				// City and country are uppercased, and a missing value becomes an
		        				// empty string rather than null.
		        				bundle.putString("city", address.getLocality()!=null?address.getLocality().toUpperCase():""); 
		        				bundle.putString("country", address.getCountryName()!=null?address.getCountryName().toUpperCase():""); 
		        				msg.setData(bundle);
		        			} else {
		        				msg.what = 0;
		        			}
		        			msg.sendToTarget();
		        		}
					
					}
		        };
		        thread.start();
				
				// Set at once on the main thread, so a submit before geocoding finishes sends the
				// new point with the old address fields.
				mLocation = newLocation;
			}
		}
	}
	
	/**
	 * Builds the store payload from the form fields and posts it as add_store; verify asks the
	 * server for a duplicate check.
	 */
	public void submitStore(boolean verify) {
		try {
			JSONObject data = new JSONObject();
			// Edits never send the verify key, so only new stores can produce the duplicate
			// dialog.
			if (verify && !mEdit) {
				data.put("verify", "1");
			}
			// Position 0, the prompt in the full list, sends no chain key; any later position
			// sends its label as shown.
			if (mChain.getSelectedItemPosition()>0) {
				data.put("chain", mChain.getSelectedItem());
			}
			data.put("name", mName.getText().toString().trim());					
			data.put("address", mAddress.getText().toString().trim());
			data.put("zip", mZip.getText().toString().trim());					
			data.put("city", mCity.getText().toString().trim());					
			data.put("country", mCountry.getText().toString().trim());
			// Same ten-millionths scale as the get_chains request; mLocation is non-null here
			// because onClick checks it before the first call.
			data.put("lat", mLocation.getLatitudeE6() * 10);
			data.put("lng", mLocation.getLongitudeE6() * 10);
			data.put("tel", mTel.getText().toString().trim());
			data.put("info", mInfo.getText().toString().trim());
			if (mEdit) {
				data.put("edit", "true");
				// id_store tells the server which record to update.
				data.put("id_store", mStore.getIdStore());
				Beamy.getInstance().getCapptainAgent().sendSessionEvent("edit_store", null);
			} else {
				Beamy.getInstance().getCapptainAgent().sendSessionEvent("add_store", null);
			}
			// The reply reaches ApiHandler as either "potential_stores" or "store".
			mBeamy.getApiRunner().request("POST", "add_store", data, mApiHandler);

		} catch (JSONException e) {
			mBeamy.reportError(this, e);
		}							
	}

	/**
	 * Shows the stores the server returned as possible duplicates of the one being added.
	 */
	public class DuplicateStoresDialog extends Dialog {
		
		private ArrayList<Store> mPotentialStores;
		private ListView mListView;
		
		public DuplicateStoresDialog(Context context, ArrayList<Store> potentialStores) {
			super(context);
			mPotentialStores = potentialStores;
			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.add_store_duplicate_dialog);

			((Button) findViewById(R.id.ajout_magasin_doublon_valider)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DuplicateStoresDialog.this.dismiss();
					// Resubmits the same form without the verify key.
					submitStore(false);
				}
			});

			((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DuplicateStoresDialog.this.dismiss();
				}
			});
			
			mListView = (ListView) findViewById(R.id.ajout_magasin_doublon_listview);
			mListView.setAdapter(new ArrayStoreAdapter(AddStoreActivity.this, mPotentialStores));
	        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
				// Picking a listed store returns it to the caller with "duplicate" set to "true"
				// and closes the activity without saving a new one.
				public void onItemClick(AdapterView<?> av, View view, int pos, long id) { 
					Store store = (Store)av.getItemAtPosition(pos);
					try {
						Intent i = new Intent();
						i.putExtra("store", store.toJSONObject().toString());
						i.putExtra("duplicate", "true");
						setResult(RESULT_OK, i);
						DuplicateStoresDialog.this.dismiss();
						AddStoreActivity.this.finish();
					} catch (JSONException e) {
						Beamy.getInstance().reportError(AddStoreActivity.this, e);
					}
				}
			});
			
	        // Stretches the dialog to 10 pixels less than the display in each direction, for
	        // example 470x790 on a 480x800 screen.
	        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
	        WindowManager wm = (WindowManager) layout.getContext().getSystemService("window");
	        Display display = wm.getDefaultDisplay();
	        layout.setMinimumWidth(display.getWidth() - 10);
	        layout.setMinimumHeight(display.getHeight() - 10);
		}
	}

}
