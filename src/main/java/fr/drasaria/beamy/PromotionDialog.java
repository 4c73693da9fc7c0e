/*
 * Shows one promotion in a dialog with no title bar, using either a full-screen layout or a
 * detailed layout chosen by promotion.isFullScreen(). The detailed layout gets the title, the
 * prices, the description and the brand and main images. The full-screen layout shows only the big
 * image with a progress bar. Both modes set the validity dates and the chain logo, open
 * StoresDialog from the stores button, and toggle the promotion in favorites through the shared
 * data helper. When categories are supplied, the dialog switches to a classification mode in which
 * a spinner choice is passed to ParticipatePromotionActivity.postCategory.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import fr.drasaria.beamy.adapter.ArrayStoreAdapter;
import fr.drasaria.beamy.type.Category;
import fr.drasaria.beamy.type.Promotion;
import fr.drasaria.beamy.type.Store;

import java.util.ArrayList;

public class PromotionDialog extends Dialog
{
	private Promotion mPromotion;
	private TextView mTitle;
	private TextView mPromoPrice;
	private TextView mNormalPrice;
	private TextView mDate;
	private TextView mDescription;
	private ImageView mImage;
	private ImageView mBrand;
	private ImageView mChain;
	private Button mFavorite;
	/**
	 * Kept for resources, for starting activities, and for calls back into PodListActivity or
	 * ParticipatePromotionActivity; StoresDialog also uses it for its adapter and intents.
	 */
	private Activity mActivity;

	public PromotionDialog(Activity activity, Promotion promotion) {
		this(activity, promotion, null);
	}

	public PromotionDialog(Activity activity, final Promotion promotion, final ArrayList<Category> categories) {
		super(activity);
		mActivity = activity;
		mPromotion = promotion;
		// Has to come before setContentView, since Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(promotion.isFullScreen() ? R.layout.promotion_dialog_fullscreen : R.layout.promotion_dialog);

		mTitle = (TextView)findViewById(R.id.title);
		mPromoPrice = (TextView)findViewById(R.id.price);
		mNormalPrice = (TextView)findViewById(R.id.price_old);
		mDate = (TextView)findViewById(R.id.date);
		mDescription = (TextView)findViewById(R.id.description);
		mImage = (ImageView)findViewById(R.id.image);
		mBrand = (ImageView)findViewById(R.id.brand);
		mChain = (ImageView)findViewById(R.id.chain);
		mFavorite = (Button)findViewById(R.id.favorite);

		if (!promotion.isFullScreen())
		{
			mTitle.setText(mPromotion.getTitle());
			mPromoPrice.setText(mPromotion.getPromoPriceFormat());
			if (mPromotion.hasNormalPrice())
			{
				mNormalPrice.setVisibility(View.VISIBLE);
				mNormalPrice.setText(mPromotion.getNormalPriceFormat());
				// setPaintFlags replaces every flag, so anti-aliasing is set again together with
				// the strike-through on the old price.
				mNormalPrice.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			mDescription.setText(mPromotion.getDescription());
			Beamy.getInstance().getImageLoader().load(mBrand, mPromotion.getUrlImageBrand());
			Beamy.getInstance().getImageLoader().load(mImage, mPromotion.getUrlImageBig());
		}
		else
		{
			Beamy.getInstance().getImageLoader().load(mImage, (ProgressBar)findViewById(R.id.progress), mPromotion.getUrlImageBig());
			mImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// DO NOTHING
				}
			});
		}
		mDate.setText(mActivity.getResources().getString(R.string.valable_du_au, mPromotion.getDateStartFormat(), mPromotion.getDateEndFormat()));
		Beamy.getInstance().getImageLoader().load(mChain, mPromotion.getUrlImageChain());
		((Button)findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				(new StoresDialog(mActivity, mPromotion.getStores())).show();
			}
		});

		// Called once here for the initial icon and again after each toggle, since the icon is
		// read from the stored favorite state.
		setFavoriteButton();
		mFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Beamy.getInstance().getDataHelper().isPodInFavorites(mPromotion))
				{
					Beamy.getInstance().getDataHelper().removePodFromFavorites(mPromotion);
				}
				else
				{
					Beamy.getInstance().getDataHelper().addPodToFavorites(mPromotion);
				}
				setFavoriteButton();
				// Only PodListActivity is told to refresh its list after a favorite change.
				if (mActivity instanceof PodListActivity)
				{
					((PodListActivity)mActivity).updateAdapter();
				}
			}
		});

		// Classification mode hides the favorite and stores buttons and shows the category spinner
		// instead.
		if (categories != null)
		{
			mFavorite.setVisibility(View.GONE);
			((Button)findViewById(R.id.button)).setVisibility(View.GONE);
			((Spinner)findViewById(R.id.classify)).setVisibility(View.VISIBLE);

			// Slot 0 holds a prompt, so category i sits at spinner position i+1; e.g. categories
			// [A id 4, B id 7] give labels [prompt, A, B].
			String[] labels = new String[categories.size() + 1];
			labels[0] = mActivity.getString(R.string.classer_promotion);
			int count = 1;
			for (Category category : categories)
			{
				labels[count++] = category.name;
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, labels);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			((Spinner)findViewById(R.id.classify)).setAdapter(adapter);
			((Spinner)findViewById(R.id.classify)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Position 0 is the prompt, which the spinner also reports when it first
					// appears, so it must not post anything.
					if (arg2 > 0)
					{
						// Finds the id by comparing names, so with duplicate names the last match
						// wins, and 0 is sent if nothing matches; picking "B" in the example above
						// sends 7.
						int category_id = 0;
						for (Category category : categories)
						{
							if (((Spinner)findViewById(R.id.classify)).getSelectedItem().equals(category.name))
							{
								category_id = category.id;
							}
						}
						// The dialog is cancelled before posting; the cast assumes the dialog was
						// opened from ParticipatePromotionActivity whenever categories are given.
						PromotionDialog.this.cancel();
						((ParticipatePromotionActivity)mActivity).postCategory(promotion, category_id);
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
					// DO NOTHING
				}
			});
		}
	}

	private void setFavoriteButton()
	{
		if (Beamy.getInstance().getDataHelper().isPodInFavorites(mPromotion))
		{
	        mFavorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fav_on, 0,0,0);
		}
		else
		{
	        mFavorite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fav_off, 0,0,0);
		}
	}

	/**
	 * Inner class, so it uses the enclosing dialog's mActivity for the adapter and for starting
	 * StoreActivity.
	 */
	public class StoresDialog extends Dialog
	{
		private ArrayList<Store> mStores;
		private ListView mListView;

		public StoresDialog(Context context, ArrayList<Store> stores) {
			super(context);
			mStores = stores;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.promotion_stores_dialog);

			mListView = (ListView)findViewById(R.id.listview);
			mListView.setAdapter(new ArrayStoreAdapter(mActivity, mStores));
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Store s = (Store)parent.getItemAtPosition(position);
					Intent i = new Intent(mActivity, StoreActivity.class);
					// Passes only the store id together with a "duplicate" flag, unlike
					// PriceActivity, which sends the full store JSON.
					i.putExtra("id_store", s.getIdStore());
					i.putExtra("duplicate", "true");
					mActivity.startActivity(i);
					StoresDialog.this.dismiss();
				}
			});
		}
	}
}
