/*
 * Displays a shop's timetable, given as an HTML string through the arguments, in a single
 * TextView. onViewCreated finds the view and passes the stored string to setTimetables, which
 * callers may also use later to replace the text.
 */
package fr.drasaria.android.prixing;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.beamy.R;

public class ShopTimetableCardFragment extends PrixingFragment<Void> {

	private static final String ARGS_TIMETABLE = "args:timetable";

	private TextView mTimetablesView;

	public static ShopTimetableCardFragment newInstance(final String timetable) {
		final ShopTimetableCardFragment fragment = new ShopTimetableCardFragment();
		final Bundle args = new Bundle();
		args.putString(ARGS_TIMETABLE, timetable);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shop_card_timetable, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTimetablesView = (TextView) view.findViewById(R.id.timetable);

		final Bundle args = getArguments();
		// Without arguments, the view keeps whatever text the layout provides.
		if (args == null) return;
		setTimetables(args.getString(ARGS_TIMETABLE));
	}

	/**
	 * Sets the time tables as HTML text; empty timetables are ignored.
	 * This method acts safely even if views are not created.
	 */
	public void setTimetables(final String timetables) {
		// A null getView() covers calls made before the view exists or after it is destroyed, when
		// mTimetablesView would not refer to a live view.
		if (getView() == null) return;
		if (!TextUtils.isEmpty(timetables)) {
			// Html.fromHtml turns the markup into styled text, so tags in the string render as
			// formatting rather than appearing literally.
			mTimetablesView.setText(Html.fromHtml(timetables));
		}
	}
}
