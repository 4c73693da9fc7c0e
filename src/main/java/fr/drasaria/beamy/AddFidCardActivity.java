/*
 * Screen for creating or editing a loyalty card: it reads chain id, card id, store name, logo and
 * an edit flag from the launching intent, then lets the user type or scan a number and submits it
 * to the "add_fidcard" API. A scan goes through ScanActivity under request code FROM_SCANNER, and
 * its result fills in the number and barcode format. saveCard checks the input, verifies EAN check
 * digits where the format needs it and hands a Bundle to the API runner with mApiHandler. That
 * handler shows progress on init, keeps the returned card on result and, at end of stream, stores
 * the card, saves the list and finishes with RESULT_OK.
 */
package fr.drasaria.beamy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.scanner.ScanActivity;
import fr.drasaria.beamy.type.FidCard;
import fr.drasaria.beamy.util.Logger;
import fr.drasaria.beamy.util.ProgressHandler;
import fr.drasaria.beamy.widget.TitleBar;
import fr.drasaria.util.Helper;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFidCardActivity extends BaseActivity {

    private static final String           TAG         = "AddFidCardActivity";

    /**
     * Request code matched in onActivityResult to recognise the scanner's reply.
     */
    private static final int              FROM_SCANNER = 547;

    /**
     * A chain id of 0 means the store is typed by the user: the free-text field is shown, and
     * saveCard requires it and sends it.
     */
    int                                   mIdChain;
    TextView                              mName;
    int                                   mIdCard;
    TextView                              mNumber;
    /**
     * Barcode format from the scanner; it stays 0 when the number is typed, and the default branch
     * of saveCard then sends "0".
     */
    int                                   mFormat     = 0;
    boolean                               mEdit;
    EditText                              mStoreEdit;
    String                                mStoreValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_fidcard_activity);

        mTitleBar = new TitleBar(this);
        mTitleBar.setInfoText(getString(R.string.nouvelle_carte));
        mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // getExtras() must be non-null here; Bundle.getInt returns 0 for a missing key, so an
        // intent with no chain id gets free-text store entry.
        mIdChain = getIntent().getExtras().getInt("id_chain");
        mIdCard = getIntent().getExtras().getInt("id_card");
        mStoreValue = getIntent().getStringExtra("store");
        // Edit mode depends only on whether the "edit" extra is present, not on its value.
        mEdit = getIntent().hasExtra("edit");
        mBeamy.getImageLoader().load((ImageView) findViewById(R.id.image), getIntent().getExtras().getString("logo"));

        mNumber = (TextView) findViewById(R.id.number);
        mName = (TextView) findViewById(R.id.name);

        mStoreEdit = (EditText) findViewById(R.id.store_edit);
        ((TextView) findViewById(R.id.store)).setText(mStoreValue);
        // Only positive chain ids show the fixed store label; 0 and negative ids show the editable
        // field instead.
        if (mIdChain > 0)
            mStoreEdit.setVisibility(View.GONE);
        else
            ((TextView) findViewById(R.id.store)).setVisibility(View.GONE);

        // In edit mode the fields are prefilled from the intent so that saving overwrites the
        // existing values.
        if (mEdit) {
            mNumber.setText(getIntent().getStringExtra("number"));
            mName.setText(getIntent().getStringExtra("name"));
            mStoreEdit.setText(mStoreValue);
        }

        ((Button) findViewById(R.id.scan)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddFidCardActivity.this, ScanActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fidcard", "true");
                startActivityForResult(intent, FROM_SCANNER);
            }

        });

        ((Button) findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveCard();
            }

        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled scans and other request codes leave the number and format untouched; on
        // success, data is assumed non-null.
        if (resultCode == RESULT_OK && requestCode == FROM_SCANNER) {
            mNumber.setText(data.getStringExtra("number"));
            mFormat = data.getIntExtra("format", 0);
        }
    }

    /**
     * mCard is a field of the handler so that the card parsed on api_result_ok is still there when
     * api_eof arrives later.
     */
    private Handler mApiHandler = new ProgressHandler(this) {

                                    FidCard mCard = null;

                                    @Override
                                    public void handleMessage(Message msg) {
                                        // Starts as an empty object, so messages without a "json"
                                        // entry make the has() checks false instead of failing.
                                        JSONObject json = new JSONObject();
                                        try {
                                            Bundle data = msg.getData();
                                            if (data != null && data.containsKey("json")) {
                                                String json_debug = data.getString("json");
                                                json = new JSONObject(json_debug);
                                            }
                                            switch (msg.what) {
                                                case R.id.api_init:
                                                    showProgressDialog();
                                                    break;
                                                case R.id.api_result_ok:
                                                    if (json.has("fidcard")) {
                                                        mCard = new FidCard(json.getJSONObject("fidcard"));
                                                    }
                                                    break;
                                                case R.id.api_eof:
                                                    dismissProgressDialog();
                                                    // If no card was received, only the progress dialog
                                                    // is closed and the screen stays open.
                                                    if (mCard != null) {
                                                        // A card with an id of 0 or less is not added to the
                                                        // local list, yet the activity still finishes with
                                                        // RESULT_OK.
                                                        if (mCard.getId() > 0) {
                                                            AddFidCardActivity.this.mBeamy.addFidCard(mCard);
                                                            AddFidCardActivity.this.mBeamy.getPreferences().saveFidCards();
                                                        }
                                                        AddFidCardActivity.this.setResult(RESULT_OK);
                                                        AddFidCardActivity.this.finish();
                                                    }
                                                    break;

                                                // Both error kinds close the progress dialog and
                                                // pass the original message to notifyError so it can
                                                // show the error.
                                                case R.id.api_error_io_exception:
                                                case R.id.api_error_internal:
                                                    dismissProgressDialog();
                                                    AddFidCardActivity.this.mBeamy.notifyError(AddFidCardActivity.this, msg);
                                                    break;

                                            }
                                        } catch (NumberFormatException e) {
                                            // Parse errors are reported and swallowed; if one
                                            // happens while the json entry is read, the switch is
                                            // skipped and the progress dialog is left as it was.
                                            AddFidCardActivity.this.mBeamy.reportExceptionToCapptain(e);
                                        } catch (JSONException e) {
                                            AddFidCardActivity.this.mBeamy.reportExceptionToCapptain(e);
                                        }
                                    }
                                };

    private void saveCard() {
        String card_number = mNumber.getEditableText().toString();
        String storeName = mStoreEdit.getEditableText().toString();
        Logger.log(TAG, "Adding card " + card_number);

        // Rejects numbers shorter than 3 characters, such as "12", and a blank store name, but the
        // store name only matters when the chain id is 0.
        if (card_number.length() < 3 || (mIdChain == 0 && storeName.length() == 0)) {
            Helper.showAlert(this, R.string.erreur, R.string.numero_incorrect, R.drawable.icon_small); // En fait, manquant
        } else {
            Bundle params = new Bundle();
            params.putString("number", card_number);
            // Only edit mode sends the card id, so a new card is submitted without one.
            if (mEdit)
                params.putString("id_card", String.valueOf(mIdCard));
            params.putString("name", mName.getEditableText().toString());
            params.putString("id_chain", String.valueOf(mIdChain));
            if (mIdChain == 0)
                params.putString("store", storeName);

            // For EAN we need to check the validity of the code (1: EAN-13, 6: EAN-8)
            switch (mFormat) {
                case 1:
                    // A scan in this format whose number no longer has 13 digits, say after
                    // editing it down to 12, is sent as "2" without a check-digit test.
                    if (card_number.length() == 13) {
                        if (Helper.checkEanValidity13(card_number))
                            params.putString("type_barcode", "1");
                        else {
                            Helper.showAlert(this, R.string.erreur, R.string.numero_incorrect, R.drawable.icon_small);
                            // An invalid check digit shows the alert and sends no request.
                            return;
                        }
                    } else
                        params.putString("type_barcode", "2");
                    break;
                case 6:
                    if (card_number.length() == 8) {
                        if (Helper.checkEanValidity8(card_number))
                            params.putString("type_barcode", "6");
                        else {
                            Helper.showAlert(this, R.string.erreur, R.string.numero_incorrect, R.drawable.icon_small);
                            return;
                        }
                    } else
                        params.putString("type_barcode", "2");
                    break;
                default:
                    // Every other format goes out as its numeric value, e.g. 0 for a typed number.
                    params.putString("type_barcode", String.valueOf(mFormat));
            }

            // The request is asynchronous; its progress, result and errors all come back as
            // messages to mApiHandler.
            mBeamy.getApiRunner().request("GET", "add_fidcard", params, mApiHandler);
        }
    }
}
