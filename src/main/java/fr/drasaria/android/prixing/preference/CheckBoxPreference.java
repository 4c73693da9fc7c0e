/*
 * Holds a boolean setting that is loaded from SharedPreferences under the preference key (falling
 * back to defaultBoolean), shown in a CheckBox and flipped on each click. onCreateView must run
 * before onBindView or onClick, since both use the CheckBox it finds.
 */
package fr.drasaria.android.prixing.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import fr.drasaria.beamy.R;

public class CheckBoxPreference extends  Preference {

    private boolean mValue;
    private CheckBox mCheckBox;
    public boolean defaultBoolean;

    public CheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    public View onCreateView(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.check_box_preferences_item_view, parent, false);
        mCheckBox = (CheckBox) view.findViewById(R.id.check_box);
        return view;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        mCheckBox.setChecked(mValue);
    }

    @Override
    public void onInit(SharedPreferences preferences) {
        mValue = preferences.getBoolean(getKey(), defaultBoolean);
    }

    @Override
    public void onSave(SharedPreferences.Editor editor) {
        editor.putBoolean(getKey(), mValue);
    }

    @Override
    public void onClick() {
        // The stored value and the box are flipped together so they stay in step; the new value is
        // only persisted when onSave is later called.
        mValue = !mValue;
        mCheckBox.toggle();
    }
}
