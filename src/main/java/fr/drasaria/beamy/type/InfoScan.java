/*
 * Records one barcode scan: the code, time, optional location, store and display data. The main
 * constructor derives date from scantime, and the two formatting methods read that date. Static
 * helpers classify codes as custom, weight-generated, or the literal "qrcode". isValidProduct is
 * true only when none of these apply. generateByWeight and generateCustom build scans with no
 * store or location. generateCustom keys its scan by a Z-prefixed hex hash of the title.
 */
package fr.drasaria.beamy.type;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import fr.drasaria.beamy.R;
import fr.drasaria.util.Helper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InfoScan {
	
	public final static int NONE = 0;
	public final static int CHECKED = 1;
	
	public int id;
	public String ean;
	public long scantime = 0;
	public double lat = 0, lng = 0;
	public int id_store = 0;
	public String store_name = "";
	public String url_img = "";
	public int quantity = 1;
	public int status = 0;
	public String title;
	public float price = 0;
	public float moyenne = 0;
	public Date date;
	
	public boolean found = false; // Ce produit me semble introuvable..

	public InfoScan() {}
	
	// Create a scan from scan information + store information, at the given scan time
	public InfoScan(String ean, Location currentLocation, int id_store, String store_name, String url_img, String title, long scantime) {
		this.ean = ean;
		this.scantime = scantime;
		this.id_store = id_store;
		this.store_name = store_name;
		this.url_img = url_img;
		// A null image URL is stored as an empty string.
		if (this.url_img == null) this.url_img = "";
		this.title = title;
		
		// Without a location, lat and lng stay 0.
		if (currentLocation != null) {
			this.lat = currentLocation.getLatitude();
			this.lng = currentLocation.getLongitude();
		};
		// NB: s'il n'y a pas de store associe (generation par poids ou custom) pas de localisation.
		
		date = new Date(scantime);
	}
	
	// Create a scan from scan information + store information, and current date
	public InfoScan(String ean, Location currentLocation, int id_store, String store_name, String url_img, String title) {
		// Uses the current time in milliseconds, which the main constructor also turns into date.
		this(ean, currentLocation, id_store, store_name, url_img, title, new Date().getTime());
	}
	
	/**
	 * Formats date as day/month/two-digit year and as 24-hour time, then fills both into the
	 * scan_date_format resource. date must be set; the no-argument constructor leaves it null.
	 */
	public String getDateFormat(Context context) {
		SimpleDateFormat  curFormater = new SimpleDateFormat("dd/MM/yy");
		String _date = curFormater.format(date);
		curFormater = new SimpleDateFormat("HH:mm");
		String _time = curFormater.format(date);
		
		return context.getString(R.string.scan_date_format, _date, _time);
	}

	public String getRelativeDateFormat() {
		return Helper.buildRelativeDate(date);
	}
	
	public boolean isGeneratedByWeight() {
		return isEanGeneratedByWeight(ean);
	}
	
	public boolean isCustom() {
		return isEanCustom(ean);
	}
	
	public boolean isQRCode() {
		// Throws on a null ean, whereas the static helpers return false for null.
		return ean.equals("qrcode");
	}
	
	public boolean isValidProduct() {
		return isCustom() || isGeneratedByWeight() || isQRCode() ? false : true;
	}
	
	public static InfoScan generateByWeight(String ean, Context context) {
		InfoScan info = new InfoScan(ean, null, 0, "", "http://www.shopscan.example/img/square.png", context.getString(R.string.produit_coupe));
		return info;
	}
	
	public static InfoScan generateCustom(String title) {
		// Equal titles give the same hash, and the Z prefix makes the code custom under
		// isEanCustom.
		String hash = Integer.toHexString(title.hashCode());
		Log.d("InfoScan", title+"=>"+hash);
		InfoScan info = new InfoScan("Z"+hash, null, 0, "", "http://www.shopscan.example/img/square.png",
				title);
		return info;
	}
	
	/**
	 * Only a 13-character code is decoded. The five digits at indices 7 to 11 are divided by
	 * 6.55957, rounded, then divided by 100. For example, "2000000100005" gives 10000 / 6.55957 ≈
	 * 1524.49, which rounds to 1524 and returns 15.24. A non-numeric slice or any other length
	 * returns 0.
	 */
	public static float decodePrice(String ean) {
		if (ean != null && ean.length() == 13) {
			float price = 0;
			try {
				price = Math.round(Float.valueOf(ean.substring(7, 12))/6.55957f)/100f;
			} catch (NumberFormatException e) {}
			return price;
		} else {
			return 0;
		}
	}
	
	public static boolean isEanGeneratedByWeight(String ean) {
		// Custom codes are excluded first. So "2000000123456" is custom and not weight-generated,
		// while "2123456789012" is weight-generated.
		return ean == null ? false : !isEanCustom(ean) && (ean.startsWith("2") || ean.startsWith("02")) && ean.length() > 8;
	}
	
	public static boolean isEanCustom(String ean) {
		// && binds tighter than ||, so the length check applies only to the 0200000 prefix. A Z or
		// 2000000 prefix is custom at any length.
		return ean == null ? false : ean.startsWith("Z") || ean.startsWith("2000000") || ean.startsWith("0200000") && ean.length() > 8;
	}
}
