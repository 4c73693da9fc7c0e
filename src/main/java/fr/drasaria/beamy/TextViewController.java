package fr.drasaria.beamy;

import android.text.Editable;
import android.text.TextWatcher;

import fr.drasaria.beamy.widget.FormEditText;

/**
 * TextViewController is a wrapper around TextWatcher to easily implement validation
 */
public abstract class TextViewController {

    private FormEditText mEditText;
    private FormObserver mFormObserver;

    /**
     * Get the editText associated with this validator
     *
     * @return The EditText beeing validated by this validator
     */
    public FormEditText getTextView() {
        return mEditText;
    }

    /**
     * Constructor for the base decorated
     *
     * @param formObserver the formObserver
     */
    public TextViewController(FormObserver formObserver) {
        mFormObserver = formObserver;
    }

    /**
     * Attach to an EditeText which create the observe all the validation process
     *
     * @param editText The EditText beeing validated by this validator
     */
    public void attach(FormEditText editText) {
        mEditText = editText;
        // Removing before adding keeps a repeated attach to the same field from installing the
        // watcher twice and validating twice per edit.
        mEditText.removeTextChangedListener(mTextWatcher);
        mEditText.addTextChangedListener(mTextWatcher);

        mFormObserver.register(getTextView(), false);
    }

    /**
     * Return the object to be notified about this text change
     * Optional
     *
     * @return the object to be notified about this text change
     */
    protected abstract TextWatcher getTextWatcher();

    /**
     * Abstract method to implement if you want to derive from this class
     * Each subclass must implement the mechanism of validation
     *
     * @return true if valid false otherwise
     */

    protected abstract boolean validate();

    /**
     * This TextWatcher will observe each change on the editText
     * The purpose of this this nested TextWatcher is to run the validate() on each change
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // getTextWatcher() is optional and may return null; it is asked again on every
            // callback.
            if (getTextWatcher() != null) {
                getTextWatcher().onTextChanged(s, start, before, count);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (getTextWatcher() != null) {
                getTextWatcher().beforeTextChanged(s, start, count, after);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (getTextWatcher() != null) {
                getTextWatcher().afterTextChanged(s);
            }
            // Runs after the delegate's afterTextChanged, so any edit the delegate makes is what
            // gets validated. The result, true when valid, goes to both the field and the
            // observer.
            boolean hasErrors = validate();

            getTextView().setContentValidity(hasErrors);
            if (mFormObserver != null)
                mFormObserver.notifyObjectValidityChanged(getTextView(), hasErrors);
        }
    };


}
