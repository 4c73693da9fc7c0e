/*
 * Lists the table names in a schema and the attached databases of an open SQLite database, and
 * deletes a database file together with its side files. The list operations go through an
 * implementation chosen once by platform level in a static block. From Honeycomb the framework's
 * getAttachedDbs is used, while table listing runs the sqlite_master query on every level because
 * the Honeycomb class inherits it. deleteDatabase is a standalone file helper.
 */
package fr.drasaria.android.prixing.database;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Pair;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public final class SQLiteDatabaseCompat {
    private SQLiteDatabaseCompat() {

    }

    private interface SQLiteDatabaseCompatImpl {

        List<String> getTableNames(SQLiteDatabase database, String schema);

        List<Pair<String, String>> getAttachedDbs(SQLiteDatabase database);
    }

    /**
     * Set once in the static initializer below and not reassigned.
     */
    private static SQLiteDatabaseCompatImpl IMPL;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            IMPL = new HoneycombSQLiteDatabaseCompatImpl();
        } else {
            IMPL = new BaseSQLiteDatabaseCompatImpl();
        }
    }

    public static List<String> getTableNames(SQLiteDatabase database, String schema) {
        return IMPL.getTableNames(database, schema);
    }

    public static List<Pair<String, String>> getAttachedDbs(SQLiteDatabase database) {
        return IMPL.getAttachedDbs(database);
    }

    /**
     * Overrides only getAttachedDbs; getTableNames comes from the base class.
     */
    private static class HoneycombSQLiteDatabaseCompatImpl extends BaseSQLiteDatabaseCompatImpl {

        @TargetApi(11)
        public List<Pair<String, String>> getAttachedDbs(SQLiteDatabase database) {
            return database.getAttachedDbs();
        }

    }

    private static class BaseSQLiteDatabaseCompatImpl implements SQLiteDatabaseCompatImpl {

        /**
         * Returns null for a closed database. Otherwise it returns the user table names in the
         * given schema, such as main or an attach alias like assets, leaving out sqlite_ and
         * android_ tables.
         */
        public List<String> getTableNames(SQLiteDatabase database, String schema) {
            if (!database.isOpen()) {
                return null;
            }

            Cursor c = null;
            ArrayList<String> result = new ArrayList<String>();
            try {
                StringBuilder query = new StringBuilder();
                query.append("SELECT tbl_name FROM ");
                // The schema name goes into the SQL unquoted, so it must be a plain schema
                // identifier.
                query.append(schema);
                query.append(".sqlite_master");
                query.append(" WHERE (tbl_name NOT LIKE 'sqlite_%') AND (tbl_name NOT LIKE 'android_%') AND (type='table')");
                c = database.rawQuery(query.toString(), null);

                while (c.moveToNext()) {
                    result.add(c.getString(0));
                }

            } finally {
                CursorUtils.closeQuietly(c);
            }

            return result;

        }

        public List<Pair<String, String>> getAttachedDbs(SQLiteDatabase database) {
            if (!database.isOpen()) {
                return null;
            }

            List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
            Cursor cursor = null;

            try {
                cursor = database.rawQuery("PRAGMA database_list", null);

                while (cursor.moveToNext()) {
                    list.add(new Pair<String, String>(cursor.getString(1), cursor.getString(2)));
                }

            } finally {
                CursorUtils.closeQuietly(cursor);
            }

            return list;
        }

    }

    /**
     * Returns true when at least one of the files was removed, so false means none existed or none
     * could be deleted; a null file throws IllegalArgumentException.
     */
    public static boolean deleteDatabase(File file) {
        if (file == null) {
            throw new IllegalArgumentException("file must not be null");
        }

        boolean deleted = false;
        // The |= operator does not short-circuit, so every delete is attempted whatever the
        // earlier ones returned.
        deleted |= file.delete();
        deleted |= new File(file.getPath() + "-journal").delete();
        deleted |= new File(file.getPath() + "-shm").delete();
        deleted |= new File(file.getPath() + "-wal").delete();

        File dir = file.getParentFile();
        if (dir != null) {
            // Master journal files are named after the database plus -mj and a suffix, so they are
            // matched by prefix in the same directory.
            final String prefix = file.getName() + "-mj";
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File candidate) {
                    return candidate.getName().startsWith(prefix);
                }
            });
            // listFiles returns null when the directory can't be read; that case is treated as no
            // files.
            for (File masterJournal : files != null ? files : new File[0]) {
                deleted |= masterJournal.delete();
            }
        }
        return deleted;
    }

}
