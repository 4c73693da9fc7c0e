/*
 * Shows one offer as a tappable card. newInstance stores the value, title, validity and offer id
 * in the arguments, onViewCreated copies the three strings into text views, and a click reports
 * the stored id to the host's listener.
 */
package fr.drasaria.android.prixing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.beamy.R;

public class ProductOffersCardFragment extends PrixingFragment<ProductOffersCardFragment.OnProductOfferCardFragmentListener> {

	public interface OnProductOfferCardFragmentListener {
		void onOfferClicked(long offerId);
	}
	
	private static final String ARGS_TITLE = "args:title";
	private static final String ARGS_VALIDITY = "args:validity";
	private static final String ARGS_VALUE = "args:value";
	private static final String ARGS_OFFER_ID = "args:offerId";
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the id from the arguments at click time. The listener is only attached when
			// arguments exist, so getArguments() is non-null here.
			getContract().onOfferClicked(getArguments().getLong(ARGS_OFFER_ID));
		}
	};
	
	public static ProductOffersCardFragment newInstance(long offerId, String image, String value, String title, String validity) {
		ProductOffersCardFragment fragment = new ProductOffersCardFragment();
		Bundle arguments = new Bundle();
		arguments.putString(ARGS_VALUE, value);
		arguments.putString(ARGS_TITLE, title);
		arguments.putString(ARGS_VALIDITY, validity);
		arguments.putLong(ARGS_OFFER_ID, offerId);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.product_card_offers, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Bundle arguments = getArguments();
		if (arguments == null) {
			return;
		}
		
		View contentContainer = view.findViewById(R.id.content_container);
		contentContainer.setOnClickListener(mOnClickListener);
		// The selector background gives the clickable content container touch feedback.
		contentContainer.setBackgroundResource(R.drawable.list_selector);
		
		((TextView) view.findViewById(R.id.value)).setText(arguments.getString(ARGS_VALUE));
		((TextView) view.findViewById(R.id.title)).setText(arguments.getString(ARGS_TITLE));
		((TextView) view.findViewById(R.id.validity)).setText(arguments.getString(ARGS_VALIDITY));
	}
}
