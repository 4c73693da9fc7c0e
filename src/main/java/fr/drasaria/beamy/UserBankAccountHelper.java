/*
 * Binds the IBAN and BIC fields and the OK button of a bank-account form found under a root view
 * to a shared FormObserver. The observer's validity callback enables the button and records the
 * state read by isEditFormValid. setUser fills the fields from a User, and serializeFormToJson
 * reads them back into the request parameters.
 */
package fr.drasaria.beamy;

import android.view.View;
import android.widget.Button;

import fr.drasaria.android.prixing.type.User;
import fr.drasaria.beamy.widget.FormEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBankAccountHelper {

    private User mUser;

    private FormObserver mFormObserver;

    private View mRootView;

    private FormEditText mIbanField;
    private FormEditText mBicField;
    private Button mEditButtonOk;

    public UserBankAccountHelper(View rootView) {
        mRootView = rootView;
        mFormObserver = new FormObserver();
        mFormObserver.setOnFormValidityChangedListener(mOnFormValidityChangedListener);

        mIbanField = findViewById(R.id.field_iban);
        mBicField = findViewById(R.id.field_bic);

        // Each field gets its own controller on the same observer, so the observer aggregates
        // validity across both fields; the BIC controller is given the value 8.
        mBicField.setController(new MinLenghtTextViewController(mFormObserver, 8));
        mIbanField.setController(new IbanTextViewController(mFormObserver));

        mEditButtonOk = findViewById(R.id.change_bank_button_ok);
    }

    public void setUser(User user) {
        mUser = user;
        updateUi();
    }

    /**
     * Update the UI of the editing process
     */
    public void updateUi() {
        // A null user leaves whatever text the fields already hold.
        if (mUser != null) {
            mIbanField.setText(mUser.getBankIban());
            mBicField.setText(mUser.getBankBic());
        }
    }

    /**
     * False until the observer first reports a change, so the form counts as invalid before any
     * edit.
     */
    private boolean mFormIsValid;

    private FormObserver.OnFormValidityChangedListener mOnFormValidityChangedListener = new FormObserver.OnFormValidityChangedListener() {
        @Override
        public void onFormValidityChanged(boolean isValid) {
            mFormIsValid = isValid;
            mEditButtonOk.setEnabled(isValid);
        }
    };

    public boolean isEditFormValid() {
        return mFormIsValid;
    }

    public JSONObject serializeFormToJson() {
        final JSONObject jsonParams = new JSONObject();
        try {
            // Hyphens typed for readability are stripped from the IBAN, e.g. "FR76-3000" becomes
            // "FR763000"; the BIC is sent as typed.
            jsonParams.put("sepa_iban", mIbanField.getText().toString().replace("-", ""));
            jsonParams.put("sepa_bic", mBicField.getText().toString());
        } catch (JSONException e) {

        }
        return jsonParams;
    }

    /**
     * The generic return type lets callers assign without a cast; a wrong target type fails at the
     * assignment.
     */
    public <T extends View> T findViewById(int id) {
        return mRootView.findViewById(id);
    }

}
