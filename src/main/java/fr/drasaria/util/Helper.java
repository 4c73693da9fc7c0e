package fr.drasaria.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.Patterns;


import com.google.android.maps.GeoPoint;

import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Static helpers shared by the screens: relative dates, EAN checks, request parameters, bitmap
 * decoding, distances, e-mail check, MD5 and simple alert dialogs.
 */
public class Helper {
	/** One day in milliseconds. */
	public static final long ONE_DAY = 24L * 60 * 60 * 1000;

	private static final long ONE_MINUTE = 60L * 1000;
	private static final long ONE_HOUR = 60L * ONE_MINUTE;

	private Helper() {
	}

	/**
	 * Time elapsed since date, without "ago", for texts such as "unlocked %s ago": "a few
	 * moments", "5 minutes", "3 hours", "2 days", "4 months", "1 year". Months count 30 days and
	 * years 365 days.
	 */
	public static String buildRelativeDate(Date date) {
		Resources res = PrixingApplication.getInstance().getResources();
		long elapsed = System.currentTimeMillis() - date.getTime();

		if (elapsed < ONE_MINUTE) {
			return res.getString(R.string.relative_date_moments);
		} else if (elapsed < ONE_HOUR) {
			int minutes = (int) (elapsed / ONE_MINUTE);
			return res.getQuantityString(R.plurals.relative_date_minutes, minutes, minutes);
		} else if (elapsed < ONE_DAY) {
			int hours = (int) (elapsed / ONE_HOUR);
			return res.getQuantityString(R.plurals.relative_date_hours, hours, hours);
		}

		int days = (int) (elapsed / ONE_DAY);
		if (days < 30) {
			return res.getQuantityString(R.plurals.relative_date_days, days, days);
		} else if (days < 365) {
			int months = days / 30;
			return res.getQuantityString(R.plurals.relative_date_months, months, months);
		} else {
			int years = days / 365;
			return res.getQuantityString(R.plurals.relative_date_years, years, years);
		}
	}

	/**
	 * Counts calendar days between date and today: "today", "yesterday", then "N days ago". A
	 * date later than today also reads "today".
	 */
	public static String buildRelativeDateFromToday(Date date) {
		Resources res = PrixingApplication.getInstance().getResources();
		Calendar today = Calendar.getInstance();
		clearTime(today);
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		clearTime(day);

		// Rounded, so a day of 23 or 25 hours (daylight saving change) still counts as one.
		int days = Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / (float) ONE_DAY);
		if (days <= 0) {
			return res.getString(R.string.relative_date_today);
		} else if (days == 1) {
			return res.getString(R.string.relative_date_yesterday);
		} else {
			return res.getQuantityString(R.plurals.relative_date_days_ago, days, days);
		}
	}

	private static void clearTime(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * True for a valid EAN-13 or EAN-8 code.
	 */
	public static boolean checkEanValidity(String ean) {
		return checkEanValidity13(ean) || checkEanValidity8(ean);
	}

	/**
	 * True when ean is 13 digits whose last one is the EAN-13 check digit of the first 12.
	 */
	public static boolean checkEanValidity13(String ean) {
		return checkEanDigits(ean, 13);
	}

	/**
	 * True when ean is 8 digits whose last one is the EAN-8 check digit of the first 7.
	 */
	public static boolean checkEanValidity8(String ean) {
		return checkEanDigits(ean, 8);
	}

	/**
	 * Digits are weighted 3 and 1 alternately from the right of the payload (the digit next to
	 * the check digit has weight 3); the check digit brings the sum to a multiple of 10. For
	 * example 4006381333931 is valid.
	 */
	private static boolean checkEanDigits(String ean, int length) {
		if (ean == null || ean.length() != length) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < length; i++) {
			char c = ean.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
			if (i < length - 1) {
				// Position counted from the check digit: odd positions weigh 3.
				int fromRight = length - 1 - i;
				sum += (c - '0') * (fromRight % 2 == 1 ? 3 : 1);
			}
		}
		int check = (10 - sum % 10) % 10;
		return check == ean.charAt(length - 1) - '0';
	}

	/**
	 * One pair per key of the bundle, the value written with toString(). A null value stays null.
	 */
	public static List<NameValuePair> convertBundleToNvp(Bundle bundle) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			pairs.add(new BasicNameValuePair(key, value != null ? value.toString() : null));
		}
		return pairs;
	}

	/**
	 * Decodes the image file, sub-sampled by a power of two while both sides stay at least
	 * requiredSize pixels. A 3000 x 2000 picture with 800 gives a sample size of 2 (1500 x 1000).
	 * Returns null when the file cannot be decoded.
	 */
	public static Bitmap decodeFile(File file, int requiredSize) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

		int width = bounds.outWidth;
		int height = bounds.outHeight;
		int scale = 1;
		while (width / 2 >= requiredSize && height / 2 >= requiredSize) {
			width /= 2;
			height /= 2;
			scale *= 2;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/**
	 * Decodes the whole stream at full size; null when it is not an image.
	 */
	public static Bitmap decodeStream(InputStream stream) {
		return BitmapFactory.decodeStream(stream);
	}


	/**
	 * True for an address such as "name@domain.fr"; false for null.
	 */
	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * MD5 of the UTF-8 bytes of text, as 32 lower-case hexadecimal characters.
	 */
	public static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16));
				hex.append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Shows message in a dialog closed by an OK button.
	 */
	public static void showAlert(Context context, String message) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/**
	 * Shows a dialog with a title and a message, closed by an OK button.
	 */
	public static void showAlert(Context context, int title, int message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/**
	 * Shows a dialog with a title, an icon and a message, closed by an OK button.
	 */
	public static void showAlert(Context context, int title, String message, int icon) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setIcon(icon)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/**
	 * Same as {@link #showAlert(Context, int, String, int)} with a message resource.
	 */
	public static void showAlert(Context context, int title, int message, int icon) {
		showAlert(context, title, context.getString(message), icon);
	}

	/** Distance in metres between two map points. */
	public static int distanceBetween(GeoPoint a, GeoPoint b) {
		float[] results = new float[1];
		Location.distanceBetween(a.getLatitudeE6() / 1E6, a.getLongitudeE6() / 1E6,
				b.getLatitudeE6() / 1E6, b.getLongitudeE6() / 1E6, results);
		return (int) results[0];
	}

	/**
	 * The exception's stack trace as printed by printStackTrace, causes included.
	 */
	public static String stackTraceToString(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
