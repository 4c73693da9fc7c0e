/*
 * Converts between kilometres and the cosine of the central angle on a 6371 km sphere, and parses
 * longs with a fallback.
 */
package fr.drasaria.android.prixing.util;

public final class MathUtils {

    private MathUtils() {
    }

    /**
     * acos turns the cosine back into an angle in radians, so an input of 1 gives 0 km; values
     * outside -1 to 1 give NaN.
     */
    public static double convertPartialDistanceToKm(double distance) {
        double earthRadiusInKm = 6371; // km
        double c = Math.acos(distance);
        return earthRadiusInKm * c;
    }

    public static double convertKmToPartialDistance(double km) {
        double earthRadiusInKm = 6371; // km
        double c = km / earthRadiusInKm;
        return Math.cos(c);
    }

    /**
     * A null or malformed string, or one outside the long range, returns defaultValue.
     */
    public static long parseLong(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double deg2rad(double degree) {
        return degree * Math.PI / 180.0;
    }

}
