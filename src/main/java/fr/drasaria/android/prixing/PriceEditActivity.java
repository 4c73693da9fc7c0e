/*
 * Lets the user enter a price for a product and publish it for the shop the device is checked in
 * to. onCreate reads the product id, image URL and name from the intent extras and wires the
 * check-in button, the confirm button and the keyboard Go action, the last two both leading to
 * submitPrice. onResume and data-changed notifications call refreshShop to keep the shop label
 * current. submitPrice checks the text and requires a checked-in shop, then publishPrice converts
 * the value to cents and either posts it to the API, where PriceHandler saves the returned price
 * and closes the screen, or creates it locally and closes at once.
 */
package fr.drasaria.android.prixing;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.model.Price;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.service.Synchronizer;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that lets the user post a price for a product in the shop he is checked in.
 */
public class PriceEditActivity extends BaseActivity {

	/**
	 * Intent extra keys read in onCreate; callers must put the product id as a long.
	 */
	public static final String EXTRA_PRODUCT_ID = "fr.drasaria.beamy.extra.PRODUCT_ID";
	public static final String EXTRA_PRODUCT_IMAGE_URL = "fr.drasaria.beamy.extra.PRODUCT_IMAGE_URL";
	public static final String EXTRA_PRODUCT_NAME = "fr.drasaria.beamy.extra.PRODUCT_NAME";
	
	/**
	 * Product the price is posted for; it is 0 when the intent carries no EXTRA_PRODUCT_ID.
	 */
	private long mProductId;
	
	private DeviceManager mDeviceManager;
	private EditText mPriceEdit;
	private Button mCheckIn;
	private TextView mShopName;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHostContentView(R.layout.price_edit_activity);
		mProductId = getIntent().getLongExtra(EXTRA_PRODUCT_ID, 0);
		mDeviceManager = DeviceManager.get(this);
		// Keeps the keyboard open, since the price field is the main input on this screen.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		mShopName = ((TextView)findViewById(R.id.shop_name)); 
		
		mPriceEdit = ((EditText)findViewById(R.id.add_price));
		PrixingApplication.getInstance().getImageLoader().load(((ImageView)findViewById(com.hcnx.hello.R.id.image)), getIntent().getStringExtra(EXTRA_PRODUCT_IMAGE_URL));
		((TextView)findViewById(com.hcnx.hello.R.id.title)).setText(getIntent().getStringExtra(EXTRA_PRODUCT_NAME));
		
		mCheckIn = ((Button)findViewById(R.id.change_shop));
		mCheckIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts shop check-in through DeviceManager; the label is updated afterwards by
				// onResume or onDataChanged, not here.
				mDeviceManager.requestCheckIn(PriceEditActivity.this, false);
			}
		});
		
		((Button)findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitPrice();
			}
		});
		
		mPriceEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Only the Go action submits; returning false for other actions leaves them to the
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					submitPrice();
					return true;
				}
				return false;
			}
        });

	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume, so a shop chosen on another screen shows up when the user
		// comes back.
		refreshShop();		
		sendView("Fiche produit - Prix - Edition");
	}

	private void submitPrice() {
		// Trimmed so that spaces around the number do not make parsing fail.
		String priceText = mPriceEdit.getText().toString().trim();
		// The format is checked before the shop, so invalid text always shows price_invalid, and a
		// valid price with no shop shows shop_required without publishing.
		if (!isPriceValid(priceText))
			Crouton.makeText(PriceEditActivity.this, R.string.price_invalid, 2).show();
		else if (mDeviceManager.isCheckedInShop())
			publishPrice(Price.getPriceValueFromText(priceText));
		else
			Crouton.makeText(PriceEditActivity.this, R.string.shop_required, 2).show();
	}
	
	/**
	 * When checked in, the shop name is shown and the button offers to change shop; otherwise the
	 * name is hidden and the button offers to select one.
	 */
	private void refreshShop() {
		if (mDeviceManager.isCheckedInShop()) {
			mShopName.setText(mDeviceManager.getCheckedInShopName());
			mShopName.setVisibility(View.VISIBLE);
			mCheckIn.setText(getString(R.string.change_shop));
		} else {
			mShopName.setVisibility(View.GONE);
			mCheckIn.setText(getString(R.string.select_shop));
		}
	}

	@Override
	public void onDataChanged(Bundle data) {
		super.onDataChanged(data);
		// Only a bundle whose data-changed code is 19 triggers a refresh; a null bundle or any
		// other code goes only to the superclass.
		if (data != null && data.getInt("fr.drasaria.android.prixing.extra.DATA_CHANGED") == 19) {
			refreshShop();
		}
	}

	/**
	 * Valid means Price.getPriceValueFromText parses the text without a NumberFormatException and
	 * the result is not negative, so zero passes.
	 */
	private boolean isPriceValid(String formattedPrice) {
		try {
			float value = Price.getPriceValueFromText(formattedPrice);
			if (value < 0f)
				return false;
		} catch(NumberFormatException e) {
			return false;
		}
		return true;
	}
	
	private void publishPrice(float value) {
		// Converts to whole cents with rounding, e.g. 2.499 gives 249.9, which rounds to 250.
		int centsValue = Math.round(value * 100);
		if (centsValue == 0) {
			// All parameters are sent as strings: product id, shop id, cents value and the EUR
			// currency, posted to v4/prices with PriceHandler receiving the replies.
			Bundle bundle = new Bundle();
			bundle.putString("product_id", String.valueOf(mProductId));
			bundle.putString("shop_id", String.valueOf(mDeviceManager.getCheckedInShopId()));
			bundle.putString("value", String.valueOf(centsValue));
			bundle.putString("cur", "EUR");
			PrixingApplication.getInstance().getApiRunner().requestRails("POST", "v4/prices", bundle, new PriceHandler(PriceEditActivity.this, this));
		} else {
			// Stores the price through Price.create, broadcasts data-changed code 20, returns
			// RESULT_OK and closes without any network call.
			Price.create(mProductId, mDeviceManager.getCheckedInShopId(), centsValue, "EUR", PriceEditActivity.this);
			Synchronizer.sendDataChangedBroadcast(PriceEditActivity.this, 20);
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Receives the API reply messages; mSuccess carries the outcome from the result message over
	 * to the end-of-stream message, which is where the activity is closed.
	 */
	private class PriceHandler extends HandlerHelper.ProgressHandler {

		private boolean mSuccess = false;
		
		public PriceHandler(PrixingActivity activity, Context context) {
			super(activity, context);
		}

		@Override
		public void handleMessage(Message m) {
			super.handleMessage(m);
			
			// Starts as an empty object so that a message without "json" data makes has() return
			// false instead of failing on null.
			JSONObject json = new JSONObject();
			try {
				Bundle data = m.getData();
				if (data != null && data.containsKey("json"))
					json = new JSONObject(data.getString("json"));
				
				switch (m.what) {
				case R.id.api_result_ok:
					// The price is saved only when the reply holds a "price" object; otherwise
					// mSuccess stays false and the screen stays open at api_eof.
					if (json.has("price")) {
						PrixingContract.Prices.saveJSONObjectFromApi(json.getJSONObject("price"), getContentResolver());
						Synchronizer.sendDataChangedBroadcast(PriceEditActivity.this, 20);
						mSuccess = true;
					}
					break;				
				case R.id.api_eof:
					if (mSuccess) {
						setResult(RESULT_OK);
						finish();
					}
					break;
				}
			} catch (JSONException e) {
				// Malformed JSON is reported and otherwise ignored, leaving the screen open.
				PrixingApplication.getInstance().reportExceptionToCapptain(e);
			}
		}
	}
	

	
}
