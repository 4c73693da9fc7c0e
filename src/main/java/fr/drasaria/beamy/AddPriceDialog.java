/*
 * Dialog where the user enters a price for the product behind an EAN, either as a plain number or
 * in the forms "factor*price" and "price/count". Submitting, through the button or the keyboard's
 * Go action, runs addPrice. For a scan, addPrice first posts an api_send_price message to the
 * caller's handler. Then, if the user is checked in at a store and the scan is a valid product, it
 * records a LocalPrice on the locally stored product and POSTs the price to "add_price" using the
 * same handler. Submit is enabled only while the text parses as a valid price and the user is
 * checked in. The check-in button opens the store list and closes the dialog.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import fr.drasaria.beamy.type.InfoScan;
import fr.drasaria.beamy.type.LocalPrice;
import fr.drasaria.beamy.type.Product;
import fr.drasaria.beamy.type.User;
import fr.drasaria.util.Helper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage the dialog to add prices to items. If the price is added after a scan,
 * an InfoScan object is provided to retrieve information about the product to
 * send the price.
 * 
 *
 */
public class AddPriceDialog extends Dialog {

    /**
     * Caller's handler; it receives the api_send_price message and every response from the
     * add_price request.
     */
    private final Handler  mApiHandler;
    private final Activity mActivity;
    private String         mEan;
    /**
     * Null when the dialog was built from a bare EAN; it decides whether negative prices are
     * allowed and whether the local price is recorded.
     */
    private InfoScan       mInfoScan = null;
    private EditText       mInput;
    private ImageButton    mCheckIn;
    private Button         mSubmit;
    private Button         mCancel;

    /**
     * The add price dialog for a scanned item
     * 
     * @param activity
     *            The activity dialog is created from
     * @param apiHandler
     *            The handler used to send message to activity
     * @param infoScan
     *            The info on scanned item
     */
    public AddPriceDialog(Activity activity, Handler apiHandler, InfoScan infoScan) {
        // mInfoScan is still null while the delegated constructor runs; after it returns, the
        // check-in button is hidden, so only the EAN-only dialog offers check-in.
        this(activity, apiHandler, infoScan.ean);
        mInfoScan = infoScan;
        mCheckIn.setVisibility(View.GONE);
    }

    /**
     * The add price dialog for a barcode
     * 
     * @param activity
     *            The activity dialog is created from
     * @param apiHandler
     *            The handler used to send message to activity
     * @param ean
     *            The barcode of the item
     */
    public AddPriceDialog(Activity activity, Handler apiHandler, String ean) {
        super(activity);
        mApiHandler = apiHandler;
        mActivity = activity;

        mEan = ean;
        // The dialog is dismissed before it is ever shown, but construction still continues below.
        if (null == mEan) {
            dismiss();
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_price_dialog);

        mInput = (EditText) findViewById(R.id.add_price_price);
        mInput.requestFocus();
        mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean res = false;

                // The Go action skips the submit button's enabled state; addPrice repeats the
                // price and check-in tests itself.
                if (v == mInput && actionId == EditorInfo.IME_ACTION_GO) {
                    hide();
                    addPrice();
                    dismiss();
                    res = true;
                }
                return res;
            }
        });

        mInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit and reads the check-in state live, so checking in while the
                // dialog is open takes effect on the next keystroke.
                mSubmit.setEnabled(isPriceValid() && Beamy.getInstance().isUserCheckedIn());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ((TextView) findViewById(R.id.add_price_location)).setText(Beamy.getInstance().getCheckedInLocationName());

        mCheckIn = ((ImageButton) findViewById(R.id.add_price_button_checkin));
        mCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, StoreListActivity.class);
                intent.putExtra("checkin", true);
                // Request code for a check-in started from this dialog
                mActivity.startActivityForResult(intent, 3);
                // The store list's result goes to the activity, not to this dialog, which closes
                // at once.
                dismiss();
            }
        });

        mSubmit = (Button) findViewById(R.id.add_price_submit);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                addPrice();
                dismiss();
            }
        });
        // Disabled until the first text change runs the validity check.
        mSubmit.setEnabled(false);

        mCancel = (Button) findViewById(R.id.add_price_cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ((ImageButton) findViewById(R.id.help)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.showAlert(mActivity, R.string.aide, R.string.ajout_prix_aide2, R.drawable.icon_small);
            }
        });

        // With a hardware keyboard, the field is switched to plain text input.
        if (activity.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS) {
            mInput.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private void addPrice() {
        String p = mInput.getText().toString().trim();

        // Stays true for a price entered without a scan; for a scan it becomes the product's
        // validity.
        boolean sendPrice = true;
        if (isPriceValid()) {
            if (null != mInfoScan) {
                
                // It cannot throw here, because isPriceValid has just parsed the same trimmed
                // text.
                float price = getPriceValue(p);
                
                Bundle b = new Bundle();
                b.putFloat("price", price);
                b.putString("ean", mInfoScan.ean);

                Message errorMessage = mApiHandler.obtainMessage(R.id.api_send_price);
                errorMessage.setData(b);
                errorMessage.sendToTarget();
                sendPrice = mInfoScan.isValidProduct();
            }

            // If the user is not checked in, a scanned price is only posted to the handler;
            // nothing is stored or uploaded.
            if (Beamy.getInstance().isUserCheckedIn() && sendPrice) {
                LocalPrice localPrice = new LocalPrice();
                localPrice.setPrice(getPriceValue(p));
                localPrice.setStore(Beamy.getInstance().getCheckinStore());
                localPrice.setDate(new Date());
                // The currency is taken from the check-in store.
                localPrice.setCurrency(localPrice.getStore().getCurrency());
                // A price with no user attached is recorded as coming from the anonymous user.
                if(null != Beamy.getInstance().getUser_2()) {
                    localPrice.setUser(Beamy.getInstance().getUser_2());
                } else {
                    localPrice.setUser(User.getAnonymousUser());
                }
                Product product = Beamy.getInstance().getDataHelper().loadProduct(mEan);
                
                // A product that is not in local storage gets no local price, but the upload below
                // still happens.
                if(null != product) {
                    product.addLocalPriceFromUser(localPrice);
                    Beamy.getInstance().getDataHelper().saveProduct(product);
                }
                
                
                try {
                    JSONObject jsoPrice = new JSONObject();
                    jsoPrice.put("ean", mEan);
                    jsoPrice.put("id_store", Beamy.getInstance().getCheckedInLocationId());
                    // Sent rounded to two decimals in the default locale, e.g. 3.456 becomes
                    // "3.46".
                    jsoPrice.put("price", String.format("%.2f", getPriceValue(p)));

                    Beamy.getInstance().getCapptainAgent().sendSessionEvent("add_price", null);
                    Beamy.getInstance().getApiRunner().request("POST", "add_price", jsoPrice, mApiHandler);
                } catch (JSONException e) {
                    Beamy.getInstance().reportExceptionToCapptain(e);
                }
            }
        }
    }

    private boolean isPriceValid() {
        boolean priceOk = false;
        String p = mInput.getText().toString().trim();

        try {
            Float price = getPriceValue(p);
            // A negative price is allowed only for a custom scan: "-2" is valid with such an
            // InfoScan and invalid without one.
            priceOk = !(price < 0.00f && (null == mInfoScan || !mInfoScan.isCustom()));
        } catch (NumberFormatException e) {
            // Text that parses in no form is invalid; "" and "." both end up here.
            priceOk = false;
        }

        return priceOk;
    }

    private Float getPriceValue(String p) {
        // Sanitize
        p = p.replace(',', '.').replace('#', '.');
        Float price;

        // The product form, e.g. "3*1.20" gives 3 × 1.20 = 3.6; neither side can carry a minus
        // sign.
        if (p.matches("^[0-9\\.]+\\*[0-9\\.]+$")) {
            Float facteur = Float.parseFloat(p.substring(0, p.indexOf("*")));
            Float prix = Float.parseFloat(p.substring(p.indexOf("*") + 1, p.length()));
            price = prix * facteur;
        } else if (p.matches("^[0-9\\.]+\\/[0-9]+$")) {
            Float prix = Float.parseFloat(p.substring(0, p.indexOf("/")));
            Float facteur = Float.parseFloat(p.substring(p.indexOf("/") + 1, p.length()));
            if (facteur == 0f)
                facteur = 1f;
            price = prix / facteur;
        } else if (p.matches("^[\\-0-9\\.]+$")) {
            price = Float.parseFloat(p);
        } else {
            // Any other text, such as "1+2" or "abc", is rejected.
            throw new NumberFormatException();
        }

        return price;
    }
}
