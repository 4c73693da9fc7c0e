package fr.drasaria.android.prixing.model;

import android.database.Cursor;

import java.util.UUID;

/**
 * Base of the models kept in step with the server: List, ListItem and GenericItem. Each synced
 * field has a *_changed column that holds 1 after a local edit, 2 once the field went out in a
 * sync payload, and 0 once the server value is applied. isValidId comes from BaseModel.
 */
public abstract class SyncableModel extends BaseModel {

	/**
	 * A random UUID in its 36-character text form, 8-4-4-4-12 hex digits. List.create replaces
	 * the first 8 characters for legacy lists.
	 */
	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * True only for a local edit not yet sent (flag 1). A field already sent (flag 2) no longer
	 * counts, so the server reply may overwrite it and reset the flag to 0.
	 */
	public static boolean hasChanged(Cursor cursor, int columnIndex) {
		return cursor.getInt(columnIndex) == 1;
	}
}
