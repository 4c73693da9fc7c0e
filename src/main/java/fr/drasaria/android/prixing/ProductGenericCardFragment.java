/*
 * Shows one server-defined card built from a JSON object: a section title, an optional image, a
 * title, a subtitle, a description and an optional link. CustomCard carries the data. It is parsed
 * from JSON, then passed to the fragment as a Parcelable argument. In onViewCreated the fragment
 * binds each field to its view, hiding any view whose value is empty. When the card has a link,
 * tapping the content hands the link to a PrixingUriMatcher created in onCreate.
 */
package fr.drasaria.android.prixing;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.util.PrixingUriMatcher;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.ProductItemWrapperView;
import fr.drasaria.beamy.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom cards fragment
 * <p>
 * Displays a custom card dynamically
 */
public class ProductGenericCardFragment extends PrixingFragment<Void> {

	/**
	 * Parcelable so it can be stored in the fragment's argument Bundle and survive fragment
	 * recreation.
	 */
	public static final class CustomCard implements Parcelable {
		String sectionName;
		String title;
		String subtitle;
		String description;
		String imageUrl;
		String link;
		int position;

		public CustomCard() {
		}

		/**
		 * section_name, title, subtitle and image_url are required: getString throws JSONException
		 * when any of them is missing. A missing description or link becomes an empty string, and
		 * a missing position becomes 0.
		 */
		public CustomCard(JSONObject json) throws JSONException {
			sectionName = json.getString(JsonKey.SECTION_NAME);
			title = json.getString(JsonKey.TITLE);
			subtitle = json.getString(JsonKey.SUBTITLE);
			description = json.optString(JsonKey.DESCRIPTION);
			imageUrl = json.getString(JsonKey.IMAGE_URL);
			link = json.optString(JsonKey.LINK);
			position = json.optInt(JsonKey.POSITION, 0);
		}

		/**
		 * Reads the fields in exactly the order writeToParcel writes them. Changing one order
		 * without the other would put values into the wrong fields.
		 */
		private CustomCard(Parcel input) {
			sectionName = input.readString();
			title = input.readString();
			subtitle = input.readString();
			description = input.readString();
			imageUrl = input.readString();
			link = input.readString();
			position = input.readInt();
		}

		public static final Creator<CustomCard> CREATOR = new Creator<CustomCard>() {

			@Override
			public CustomCard createFromParcel(Parcel input) {
				return new CustomCard(input);
			}

			@Override
			public CustomCard[] newArray(int size) {
				return new CustomCard[size];
			}
		};

		@Override
		public int describeContents() {
			// No file descriptors are written, so no content flags are reported.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(sectionName);
			dest.writeString(title);
			dest.writeString(subtitle);
			dest.writeString(description);
			dest.writeString(imageUrl);
			dest.writeString(link);
			dest.writeInt(position);
		}

		private interface JsonKey {
			public static final String SECTION_NAME = "section_name";
			public static final String TITLE = "title";
			public static final String SUBTITLE = "subtitle";
			public static final String DESCRIPTION = "description";
			public static final String IMAGE_URL = "image_url";
			public static final String LINK = "link";
			public static final String POSITION = "position";
		}
	}

	/**
	 * Bundle key under which newInstance stores the card and onViewCreated reads it back.
	 */
	private static final String ARGS_CUSTOM_CARD = "args:customCard";

	private PrixingUriMatcher mPrixingMatcher;

	/**
	 * Creates a new instance with a {@link CustomCard} as argument
	 * 
	 * @param customCard
	 *            The card
	 * @return newInstance
	 */
	public static ProductGenericCardFragment newInstance(
			CustomCard customCard) {
		ProductGenericCardFragment fragment = new ProductGenericCardFragment();
		Bundle arguments = new Bundle();
		arguments.putParcelable(ARGS_CUSTOM_CARD, customCard);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built here rather than in onViewCreated, so it already exists when the link click
		// listener runs.
		mPrixingMatcher = new PrixingUriMatcher(getPrixingActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.product_card_generics, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle arguments = getArguments();
		// With no arguments or no card, the inflated layout is left as it is and nothing is bound.
		if (arguments == null) {
			return;
		}
		final CustomCard customCard = arguments.getParcelable(ARGS_CUSTOM_CARD);
		if (customCard == null) {
			return;
		}
		View container = view.findViewById(R.id.content_container);
		// An empty link, including the empty string optString gives for a missing key, leaves the
		// container not clickable. Any other value is sent to the URI matcher on tap.
		if (TextUtils.isEmpty(customCard.link)) {
			container.setClickable(false);
		} else {

			container.setClickable(true);
			container.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPrixingMatcher.match(customCard.link);
				}
			});
		}
		((ProductItemWrapperView) view.findViewById(R.id.wrapper))
				.setSectionTitle(customCard.sectionName);
		// The image view is shown only for a non-empty URL, and otherwise removed from the layout
		// with GONE so it takes no space.
		if (!TextUtils.isEmpty(customCard.imageUrl)) {
			AsyncImageView imageView = (AsyncImageView) view
					.findViewById(com.hcnx.hello.R.id.image);
			imageView.setVisibility(View.VISIBLE);
			imageView.setUrl(customCard.imageUrl);
		} else {
			view.findViewById(com.hcnx.hello.R.id.image).setVisibility(View.GONE);
		}
		// Title, subtitle and description each collapse on their own, so a card with only a title
		// shows a single line.
		setTextOrHide((TextView) view.findViewById(com.hcnx.hello.R.id.title), customCard.title);
		setTextOrHide((TextView) view.findViewById(R.id.subtitle),
				customCard.subtitle);
		setTextOrHide((TextView) view.findViewById(com.hcnx.hello.R.id.text),
				customCard.description);
	}

	/**
	 * Sets the <code>text</code> to the passed <code>view</code>.<br />
	 * The view is hidden if the text is null or empty.
	 * 
	 * @param view
	 *            The view to update
	 * @param text
	 *            The text to set
	 */
	private void setTextOrHide(TextView view, String text) {
		if (!TextUtils.isEmpty(text)) {
			view.setVisibility(View.VISIBLE);
			view.setText(text);
		} else {
			view.setVisibility(View.GONE);
		}
	}
}
