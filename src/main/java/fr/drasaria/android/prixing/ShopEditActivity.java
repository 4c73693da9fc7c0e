/*
 * Collects a new shop's details, its map position and either a chain or a category, then posts
 * them to the v3/shops API and returns the resulting shop id to the caller. On first creation it
 * opens PlacePointActivity. The picked point comes back in onActivityResult, is stored in
 * mLocation, and is reverse-geocoded on a worker thread whose Handler fills the address fields on
 * the UI thread. The done button runs validateShop, which gates submitShop, and the API reply
 * lands in mApiAddShopHandler. If the server reports possible duplicates, they are cached in the
 * content provider and listed in DuplicateStoresDialog, where the user picks one or resends with
 * verify at 0.
 */
package fr.drasaria.android.prixing;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import fr.drasaria.android.prixing.adapter.ShopsAdapter;
import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.model.Shop;
import fr.drasaria.android.prixing.provider.ContentHelper;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.CategoriesSpinner;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopEditActivity extends BaseActivity {

	/**
	 * Result extra that carries the chosen or created shop id. It is also read on entry, where -1
	 * means none and an id above 0 switches the title to edit mode.
	 */
	public static final String EXTRA_SHOP_ID = "fr.drasaria.beamy.extra.SHOP_ID";

	/**
	 * Request code for the map picker; onActivityResult ignores results that carry any other code.
	 */
	private static final int RETURN_FROM_PLACE_POINT = 0;

	/**
	 * Parent category id whose child categories fill the spinner for shops that have no chain.
	 */
	private static final long KNOWN_CHAIN_CATEGORY = 201388;

	private EditText mName;
	private EditText mAddress;
	private EditText mZip;
	private EditText mCity;
	private EditText mCountry;
	private EditText mTel;
	private EditText mInfo;
	private EditText mUrl;
	private TextView mChainName;
	/**
	 * Chain name read from the content provider and kept to prefix the shop name after geocoding;
	 * it stays null for an independent shop.
	 */
	private String mChainNameValue;
	private ImageView mChainImage;
	private CategoriesSpinner mCategorySpinner;

	/**
	 * Chain id from the intent, -1 when the shop is independent. This decides whether the request
	 * carries chain_id and verify or carries category_id.
	 */
	private long mChainId;
	private long mShopId;
	/**
	 * Stays null until a map point is picked, and validateShop refuses to submit while it is null.
	 * Latitude and longitude are in degrees: LatLng keeps a latitude within -90..90, so the
	 * microdegrees that the map screen returns are divided by 1e6 before they are stored here.
	 */
	private LatLng mLocation = null;

	private Button mButtonShowMap;

	/**
	 * Handles the API reply to submitShop. Only api_result_ok is acted on, and a shops array is
	 * checked before a single shop. With no payload the empty object matches neither key, so
	 * nothing happens.
	 */
	private Handler mApiAddShopHandler = new HandlerHelper.ProgressHandler(this, this) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			JSONObject json = new JSONObject();

			try {
				// Ne pas planter si l'API ne renvoit pas de données JSON
				Bundle data = msg.getData();
				if (data != null && data.containsKey("json")) {
					json = new JSONObject(data.getString("json"));
				}
				if (msg.what == R.id.api_result_ok) {
					// Doublons de magasins
					if (json.has("shops")) {
						JSONArray jsonArray = json.getJSONArray("shops");
						// D'abord, on les sauve en BDD comme si l'api les avait
						// renvoyés
						PrixingContract.Shops.saveJSONArrayFromApi(jsonArray, getContentResolver());
						// On va ensuite les rechercher en bdd avec les données
						// qu'on a récupérées
						ArrayList<String> ids = new ArrayList<String>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonobject = jsonArray.getJSONObject(i);
							// Builds one equality clause per duplicate. For example, ids 12 and 15
							// give the selection Shops._id=12 OR Shops._id=15, which the dialog
							// runs against the rows just saved.
							ids.add("Shops._id=" + jsonobject.getLong("id"));
						}
						String selection = TextUtils.join(" OR ", ids);

						// On affiche la popup de sélection des doublons en lui
						// passant le selection
						new DuplicateStoresDialog(ShopEditActivity.this, selection).show();
					} else if (json.has("shop")) {
						// Sauvegarde du nouveau magasin
						JSONObject jsonChain = json.getJSONObject("shop");
						// Stores the created shop locally and keeps its row id, which the caller
						// receives under EXTRA_SHOP_ID.
						long id = PrixingContract.Shops.saveJSONObjectFromApi(jsonChain, getContentResolver());

						// Retour à l'écran appelant
						Intent intent = new Intent();
						intent.putExtra(EXTRA_SHOP_ID, id);
						ShopEditActivity.this.setResult(RESULT_OK, intent);
						ShopEditActivity.this.finish();

					}
				}
			} catch (JSONException e) {
				// A malformed reply is reported instead of thrown, and the screen stays open.
				getBeamy().reportExceptionToCapptain(e);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHostContentView(R.layout.shop_edit_activity);

		// Récupération des paramètres.
		mChainId = getIntent().getLongExtra("fr.drasaria.beamy.extra.CHAIN_ID", -1);
		// Both ids default to -1 when their extras are absent.
		mShopId = getIntent().getLongExtra(EXTRA_SHOP_ID, -1);

		setTitle(mShopId > 0 ? R.string.shop_edit : R.string.shop_new);

		mButtonShowMap = (Button) findViewById(R.id.add_store_map);
		mButtonShowMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchPlaceShopActivity();
			}
		});

		// Chargement de la View.
		mChainName = (TextView) findViewById(R.id.add_store_chain_name);
		mChainImage = (ImageView) findViewById(R.id.add_store_chain_image);
		mName = (EditText) findViewById(R.id.add_store_name);
		mAddress = (EditText) findViewById(R.id.add_store_address);
		mZip = (EditText) findViewById(R.id.add_store_zip);
		mCity = (EditText) findViewById(R.id.add_store_city);
		mCountry = (EditText) findViewById(R.id.add_store_country);
		mTel = (EditText) findViewById(R.id.add_store_tel);
		mInfo = (EditText) findViewById(R.id.add_store_info);
		mUrl = (EditText) findViewById(R.id.add_store_url);
		mCategorySpinner = (CategoriesSpinner) findViewById(R.id.spinner);
		mCategorySpinner.loadCategoriesForParentId(KNOWN_CHAIN_CATEGORY);

		// Ajout d'un magasin à une chaine.
		if (mChainId != -1) {
			// Columns 1 and 2 of the chain row supply the displayed name and the value passed to
			// the image loader.
			Cursor cursor = getContentResolver().query(PrixingContract.Chains.buildChainUri(mChainId),
					PrixingContract.Chains.ChainQuery.PROJECTION_ONLY_CHAIN, null, null, null);
			if (null != cursor && cursor.moveToFirst()) {
				mChainNameValue = cursor.getString(1);
				mChainName.setText(mChainNameValue);
				PrixingApplication.getInstance().getImageLoader().load(mChainImage, cursor.getString(2));
			}
			// Closed whether or not a row was found.
			if (null != cursor) {
				cursor.close();
			}

			// A chain shop is sent with chain_id instead of a category, so the category picker is
			// hidden.
			mCategorySpinner.setVisibility(View.GONE);
		} else {
			// Ajout d'un magasin indépendant.
			mChainName.setText(getString(R.string.magasin_independant_autre));
		}

		// Opens the map picker straight away on first creation, since no shop can be submitted
		// without a location.
		if (savedInstanceState != null) {
			// On recreation the saved point is restored and the picker is not reopened; it can
			// still be null if nothing was picked before.
			mLocation = savedInstanceState.getParcelable("location");
		} else {
			launchPlaceShopActivity();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		sendView("Magasins - Edition");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the location is saved here, since no view holds it.
		outState.putParcelable("location", mLocation);
	}

	@Override
	public boolean onCreateTitleBarItems(TitleBar titleBar) {
		titleBar.add(R.id.tb_done, TitleBarItem.Type.Done);
		return true;
	}

	@Override
	public boolean onTitleBarItemSelected(TitleBarItem item) {
		// The done button only triggers validation; submission follows only if every check passes.
		if (item.getId() == R.id.tb_done) {
			validateShop();
			return true;
		}

		return super.onTitleBarItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick leaves mLocation and the address fields unchanged.
		if (requestCode == RETURN_FROM_PLACE_POINT) {
			if (resultCode == RESULT_OK) {

				// Created on the UI thread, so handleMessage updates the fields there. what is 1
				// only when geocoding found an address; with 0 the bundle has no keys and each
				// field receives null.
				final Handler handler = new Handler() {

					@Override
					public void handleMessage(Message msg) {

						Bundle data = msg.getData();
						mAddress.setText(data.getString("address"));
						mZip.setText(data.getString("zip"));
						mCity.setText(data.getString("city"));
						mCountry.setText(data.getString("country"));

						// The name prefix applies only to chain shops with a found address, giving
						// the chain name, a space and the upper-cased city.
						if (mChainNameValue != null && msg.what == 1) {
							mName.setText(mChainNameValue + " " + data.getString("city"));
						}
					}
				};

				// For example, a LATITUDE extra of 45500000 becomes 45.5 degrees.
				Bundle extras = data.getExtras();

				// Coordonnées en microdegrés
				final LatLng newLocation = new LatLng(extras.getInt("fr.drasaria.beamy.extra.LATITUDE") / 1e6,
						extras.getInt("fr.drasaria.beamy.extra.LONGITUDE") / 1e6);

				// Geocoder.getFromLocation blocks on I/O, so it runs on its own thread and
				// requests only the first match.
				Thread thread = new Thread() {
					@Override
					public void run() {
						Address address = null;
						// Géocodage inverse de la position choisie
						Geocoder coder = new Geocoder(ShopEditActivity.this, Locale.getDefault());
						try {
							List<Address> geoResults = coder.getFromLocation(newLocation.latitude,
									newLocation.longitude, 1);
							// A null or empty result leaves address null, which later yields what
							// 0.
							if (geoResults != null && geoResults.size() > 0) {
								address = geoResults.get(0);
							}
						} catch (IOException e) {
							getBeamy().reportExceptionToCapptain(e);
						} finally {
							// Runs in the finally block, so the handler receives a message in
							// every outcome, including when the lookup throws.
							Message msg = Message.obtain();
							msg.setTarget(handler);
							if (address != null) {
								msg.what = 1;
								Bundle data = new Bundle();
								data.putString("address", address.getAddressLine(0));
								data.putString("zip", address.getPostalCode());
								// Locality and country are upper-cased with the default locale,
								// and they become empty strings when the geocoder gave none.
								data.putString("city", address.getLocality() != null ? address.getLocality()
										.toUpperCase() : "");
								data.putString("country",
										address.getCountryName() != null ? address.getCountryName().toUpperCase()
												: "");
								msg.setData(data);
							} else {
								msg.what = 0;
							}
							msg.sendToTarget();
						}
					}
				};
				thread.start();

				// The point is stored at once without waiting for the geocoder; the handler may
				// fill the address fields later.
				mLocation = newLocation;
			}
		}
	}

	/**
	 * Opens the map picker with a title. Its answer comes back in onActivityResult under
	 * RETURN_FROM_PLACE_POINT.
	 */
	private void launchPlaceShopActivity() {
		// Permet de placer le magasin sur la carte.
		Intent intent = new Intent(this, PlacePointActivity.class);
		intent.setAction("fr.drasaria.beamy.action.PICK_LOCATION");
		intent.putExtra("fr.drasaria.beamy.extra.TITLE", getString(R.string.magasin_localisation));
		startActivityForResult(intent, RETURN_FROM_PLACE_POINT);
	}

	/**
	 * Checks run in order and only the first failure is shown. First come five trimmed required
	 * fields, then an optional URL that must be http or https when present, then the picked
	 * location. Only when all three checks pass is the shop sent with verify on.
	 */
	private void validateShop() {
		// Vérifie les champs saisis
		if (!TextUtils.isEmpty(mName.getText().toString().trim())
				&& !TextUtils.isEmpty(mAddress.getText().toString().trim())
				&& !TextUtils.isEmpty(mZip.getText().toString().trim())
				&& !TextUtils.isEmpty(mCity.getText().toString().trim())
				&& !TextUtils.isEmpty(mCountry.getText().toString().trim())) {
			String url = mUrl.getText().toString().trim();
			if (!TextUtils.isEmpty(url) && !URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) {
				Crouton.makeText(this, R.string.ajout_magasin_url_invalide, 2).show();
			} else {
				if (mLocation == null) {
					Crouton.makeText(this, R.string.ajout_magasin_location_invalide, 2).show();
				} else {
					submitShop(true);
				}
			}

		} else {
			Crouton.makeText(this, R.string.ajout_magasin_invalide, 2).show();
		}
	}

	/**
	 * Builds the request from trimmed field values. verify and chain_id are sent only for chain
	 * shops and category_id only for independent ones, so the verify argument does not change an
	 * independent shop's payload. The reply goes to mApiAddShopHandler.
	 */
	public void submitShop(boolean verify) {
		// Envoi des données à l'API
		try {
			JSONObject json = new JSONObject();
			if (mChainId != -1) {
				json.put("verify", verify ? 1 : 0);
				json.put("chain_id", mChainId);
			} else {
				json.put("category_id", mCategorySpinner.getSelectedCategoryId());
			}
			json.put("name", mName.getText().toString().trim());
			json.put("address", mAddress.getText().toString().trim());
			json.put("postalcode", mZip.getText().toString().trim());
			json.put("city", mCity.getText().toString().trim());
			json.put("country", mCountry.getText().toString().trim());
			// mLocation is non-null here because validateShop checked it.
			json.put("latitude", mLocation.latitude);
			json.put("longitude", mLocation.longitude);
			json.put("telephone", mTel.getText().toString().trim());
			json.put("misc", mInfo.getText().toString().trim());
			json.put("url", mUrl.getText().toString().trim());

			getApiRunner().requestRails("POST", "v3/shops", json, mApiAddShopHandler);
		} catch (JSONException e) {
			// A failure while building the JSON is reported, and nothing is sent.
			getBeamy().reportError(this, e);
		}
	}

	// Cette classe permet la popup des magasins en doublon
	private class DuplicateStoresDialog extends Dialog {
		/**
		 * Adapter that lists the duplicate shops; it lets go of its cursor in onStop.
		 */
		private ShopsAdapter mAdapter;

		/**
		 * Lists the locally cached duplicates that match selection, ordered on a distance column
		 * computed from mLocation, which is set because submission required it.
		 */
		public DuplicateStoresDialog(Context context, String selection) {
			super(context, R.style.PopupDialog);

			this.requestWindowFeature(Window.FEATURE_NO_TITLE);

			this.setContentView(R.layout.shop_duplicate_dialog);

			// Boutons
			((Button) this.findViewById(R.id.ajout_magasin_doublon_valider))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Dismisses the dialog, then resends the same fields with verify set
							// to 0.
							DuplicateStoresDialog.this.dismiss();
							// On ajoute quand même le magasin
							submitShop(false);
						}
					});

			((Button) this.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					DuplicateStoresDialog.this.dismiss();
				}
			});

			// Liste des doublons potentiels
			ListView list = (ListView) this.findViewById(android.R.id.list);
			// Picking a listed shop returns that row's adapter id to the caller instead of
			// creating a new shop.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Retour à l'écran appelant
					Intent intent = new Intent();
					intent.putExtra(ShopEditActivity.EXTRA_SHOP_ID, id);
					ShopEditActivity.this.setResult(RESULT_OK, intent);
					DuplicateStoresDialog.this.dismiss();
					ShopEditActivity.this.finish();
				}
			});
			mAdapter = new ShopsAdapter(ShopEditActivity.this);
			list.setAdapter(mAdapter);

			// On remplace l'élément d'indice 8 par le calcul de la distance
			String[] projection = Shop.Query.PROJECTION;
			// Index 8 of the shop projection is replaced with a distance expression built from the
			// picked point, and the query below sorts on that distance.
			projection[8] = ContentHelper.buildDistanceProjection(mLocation.latitude, mLocation.longitude);
			mAdapter.changeCursor(getContentResolver().query(
					PrixingContract.Shops.CONTENT_WITH_CHAINS_AND_CATEGORIES_URI, projection, selection, null,
					"distance DESC"));
		}

		@Override
		protected void onStop() {
			super.onStop();
			// Detaches the query cursor from the adapter once the dialog stops.
			mAdapter.changeCursor(null);
		}
	}

}
