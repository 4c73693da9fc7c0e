/*
 * Opens a main SQLite database and, on every open, attaches a second database file under the
 * schema alias assets. That file is rebuilt from chunked asset files when its stored version is
 * lower than the version given to the constructor. onOpen caches the attached file's path and
 * version in a private preferences file, and updateAttachedDatabase uses the cached path to
 * detach, delete, replace and re-attach the file. It calls getWritableDatabase first, which runs
 * onOpen on a first open, so the path is cached before it is read. Subclasses get onAttach as a
 * hook after the attach in onOpen.
 */
package fr.drasaria.android.prixing.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;

public abstract class AttachedSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String       LOG_TAG                  = "AttachedSQLiteOpenHelper";

    /**
     * Chunk copy buffer: 16 * 1024 = 16384 bytes per read.
     */
    private static final int          IO_BUFFER_SIZE           = 16 * 1024;

    private static final String       PREFS                    = "prefsAttachedDatabase";

    // This is the key to access the version of the asset database in a
    // preference file
    private static final String       PREFS_ATTACHED_VERSION   = "prefs:attachedVersion";
    /**
     * Absolute path of the attached file as reported by SQLite; updateAttachedDatabase reads it
     * back.
     */
    private static final String       PREFS_ATTACHED_PATH      = "prefs:attachedPath";

    private final String              mAttachedDbName;
    /**
     * Asset directory listed for chunk files; only entries whose name starts with mAttachedDbName
     * are copied from it.
     */
    private final String              mAttachedDbChunksPath;
    /**
     * Version the bundled chunks stand for; onOpen rebuilds the attached file when its stored
     * version is below this.
     */
    private final int                 mAttachedDbNewVersion;
    private final Context             mContext;
    private SharedPreferences         mPrefs;

    public AttachedSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version, String attachedDbName, String attachedDbResPath, int attachedDbVersion) {
        super(context, name, factory, version);

        mContext = context;
        mAttachedDbName = attachedDbName;
        mAttachedDbChunksPath = attachedDbResPath;
        mAttachedDbNewVersion = attachedDbVersion;

        mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the version cached by onOpen, or -1 if onOpen has never run; updateAttachedDatabase
     * does not refresh this value.
     */
    public int getAttachedDbVersion() {
        return mPrefs.getInt(PREFS_ATTACHED_VERSION, -1);
    }

    /**
     * Hook for subclasses, called right after onOpen attaches the assets schema; empty by default
     * and not called by updateAttachedDatabase.
     */
    public void onAttach(SQLiteDatabase db) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // We first load the attached database
        SQLiteDatabase sqLiteDatabase = mContext.openOrCreateDatabase(mAttachedDbName,
                Context.MODE_PRIVATE, null);
        // A missing file is created with version 0, so a first run takes the copy branch below
        // whenever the bundled version is positive.
        String attachedDatabasePath = sqLiteDatabase.getPath();
        int attachedDatabaseVersion = sqLiteDatabase.getVersion();

        // We save the value in the prefs
        SharedPreferences.Editor editor = mPrefs.edit();
        // Cached before any copy, so the path is known to updateAttachedDatabase even if the copy
        // below fails.
        editor.putInt(PREFS_ATTACHED_VERSION, attachedDatabaseVersion);
        editor.putString(PREFS_ATTACHED_PATH, attachedDatabasePath);
        editor.commit();

        // Closed before the chunk copy may overwrite the file and it is reopened below.
        sqLiteDatabase.close();

        // We then check that the version match the one in the asset file
        if (attachedDatabaseVersion != mAttachedDbNewVersion
                && attachedDatabaseVersion < mAttachedDbNewVersion
                && copyBundledDatabaseToDisk(attachedDatabasePath)) {
            System.currentTimeMillis();

            // Reached only when the stored version is lower than the bundled one and the copy
            // succeeded. For example, stored 0 and bundled 3 rebuild the file and stamp version 3.
            // A failed copy leaves the stored version unchanged, so the next open retries.
            SQLiteDatabase db2 = SQLiteDatabase.openDatabase(attachedDatabasePath, null,
                    SQLiteDatabase.OPEN_READWRITE);
            db2.setVersion(mAttachedDbNewVersion);

            SharedPreferences.Editor editor2 = mPrefs.edit();
            // Keeps the cache in step with the stamped version so getAttachedDbVersion reflects
            // the rebuild.
            editor2.putInt(PREFS_ATTACHED_VERSION, mAttachedDbNewVersion);
            editor2.putString(PREFS_ATTACHED_PATH, db2.getPath());
            editor2.commit();

            db2.close();
        }

        // and attach it!
        StringBuilder attachedDbString = new StringBuilder();
        // The alias assets is the name updateAttachedDatabase later detaches.
        attachedDbString.append("ATTACH DATABASE '");
        attachedDbString.append(attachedDatabasePath);
        attachedDbString.append("'");
        attachedDbString.append(" AS assets");
        db.execSQL(attachedDbString.toString());

        // Runs after the attach so subclass code can already refer to assets tables.
        onAttach(db);
    }

    public void updateAttachedDatabase(String pathToAttachedDbFile, int newAttachedDbVersion) {
        SQLiteDatabase db = this.getWritableDatabase();
        String attachedDatabasePath = getAttachedDbPath();

        // Detach & delete the current assets db
        final String detachAssetsDatabase = "DETACH DATABASE assets";
        // Detaching first releases the file so it can be deleted and rewritten below.
        db.execSQL(detachAssetsDatabase);

        // Removes the file together with its -journal, -shm, -wal and -mj side files.
        SQLiteDatabaseCompat.deleteDatabase(new File(attachedDatabasePath));

        // Copy the downloaded database; if that fails, rebuild the bundled one (or leave version 0
        // so that the next open rebuilds it)
        if (!copyDownloadedDatabaseToDisk(pathToAttachedDbFile, attachedDatabasePath)) {
            newAttachedDbVersion = copyBundledDatabaseToDisk(attachedDatabasePath) ? mAttachedDbNewVersion : 0;
        }

        // Set the new version for this database
        SQLiteDatabase db2 = mContext.openOrCreateDatabase(mAttachedDbName, Context.MODE_PRIVATE,
                null);
        // The version is written into the file only; the preference cache keeps the old value
        // until the next onOpen reads it back.
        db2.setVersion(newAttachedDbVersion);
        db2.close();

        // Finally attach again
        StringBuilder attachedDbString = new StringBuilder();
        // Re-attached under the same alias, without calling onAttach.
        attachedDbString.append("ATTACH DATABASE '");
        attachedDbString.append(attachedDatabasePath);
        attachedDbString.append("'");
        attachedDbString.append(" AS assets");
        db.execSQL(attachedDbString.toString());
    }

    private String getAttachedDbPath() {
        return mPrefs.getString(PREFS_ATTACHED_PATH, null);
    }

    /**
     * Logs each attached schema as name -> file path; a null list from SQLiteDatabaseCompat
     * (closed database) logs just the empty brackets.
     */
    private void logAttachedDbs(SQLiteDatabase database) {
        List<Pair<String, String>> attachedDbs = null;

        attachedDbs = SQLiteDatabaseCompat.getAttachedDbs(database);

        Log.i(LOG_TAG, "Attached databases: [");
        if (attachedDbs != null) {
            for (Pair<String, String> attachedDb : attachedDbs) {
                Log.i(LOG_TAG, "    " + attachedDb.first + " -> " + attachedDb.second);
            }
        }
        Log.i(LOG_TAG, "]");
    }

    /**
     * Copies the downloaded file byte for byte over the attached path and returns false on any
     * IOException, including a missing source; both streams are closed in every case.
     */
    private boolean copyDownloadedDatabaseToDisk(String pathToDownloadedFile, String attachedDbPath) {

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = new FileInputStream(pathToDownloadedFile);
            outputStream = new FileOutputStream(attachedDbPath);
            IOUtils.copy(inputStream, outputStream);
            return true;
        } catch (IOException e) {

            return false;

        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Rebuilds the attached file by concatenating, in numeric suffix order, every asset in
     * mAttachedDbChunksPath whose name starts with mAttachedDbName. Returns false if the directory
     * can't be listed or any read or write fails.
     */
    private boolean copyBundledDatabaseToDisk(String attachedDatabasePath) {

        InputStream inputStream = null;
        OutputStream outputStream = null;

        String[] files = null;
        try {
            files = mContext.getResources().getAssets().list(mAttachedDbChunksPath);
        } catch (IOException e) {
            return false;
        }

        // Sort the chunks by the numeric suffix after the last dot
        Arrays.sort(files, new Comparator<String>() {

            // Parses the text after the last dot as the chunk index: "name.3" gives 3, while a
            // name without a dot or with a non-numeric suffix gives -1 and sorts first.
            private int getIndexOfFile(String s) {
                try {
                    int index = s.lastIndexOf(".");
                    if (index == -1) {
                        return -1;
                    } else {
                        return Integer.parseInt(s.substring(index + 1, s.length()));
                    }
                } catch (Exception e) {
                    return -1;
                }
            }

            // Numeric order puts "x.10" after "x.9", which a plain string sort would reverse.
            public int compare(String a, String b) {
                int int_a = getIndexOfFile(a);
                int int_b = getIndexOfFile(b);

                if (int_a == int_b)
                    return 0;
                if (int_a < int_b)
                    return -1;
                else
                    return 1;
            }
        });

        try {
            // Opening the output truncates any existing file, so chunks are written from offset
            // zero.
            outputStream = new FileOutputStream(attachedDatabasePath);

            for (String file : files) {
                // Other assets in the same directory are skipped by this name prefix check.
                if (file != null && file.startsWith(mAttachedDbName)) {
                    inputStream = mContext.getResources().getAssets()
                            .open(mAttachedDbChunksPath + File.separator + file);
                    int read;
                    byte[] bufferTmp = new byte[IO_BUFFER_SIZE];
                    while ((read = inputStream.read(bufferTmp)) != -1) {
                        outputStream.write(bufferTmp, 0, read);
                    }
                    // Each chunk stream is closed before the next one opens; the finally block
                    // closes a stream left open by a failed read.
                    inputStream.close();
                }
            }
            outputStream.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }
}
