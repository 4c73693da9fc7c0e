/*
 * Turns raw numbers into display strings: distances in km or m, prices held as integer cents, Unix
 * timestamps in seconds as dates or countdowns, millisecond timestamps as French relative-time
 * phrases, and words into capitalized form. The relative-time builders measure the gap to the
 * current clock and pass it down a chain of private unit converters, each dividing the previous
 * whole unit. Number formatting follows the default locale, while the date-time helpers are fixed
 * to French.
 */
package fr.drasaria.android.prixing.util;

import android.content.res.Resources;
import android.text.TextUtils;

import fr.drasaria.beamy.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtils {
    /**
     * Values above 1 are taken as km and shown with two decimals, e.g. 2.346 gives "2.35km" with
     * the default locale's separator. Values up to 1 become whole metres by truncation, so 0.4567
     * gives "456m" and 1 gives "1000m".
     */
    public static String distance(double distance) {
        if (distance > 1) {
            return String.format("%.2fkm", distance);
        } else {
            return String.format("%dm", (int) (distance * 1000));
        }
    }

    /**
     * The timestamp is in seconds and is multiplied to milliseconds before formatting in the
     * default time zone.
     */
    public static String timestampToDate(long timestamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yy");
        String dateFormatted = simpleDateFormat.format(timestamp * 1000L);

        return dateFormatted;
    }

    /**
     * The value is in cents, and whole amounts drop the decimals, so 1500 gives "15 €" while 1550
     * gives "15.50 €".
     */
    public static String getValueFormatWithoutCents(int value) {
        int integerValue = value / 100;
        float floatValue = value / 100f;

        if (integerValue == floatValue) {
            return String.format("%d €", integerValue);
        }
        else {
            return String.format("%.2f €", floatValue);
        }
    }

    public static String getValueFormat(int value) {
        return getValueFormat(value, "EUR");
    }

    /**
     * A null currency is treated as euros; any other code is appended after the amount, e.g. 1999
     * with "USD" gives "19.99 USD".
     */
    public static String getValueFormat(int value, String currency) {
        if (currency == null || TextUtils.equals(currency, "EUR")) {
            return String.format("%.2f €", (value / 100f));
        }
        else {
            return String.format("%.2f " + currency, (value / 100f));
        }
    }


    /**
     * Counts days from now until a seconds timestamp and adds 0.5 before truncating, so 1.6 days
     * gives 2 and 1.4 gives 1. Past dates truncate toward zero, so -1.2 gives 0.
     */
    public static int getDaysToTimestamp(long timestampEnd) {
        Date dateEnd = new Date(timestampEnd * 1000L);

        Date date = new Date();
        Double days = (double) (dateEnd.getTime() - date.getTime()) / (double) (1000 * 60 * 60 * 24);

        return (int) (days + 0.5);
    }

    public static String getTimeToEndText(Resources res, long timestampEnd) {
        // Floors the remaining days and adds one, so 0.3 days left counts as 1 day and a deadline
        // 0.3 days past gives 0, which reads as expired.
        int nbDays = (int) Math.floor(((timestampEnd) - (new Date().getTime() / 1000)) / (60*60*24.0)) + 1;

        if (nbDays <= 0) {
            return res.getString(R.string.expire);
        }

        if (nbDays < 8) {
            return res.getQuantityString(R.plurals.plus_que_x_jours2, nbDays, nbDays);
        }
        else if (nbDays < 60) {
            // nbDays / 7 is integer division, so 20 days shows 2 weeks and 59 days shows 8.
            int weeks =  Math.round(nbDays / 7);
            return res.getQuantityString(R.plurals.plus_que_x_semaines2, weeks, weeks);
        }
        else {
            // Months truncate the same way at 30 days each, so 75 days shows 2 months.
            int month = Math.round(nbDays / 30);

            return res.getQuantityString(R.plurals.plus_que_x_mois2, month, month);
        }
    }

    public static String timestampToDateTime(long timestamp) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(new Date(timestamp * 1000L));
    }

    public static String timestampToDateTime(String format, long timestamp) {
        return new SimpleDateFormat(format, Locale.FRANCE).format(new Date(timestamp * 1000L));
    }

    /**
     * Give textual representation (in french) of the relative timestamp between now and the given timestamp
     * It will round somewhat to have nice display.
     * @param timestamp timestamp in milliseconds
     * @return String
     */
    public static String buildRelativeTimeText(long timestamp) {

        // relative is now minus the millisecond timestamp. A future timestamp gives a negative
        // value and falls into the first branch.
        long now = new Date().getTime();

        long relative = now - timestamp;

        if (relative < 10000) {
            return "à l'instant";
        }
        else if (relative < 60000) {
            // Between 10 and 60 seconds the text counts whole seconds, e.g. 42,900 ms reads "il y
            // a 42 secondes".
            if (toSeconds(relative) == 1) {
                return "il y a une seconde";
            }
            return "il y a " + toSeconds(relative) + " secondes";
        }
        else if (relative < 120000) {
            // From 1 up to 2 minutes the text stays singular, so 75 seconds reads "il y a une
            // minute".
            return "il y a une minute";
        }
        else if (relative < 1000 * 60 * 45) {
            return "il y a " + FormatUtils.toMinutes(relative) + " minutes";
        }
        else if (relative < 1000 * 60 * 60 * 2) {
            return "il y a une heure";
        }
        else if (relative < 1000 * 60 * 60 * 24) {
            return "il y a " + FormatUtils.toHours(relative) + " heures";
        }
        else if (relative < 1000 * 60 * 60 * 24 * 2) {
            return "hier";
        }
        else if (relative < 1000L * 60 * 60 * 24 * 30) {
            // From 2 to 30 days, days are whole 24-hour blocks, so 10.9 days shows 10.
            return "il y a " + FormatUtils.toDays(relative) + " jours";
        }
        else if (relative < 1000L * 60 * 60 * 24 * 28) {
            return "il y a " + FormatUtils.toDays(relative) + " semaines";
        }
        else if (relative < 1000L * 60 * 60 * 24 * 30 * 12) {
            // This branch ends at 360 days and divides days by 30, so 65 days gives 2 months; one
            // month or less reads in the singular.
            int nbMonth = (int) FormatUtils.toMonths(relative);
            if (nbMonth <= 1) {
                return "il y a un mois";
            }
            return "il y a " + nbMonth + " mois";
        }
        else {
            // Years are 12 months of 30 days, so 400 days gives 13 months, then 1 year, read as
            // "il y a un an".
            int nbYears = (int) FormatUtils.toYears(relative);
            if (nbYears <= 1) {
                return "il y a un an";
            }
            return "il y a " + nbYears + " ans";
        }
    }

    /**
     * Give textual representation (in french) of the relative timestamp between now and the given timestamp,
     * with a precision of one day at best.
     * @param timestamp timestamp in milliseconds
     * @return String
     */
    public static String buildRelativeTimeTextInDays(long timestamp) {

        long now = new Date().getTime();

        long relative = now - timestamp;

        // Anything under 24 hours, including a future timestamp, reads as today.
        if (relative < 1000 * 60 * 60 * 24) {
            return "aujourd'hui";
        }
        else if (relative < 1000 * 60 * 60 * 24 * 2) {
            return "hier";
        }
        else if (relative < 1000L * 60 * 60 * 24 * 30) {
            return "il y a " + FormatUtils.toDays(relative) + " jours";
        }
        else if (relative < 1000L * 60 * 60 * 24 * 28 * 12) {
            // Months start at 30 days and stop before 336 days. So 340 days goes to the year
            // branch, where 11 months divide to 0 years and still read as "il y a un an".
            int nbMonth = (int) FormatUtils.toMonths(relative);
            if (nbMonth <= 1) {
                return "il y a un mois";
            }
            return "il y a " + nbMonth + " mois";
        }
        else {
            int nbYears = (int) FormatUtils.toYears(relative);
            if (nbYears <= 1) {
                return "il y a un an";
            }
            return "il y a " + nbYears + " ans";
        }
    }

    /**
     * Each converter divides the result of the previous one, so fractions are dropped at every
     * stage: 100,000,000 ms gives 100,000 s, 1,666 min, 27 h and 1 day.
     */
    private static long toSeconds(long timestamp) {
        return timestamp / 1000;
    }

    private static long toMinutes(long timestamp) {
        return FormatUtils.toSeconds(timestamp) / 60;
    }

    private static long toHours(long timestamp) {
        return Math.round(FormatUtils.toMinutes(timestamp) / 60);
    }

    private static long toDays(long timestamp) {
        return Math.round(FormatUtils.toHours(timestamp) / 24);
    }

    /**
     * A month is 30 days and a year is 12 such months, 360 days in all.
     */
    private static long toMonths(long timestamp) {
        return Math.round(FormatUtils.toDays(timestamp) / 30);
    }

    private static long toYears(long timestamp) {
        return Math.round(FormatUtils.toMonths(timestamp) / 12);
    }

    /**
     * Capitalizes a string, changing the first letter of each word to upper case and the rest to lowercase
     *
     * @param value The string to be capitalized
     * @return The capitalized <tt>String</tt>
     */
    public static String capitalizeString(String value) {
        // The value must not be null. A letter is capitalized only at the start or after
        // whitespace, a period or an apostrophe; hyphens and digits do not reset it, so "JEAN-PAUL
        // o'neil" becomes "Jean-paul O'Neil".
        char[] array = value.toLowerCase().toCharArray();
        boolean found = false;
        // Change the first letter of each word to upper case.
        for (int i = 0; i < array.length; i++) {
            if (!found && Character.isLetter(array[i])) {
                array[i] = Character.toUpperCase(array[i]);
                found = true;
            } else if (Character.isWhitespace(array[i]) || array[i]=='.' || array[i]=='\'') { // Test for special cases.
                found = false;
            }
        }
        return String.valueOf(array);
    }
}
