/*
 * Shows the details screen for one store. The store comes from a JSON "store" extra, from the
 * local data helper by "id_store", or, when neither yields one, from a "get_store" API request.
 * refreshUi then fills the logo, name and address and builds a menu of MenuCellContent rows;
 * ArrayMenuAdapter draws each row by its action id, and onItemClick dispatches on that same id.
 * API replies arrive as Handler messages whose what code moves through init, result, end-of-stream
 * or error, and most paths end by calling refreshUi again. mStore is the shared state: it is
 * replaced after an add or edit returns, and a check-out broadcast triggers a redraw.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import fr.drasaria.android.prixing.view.animation.AnimationHelper;
import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.type.Store;
import fr.drasaria.beamy.util.ProgressHandler;
import fr.drasaria.beamy.widget.StatusBox;
import fr.drasaria.beamy.widget.TitleBar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own list click listener, so taps on menu rows arrive in onItemClick below.
 */
public class StoreActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	
	public static final String TAG = "StoreActivity";
	public static final boolean DEBUG = false;

	/**
	 * Request codes for the add and edit screens; onActivityResult does not look at the request
	 * code, so both results are handled the same way.
	 */
	private static final int RETURN_FROM_EDIT_STORE = 0;
	private static final int RETURN_FROM_ADD_STORE = 1;

	/**
	 * Store being shown; it can stay null until the get_store reply arrives, and refreshUi draws
	 * nothing while it is null.
	 */
	private Store mStore;
	/**
	 * True when the launching intent carries a "checkin" extra of any value; a check-in made in
	 * this mode closes the screen with RESULT_OK.
	 */
	private boolean mCheckIn;

	private TextView mCount;
	private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregisterReceiver in onDestroy; the receiver redraws the menu when a
        // check-out is broadcast.
        registerReceiver(mCheckedOutReceiver, new IntentFilter("fr.drasaria.beamy.intent.action.CHECK_OUT"));

        setContentView(R.layout.store_activity);

		mCheckIn = getIntent().hasExtra("checkin");
        // The extras are expected to hold either a "store" JSON string or an "id_store" int.
        Bundle extras = getIntent().getExtras();
        
		mTitleBar = new TitleBar(this);
		mBeamy.registerTitleBar(mTitleBar);
		mTitleBar.setInfoText(getString(R.string.fiche_magasin));
		mTitleBar.showButton2(R.drawable.ic_title_add, new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(StoreActivity.this, AddStoreActivity.class);
				startActivityForResult(intent, RETURN_FROM_ADD_STORE);
			}
		});
        // The score is processed before the store is loaded.
        if (extras.containsKey("score")) mBeamy.processScore(extras.getString("score"));
        if (extras.containsKey("store")) {
        	try {
				// If parsing fails, the exception is reported and mStore stays null, so refreshUi
				// leaves the store views unfilled.
				mStore = new Store(new JSONObject(extras.getString("store")));
			} catch (JSONException e) {
	        	mBeamy.reportExceptionToCapptain(e);
			}
        } else {
        	// Bundle.getInt returns 0 when the key is absent, so a missing id leads to
        	// loadStore(0).
        	int id_store = extras.getInt("id_store");
        	mStore = mBeamy.getDataHelper().loadStore(id_store);
			if (mStore == null) {
				Bundle bundle = new Bundle();
				bundle.putString("id_store_query", String.valueOf(id_store));
				// Falls back to the server only when the local lookup finds nothing. The handler
				// shows a dialog on init, keeps the parsed store on a good result, and dismisses
				// the dialog and redraws at end-of-stream.
				mBeamy.getApiRunner().request("GET", "get_store", bundle, new ProgressHandler(this) {
					@Override
					public void handleMessage(Message msg) {
						// Starts as an empty object, so the has() checks stay false for messages
						// without a "json" payload.
						JSONObject json = new JSONObject();
						try {
							Bundle data = msg.getData();
							if (data != null && data.containsKey("json")) json = new JSONObject(data.getString("json"));
							switch (msg.what) {
							case R.id.api_init:
								showProgressDialog();
								break;
							case R.id.api_result_ok:
								// The store is only stored here; drawing waits for the api_eof
								// message.
								if (json.has("store")) mStore = new Store(json.getJSONObject("store"));
								break;
							case R.id.api_eof:
								dismissProgressDialog();
								refreshUi();
								break;
							// Both error codes share one branch: the error is shown, then the
							// screen is redrawn with whatever mStore holds.
							case R.id.api_error_io_exception:
							case R.id.api_error_internal:
								dismissProgressDialog();
								mBeamy.notifyError(StoreActivity.this, msg);
								dismissProgressDialog();
								refreshUi();
								break;
							}
						} catch (JSONException e) {
				        	mBeamy.reportExceptionToCapptain(e);
						}
					}
				});
        	}
        }
        
		mCount = (TextView) findViewById(R.id.count);
        mListView = (ListView) findViewById(R.id.listview);
        // Taps on rows go to onItemClick, which reads the row's MenuCellContent to choose the
        // action.
        mListView.setOnItemClickListener(this);
    }
    
    @Override
    public void onResume() {
        super.onResume();
		// Redraws on every return to the foreground, so changes to favorites or check-in made
		// elsewhere are picked up.
		refreshUi();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mCheckedOutReceiver);
	}
	
	/**
	 * Rebuilds the whole screen from mStore, including a fresh adapter, and each call also sends a
	 * new get_store_users request.
	 */
	public void refreshUi() {
		if (mStore != null) {
			
			// Affichage du logo enseigne ou logo magasin
			ImageView image = (ImageView) findViewById(R.id.image);
			ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
			String urlLogo = null;
			// The chain's logo takes priority; the store's own logo is used only when there is no
			// chain or the chain has no logo URL.
			if (mStore.getChain() != null && mStore.getChain().getUrlLogo() != null) {
				urlLogo = mStore.getChain().getUrlLogo();
			} else {
				urlLogo = mStore.getUrlLogo();
			}
			if (urlLogo != null) {
				mBeamy.getImageLoader().load(image, progress, urlLogo);
			} else {
				// With no logo at all, only the spinner is hidden and the image view keeps its
				// layout content.
				progress.setVisibility(View.INVISIBLE);
			}

			// Affichage nom et adresse du magasin
	        ((TextView) findViewById(R.id.name)).setText(mStore.getName());
	        ((TextView) findViewById(R.id.address)).setText(mStore.getAddress() + "\n" + mStore.getZip() + " " + mStore.getCity());
	        
        	// Affichage de la liste des boutons
        	ArrayList<MenuCellContent> content = new ArrayList<MenuCellContent>();
        	// Rows are added in display order; the info, promotions, prices, phone, edit and
        	// position rows appear only when their condition holds.
        	if (mStore.getInfo().length() > 0) content.add(new MenuCellContent(R.string.fiche_informations, R.drawable.ic_info, ArrayMenuAdapter.INFO));
        	content.add(new MenuCellContent(R.string.voir_carte, R.drawable.ic_map, ArrayMenuAdapter.MAP));
        	content.add(new MenuCellContent(R.string.checkin_magasin, R.drawable.ic_checkin, ArrayMenuAdapter.CHECKIN));
        	if (mStore.getPromotionsCount() > 0) content.add(new MenuCellContent(R.string.promotions, R.drawable.ic_promo, ArrayMenuAdapter.PROMOTIONS));

        	// The prices row appears only when the favorite list has a total quantity above zero.
        	if (mBeamy.getDataHelper().getQuantityTotalFromList(mBeamy.getFavoriteListId()) > 0) {
        		content.add(new MenuCellContent(R.string.prix_produits_suivis, R.drawable.ic_local_price, ArrayMenuAdapter.PRICES));
        	}
        	
        	content.add(new MenuCellContent(R.string.ajout_favori, R.drawable.ic_fav_off, ArrayMenuAdapter.FAVORITE));
        	if (mStore.getTel().length() > 0) content.add(new MenuCellContent(R.string.fiche_informations, R.drawable.ic_phone, ArrayMenuAdapter.TEL));
        	// The edit row is offered when the signed-in user created this store, or when that
        	// user is an editor.
        	if (mBeamy.getUser_2() != null && ((mStore.getUser() != null && mStore.getUser().getIdUser() == mBeamy.getUser_2().getIdUser()) || mBeamy.getUser_2().isEditor())) {
        		content.add(new MenuCellContent(R.string.fiche_editer_produit, R.drawable.ic_edit, ArrayMenuAdapter.EDIT));
        	}
        	content.add(new MenuCellContent(R.string.fiche_signaler_erreur, R.drawable.ic_alert, ArrayMenuAdapter.ERROR));
        	// The position check row needs a last known location.
        	if (mBeamy.getLastKnownLocation() != null) {
            	content.add(new MenuCellContent(R.string.verifier_position, R.drawable.ic_locate, ArrayMenuAdapter.POSITION));
        	}
            mListView.setAdapter(new ArrayMenuAdapter(this, content));

            mTitleBar.updateLocation();

            // Récupération du nombre d'utilisateurs actifs sur ce magasin
			Bundle params = new Bundle();
			params.putString("id_store_query", String.valueOf(mStore.getIdStore()));
			// The active-user count is shown only when it is above zero; otherwise mCount keeps
			// its current text and visibility.
			mBeamy.getApiRunner().request("GET", "get_store_users", params, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					JSONObject json = new JSONObject();
					try {
						Bundle data = msg.getData();
						if (data != null && data.containsKey("json")) json = new JSONObject(data.getString("json"));
						switch (msg.what) {
						case R.id.api_result_ok:
							if (json.has("count")) {
								int count = json.getInt("count");
								if (count > 0) {
									// getQuantityString picks the plural form for count and also
									// formats count into it, so a count of 3 yields the plural
									// text with 3.
									mCount.setText(getResources().getQuantityString(R.plurals.utilisateur_actif, count, count));
									mCount.setAnimation(AnimationHelper.fadeIn(null));
									mCount.setVisibility(View.VISIBLE);
								}
							}
							break;
						}
					} catch (JSONException e) {
			        	mBeamy.reportExceptionToCapptain(e);
					}
				}
			});
		}
	}
	
	/**
	 * Inner, non-static class, so getView can read mStore and mBeamy from the activity.
	 */
	class ArrayMenuAdapter extends ArrayAdapter<MenuCellContent> {
        // Constantes pour les actions sur la cellule du menu
		static public final int MAP = 0;
        static public final int TEL = 1;
        static public final int INFO = 2;
        static public final int FAVORITE = 3;
        static public final int EDIT = 4;
        static public final int ERROR = 5;
        static public final int CHECKIN = 6;
        static public final int POSITION = 7;
        static public final int PRICES = 8;
        static public final int PROMOTIONS = 9;

		/**
		 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
		 */
		class ViewHolder {
        	TextView label;
        	ImageView icon;
        	TextView text;
        	TextView info;
        	TextView count;
        	RatingBar rating;
        }
        
        ArrayList<MenuCellContent> mContent;
        Activity mContext;
        View mView;
        
        ArrayMenuAdapter(Activity context, ArrayList<MenuCellContent> content) {
			super(context, R.layout.store_menu_cell, content);
			mContext = context;
			mContent = content;
		}
        
        /**
         * The info row only shows text and cannot be clicked.
         */
        public boolean isEnabled(int position) {
        	MenuCellContent content = mContent.get(position);
        	switch (content.id) {
        	case INFO: return false;
        	}
			return true;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	MenuCellContent content = mContent.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mContext, R.layout.store_menu_cell, null);
				holder.label = (TextView) convertView.findViewById(R.id.name);
				holder.info = (TextView) convertView.findViewById(R.id.info);
				holder.icon = (ImageView) convertView.findViewById(R.id.image);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.count = (TextView) convertView.findViewById(R.id.count);
				holder.rating = (RatingBar) convertView.findViewById(R.id.rating);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every visibility is reset, because a recycled row may still hold the state of a
			// different row type.
			holder.label.setVisibility(View.VISIBLE);
			holder.icon.setVisibility(View.VISIBLE);
        	holder.text.setVisibility(View.GONE);
			holder.info.setVisibility(View.GONE);
			holder.count.setVisibility(View.GONE);
			holder.rating.setVisibility(View.GONE);
			
			// Default icon and title come first; the switch below overrides them for rows that
			// depend on the store.
			holder.icon.setImageDrawable(mContext.getResources().getDrawable(content.icon));
			holder.label.setText(content.title);
			
			switch (content.id) {
			case TEL:
	        	holder.label.setText(mStore.getTel());
				break;
			case INFO:
				holder.label.setVisibility(View.GONE);
				holder.icon.setVisibility(View.GONE);
	        	holder.text.setVisibility(View.VISIBLE);
	        	holder.text.setText(mStore.getInfo());
				break;
			case FAVORITE:
				// The label and icon reflect the favorites state kept in preferences, which the
				// favorite toggle updates.
				if (Beamy.getInstance().getPreferences().isStoreInFavorites(mStore.getIdStore())) {
		        	holder.label.setText(R.string.supprimer_favori);
		        	holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_fav_on));
				} else {
		        	holder.label.setText(R.string.ajout_favori);
		        	holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_fav_off));
				}
				break;
			case CHECKIN:
				// Shows "checkout" when this store is the current check-in location; otherwise it
				// shows "checkin" with the extra info line.
				if (mBeamy.getCheckedInLocationId() == mStore.getIdStore()) {
					holder.label.setText(getString(R.string.checkout));
				} else {
					holder.label.setText(getString(R.string.checkin));
		        	holder.info.setVisibility(View.VISIBLE);
		        	holder.info.setText(R.string.checkin_info);
				}
				break;
			case PROMOTIONS:
				holder.label.setText(getString(R.string.promotions));
				// The count is shown in brackets next to the label, for example "(4)".
				holder.count.setText("(" + mStore.getPromotionsCount() + ")");
				holder.count.setVisibility(View.VISIBLE);
				break;
			}
        	return convertView;
		}

    }
    
    /**
     * One menu row: a string resource for the title, a drawable resource for the icon, and an
     * ArrayMenuAdapter action id.
     */
    class MenuCellContent {
    	int title;
    	int icon;
    	int id;
		public MenuCellContent(int title, int icon, int id) {
			super();
			this.title = title;
			this.icon = icon;
			this.id = id;
		}
    }

    public void onItemClick(AdapterView<?> l, View view, int position, long idInListView) {
    	Uri uri;
    	MenuCellContent content = (MenuCellContent) l.getItemAtPosition(position);
		switch (content.id) {
		case ArrayMenuAdapter.TEL:
			try {
		       	// ACTION_DIAL opens the dialer with the number filled in; it does not place the
		       	// call.
		       	uri = Uri.parse("tel:" + mStore.getTel());
		        startActivity(new Intent(Intent.ACTION_DIAL, uri));
		    } catch (ActivityNotFoundException e) {
	        	StatusBox.toast(StoreActivity.this, R.string.phone_activity_error, 4500, 1);
			}
			break;
		case ArrayMenuAdapter.FAVORITE:
			Bundle bundle = new Bundle();
			bundle.putString("id_store_fav", String.valueOf(mStore.getIdStore()));
			// Sends "0" to remove the store when it is already a favorite, and "1" to add it.
			bundle.putString("favorite", Beamy.getInstance().getPreferences().isStoreInFavorites(mStore.getIdStore()) ? "0" : "1");
			mBeamy.getApiRunner().request("POST", "set_store_favorite", bundle, new Handler() {
				// This handler owns its own progress dialog, separate from the activity's.
				private ProgressDialog mDialog;
				private void showProgressDialog() {
					// Any earlier dialog is dismissed first, so only one is shown at a time.
					dismissProgressDialog();
					try {
						mDialog = new ProgressDialog(StoreActivity.this);
						mDialog.setIcon(R.drawable.icon_small);
						mDialog.setMessage(getString(R.string.patientez));
						mDialog.setIndeterminate(true);
						mDialog.setCancelable(false);
						mDialog.show();
					} catch (WindowManager.BadTokenException e) {
						// dialog can't be shown
					}
				}
				private void dismissProgressDialog() {
					try {
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.dismiss();
						}
						
					} catch (IllegalArgumentException e) {
						// ignore
					} catch (Exception e) {
						// ignore
					}
				}
				@Override
				public void handleMessage(Message msg) {
					JSONObject json = new JSONObject();
					try {
						Bundle data = msg.getData();
						if (data != null && data.containsKey("json")) json = new JSONObject(data.getString("json"));
						
						switch (msg.what) {
						case R.id.api_init:
							showProgressDialog();
							break;
						case R.id.api_result_ok:
							// The server's reply decides the local state. When the store is added,
							// it is saved through the data helper before its id goes into the
							// favorites preferences. A reply without "favorite" throws a
							// JSONException, which the catch below reports.
							if (json.getInt("favorite") == 1) { // Magasin ajouté à la liste des favoris
								Beamy.getInstance().getDataHelper().saveStore(mStore);
								Beamy.getInstance().getPreferences().addStoreToFavorites(mStore.getIdStore());
							} else {
								Beamy.getInstance().getPreferences().removeStoreFromFavorites(mStore.getIdStore());
							}
				        	break;
						case R.id.api_eof:
							dismissProgressDialog();
							refreshUi();
							break;
						// Only the I/O error is handled here; the dialog is closed and the error
						// is shown.
						case R.id.api_error_io_exception:
							dismissProgressDialog();
							mBeamy.notifyError(StoreActivity.this, msg);
							break;
						}
					} catch (JSONException e) {
			        	mBeamy.reportExceptionToCapptain(e);
					}
				}
			});
		break;
		case ArrayMenuAdapter.MAP:
			try {
				// The query names the coordinates with a label; for example, lat 48.85, lng 2.35
				// and name "Shop" give "geo:0,0?q=48.85,2.35 (Shop)&z=17", where z is the zoom
				// level.
				uri = Uri.parse("geo:0,0?q=" + mStore.getLat() + "," + mStore.getLng() + " (" + mStore.getName() + ")&z=17");
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
	        	StatusBox.toast(StoreActivity.this, R.string.map_activity_error, 4500, 1);
			}
		break;
		case ArrayMenuAdapter.EDIT:
			Intent intent;
        	try {
				intent = new Intent(this, AddStoreActivity.class);
				// The store is passed as a JSON string with an "edit" flag; the edited store comes
				// back through onActivityResult.
				intent.putExtra("store", mStore.toJSONObject().toString());
				intent.putExtra("edit", "true");
				startActivityForResult(intent, RETURN_FROM_EDIT_STORE);
			} catch (JSONException e) {
	        	mBeamy.reportExceptionToCapptain(e);
			}
			break;
		case ArrayMenuAdapter.ERROR:
			String[] titles = new String[] {
				getString(R.string.magasin_erreur_nom),
				getString(R.string.magasin_erreur_existe),
				getString(R.string.magasin_erreur_position),
				getString(R.string.magasin_erreur_info)
			};
			// Holds one flag per title above, in the same order; mApiHandler shows a toast when
			// the report succeeds.
			boolean[] types = new boolean[] { true, false, false, true };
			(new ErrorReportDialog(this, "store", String.valueOf(mStore.getIdStore()), titles, types, mApiHandler)).show();
        	break;
		case ArrayMenuAdapter.CHECKIN:
			// Toggles check-in. A new check-in in checkin mode returns RESULT_OK to the caller and
			// closes the screen.
			if (mBeamy.getCheckedInLocationId() == mStore.getIdStore()) {
				mBeamy.checkOut();
			} else {
				mBeamy.checkIn(mStore);
				if (mCheckIn) {
					setResult(RESULT_OK);
					finish();
				}
			}
			// Redraws so the check-in row swaps its label.
			refreshUi();
			break;
		case ArrayMenuAdapter.POSITION:
			// Asks for confirmation before sending check_store_position; the dialog is not
			// cancelable, so only its two buttons close it.
			AlertDialog dialog = new AlertDialog.Builder(this).setCancelable(false)
	    		.setIcon(R.drawable.icon_small)
	    		.setTitle(R.string.verifier_position).setMessage(R.string.verifier_position_info)
	    		.setPositiveButton(R.string.valider, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				Bundle bundle = new Bundle();
						bundle.putString("id_store_check", String.valueOf(mStore.getIdStore()));
	    				mBeamy.getApiRunner().request("POST", "check_store_position", bundle, mApiHandler);
	    				dialog.dismiss();
	    			}
	    		}).setNegativeButton(R.string.annuler, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				dialog.dismiss();
	    			}
	    		}).create();
			dialog.show();
			break;
		case ArrayMenuAdapter.PRICES:
			// Reuses the intent variable declared in the EDIT case, since a switch body is a
			// single scope; it is assigned fresh here.
			intent = new Intent(this, StorePricesActivity.class);
			intent.putExtra("id_store", mStore.getIdStore());
			startActivity(intent);
			break;
		case ArrayMenuAdapter.PROMOTIONS:
			intent = new Intent(this, PodCategoryActivity.class);
			intent.putExtra("id_store", mStore.getIdStore());
			intent.putExtra("name_store", mStore.getName());
			startActivity(intent);
		}
    }
    
	/**
	 * Shared by the error report and the position check; only a successful result produces
	 * feedback, as a toast.
	 */
	private Handler mApiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.api_result_ok:
				StatusBox.toast(StoreActivity.this, R.string.rapport_ok);
			break;
			}
		}
	};
    
	/**
	 * Receives the CHECK_OUT action registered in onCreate and redraws so the check-in row
	 * updates.
	 */
	private BroadcastReceiver mCheckedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshUi();
		}	
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from both the add and edit screens replace mStore with the returned "store"
		// extra and redraw; a reply that cannot be parsed as JSON is reported and mStore is kept.
		if (resultCode == RESULT_OK) {
        	try {
        		Bundle extras = data.getExtras();
				String store = extras.getString("store");
	    		mStore = new Store(new JSONObject(store));
	        	refreshUi();
				} catch (JSONException e) {
		        	mBeamy.reportExceptionToCapptain(e);
				}
		}
	}
	
}
