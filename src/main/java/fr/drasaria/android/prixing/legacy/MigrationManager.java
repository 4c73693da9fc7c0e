/*
 * Process-wide singleton that decides whether the legacy data migration must run, enqueues
 * MigrationService when it does, and stores completion flags in the default shared preferences.
 * The flags survive restarts. The Idle/InProgress state lives only in this instance's memory and
 * starts as Idle in each new process. The service reaches this same instance through get and sets
 * the overall flag once it has finished or has found no legacy database.
 */
package fr.drasaria.android.prixing.legacy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MigrationManager {

    public enum MigrationState {
        Idle,
        InProgress
    }

    private static final String PREFS_MIGRATION_PRODUCTS = "prefs:migration:products";
    private static final String PREFS_MIGRATION_EANS = "prefs:migration:eans";
    private static final String PREFS_MIGRATION_SUCCESSFULL = "prefs:migration:successfull";

    private static MigrationManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;

    private MigrationState mMigrationState;

    private MigrationManager(Context context) {
        // The application context is kept so the process-wide singleton does not hold on to an
        // activity or service.
        mContext = context.getApplicationContext();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        setMigrationState(MigrationState.Idle);
    }

    public static synchronized MigrationManager get(Context context) {
        if (sInstance == null) {
            sInstance = new MigrationManager(context);
        }
        return sInstance;
    }

    public void startMigration() {
        startMigration(false);
    }

    /**
     * With forceRestart false, the job is enqueued only until the overall success flag is written;
     * true enqueues it even after a completed run.
     */
    public void startMigration(boolean forceRestart) {
        if (forceRestart || !isMigrationFullySuccessfull()) {
            Intent i = new Intent(mContext, MigrationService.class);
            MigrationService.enqueueWork(mContext, i);
            // The state is switched only after the job has been handed to the service.
            setMigrationState(MigrationState.InProgress);
        }
    }

    private void setMigrationState(MigrationState state) {
        mMigrationState = state;
    }

    public MigrationState getMigrationState() {
        return mMigrationState;
    }

    public boolean isMigrationFullySuccessfull() {
        return mPreferences.getBoolean(PREFS_MIGRATION_SUCCESSFULL, false);
    }

    public boolean isProductsMigrationSuccessfull() {
        return mPreferences.getBoolean(PREFS_MIGRATION_PRODUCTS, false);
    }

    public boolean isEansMigrationSuccessfull() {
        return mPreferences.getBoolean(PREFS_MIGRATION_EANS, false);
    }

    public void setMigrationSuccessfull() {
        // commit writes synchronously, so the flag is on disk before the service goes on or
        // returns.
        mPreferences.edit()
                .putBoolean(PREFS_MIGRATION_SUCCESSFULL, true)
                .commit();
    }

    public void setProductsMigrationSuccessfull() {
        mPreferences.edit()
                .putBoolean(PREFS_MIGRATION_PRODUCTS, true)
                .commit();
    }

    public void setEansMigrationSuccessfull() {
        mPreferences.edit()
                .putBoolean(PREFS_MIGRATION_EANS, true)
                .commit();
    }

}
