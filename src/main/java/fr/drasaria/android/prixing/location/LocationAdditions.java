/*
 * Formats a Location as a one-line debug string with provider, latitude, longitude and accuracy
 * cut to five decimals; null gives an empty string.
 */
package fr.drasaria.android.prixing.location;

import android.location.Location;

public final class LocationAdditions {

    private LocationAdditions() { }

    public static String dump(final Location loc) {
        final StringBuilder sb = new StringBuilder();
        if (loc == null) {
            return sb.toString();
        }

        final String provider = loc.getProvider();
        // The cast truncates toward zero rather than rounding, e.g. 48.8566139 gives 48.85661 and
        // -2.3522219 gives -2.35222; accuracy uses a long cast the same way.
        final double latitude = ((int) (loc.getLatitude() * 100000)) / 100000.;
        final double longitude = ((int) (loc.getLongitude() * 100000)) / 100000.;
        final double accuracy = ((long) (loc.getAccuracy() * 100000.)) / 100000.;

        return sb.append("[Location:")
                .append("(provider: ").append(provider).append(")")
                .append(" (lat=").append(latitude).append(')')
                .append(" (lng=").append(longitude).append(')')
                .append(" (acc=").append(accuracy).append(')')
                .append("]").toString();
    }

}
