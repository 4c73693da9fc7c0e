package fr.drasaria.android.prixing.model;

public class BaseModel {

	public static final long INVALID_ID = 0;

	/**
	 * Check if the id is valid
	 * 
	 * @param id
	 * @return true if id is valid, false otherwise
	 */
	public static boolean isValidId(long id) {
		// Zero and negative ids are invalid; only positive ids pass.
		return id > INVALID_ID;
	}

}
