package fr.drasaria.android.prixing.util;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * Joins the strings with the separator between them: (["a", "b"], ", ") gives "a, b". An
     * empty array gives "", and a null entry is written as "null".
     */
    public static String join(String[] strings, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < strings.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(strings[i]);
        }
        return builder.toString();
    }
}
