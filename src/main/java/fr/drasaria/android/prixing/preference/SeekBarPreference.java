/*
 * Keeps an integer setting that is loaded from SharedPreferences (falling back to
 * defaultProgress), edited with a SeekBar and written back by onSave. maxProgress and the value
 * format must be set before onCreateView and onBindView, which use them. The bar's change listener
 * keeps mProgress and the value label in step with the bar.
 */
package fr.drasaria.android.prixing.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import fr.drasaria.beamy.R;

import java.util.Locale;

public class SeekBarPreference extends Preference {

    private int mProgress;
    private SeekBar mSeekBar;
    private String mValueFormat;
    private TextView mValueView;
    public int defaultProgress;
    public int maxProgress;

    public SeekBarPreference(Context context) {
        super(context);
    }

    @Override
    public View onCreateView(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.seek_bar_preferences_item_view, parent, false);
        mSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        // The maximum is applied only here, so changing maxProgress after the view exists has no
        // effect on the bar.
        mSeekBar.setMax(maxProgress);
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        mValueView = (TextView) view.findViewById(R.id.value);
        return view;
    }

    /**
     * The format receives the progress as its single int argument; for example "%d%%" with
     * progress 40 shows "40%".
     */
    public void setValueFormat(String format) {
        mValueFormat = format;
    }

    public void setValueFormat(int resId) {
        mValueFormat = getContext().getString(resId);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        // Through the listener, this updates mProgress and the label when the progress changes.
        // A stored 150 with maxProgress 100 is clamped by the bar, and 100 is what onSave later writes.
        mSeekBar.setProgress(mProgress);
        // The label is also set directly, because no change is reported when the bar already holds
        // the same progress.
        mValueView.setText(String.format(Locale.getDefault(), mValueFormat, mSeekBar.getProgress()));
    }

    @Override
    public void onInit(SharedPreferences preferences) {
        mProgress = preferences.getInt(getKey(), defaultProgress);
    }

    @Override
    public void onSave(SharedPreferences.Editor editor) {
        editor.putInt(getKey(), mProgress);
    }

    @Override
    public void onClick() {
        // Do nothing
    }

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // User drags and programmatic setProgress calls both land here, so mProgress always
            // follows the bar.
            mProgress = progress;

            mValueView.setText(String.format(Locale.getDefault(), mValueFormat, progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
}
