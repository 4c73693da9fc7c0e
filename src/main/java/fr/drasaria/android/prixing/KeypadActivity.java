/*
 * Lets the user type a product barcode and checks it with Helper.checkEanValidity before acting on
 * it. Validation can start in three ways: the button, any editor action from the keyboard, or
 * automatically as soon as Helper.checkEanValidity13 accepts the typed text. When launched with a
 * "pick_item" extra, the number goes back to the caller as the "ean" result. Otherwise it opens
 * ProductActivity, flagged as coming from the scanner. Both outcomes log an analytics event that
 * includes the number and the stored "hn_id" preference, which is empty when unset.
 */
package fr.drasaria.android.prixing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.text.TextWatcherAdapter;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.beamy.R;
import fr.drasaria.util.Helper;

public class KeypadActivity extends BaseActivity implements TextView.OnEditorActionListener {

    private EditText mInput;

    private boolean mPickItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Only the presence of the key matters; its value is never read.
        mPickItem = extras != null && extras.containsKey("pick_item");

        setHostContentView(R.layout.keypad_activity);

        mInput = (EditText) findViewById(R.id.input);
        mInput.requestFocus();
        mInput.setOnEditorActionListener(this);
        mInput.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                if (Helper.checkEanValidity13(s.toString())) {
                    validate();
                }
            }
        });
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                validate();
            }
        });
        // Keeps the soft keyboard visible, since typing is the only way to enter a number on this
        // screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendView("Scan produit - Saisie manuelle");
    }

    void validate() {
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String number = mInput.getText().toString().trim();
        if (Helper.checkEanValidity(number)) {
            if (mPickItem) {
                Intent data = new Intent();
                data.putExtra("ean", number);
                setResult(RESULT_OK, data);
            } else {
                Intent intent = new Intent(KeypadActivity.this, ProductActivity.class);
                intent.putExtra("fr.drasaria.beamy.extra.FROM_SCANNER", true);
                intent.putExtra("fr.drasaria.beamy.extra.PRODUCT_EAN", number);
                startActivity(intent);
            }
            // finish() only schedules the activity's end, so the success event on the next line
            // still runs. The activity closes in both pick mode and product mode.
            finish();
            sendEvent("Basic-event", "Tap", "Scan produit - Saisie manuelle - OK - " + number + " - " + preferences.getString("hn_id", ""), 0l);
        } else {
            // When the number is rejected the activity stays open, so the user can correct the
            // input and try again.
            Crouton.makeText(this, R.string.invalid_ean, 2).show();
            sendEvent("Basic-event", "Tap", "Scan produit - Saisie manuelle - KO - " + number + " - " + preferences.getString("hn_id", ""), 0l);
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        validate();
        return true;
    }

}
