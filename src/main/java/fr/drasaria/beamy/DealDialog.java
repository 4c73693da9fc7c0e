/*
 * Shows one deal in a dialog with its title, discount, HTML description, validity dates, images
 * and place. It offers actions to get the deal, call the place, open its position in a map app,
 * and toggle it as a favourite. The favourite state is read from and written to the app's data
 * helper, and setFavoriteButton keeps the icon in step with it after every toggle.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fr.drasaria.beamy.type.Deal;
import fr.drasaria.beamy.widget.StatusBox;
import fr.drasaria.util.Helper;

public class DealDialog extends Dialog {
	/** bouton pour rajouter cette place aux favoris */
	private ImageButton mFavorite;

	/**
	 * activity is used to start intents, read resources and refresh a PodListActivity; context is
	 * used only for the text alert that shows a deal whose link is not a URL.
	 */
	public DealDialog(final Activity activity, final Context context, final Deal deal) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deal_dialog);

		TextView title = (TextView) findViewById(R.id.title);
		TextView discount = (TextView) findViewById(R.id.discount);
		// Titles longer than 80 characters use 14sp text.
		if (deal.getTitle().length() > 80) {
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}
		title.setText(deal.getTitle());

		if (deal.getDiscount() != null) {
			// The spaces pad the discount text inside its view; the view is hidden when there is
			// no discount.
			discount.setText(" " + deal.getDiscount() + " ");
		} else {
			discount.setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.description)).setText(Html.fromHtml(deal.getDescription()));
		((TextView) findViewById(R.id.date)).setText(activity.getResources().getString(R.string.valable_du_au, deal.getDateStartFormat(), deal.getDateEndFormat()));

		Beamy.getInstance().getImageLoader().load((ImageView) findViewById(R.id.image), deal.getUrlImageBig());
		Beamy.getInstance().getImageLoader().load((ImageView) findViewById(R.id.source), deal.getUrlImageSource());

		((Button) findViewById(R.id.get_deal)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A URL link opens in a viewer as a new document. Any other link text is shown in
				// an alert instead.
				if (deal.isLinkUrl()) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(deal.getLink()));
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						activity.startActivity(i);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(activity, R.string.qrcode_error_url, Toast.LENGTH_SHORT).show();
					}

				} else {
					Helper.showAlert(context, R.string.profiter_deal, deal.getLink(), R.drawable.icon_small);
				}
			}
		});

		((TextView) findViewById(R.id.place)).setText(deal.getPlaceName());
		((TextView) findViewById(R.id.address)).setText(new StringBuilder(String.valueOf(deal.getPlaceAddress())).append(" - ").append(deal.getPlaceZip()).toString());

		// The call button is shown only when a telephone number exists; otherwise it keeps its
		// layout visibility.
		if (deal.getPlaceTelephone() != null) {
			ImageButton tel = (ImageButton) findViewById(R.id.tel);
			tel.setVisibility(View.VISIBLE);
			tel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + deal.getPlaceTelephone())));
					} catch (ActivityNotFoundException e) {
						StatusBox.toast(activity, R.string.phone_activity_error, 4500, 1);
					}
				}
			});
		}

		((ImageButton) findViewById(R.id.map)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// The geo URI queries the deal's latitude and longitude with the place name as
					// a label, at zoom level 17. If no app handles it, a toast is shown.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + deal.getLat() + "," + deal.getLng() + " (" + deal.getPlaceName() + ")&z=17")));
				} catch (ActivityNotFoundException e) {
					StatusBox.toast(activity, R.string.map_activity_error, 4500, 1);
				}
			}
		});

		mFavorite = (ImageButton) findViewById(R.id.favorite);
		// The icon is set before the listener is attached so it matches the stored state when the
		// dialog opens.
		setFavoriteButton(deal);
		mFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Beamy.getInstance().getDataHelper().isPodInFavorites(deal)) {
					Beamy.getInstance().getDataHelper().removePodFromFavorites(deal);
				} else {
					Beamy.getInstance().getDataHelper().addPodToFavorites(deal);
				}
				setFavoriteButton(deal);
				// A PodListActivity underneath refreshes its list so it shows the changed
				// favourite.
				if (activity instanceof PodListActivity) {
					((PodListActivity) activity).updateAdapter();
				}
			}
		});
	}

	private void setFavoriteButton(Deal deal) {
		if (Beamy.getInstance().getDataHelper().isPodInFavorites(deal)) {
			mFavorite.setImageResource(R.drawable.ic_fav_on);
		} else {
			mFavorite.setImageResource(R.drawable.ic_fav_off);
		}
	}
}
