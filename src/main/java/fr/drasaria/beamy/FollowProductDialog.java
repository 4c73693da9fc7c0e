package fr.drasaria.beamy;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog for following a product by its EAN: two checkboxes with seek bars set the price-up and
 * price-down thresholds, and a third seek bar sets the search radius. Any bar change rewrites all
 * three labels through updateUi. Submit sends every value in one POST to "set_product_favorite",
 * answered through the handler the caller passed in, then closes the dialog. A note shows only
 * when the user has no favorite stores.
 */
public class FollowProductDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {
    private final Activity mActivity;
    private final Handler mApiHandler;
    private CheckBox mPriceUpCheck, mPriceDownCheck;
    private SeekBar mPriceUpBar, mPriceDownBar, mRadiusBar;
    private TextView mRadiusText;
    private Button mSubmit, mCancel;
    private String mEan;

    public FollowProductDialog(Activity activity, Handler apiHandler, String ean) {
        super(activity);
        mApiHandler = apiHandler;
        mActivity = activity;
        mEan = ean;
        if (mEan == null) {
            dismiss();
        }
        // The window feature must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.follow_product_dialog);
        mPriceUpCheck = (CheckBox) findViewById(R.id.checkbox_price_up);
        mPriceDownCheck = (CheckBox) findViewById(R.id.checkbox_price_down);
        mPriceUpBar = (SeekBar) findViewById(R.id.number_up);
        mPriceDownBar = (SeekBar) findViewById(R.id.number_down);
        mRadiusBar = (SeekBar) findViewById(R.id.rayon);
        mRadiusText = (TextView) findViewById(R.id.info_rayon);
        // Defaults are radius 20 and both thresholds 5; they are set before the listeners are
        // attached, and the updateUi call at the end fills the labels once.
        mRadiusBar.setProgress(20);
        mPriceUpBar.setProgress(5);
        mPriceDownBar.setProgress(5);
        ((TextView) findViewById(R.id.info_nostore)).setVisibility(
                Beamy.getInstance().getFavoriteStoresCount() > 0 ? View.GONE : View.VISIBLE);

        mSubmit = (Button) findViewById(R.id.submit);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { followProduct(); dismiss(); }
        });

        mCancel = (Button) findViewById(R.id.cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { dismiss(); }
        });

        // One listener for all three bars; onProgressChanged ignores which bar moved and refreshes
        // every label.
        mPriceUpBar.setOnSeekBarChangeListener(this);
        mPriceDownBar.setOnSeekBarChangeListener(this);
        mRadiusBar.setOnSeekBarChangeListener(this);

        updateUi();
    }

    private void updateUi() {
        mPriceUpCheck.setText(mActivity.getString(R.string.suivre_price_up, mPriceUpBar.getProgress()));
        mPriceDownCheck.setText(mActivity.getString(R.string.suivre_price_down, mPriceDownBar.getProgress()));
        mRadiusText.setText(mActivity.getString(R.string.suivre_produit_info_2, mRadiusBar.getProgress()));
    }

    /**
     * Sends the product follow settings to the server
     */
    private void followProduct() {
        Bundle bundle = new Bundle();
        bundle.putString("ean", mEan);
        bundle.putString("favorite", "1");
        // An unchecked box sends "0" rather than the bar value: bar at 5 with the box off sends
        // price_up "0", with it on sends "5".
        bundle.putString("price_up", mPriceUpCheck.isChecked() ? String.valueOf(mPriceUpBar.getProgress()) : "0");
        bundle.putString("price_down", mPriceDownCheck.isChecked() ? String.valueOf(mPriceDownBar.getProgress()) : "0");
        // The radius has no checkbox and is always sent as the bar's value.
        bundle.putString("search_radius", String.valueOf(mRadiusBar.getProgress()));
        // The request is only started here; submit dismisses the dialog right after, without
        // waiting for the reply.
        Beamy.getInstance().getApiRunner().request("POST", "set_product_favorite", bundle, mApiHandler);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        updateUi();
    }

    public void onStartTrackingTouch(SeekBar seekBar) { }
    public void onStopTrackingTouch(SeekBar seekBar) { }
}
