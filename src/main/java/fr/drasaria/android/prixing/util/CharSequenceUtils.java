package fr.drasaria.android.prixing.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CharSequenceUtils {

    /**
     * A null sequence gives null. Otherwise start must lie between 0 and length.
     */
    public static CharSequence subSequence(CharSequence cs, int start) {
        return cs == null ? null : cs.subSequence(start, cs.length());
    }

    /**
     * <p>Finds the first index of the character, starting at the given index.</p>
     *
     * @param cs  the CharSequence to check
     * @param searchChar  the char to search for
     * @param start  the start index, negative starts from the beginning
     * @return the index of the character, -1 if not found
     */
    static int indexOf(CharSequence cs, int searchChar, int start) {
        // String.indexOf applies the same rules as the loop below: a negative start acts as 0, and
        // a start past the end gives -1.
        if (cs instanceof String) {
            return ((String) cs).indexOf(searchChar, start);
        }
        int sz = cs.length();
        if (start < 0) {
            start = 0;
        }
        for (int i = start; i < sz; i++) {
            if (cs.charAt(i) == searchChar) {
                return i;
            }
        }
        return -1;
    }

    /**
     * <p>Finds the first index of a CharSequence, starting at the given index.
     * This method uses {@link String#indexOf(String, int)}</p>
     *
     * @param cs  the CharSequence to check
     * @param searchChar  the CharSequence to search for
     * @param start  the start index
     * @return the index of the searched CharSequence, -1 if not found
     */
    static int indexOf(CharSequence cs, CharSequence searchChar, int start) {
        // Both arguments are turned into Strings, so null for either one throws
        // NullPointerException.
        return cs.toString().indexOf(searchChar.toString(), start);
    }

    /**
     * <p>Finds the last index of the character,
     * handling indices outside the string.</p>
     *
     * @param cs  the CharSequence to check
     * @param searchChar  the char to search for
     * @param start  the start index, negative returns -1, beyond length starts from end
     * @return the index of the desired character, -1 if not found
     */
    static int lastIndexOf(CharSequence cs, int searchChar, int start) {
        // String.lastIndexOf applies the same rules as the loop below: a negative start gives -1,
        // and a start at or past the length searches from the last character.
        if (cs instanceof String) {
            return ((String) cs).lastIndexOf(searchChar, start);
        }
        int sz = cs.length();
        if (start < 0) {
            return -1;
        }
        if (start >= sz) {
            // Clamp to the last index. For example, length 5 and start 9 searches from index 4.
            start = sz - 1;
        }
        for (int i = start; i >= 0; --i) {
            if (cs.charAt(i) == searchChar) {
                return i;
            }
        }
        return -1;
    }

    /**
     * <p>Finds the last index of a CharSequence, searching backward from the given index.
     * This method uses {@link String#lastIndexOf(String, int)}</p>
     *
     * @param cs  the CharSequence to check
     * @param searchChar  the CharSequence to search for
     * @param start  the start index
     * @return the index of the searched CharSequence, -1 if not found
     */
    static int lastIndexOf(CharSequence cs, CharSequence searchChar, int start) {
        return cs.toString().lastIndexOf(searchChar.toString(), start);
    }

    /**
     * <p>Returns an array containing the chars of the CharSequence.</p>
     *
     * @param cs  the CharSequence to convert
     * @return The chars of the CharSequence
     */
    static char[] toCharArray(CharSequence cs) {
        if (cs instanceof String) {
            return ((String) cs).toCharArray();
        }
        int sz = cs.length();
        char[] array = new char[cs.length()];
        for (int i = 0; i < sz; i++) {
            array[i] = cs.charAt(i);
        }
        return array;
    }

    /** <p>Implementation of regionMatches for CharSequences.</p>
     *
     * @param cs the CharSequence to be processed
     * @param ignoreCase whether or not to be case insensitive
     * @param thisStart the index to start on the <code>cs</code> CharSequence
     * @param substring the CharSequence to be looked for
     * @param start the index to start on the <code>substring</code> CharSequence
     * @param length character length of the region
     * @return whether the region matched
     */
    static boolean regionMatches(CharSequence cs, boolean ignoreCase, int thisStart,
            CharSequence substring, int start, int length)  {
        // Non-String arguments are copied with toString first, so String.regionMatches rules apply
        // either way: a negative or out-of-range offset or length gives false rather than
        // throwing.
        if (cs instanceof String && substring instanceof String) {
            return ((String) cs).regionMatches(ignoreCase, thisStart, (String) substring, start, length);
        } else {
            return cs.toString().regionMatches(ignoreCase, thisStart, substring.toString(), start, length);
        }
    }
    
    /**
     * Find if a CharSequence contains another CharSequence
     * @param value text to search in
     * @param contentToSearch content searched for
     * @param isCaseSensitive state case sensitive parameter
     * @return boolean
     */
    public static boolean contains(CharSequence value,
	    CharSequence contentToSearch, boolean isCaseSensitive) {

	// A null on either side gives false instead of throwing.
	if (value == null || contentToSearch == null) {
	    return false;
	}

	String stringValue = value.toString();
	String contentToSearchStrong = contentToSearch.toString();

	// UNICODE_CASE extends case folding beyond ASCII letters. Without it, CASE_INSENSITIVE only
	// folds ASCII.
	int flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

	if (isCaseSensitive) {
	    flags = 0;
	}

	// Quoting makes the search literal, so characters such as '.', '*' or '(' in the searched text
	// match themselves.
	String regex = Pattern.quote(contentToSearchStrong);

	Pattern p = Pattern.compile(regex, flags);

	Matcher m = p.matcher(stringValue);

	return m.find();

    }

}
