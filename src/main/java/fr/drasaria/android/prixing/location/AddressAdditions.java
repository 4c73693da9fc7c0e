package fr.drasaria.android.prixing.location;

import android.location.Address;
import android.text.TextUtils;

public final class AddressAdditions {

    private AddressAdditions() {
    }

    public static boolean isGeoValid(final Address address) {
        return address != null && address.hasLatitude() && address.hasLongitude();
    }

    /**
     * Returns null rather than an empty string when both parts are empty; e.g. "1 Rue X" with
     * "Paris" gives "1 Rue X, Paris", and the city alone gives "Paris".
     */
    public static String getCompleteAddress(final Address address) {

        if (address == null)
            return null;

        final String cityName = address.getLocality();

        String completeAddress = null;
        final String streetLine = address.getAddressLine(0);
        final StringBuilder sb = new StringBuilder();

        // Street line
        if (!TextUtils.isEmpty(streetLine)) {
            sb.append(streetLine);
        }

        // City
        if (!TextUtils.isEmpty(cityName)) {
            if (!TextUtils.isEmpty(sb))
                sb.append(", ");
            sb.append(cityName);
        }

        if (!TextUtils.isEmpty(sb)) {
            completeAddress = sb.toString();
        }

        return completeAddress;

    }

}
