package com.vallezo.upush.utils;

import android.util.Patterns;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class verification of forms
 */
public class FormUtils {
    /**
     * Check if a string is different to Lowercase
     * A string must contain at least one uppercase letter for this test to be valid
     *
     * @param s string to check
     * @return True if different to lowercase else false
     */
    public static boolean hasUpperCase(String s) {
        // True only when lowercasing changes the string, so empty or caseless text gives false;
        // toLowerCase uses the default locale.
        return !s.equals(s.toLowerCase());
    }

    /**
     * Check that a string does not contain an invalid character
     *
     * @param s string to check
     * @return True if the string contains no invalid character
     */
    public static boolean hasSpecialCharacter(String s) {
        // True when every character is an ASCII letter of either case, a digit or a space; the
        // empty string gives true.
        return !Pattern.compile("[^a-z0-9 ]", Pattern.CASE_INSENSITIVE).matcher(s).find();
    }

    /**
     * Check if the email address is valid
     *
     * @param email email address
     * @return True if the email is valid
     */
    public static boolean isValidEmail(String email) {
        // The whole string must match, not just a part; a null string is not accepted by the
        // matcher.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Check if the email address is valid
     *
     * @param et EditText email to check
     * @return True if the email inside the EditText is valid or if the EditText is null
     */
    public static boolean isValidEmail(EditText et) {
        // A missing field counts as valid, so callers must check presence separately.
        if (et == null)
            return true;

        return isValidEmail(et.getText().toString());
    }

    /**
     * Check if the String contain a letter or a digit
     *
     * @param string string to check
     * @return True if the String contain a letter or a digit
     */
    public static boolean hasNumber(String string) {
        // Matches any ASCII letter as well as a digit, so "abc" gives true.
        Pattern pattern = Pattern.compile("[a-zA-Z0-9]");
        Matcher matcher = pattern.matcher(string);
        return matcher.find();
    }

    /**
     * Check if the String is a number
     *
     * @param num string to check
     * @return True if the object is an integer or a float
     */
    public static boolean isNumber(String num) {
        // Float parsing accepts more than integers, such as "1.5", "NaN" or "2147483648", which
        // overflows int.
        return isInteger(num) || isFloat(num);
    }

    /**
     * Check if the String is an integer
     *
     * @param num string to check
     * @return True if the object is an integer
     */
    public static boolean isInteger(String num) {
        // A null or out-of-range value gives false rather than throwing.
        try {
            Integer.parseInt(num);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check if the String is a float
     *
     * @param num string to check
     * @return True if the object is a float
     */
    public static boolean isFloat(String num) {
        try {
            Float.parseFloat(num);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check that the string is null or empty
     *
     * @param str string to check
     * @return true if the object is null or empty, false otherwise
     */
    public static boolean isNullOrEmpty(String str) {
        // Whitespace-only text counts as empty because of trim.
        return str == null || str.trim().equals("");
    }

    /**
     * Check that the EditText is null or empty
     *
     * @param et Edit text to check
     * @return true if the object is null or empty, false otherwise
     */
    public static boolean isNullOrEmpty(EditText et) {
        if (et == null)
            return true;

        return isNullOrEmpty(et.getText().toString());
    }
}
