/*
 * Defines the base for a settings item that holds its key, title and summary and takes part in a
 * fixed cycle. onInit loads a value from SharedPreferences, onCreateView and onBindView build and
 * fill the row, onClick reacts to taps, and onSave writes back through an editor. Subclasses
 * supply the storage and click behaviour and may replace the layout.
 */
package fr.drasaria.android.prixing.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.drasaria.beamy.R;

public abstract class Preference {

    private Context mContext;
    private String mKey;
    private CharSequence mSectionTitle;
    private CharSequence mTitle;
    private CharSequence mSummary;

    public Preference(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public CharSequence getSectionTitle() {
        return mSectionTitle;
    }

    public void setSectionTitle(CharSequence sectionTitle) {
        mSectionTitle = sectionTitle;
    }

    /**
     * The resource is resolved to text at once through the stored Context, so only the string is
     * kept.
     */
    public void setSectionTitle(int resId) {
        mSectionTitle = mContext.getString(resId);
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    public void setTitle(int resId) {
        mTitle = mContext.getString(resId);
    }

    public void setSummary(CharSequence summary) {
        mSummary = summary;
    }

    public void setSummary(int resId) {
        mSummary = mContext.getString(resId);
    }

    /**
     * The default row layout; subclasses that need an extra widget inflate their own layout
     * instead.
     */
    public View onCreateView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.preferences_item_view, parent, false);
    }

    public void onBindView(View view) {
        TextView title = (TextView) view.findViewById(com.hcnx.hello.R.id.title);
        // The null checks let a layout leave out the title or summary view without failing.
        if (title != null) {
            title.setText(mTitle);
        }

        TextView summary = (TextView) view.findViewById(R.id.summary);
        if (summary != null) {
            summary.setText(mSummary);
        }
    }

    /**
     * The key from getKey is what subclasses use to read and write their stored value.
     */
    public abstract void onInit(SharedPreferences preferences);
    public abstract void onSave(SharedPreferences.Editor preferences);
    public abstract void onClick();
}
