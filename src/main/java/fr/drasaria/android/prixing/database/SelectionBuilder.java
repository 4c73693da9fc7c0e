package fr.drasaria.android.prixing.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Builds the table and WHERE part of a query step by step. Each where() clause is wrapped in
 * parentheses and joined to the previous ones with AND; its arguments are appended in the same
 * order, so they line up with the '?' placeholders.
 */
public class SelectionBuilder {
    private String mTable = null;
    private final StringBuilder mSelection = new StringBuilder();
    private final ArrayList<String> mSelectionArgs = new ArrayList<String>();

    /**
     * Sets the table, which may be a join expression such as "A LEFT OUTER JOIN B ON ...".
     */
    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * Adds a clause with its arguments. An empty selection adds nothing, and its arguments are
     * ignored. For example where("_id = ?", "4") then where("deleted = 0") gives
     * "(_id = ?) AND (deleted = 0)" with the argument "4".
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                mSelectionArgs.add(arg);
            }
        }
        return this;
    }

    /**
     * The joined clauses, or null when there are none (no WHERE at all).
     */
    private String getSelection() {
        return mSelection.length() > 0 ? mSelection.toString() : null;
    }

    private String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }

    /**
     * Runs the query with the accumulated selection, without grouping or limit.
     */
    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return query(db, columns, null, null, orderBy, null);
    }

    /**
     * Runs the query with the accumulated selection. A null columns array selects every column.
     */
    public Cursor query(SQLiteDatabase db, String[] columns, String groupBy, String having, String orderBy,
            String limit) {
        return db.query(mTable, columns, getSelection(), getSelectionArgs(), groupBy, having, orderBy, limit);
    }

    /**
     * The SELECT statement this builder would run, with '?' placeholders left in place for the
     * caller's own rawQuery. It ends with the WHERE clause when one was added, so more conditions
     * can be appended with " AND ...".
     */
    public String queryToSql(String[] columns) {
        return queryToSql(columns, null);
    }

    /**
     * Same as {@link #queryToSql(String[])} followed by GROUP BY groupBy when it is not empty.
     */
    public String queryToSql(String[] columns, String groupBy) {
        return SQLiteQueryBuilder.buildQueryString(false, mTable, columns, getSelection(), groupBy, null, null, null);
    }

    /**
     * Updates the selected rows and returns how many changed.
     */
    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    /**
     * Deletes the selected rows (every row without a clause) and returns how many went.
     */
    public int delete(SQLiteDatabase db) {
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }
}
