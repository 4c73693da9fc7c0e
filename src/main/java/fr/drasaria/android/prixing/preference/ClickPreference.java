/*
 * Runs a caller-supplied View.OnClickListener when tapped and stores nothing in SharedPreferences.
 */
package fr.drasaria.android.prixing.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

public class ClickPreference extends Preference {

    public ClickPreference(Context context) {
        super(context);
    }

    @Override
    public void onClick() {
        // A null listener makes the click a no-op, and the listener always receives a null View.
        if (listener != null) {
            listener.onClick(null);
        }
    }

    @Override
    public void onInit(SharedPreferences preferences) {
        // Do nothing
    }

    @Override
    public void onSave(SharedPreferences.Editor editor) {
        // Do nothing
    }

    public View.OnClickListener listener;
}
