/*
 * Holds one shop built from a single database cursor row, and exposes its coordinates through
 * Geolocalizable.
 */
package fr.drasaria.android.prixing.type;

import android.database.Cursor;
import android.text.TextUtils;

public class Shop implements Geolocalizable {

    public long id;
    public String name;
    public String chainName;
    public String urlLogo;
    public String address;
    public String postalCode;
    public String city;
    public String country;

    public double lat;
    public double lng;

    /**
     * The cursor must already point at a row laid out with fixed column positions: 0 id, 1 name, 2
     * and 3 logo URLs, 4 to 6 address, postal code and city, 10 and 11 latitude and longitude, 12
     * chain name. Columns 7 to 9 are not read.
     */
    public Shop(Cursor cursor) {

        id = cursor.getLong(0);
        name = cursor.getString(1);
        chainName = cursor.getString(12);
        address = cursor.getString(4);
        postalCode = cursor.getString(5);
        city = cursor.getString(6);
        // fall back to the second logo column when the first one is empty
        urlLogo = cursor.getString(2);
        if (TextUtils.isEmpty(urlLogo)) {
            urlLogo = cursor.getString(3);
        }

        lat = cursor.getDouble(10);
        lng = cursor.getDouble(11);

    }

    @Override
    public double getLatitude() {

        return lat;
    }

    @Override
    public double getLongitude() {

        return lng;
    }
}
