/*
 * Looks up the local id of the loyalty card stored for a chain id by querying the FidelityCards
 * provider URI.
 */
package fr.drasaria.android.prixing.model;

import android.content.Context;
import android.database.Cursor;

import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.provider.PrixingContract;

public class FidelityCard extends BaseModel {
	
	public static final String TYPE_NAME = "Fidcard";

	public interface Query {
		String[] PROJECTION = new String[] {
			"_id"
		};
		int ID = 0;
		String SELECTION_CHAIN_ID = "chain_id=?";
	}
		
	/**
	 * Takes the id from the first matching row only. It returns 0 when nothing matches, the same
	 * value as INVALID_ID.
	 */
	public static long getFidelityCardId(long chainId, Context context) {
		Cursor cursor = context.getContentResolver().query(PrixingContract.FidelityCards.CONTENT_URI, Query.PROJECTION, Query.SELECTION_CHAIN_ID, new String[] { String.valueOf(chainId) }, null);
		long id = 0;
		if (CursorUtils.moveToFirst(cursor)) {
			id = cursor.getLong(Query.ID);
		}
		CursorUtils.closeQuietly(cursor);
		return id;
	}
}
