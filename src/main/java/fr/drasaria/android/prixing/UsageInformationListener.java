/*
 * Listens for a dialog preference closing and, only when it was confirmed, starts a
 * GetUsageInformationTask on the stored activity.
 */
package fr.drasaria.android.prixing;

import fr.drasaria.android.prixing.preference.DialogPreference;

class UsageInformationListener implements DialogPreference.OnDialogPreferenceCloseListener {
    final PreferencesListActivity.PreferencesAdapter adapter;
    final PreferencesListActivity activity;

    UsageInformationListener(PreferencesListActivity.PreferencesAdapter adapter, PreferencesListActivity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public void onDialogPreferenceClosed(boolean validated) {
        if (validated) {
            // The task is an inner class of the activity, hence activity.new; each confirmation
            // runs a fresh task.
            activity.new GetUsageInformationTask().execute();
        }
    }

}
