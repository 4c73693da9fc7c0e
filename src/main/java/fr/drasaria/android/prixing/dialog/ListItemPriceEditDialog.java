/*
 * Dialog that edits a list item's price, held in hundredths of the currency unit, and passes it to
 * ListItemActivity.updatePrice. The field shows the stored value divided by 100, input is
 * converted back to hundredths on confirm, and invalid input keeps the dialog open with an alert.
 */
package fr.drasaria.android.prixing.dialog;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fr.drasaria.android.prixing.ListItemActivity;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.model.Price;
import fr.drasaria.beamy.R;
import fr.drasaria.util.Helper;

public class ListItemPriceEditDialog extends Dialog {

    private EditText mPricesEditText;
    private ListItemActivity mActivity;
    private int mPrice;
    private String mCurrency;

    /**
     * An empty currency falls back to the device default, which is then shown, kept and sent with
     * every update.
     */
    public ListItemPriceEditDialog(ListItemActivity activity, int price, String currency) {
        super(activity, R.style.PopupDialog);

        if (TextUtils.isEmpty(currency)) {
            currency = DeviceManager.get(activity).getDefaultCurrency();
        }

        mActivity = activity;
        mPrice = price;
        mCurrency = currency;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.list_item_price_edit_dialog);

        ((TextView) findViewById(R.id.currency)).setText(currency);

        mPricesEditText = (EditText) findViewById(R.id.price);
        // Only positive prices prefill the field; 1250 displays as "12.5".
        if (price > 0) {
            mPricesEditText.setText(String.valueOf(price / 100f));
        }
        mPricesEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onConfirm();
                return true;
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        ((Button) findViewById(R.id.delete)).setText(mActivity.getString(price > 0 ? R.string.tb_delete : R.string.annuler));
        ((Button) findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mActivity.updatePrice(0, mCurrency);
                dismiss();
            }
        });

        ((Button) findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onConfirm();
            }
        });
    }

    /**
     * Valid unchanged prices just close the dialog; an invalid value shows an alert and leaves the
     * dialog open for correction.
     */
    private void onConfirm() {
        int price = getPriceValue();

        if (Price.isValid(price)) {
            if (price != mPrice) {
                mActivity.updatePrice(price, mCurrency);
            }

            dismiss();
        } else {
            Helper.showAlert(mActivity, mActivity.getString(R.string.invalid_price));
        }
    }

    /**
     * Multiplies the parsed value by 100 and rounds, so a float such as 398.99997 becomes 399;
     * unparsable text yields 0, which Price.isValid then judges.
     */
    private int getPriceValue() {
        try {
            String priceValue = mPricesEditText.getEditableText().toString().trim();
            return Math.round(Price.getPriceValueFromText(priceValue) * 100);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
