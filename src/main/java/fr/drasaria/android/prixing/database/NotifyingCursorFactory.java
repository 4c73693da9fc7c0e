/*
 * Creates SQLite cursors that count themselves while open and tell a listener when the count drops
 * back to zero. newCursor increments a shared counter under a lock and picks the SQLiteCursor
 * constructor that fits the platform level. Each cursor's close decrements the counter once
 * through closeCursor. A finalizer object inside each cursor closes a cursor that was garbage
 * collected while still open and prints the stack trace captured when it was created.
 */
package fr.drasaria.android.prixing.database;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.os.Build;

public class NotifyingCursorFactory implements SQLiteDatabase.CursorFactory {

    private final Object mLock = new Object();

    /**
     * Number of cursors from this factory not yet closed; guarded by mLock.
     */
    private int mCursorCount;

    /**
     * Invoked from closeCursor while mLock is held, on the thread that closed the last cursor.
     */
    private OnNotifyingCursorFactoryListener mOnNotifyingCursorFactoryListener;

    public void setOnNotifyingCursorFactoryListener(OnNotifyingCursorFactoryListener listener) {
        mOnNotifyingCursorFactoryListener = listener;
    }

    @Override
    public Cursor newCursor(SQLiteDatabase db,
            SQLiteCursorDriver masterQuery, String editTable,
            SQLiteQuery query) {
        synchronized (mLock) {
            mCursorCount++;
        }

        // The three-argument SQLiteCursor constructor is marked for Honeycomb (API 11), so older
        // levels use the one that also takes the database.
        if (Build.VERSION.SDK_INT < 11) {
            return new NotifyingCursor(db, masterQuery, editTable, query);
        } else {
            return new NotifyingCursor(masterQuery, editTable, query);
        }
    }

    /**
     * Decrements the count and fires onAllCursorsClosed on reaching 0; for example, two cursors
     * opened and then both closed fire it once, on the second close.
     */
    public void closeCursor(Cursor cursor) {
        synchronized (mLock) {
            mCursorCount--;
            if (mCursorCount == 0) {
                if (mOnNotifyingCursorFactoryListener != null) {
                    mOnNotifyingCursorFactoryListener.onAllCursorsClosed();
                }
            }
        }
    }

    private final class NotifyingCursor extends SQLiteCursor {

        private Exception mTraceException;

        /*
         * This is here to check whether neither cursor or cursor wrapper
         * linked to this cursor are garbage collected but not closed
         */
        private final Object mFinalizer = new Object() {
            // Only the enclosing cursor references this object, so its finalizer runs when that
            // cursor becomes unreachable.
            @Override
            protected void finalize() throws Throwable {
                try {
                    if (!isClosed()) {
                        close();
                        // Throwing the trace exception straight into the catch below prints where
                        // the leaked cursor was created.
                        throw mTraceException;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    super.finalize();
                }
            }
        };

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public NotifyingCursor(SQLiteCursorDriver driver, String editTable,
                SQLiteQuery query) {
            super(driver, editTable, query);
            initStackTrace();
        }

        public NotifyingCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
                String editTable, SQLiteQuery query) {
            super(db, driver, editTable, query);
            initStackTrace();
        }

        private void initStackTrace() {
            // Built in the constructor so its stack trace records the code that opened the cursor.
            mTraceException = new Exception("Cursor should be closed already");
        }

        @Override
        public void close() {
            // Read before super.close, which would make isClosed return true.
            boolean wasClosed = isClosed();
            super.close();
            // Only the first close decrements the shared count.
            if (!wasClosed) {
                closeCursor(this);
            }
        }
    }

    public interface OnNotifyingCursorFactoryListener {
        void onAllCursorsClosed();
    }

}
