/*
 * Anything that can report a latitude and longitude as doubles.
 */
package fr.drasaria.android.prixing.type;

public interface Geolocalizable {

    public double getLatitude();
    public double getLongitude();
}
