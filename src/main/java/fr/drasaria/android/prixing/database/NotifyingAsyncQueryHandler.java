package fr.drasaria.android.prixing.database;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

/**
 * Holds the listener weakly, so a pending operation does not keep its owner alive. Callers must
 * keep their own strong reference, or results are dropped silently.
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {

    private WeakReference<AsyncQueryListener> mListener;

    public NotifyingAsyncQueryHandler(ContentResolver contentResolver) {
        super(contentResolver);
    }

    /**
     * Create a new AsyncQueryHandler and set the listener to be called after
     * any of the start actions are called.
     *
     * @param contentResolver
     *            Resolver to be used for the given queries.
     * @param listener
     *            Listener to call when the action completes.
     */
    public NotifyingAsyncQueryHandler(ContentResolver contentResolver,
            AsyncQueryListener listener) {
        super(contentResolver);
        setQueryListener(listener);
    }

    /**
     * Set listener to be called after any of the start actions are called.
     *
     * @param listener
     *            Listener to call when the action completes.
     */
    public void setQueryListener(AsyncQueryListener listener) {
        // Replaces any earlier listener. One handler notifies only one listener.
        mListener = new WeakReference<AsyncQueryListener>(listener);
    }

    /**
     * Clear the listener
     */
    public void clearQueryListener() {
        // Results finishing after this call are dropped, and query cursors are closed here.
        mListener = null;
    }

    /**
     * Begin an asynchronous query with the given arguments. When finished,
     * {@link AsyncQueryListener} is called if the caller supplied it in
     * {@link #setQueryListener(AsyncQueryListener)}.
     *
     * @param contentUri
     *            The URI whose content provider will handle the query.
     * @param projection
     *            List of columns to return.
     */
    public void startQuery(Uri contentUri, String[] projection) {
        // Overloads without a token use -1 and a null cookie. Listeners cannot tell those
        // operations apart by token.
        startQuery(-1, null, contentUri, projection, null, null, null);
    }

    /**
     * Begin an asynchronous query with the given arguments. When finished,
     * {@link AsyncQueryListener} is called if the caller supplied it in
     * {@link #setQueryListener(AsyncQueryListener)}.
     *
     * @param queryToken
     *            The token to identify the query, passed in from
     *            {@link #startQuery(int, Object, Uri, String[], String, String[], String)}.
     * @param contentUri
     *            The URI whose content provider will handle the query.
     * @param projection
     *            List of columns to return.
     */
    public void startQuery(int queryToken, Uri contentUri, String[] projection) {
        startQuery(queryToken, null, contentUri, projection, null, null, null);
    }

    /**
     * Begin an asynchronous query with the given arguments. When finished,
     * {@link AsyncQueryListener} is called if the caller supplied it in
     * {@link #setQueryListener(AsyncQueryListener)}.
     *
     * @param contentUri
     *            The URI whose content provider will handle the query.
     * @param projection
     *            List of columns to return.
     * @param orderBy
     *            How to order the rows, formatted as an SQL ORDER BY clause
     *            (excluding the ORDER BY itself).
     */
    public void startQuery(Uri contentUri, String[] projection, String orderBy) {
        startQuery(-1, null, contentUri, projection, null, null, orderBy);
    }

    /**
     * Begin an asynchronous query with the given arguments. When finished,
     * {@link AsyncQueryListener} is called if the caller supplied it in
     * {@link #setQueryListener(AsyncQueryListener)}.
     *
     * @param contentUri
     *            The URI whose content provider will handle the query.
     * @param projection
     *            List of columns to return.
     * @param selection
     *            The SQL WHERE clause (excluding the WHERE itself).
     * @param selectionArgs
     *            The list of arguments to insert into the WHERE clause.
     * @param orderBy
     *            How to order the rows, formatted as an SQL ORDER BY clause
     *            (excluding the ORDER BY itself).
     */
    public void startQuery(Uri contentUri, String[] projection, String selection,
            String[] selectionArgs, String orderBy) {
        startQuery(-1, null, contentUri, projection, selection, selectionArgs, orderBy);
    }

    /**
     * Begin an asynchronous query with the given arguments. When finished,
     * {@link AsyncQueryListener} is called if the caller supplied it in
     * {@link #setQueryListener(AsyncQueryListener)}.
     *
     * @param queryToken
     *            The token to identify the query, passed in from
     *            {@link #startQuery(int, Object, Uri, String[], String, String[], String)}.
     * @param contentUri
     *            The URI whose content provider will handle the query.
     * @param projection
     *            List of columns to return.
     * @param selection
     *            The SQL WHERE clause (excluding the WHERE itself).
     * @param selectionArgs
     *            The list of arguments to insert into the WHERE clause.
     * @param orderBy
     *            How to order the rows, formatted as an SQL ORDER BY clause
     *            (excluding the ORDER BY itself).
     */
    public void startQuery(int queryToken, Uri contentUri, String[] projection, String selection,
            String[] selectionArgs, String orderBy) {
        startQuery(queryToken, null, contentUri, projection, selection, selectionArgs, orderBy);
    }

    /**
     * Begin an asynchronous update with the given arguments. When finished,
     * AsyncQueryListener is called if the caller supplied it in the
     * constructor.
     *
     * @param token
     *            An identifier for the operation that completes with this
     *            listener call.
     * @param uri
     *            The URI whose content provider will handle the update.
     * @param values
     *            New values to replace the oldvalues, identified by the binding
     *            the where clause.
     */
    public void startUpdate(int token, Uri uri, ContentValues values) {
        startUpdate(token, null, uri, values, null, null);
    }

    /**
     * Begin an asynchronous update with the given arguments. When finished,
     * AsyncQueryListener is called if the caller supplied it in the
     * constructor.
     *
     * @param uri
     *            The URI whose content provider will handle the update.
     * @param values
     *            New values to replace the oldvalues, identified by the binding
     *            the where clause.
     */
    public void startUpdate(Uri uri, ContentValues values) {
        startUpdate(-1, null, uri, values, null, null);
    }

    /**
     * Begin an asynchronous update with the given arguments. When finished,
     * AsyncQueryListener is called if the caller supplied it in the
     * constructor.
     *
     * @param uri
     *            The URI whose content provider will handle the update.
     * @param values
     *            New values to replace the oldvalues, identified by the binding
     *            the where clause.
     * @param whereClause
     *            The SQL WHERE clause, excluding the WHERE itself.
     * @param selectionArgs
     *            The list of arguments to insert into the WHERE clause.
     */
    public void startUpdate(Uri uri, ContentValues values, String whereClause,
            String[] selectionArgs) {
        startUpdate(-1, null, uri, values, whereClause, selectionArgs);
    }

    /**
     * Begin an asynchronous insert with the given arguments. When finished,
     * AsyncQueryListener is called if the caller supplied it in the
     * constructor.
     *
     * @param uri
     *            The URI whose content provider will handle the insert.
     * @param values
     *            Values for the new row.
     */
    public void startInsert(Uri uri, ContentValues values) {
        startInsert(-1, null, uri, values);
    }

    /**
     * Begin an asynchronous deletion with the given arguments. When finished,
     * AsyncQueryListener is called if the caller supplied it in the
     * constructor.
     *
     * @param uri
     *            The URI whose content provider will handle the delete.
     */
    public void startDelete(Uri uri) {
        startDelete(-1, null, uri, null, null);
    }

    /**
     * Begin an asynchronous deletion with the given arguments. When finished,
     * AsyncQueryListener is called if the caller supplied it in the
     * constructor.
     *
     * @param uri
     *            The URI whose content provider will handle the delete.
     * @param whereClause
     *            The SQL WHERE clause, excluding the WHERE itself.
     * @param selectionArgs
     *            The list of arguments to insert into the WHERE clause.
     */
    public void startDelete(Uri uri, String whereClause, String[] selectionArgs) {
        startDelete(-1, null, uri, whereClause, selectionArgs);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Read once into a local, so the referent cannot be collected between the null check and
        // the call.
        AsyncQueryListener mListener = this.mListener == null ? null : this.mListener.get();
        if (mListener != null) {
            // The listener now owns the cursor and must close it.
            mListener.onQueryComplete(token, cookie, cursor);
        } else if (cursor != null) {
            // Nobody else receives this cursor, so it is closed here to avoid a leak.
            cursor.close();
        }
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        AsyncQueryListener mListener = this.mListener == null ? null : this.mListener.get();
        if (mListener != null) {
            // With no listener, the update, delete and insert results are simply discarded.
            mListener.onUpdateComplete(token, cookie, result);
        }
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        AsyncQueryListener mListener = this.mListener == null ? null : this.mListener.get();
        if (mListener != null) {
            mListener.onDeleteComplete(token, cookie, result);
        }
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        AsyncQueryListener mListener = this.mListener == null ? null : this.mListener.get();
        if (mListener != null) {
            mListener.onInsertComplete(token, cookie, uri);
        }
    }

    /**
     * All four callbacks arrive through the handler, on the thread that created it.
     */
    public interface AsyncQueryListener {
        void onQueryComplete(int token, Object cookie, Cursor cursor);
        void onDeleteComplete(int token, Object cookie, int result);
        void onInsertComplete(int token, Object cookie, Uri uri);
        void onUpdateComplete(int token, Object cookie, int result);
    }
}
