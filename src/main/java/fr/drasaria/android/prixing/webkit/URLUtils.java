package fr.drasaria.android.prixing.webkit;

/**
 * URLs for content shown in WebViews.
 */
public class URLUtils {

	private static final String ASSETS_BASE_URL = "file:///android_asset/";

	/**
	 * The WebView URL of a file in the app's assets: "styles/android.css" gives
	 * "file:///android_asset/styles/android.css".
	 */
	public static String getAbsoluteAssetsUrl(String assetPath) {
		return ASSETS_BASE_URL + assetPath;
	}
}
