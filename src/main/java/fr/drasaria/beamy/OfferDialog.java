/*
 * Dialog showing one offer's title, value, validity dates, HTML description and image. Its single
 * button either adds the offer to the CashbackActivity cart or removes it, depending on the add
 * flag given at construction.
 */
package fr.drasaria.beamy;

import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasaria.beamy.type.Offer;

public class OfferDialog extends Dialog {
	
	private CashbackActivity mActivity;
	
	private TextView mTitle;
	private TextView mValue;
	private TextView mDate;
	private TextView mRembourse;
	private TextView mDescription;
	
	private ImageView mImage;
	
	private Button mButton;
	
	private Offer mOffer;
	
	private boolean mAdd;

	public OfferDialog(CashbackActivity activity, Offer offer, boolean add) {
		super(activity);
		
		mActivity = activity;
		mOffer = offer;
		mAdd = add;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offer_dialog);

		mTitle = (TextView)findViewById(R.id.title);
		mValue = (TextView)findViewById(R.id.value);
		mDate = (TextView)findViewById(R.id.date);
		mRembourse = (TextView)findViewById(R.id.rembourse);
		mDescription = (TextView)findViewById(R.id.description);
		mImage = (ImageView)findViewById(R.id.image);
		mButton = (Button)findViewById(R.id.button);
		
        mTitle.setText(mOffer.getTitle());
        mValue.setText(mOffer.getValueFormat());
        mDescription.setText(Html.fromHtml(mOffer.getDescription()));
        mDate.setText(mActivity.getResources().getString(R.string.valable_du_au, mOffer.getDateStartFormat(), mOffer.getDateEndFormat()));
        // Values above 100 select the rembourses string and values of 100 or less select
        // rembourse, e.g. 150 gives rembourses and 100 gives rembourse.
        mRembourse.setText(mActivity.getResources().getString((mOffer.getValue() > 100 ? R.string.rembourses : R.string.rembourse)));
		Beamy.getInstance().getImageLoader().load(mImage, mOffer.getUrlImage());
		
		mButton.setText(mActivity.getResources().getString((mAdd ? R.string.utiliser_offre : R.string.retirer_offre)));

        mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the activity updates its cart, which it does
				// using only the offer id.
				dismiss();
				if (mAdd)
					mActivity.addOfferToCart(mOffer.getId());
				else
					mActivity.removeOfferFromCart(mOffer.getId());
			}
		});
	}
}
