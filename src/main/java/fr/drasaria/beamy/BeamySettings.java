package fr.drasaria.beamy;

/**
 * Fixed settings shared by the login screens and the image types.
 */
public class BeamySettings {

	/**
	 * Read permissions asked when a user connects with Facebook; the email identifies the
	 * account on the server.
	 */
	public static final String[] FACEBOOK_PERMISSIONS = new String[] { "email" };

	/**
	 * Base of the product image URLs. Images of a source live under img/p/{source}/.
	 */
	private static final String IMAGE_BASE_URL = "http://www.shopscan.example/img/p/";

	/**
	 * URL of the product image for an EAN, a size code ("S", "L") and a source, e.g.
	 * buildImageUrl("3017620422003", "L", 1) gives ".../img/p/1/3017620422003_L.jpg".
	 * Image.extractSource reads the source back from the "/img/p/{source}/" segment.
	 */
	public static String buildImageUrl(String ean, String size, int source) {
		return IMAGE_BASE_URL + source + "/" + ean + "_" + size + ".jpg";
	}
}
