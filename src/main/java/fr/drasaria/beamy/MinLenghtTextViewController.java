package fr.drasaria.beamy;

import android.text.TextWatcher;

/**
 * Validates a field holding at least a given number of characters (e.g. 8 for a BIC)
 */
public class MinLenghtTextViewController extends TextViewController {

    private final int mMinLength;

    /**
     * @param formObserver the formObserver
     * @param minLength    the smallest valid number of characters
     */
    public MinLenghtTextViewController(FormObserver formObserver, int minLength) {
        super(formObserver);
        mMinLength = minLength;
    }

    @Override
    protected TextWatcher getTextWatcher() {
        return null;
    }

    @Override
    protected boolean validate() {
        return getTextView().getText().toString().trim().length() >= mMinLength;
    }
}
