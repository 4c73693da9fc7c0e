package fr.drasaria;

/**
 * Define lists of permissions used in the app.
 * 
 */
public final class Manifest {
	
	/**
	 * Permission required to receive C2DM messages.
	 */
	public static final class permission {
		/**
		 * Full permission name; must match the declaration in the app manifest.
		 */
		public static final String C2D_MESSAGE = "fr.drasaria.beamy.permission.C2D_MESSAGE";
	}
}
