/*
 * Stand-in for the device's geocoding service (android.location.Geocoder answers from a provider
 * on the device, such as Google's, which can't be had here): a Robolectric shadow of Geocoder that
 * answers from a small address book (stubs/geocoder/addresses.json: the stand-in back end's shops'
 * addresses and a few streets around them, all in France). A name finds the addresses that hold
 * each of its words (case and accents aside); a point finds the nearest address within 1 km.
 * Host installs it with the book for each test, as the device's part.
 */
package geocoder;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class AddressBookGeocoder {

    private static final float MAX_DISTANCE = 1000;

    private static volatile List<Address> sBook = new ArrayList<Address>();

    /** Reads the address book that the geocoder answers from. */
    public static void install(File book) throws IOException, JSONException {
        JSONArray entries = new JSONArray(new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8));
        List<Address> addresses = new ArrayList<Address>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            Address address = new Address(Locale.FRANCE);
            address.setAddressLine(0, entry.getString("line"));
            address.setPostalCode(entry.getString("postalcode"));
            address.setLocality(entry.getString("city"));
            address.setCountryName("France");
            address.setCountryCode("FR");
            address.setLatitude(entry.getDouble("latitude"));
            address.setLongitude(entry.getDouble("longitude"));
            addresses.add(address);
        }
        sBook = addresses;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        Address nearest = null;
        float[] distance = new float[1];
        float best = MAX_DISTANCE;
        for (Address address : sBook) {
            Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), distance);
            if (distance[0] <= best) {
                best = distance[0];
                nearest = address;
            }
        }
        return nearest == null || maxResults < 1 ? new ArrayList<Address>() : new ArrayList<Address>(Arrays.asList(nearest));
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
        List<Address> found = new ArrayList<Address>();
        List<String> words = words(name);
        for (Address address : sBook) {
            if (found.size() < maxResults && !words.isEmpty() && words(address.getAddressLine(0) + " "
                    + address.getPostalCode() + " " + address.getLocality() + " " + address.getCountryName()).containsAll(words)) {
                found.add(address);
            }
        }
        return found;
    }

    private static List<String> words(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        List<String> words = new ArrayList<String>(Arrays.asList(plain.split("[^a-z0-9]+")));
        words.remove("");
        return words;
    }
}
