package fr.drasaria.android.prixing.widget;

import android.database.Cursor;

/**
 * Class made to check if a header is necessary in a list depending a certain
 * value.
 * 
 * @param <T>
 *            The type of the class used to get the header
 */
public class HeaderChecker<T> {
	/**
	 * Cursor
	 */
	private Cursor mCursor;
	/**
	 * Allow to pass methods to use with a callback
	 */
	private HeaderCheckerCallback<T> mHeaderCheckerCallback;

	/**
	 * Constructor with cursor param
	 * 
	 * @param cursor
	 */
	public HeaderChecker(Cursor cursor) {
		this(cursor, null);
	}
	
	/**
	 * Constructor with cursor and HeaderCheckerCallback params
	 * 
	 * @param cursor
	 * @param headerCheckerCallback
	 */
	public HeaderChecker(Cursor cursor, HeaderCheckerCallback<T> headerCheckerCallback) {
		mCursor = cursor;
		mHeaderCheckerCallback = headerCheckerCallback;
	}
	
	/**
	 * Setter cursor
	 * 
	 * @param cursor
	 */
	public void setCursor(Cursor cursor) {
		mCursor = cursor;
	}

	/**
	 * Setter HeaderCheckerCallback
	 * 
	 * @param headerCheckerCallback
	 */
	public void setHeaderCheckerCallback(HeaderCheckerCallback<T> headerCheckerCallback) {
		mHeaderCheckerCallback = headerCheckerCallback;
	}

	/**
	 * Indicate if a header is necessary at the current cursor position
	 */
	public boolean isHeaderNecessary() {
		return isHeaderNecessary(internalGetValue());
	}
	
	/**
	 * Indicate if a header is necessary at the current cursor position
	 * 
	 * @param value
	 */
	public boolean isHeaderNecessary(T value) {
		// Null cursor means no headers at all.
		if (mCursor == null) {
			return false; // No if no cursor
		}
		final int pos = mCursor.getPosition();
		boolean necessary = true;
		// Compares with the previous row, then moves the cursor back. Example: values 5, 5, 7 give
		// headers on rows 0 and 2.
		if (pos != 0) { // always needed on the first line
			mCursor.moveToPosition(pos - 1);
			T lastValue = internalGetValue();
			// A callback takes precedence over the overridable methods here.
			necessary = mHeaderCheckerCallback != null ? !mHeaderCheckerCallback.areValuesEquals(value, lastValue)
					: !areValuesEquals(value, lastValue);
			mCursor.moveToPosition(pos);
		}
		

		return necessary;
	}

	/**
	 * Indicate if a header is necessary at the current cursor position With an
	 * int as value.
	 * 
	 * @param cursor
	 * @param index
	 */
	public static boolean isHeaderNecessaryFromInt(Cursor cursor, int index) {
		// Reads the value from the cursor before any null check, so the cursor must not be null
		// here.
		return isHeaderNecessaryFromInt(cursor, index, cursor.getInt(index));
	}

	/**
	 * Indicate if a header is necessary at the current cursor position With an
	 * int as value.
	 * 
	 * @param cursor
	 * @param index
	 * @param value
	 */
	public static boolean isHeaderNecessaryFromInt(Cursor cursor, int index, int value) {
		if (cursor == null) {
			return false; // No if no cursor
		}
		final int pos = cursor.getPosition();
		boolean necessary = true;
		if (pos != 0) { // always needed on the first line
			cursor.moveToPosition(pos - 1);
			necessary = cursor.getInt(index) != value;
			cursor.moveToPosition(pos);
		}

		return necessary;
	}
	
	/**
	 * Internal get the value from current position of the cursor
	 */
	private T internalGetValue() {
		// Reads from the row the cursor is currently on.
		return mHeaderCheckerCallback != null ? mHeaderCheckerCallback.getValue(mCursor) : getValue(mCursor);
	}
	
	/**
	 * Indicate if 2 values are equals.
	 *
	 * @param value1
	 *            First value
	 * @param value2
	 *            Second value
	 * @return true if the values are equal, false if not
	 */
	public boolean areValuesEquals(T value1, T value2) {
		// Without an override or callback, values never match, so every row gets a header.
		return false;
	}

	/**
	 * Get a value from a cursor
	 * 
	 * @param cursor
	 *            The cursor
	 * @return The T value
	 */
	public T getValue(Cursor cursor) {
		return null;
	}

	/**
	 * Interface to override methods from outside
	 * 
	 * @param <T>
	 */
	public interface HeaderCheckerCallback<T> {
		/**
		 * Indicate if 2 values are equals.
		 *
		 * @param value1
		 *            First value
		 * @param value2
		 *            Second value
		 * @return true if the values are equal, false if not
		 */
		public boolean areValuesEquals(T value1, T value2);

		/**
		 * Get a value from a cursor
		 * 
		 * @param cursor
		 *            The cursor
		 * @return The T value
		 */
		public T getValue(Cursor cursor);
	}

}
