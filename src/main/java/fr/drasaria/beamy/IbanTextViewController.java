package fr.drasaria.beamy;

import android.text.TextWatcher;

import java.math.BigInteger;

/**
 * Validates an IBAN with the ISO 13616 check: the first four characters are moved to the end,
 * letters become numbers (A = 10 ... Z = 35) and the result modulo 97 must be 1.
 * Spaces and hyphens typed between the groups are ignored.
 */
public class IbanTextViewController extends TextViewController {

    /**
     * Shortest and longest IBANs in use (Norway 15, Saint Lucia 32, up to 34 by the standard)
     */
    private static final int IBAN_MIN_LENGTH = 15;
    private static final int IBAN_MAX_LENGTH = 34;

    private static final BigInteger NINETY_SEVEN = BigInteger.valueOf(97);

    public IbanTextViewController(FormObserver formObserver) {
        super(formObserver);
    }

    @Override
    protected TextWatcher getTextWatcher() {
        return null;
    }

    @Override
    protected boolean validate() {
        return isIbanValid(getTextView().getText().toString());
    }

    /**
     * @param text The IBAN as typed, e.g. "FR76 3000 6000 0112 3456 7890 189"
     * @return true if it is a well-formed IBAN whose check digits match
     */
    static boolean isIbanValid(String text) {
        final String iban = text.replace(" ", "").replace("-", "").toUpperCase();
        if (iban.length() < IBAN_MIN_LENGTH || iban.length() > IBAN_MAX_LENGTH) {
            return false;
        }
        // Country code, then two check digits
        if (!Character.isLetter(iban.charAt(0)) || !Character.isLetter(iban.charAt(1))
                || !Character.isDigit(iban.charAt(2)) || !Character.isDigit(iban.charAt(3))) {
            return false;
        }
        final String rearranged = iban.substring(4) + iban.substring(0, 4);
        final StringBuilder digits = new StringBuilder();
        for (int i = 0; i < rearranged.length(); i++) {
            final char c = rearranged.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            } else if (c >= 'A' && c <= 'Z') {
                digits.append(c - 'A' + 10);
            } else {
                return false;
            }
        }
        return new BigInteger(digits.toString()).mod(NINETY_SEVEN).intValue() == 1;
    }
}
