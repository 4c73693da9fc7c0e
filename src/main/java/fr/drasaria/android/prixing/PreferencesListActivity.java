/*
 * Builds the settings screen from a fixed list of preference rows and keeps them in step with the
 * default shared preferences. Each row loads its value on resume and writes it into one editor on
 * pause, which is committed once. A tap goes to the row's own onClick. Two dialog rows start
 * heavier work: one clears caches and stored data on a background AsyncTask behind a progress
 * dialog and then resynchronises everything, while the other only resynchronises.
 * GetUsageInformationTask gathers cache usage and per-table line counts for a dialog and is
 * started by UsageInformationListener.
 */
package fr.drasaria.android.prixing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import fr.drasaria.android.prixing.app.BaseListActivity;
import fr.drasaria.android.prixing.app.ContentManager;
import fr.drasaria.android.prixing.app.ListsSynchronizationManager;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.preference.CheckBoxPreference;
import fr.drasaria.android.prixing.preference.ClickPreference;
import fr.drasaria.android.prixing.preference.DialogPreference;
import fr.drasaria.android.prixing.preference.Preference;
import fr.drasaria.android.prixing.preference.SeekBarPreference;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.android.prixing.widget.HoloProgressDialog;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.List;

public class PreferencesListActivity extends BaseListActivity implements AdapterView.OnItemClickListener {
    /**
     * At most one progress dialog is tracked; showing a new one first dismisses the old one.
     */
    private HoloProgressDialog mDialog;
    private SharedPreferences mSharedPreferences;
    private PreferencesAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same preferences object is read in onResume and written in onPause.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        setHostContentView(R.layout.preferences_list_activity);
        mAdapter = new PreferencesAdapter(this);
        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // Every row writes into the same editor, so all values are saved by a single commit, which
        // writes synchronously on the UI thread.
        for (int i = 0, l = mAdapter.getCount(); i < l; i++) {
            Preference pref = mAdapter.getItem(i);
            pref.onSave(editor);
        }
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so the rows show the stored values even if they changed while
        // the screen was in the background.
        for (int i = 0, l = mAdapter.getCount(); i < l; i++) {
            Preference pref = mAdapter.getItem(i);
            pref.onInit(mSharedPreferences);
        }
        sendView("Réglages");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is the index into the adapter's list, which is the order in which the rows
        // were added.
        Preference pref = mAdapter.getItem(position);
        pref.onClick();
    }

    public void showIndeterminateProgressDialog(int message) {
        // Dismissing first keeps the old dialog from staying on screen once mDialog is replaced.
        dismissIndeterminateProgressDialog();
        try {
            mDialog = new HoloProgressDialog(this);
            mDialog.setMessage(getString(message));
            mDialog.setIndeterminate(true);
            mDialog.setCancelable(false);
            mDialog.show();
        } catch (WindowManager.BadTokenException e) {

        }
    }

    public void dismissIndeterminateProgressDialog() {
        try {
            // mDialog is null until a dialog has been shown; any error while dismissing is
            // ignored.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around the background work, so the
     * progress dialog covers the whole wipe and the resync starts only after the wipe ends.
     */
    private class CleanCacheTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            showIndeterminateProgressDialog(R.string.patientez);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Both image caches are cleared before the stored data is deleted.
            getBeamy().getDiskCache().clear();
            getBeamy().getImageLoader().clear();
            // The wipe URI is deleted with no selection, which leaves the content provider to
            // decide what is removed.
            getContentResolver().delete(PrixingContract._Global_.WipeData.CONTENT_URI, null, null);
            // Content is set up again after the wipe and before the resync in onPostExecute.
            ContentManager.get(PreferencesListActivity.this).initContent();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissIndeterminateProgressDialog();
            resyncAll();
        }
    }

    /**
     * Lists are asked to sync from scratch, and the main sync state is reset before sync(), so the
     * sync runs from the reset state.
     */
    private void resyncAll() {
        ListsSynchronizationManager listsSyncManager = ListsSynchronizationManager.get(PreferencesListActivity.this);
        listsSyncManager.requestListsSynchronizationFromScratch();
        SynchronizationManager syncManager = SynchronizationManager.get(PreferencesListActivity.this);
        syncManager.resetSynchronization();
        syncManager.sync();
    }

    /**
     * Package-visible and non-static, so UsageInformationListener can create it through an
     * activity instance.
     */
    class GetUsageInformationTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            StringBuilder sb = new StringBuilder();
            // The disk cache text comes first, followed by one line per table.
            sb.append(getBeamy().getDiskCache().getUsageInformation());
            Cursor c = getContentResolver().query(PrixingContract._Global_.LineCounts.CONTENT_URI, new String[]{"database_name", "table_name", "line_count"}, null, null, null);
            if (c != null) {
                // Each row appends table_name and line_count; for example, a table t with 42 lines
                // adds "\nt: 42". database_name is queried but not printed.
                while (c.moveToNext()) {
                    sb.append("\n");
                    sb.append(c.getString(1));
                    sb.append(": ");
                    sb.append(c.getInt(2));
                }
                // A null cursor leaves only the cache usage text in the message.
                c.close();
            }
            return sb.toString();
        }

        @Override
        protected void onPostExecute(String message) {
            // Runs on the UI thread, where the dialog can be shown.
            HoloDialogBuilder builder = new HoloDialogBuilder(PreferencesListActivity.this);
            builder.setTitle(R.string.prefs_usage_title);
            builder.setMessage(message);
            builder.show();
        }
    }


    /**
     * Holds a fixed, ordered list of rows built once in the constructor, and a section title is
     * set only on the first row of each group.
     */
    class PreferencesAdapter extends BaseAdapter {
        private Context mContext;
        private List<Preference> mPreferences;
        /**
         * Distinct Preference classes in first-seen order; a class's index in this list is its
         * view type.
         */
        private ArrayList<Class<Preference>> mTypes;

        public PreferencesAdapter(Context context) {
            mContext = context;
            mPreferences = new ArrayList<Preference>();
            mTypes = new ArrayList<Class<Preference>>();

            CheckBoxPreference cbPushNotifications = new CheckBoxPreference(mContext);
            cbPushNotifications.setSectionTitle(R.string.prefs_general_section);
            cbPushNotifications.defaultBoolean = true;
            cbPushNotifications.setKey("preferences_accepte_push");
            cbPushNotifications.setTitle(R.string.prefs_push_notifications_title);
            cbPushNotifications.setSummary(R.string.prefs_push_notifications_summary);
            mPreferences.add(cbPushNotifications);

            SeekBarPreference seekBarPreference = new SeekBarPreference(mContext);
            seekBarPreference.setKey("preferences_local_radius");
            seekBarPreference.setTitle(R.string.prefs_search_radius_title);
            seekBarPreference.setSummary(R.string.prefs_search_radius_summary);
            // Starts at 20 out of a maximum of 50, and the value is displayed through the value
            // format string.
            seekBarPreference.defaultProgress = 20;
            seekBarPreference.maxProgress = 50;
            seekBarPreference.setValueFormat(R.string.prefs_search_radius_value_format);
            mPreferences.add(seekBarPreference);

            CheckBoxPreference cbBip = new CheckBoxPreference(mContext);
            cbBip.setSectionTitle(R.string.prefs_scan_section);
            cbBip.defaultBoolean = true;
            cbBip.setKey("preferences_scan_bip");
            cbBip.setTitle(R.string.prefs_scan_bip_title);
            cbBip.setSummary(R.string.prefs_scan_bip_summary);
            mPreferences.add(cbBip);

            CheckBoxPreference cbVibrate = new CheckBoxPreference(mContext);
            // This row, like the next two, sets no section title of its own and follows the bip
            // row that opened the scan section.
            cbVibrate.defaultBoolean = false;
            cbVibrate.setKey("preferences_scan_vibrate");
            cbVibrate.setTitle(R.string.prefs_scan_vibrate_title);
            cbVibrate.setSummary(R.string.prefs_scan_vibrate_summary);
            mPreferences.add(cbVibrate);

            CheckBoxPreference cbContinuousFocus = new CheckBoxPreference(mContext);
            cbContinuousFocus.defaultBoolean = false;
            cbContinuousFocus.setKey("prefs:continuous_focus");
            cbContinuousFocus.setTitle(R.string.prefs_scan_focus_title);
            cbContinuousFocus.setSummary(R.string.prefs_scan_focus_summary);
            mPreferences.add(cbContinuousFocus);

            CheckBoxPreference cbAllowMacro = new CheckBoxPreference(mContext);
            cbAllowMacro.defaultBoolean = false;
            cbAllowMacro.setKey("prefs:macro");
            cbAllowMacro.setTitle(R.string.prefs_scan_macro_title);
            cbAllowMacro.setSummary(R.string.prefs_scan_macro_summary);
            mPreferences.add(cbAllowMacro);

            DialogPreference cleanCachePreference = new DialogPreference(mContext);
            cleanCachePreference.setSectionTitle(R.string.prefs_storage_section);
            cleanCachePreference.setTitle(R.string.prefs_cache_title);
            cleanCachePreference.setSummary(R.string.prefs_cache_summary);
            cleanCachePreference.dialogTitle = PreferencesListActivity.this.getString(R.string.prefs_cache_dialog_title);
            cleanCachePreference.dialogMessage = PreferencesListActivity.this.getString(R.string.prefs_cache_dialog_message);
            cleanCachePreference.negativeButtonText = PreferencesListActivity.this.getString(R.string.prefs_negative_button);
            cleanCachePreference.positiveButtonText = PreferencesListActivity.this.getString(R.string.prefs_positive_button);
            // A fresh CleanCacheTask runs on each confirmation, since an AsyncTask instance can
            // execute only once; cancelling the dialog does nothing.
            cleanCachePreference.listener = new DialogPreference.OnDialogPreferenceCloseListener() {
                @Override
                public void onDialogPreferenceClosed(boolean confirmed) {
                    if (confirmed) {
                        new CleanCacheTask().execute();
                    }
                }
            };
            mPreferences.add(cleanCachePreference);

            DialogPreference syncPreference = new DialogPreference(mContext);
            syncPreference.setSectionTitle(R.string.prefs_sync_section);
            syncPreference.setTitle(R.string.prefs_sync_title);
            syncPreference.setSummary(R.string.prefs_sync_summary);
            syncPreference.dialogTitle = PreferencesListActivity.this.getString(R.string.prefs_sync_dialog_title);
            syncPreference.dialogMessage = PreferencesListActivity.this.getString(R.string.prefs_sync_dialog_message);
            syncPreference.negativeButtonText = PreferencesListActivity.this.getString(R.string.prefs_negative_button);
            syncPreference.positiveButtonText = PreferencesListActivity.this.getString(R.string.prefs_positive_button);
            syncPreference.listener = new DialogPreference.OnDialogPreferenceCloseListener() {
                @Override
                public void onDialogPreferenceClosed(boolean confirmed) {
                    if (confirmed) {
                        // Resynchronises without clearing caches or stored data.
                        resyncAll();
                    }
                }
            };
            mPreferences.add(syncPreference);

            CheckBoxPreference cbNoImagesOnSlowConnection = new CheckBoxPreference(mContext);
            cbNoImagesOnSlowConnection.setSectionTitle(R.string.prefs_network_section);
            cbNoImagesOnSlowConnection.defaultBoolean = true;
            cbNoImagesOnSlowConnection.setKey("prefs:no_image_when_slow_connection");
            cbNoImagesOnSlowConnection.setTitle(R.string.prefs_network_bandwidth_saving_title);
            cbNoImagesOnSlowConnection.setSummary(R.string.prefs_network_bandwidth_saving_summary);
            mPreferences.add(cbNoImagesOnSlowConnection);

            ClickPreference tutorialPreference = new ClickPreference(mContext);
            tutorialPreference.setSectionTitle(R.string.prefs_help_section);
            tutorialPreference.setTitle(R.string.prefs_tutorial_title);
            tutorialPreference.setSummary(R.string.prefs_tutorial_summary);
            tutorialPreference.listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(PreferencesListActivity.this, TutorialActivity.class));
                }
            };
            mPreferences.add(tutorialPreference);
        }

        @Override
        public int getViewTypeCount() {
            ensureTypes();
            int c = mTypes.size();
            // Returns at least 1, as ListView needs a positive view type count.
            return c < 1 ? 1 : c;
        }

        @Override
        public int getItemViewType(int position) {
            ensureTypes();
            int i = mTypes.indexOf(getItem(position).getClass());
            // -1 is ListView's value for views that it does not recycle.
            return i < 0 ? -1 : i;
        }

        /**
         * Builds the list only while mTypes is null. When it does, the rows here give
         * CheckBoxPreference 0, SeekBarPreference 1, DialogPreference 2 and ClickPreference 3,
         * with each class added once.
         */
        private void ensureTypes() {
            if (mTypes == null) {
                mTypes = new ArrayList<Class<Preference>>();
                for (Preference pref : mPreferences) {
                    Class cls = pref.getClass();
                    if (!mTypes.contains(cls)) {
                        mTypes.add(cls);
                    }
                }
            }
        }

        @Override
        public int getCount() {
            return mPreferences.size();
        }

        @Override
        public Preference getItem(int position) {
            return mPreferences.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, which stay stable because the list never changes after
            // construction.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Preference pref = getItem(position);
            HeadedItemView view;
            // A new view gets its content view from this row's preference. A recycled view keeps
            // the content view made by whichever row created it, and this row's onBindView then
            // binds into it, so a recycled view has to come from a row of a compatible kind.
            if (convertView == null) {
                view = new HeadedItemView(mContext);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                view.setContentView(pref.onCreateView(mContext, view));
            } else {
                view = (HeadedItemView) convertView;
            }
            // The header and the binding are redone on every call, since a recycled view still
            // holds the previous row's header and values.
            view.setHeader(pref.getSectionTitle());
            pref.onBindView(view.getContentView());
            return view;
        }
    }
}
