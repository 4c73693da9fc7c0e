/*
 * Tracks a background data-file update as a persisted state machine. IDLE moves to DOWNLOADING
 * when startSyncIfNecessary launches SyncingService. The download callbacks then return it to
 * IDLE, or move it to WAITING with the new file's path and version. startAttachIfNecessary hands
 * that file to PrixingProvider and enters ATTACHING, and the attach callbacks return it to IDLE.
 * Each state, timestamp, path and version is committed to one private preferences file as it
 * changes and read back lazily, so progress outlives the process.
 */
package fr.drasaria.android.prixing.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import fr.drasaria.android.prixing.provider.PrixingProvider;

import java.util.Date;

public class SyncingManager {
	private static final String LOG_TAG = SyncingManager.class.getSimpleName();

	/**
	 * Twelve hours in milliseconds: 12 * 60 * 60 * 1000 = 43,200,000.
	 */
	private static final long SYNC_DELAY = 12 * 60 * 60 * 1000;

	private static final String PREFS = "prefs";
	private static final String PREFS_SYNC_STATE = "prefs:syncState";
	private static final String PREFS_LAST_SYNC = "prefs:lastSync";
	private static final String PREFS_FILE_PATH = "prefs:filePath";
	private static final String PREFS_FILE_VERSION = "prefs:fileVersion";

	private static SyncingManager sInstance;

	final private SharedPreferences mPrefs;
	final private Context mContext;

	private String mFilePath;
	/**
	 * Boxed so that null means not yet loaded from preferences; the getters fill these on first
	 * use and the setters keep them equal to what was committed.
	 */
	private Integer mFileVersion;
	
	private interface SyncState {
		int IDLE = 0;
		int DOWNLOADING = 1;
		int WAITING = 2;
		int ATTACHING = 3;
	}

	private Integer mSyncState;
	private Long mLastSync;

	private SyncingManager(Context context) {
		mContext = context.getApplicationContext();
		mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Lazily creates the single shared instance; later calls ignore their context argument.
	 */
	public static SyncingManager get(Context context) {
		if (sInstance == null)
			sInstance = new SyncingManager(context);
		return sInstance;
	}

	/**
	 * Launches the fetching service which downloads the latest data file,
	 * when idle and at least 12 hours have passed since the last completed
	 * download check.
	 */
	public void startSyncIfNecessary() {
		switch (getSyncState()) {
		case SyncState.IDLE:
			// getLastSync defaults to 0 when nothing is stored, so the first check starts a sync;
			// the state is set before enqueueing so a repeated call sees DOWNLOADING and does
			// nothing.
			if ((new Date().getTime() - getLastSync()) > SYNC_DELAY) { // its time to sync again !
				setSyncState(SyncState.DOWNLOADING);
				Intent intent = new Intent(mContext, SyncingService.class);
				SyncingService.enqueueWork(mContext, intent);
			}
			break;
		}
	}
	
	public void onDownloadSucceededWithNoNewVersion() {
		checkState(SyncState.DOWNLOADING, SyncState.IDLE);
		setSyncState(SyncState.IDLE);
		// Only a completed check moves the timestamp; onDownloadFailed leaves it unchanged, so the
		// next startSyncIfNecessary retries without waiting twelve hours.
		setLastSync(new Date().getTime());
	}

	public void onDownloadSucceedWithNewVersion(String mFilePath,
			int mFileVersion) {
		// Path and version are stored before the state changes, so a WAITING state read after a
		// restart finds them in preferences.
		setFilePath(mFilePath);
		setFileVersion(mFileVersion);
		checkState(SyncState.DOWNLOADING, SyncState.WAITING);
		setSyncState(SyncState.WAITING);
		setLastSync(new Date().getTime());
	}

	public void onDownloadFailed() {
		checkState(SyncState.DOWNLOADING, SyncState.IDLE);
		setSyncState(SyncState.IDLE);
	}

	/**
	 * After fetching the new data file trigger the attaching procedure.
	 */
	public void startAttachIfNecessary(PrixingProvider provider) {
		switch (getSyncState()) {
		case SyncState.WAITING:
			setSyncState(SyncState.ATTACHING);
			provider.startAttach(getFilePath(), getFileVersion());
			break;
		}
	}

	public void onAttachSucceed() {
		checkState(SyncState.ATTACHING, SyncState.IDLE);
		setSyncState(SyncState.IDLE);
	}

	public void onAttachFailed() {
		checkState(SyncState.ATTACHING, SyncState.IDLE);
		setSyncState(SyncState.IDLE);
	}

	private boolean checkState(int mustBeIs, int thenGotosTo) {
		if (getSyncState() != mustBeIs) {
			return false;
		}
		return true;
	}

	private int getSyncState() {
		if (mSyncState == null)
			mSyncState = mPrefs.getInt(PREFS_SYNC_STATE, SyncState.IDLE);
		return mSyncState;
	}

	private void setSyncState(int state) {
		mSyncState = state;
		mPrefs.edit().putInt(PREFS_SYNC_STATE, mSyncState).commit();
	}

	private long getLastSync() {
		if (mLastSync == null)
			mLastSync = mPrefs.getLong(PREFS_LAST_SYNC, 0);
		return mLastSync;
	}

	private void setLastSync(long lastSync) {
		mLastSync = lastSync;
		mPrefs.edit().putLong(PREFS_LAST_SYNC, lastSync).commit();
	}

	private String getFilePath() {
		if (mFilePath == null)
			mFilePath = mPrefs.getString(PREFS_FILE_PATH, null);
		return mFilePath;
	}

	private void setFilePath(String filePath) {
		mFilePath = filePath;
		mPrefs.edit().putString(PREFS_FILE_PATH, mFilePath).commit();
	}

	private int getFileVersion() {
		if (mFileVersion == null)
			mFileVersion = mPrefs.getInt(PREFS_FILE_VERSION, 0);
		return mFileVersion;
	}

	private void setFileVersion(int fileVersion) {
		mFileVersion = fileVersion;
		mPrefs.edit().putInt(PREFS_FILE_VERSION, mFileVersion).commit();
	}

	private static String syncStateToString(int syncState) {
		switch (syncState) {
		case SyncState.IDLE:
			return "IDLE";
		case SyncState.WAITING:
			return "WAITING";
		case SyncState.DOWNLOADING:
			return "DOWNLOADING";
		case SyncState.ATTACHING:
			return "ATTACHING";
		}
		return "UNKNOWN";
	}
}
