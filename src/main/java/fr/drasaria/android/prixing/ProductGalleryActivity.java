/*
 * Shows a product's images full screen in a swipeable pager, with a strip of thumbnails below that
 * appears and hides together with an overlay title bar. Image URLs, image ids and the product id
 * arrive as intent extras. Swiping the pager or tapping a thumbnail both go through
 * setSelectedPage, which updates the "n of total" subtitle and keeps the pager and the strip on
 * the same index. The vote title bar item opens a VoteDialog for the image currently shown. The
 * dialog's listener posts the vote through PrixingHttpClient and reports the outcome with a
 * Crouton.
 */
package fr.drasaria.android.prixing;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import fr.drasaria.android.prixing.api.Command;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.dialog.VoteDialog;
import fr.drasaria.android.prixing.http.PrixingHttpClient;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.List;

public class ProductGalleryActivity extends BaseActivity implements
		ProductGalleryPageFragment.OnImageDownloadedListener {

	public static final String EXTRA_IMAGES_IDS = "fr.drasaria.beamy.extra.IMAGES_IDS";
	public static final String EXTRA_SMALL_IMAGES_URLS = "fr.drasaria.beamy.extra.SMALL_IMAGES_URLS";
	public static final String EXTRA_BIG_IMAGES_URLS = "fr.drasaria.beamy.extra.BIG_IMAGES_URLS";
	public static final String EXTRA_PRODUCT_ID = "fr,drasaria.beamy.extra.PRODUCT_ID";

	private ViewPager mViewPager;
	private Gallery mGallery;
	private List<String> mImagesUrls;
	private List<String> mSmallImagesUrls;
	private View mGalleryContainer;
	private LayoutInflater mLayoutInflater;
	/**
	 * Ids of the images in pager order, read by index with the pager's current item when a vote is
	 * started.
	 */
	private long[] mImagesIds;

	/**
	 * Runs after the pager has already moved, so moveToPage finds the position equal to the
	 * current item and does nothing. The call is here to refresh the subtitle, and the strip is
	 * then scrolled with animation to match.
	 */
	private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		public void onPageSelected(int position) {
			setSelectedPage(position, false);
			mGallery.setSelection(mViewPager.getCurrentItem(), true);
		};
	};

	private final AdapterView.OnItemClickListener mGalleryOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Animates the pager to the tapped thumbnail and then toggles the title bar, which
			// also hides or shows the thumbnail strip.
			setSelectedPage(position, true);
			toggleTitleBar();
		}
	};

	/**
	 * Drives the thumbnail container with the same animations as the overlay title bar, so both
	 * slide in and out together.
	 */
	private final TitleBar.OnOverlayTitleBarListener mOnOverlayTitleBarListener = new TitleBar.OnOverlayTitleBarListener() {

		@Override
		public void onShowAnimationStart(Animation animation) {
			// Made visible before its animation starts so the show animation can be seen, and
			// resynced to the pager because the page may have changed while it was hidden.
			mGalleryContainer.setVisibility(View.VISIBLE);
			mGalleryContainer.startAnimation(animation);
			mGallery.setSelection(mViewPager.getCurrentItem());
		}

		@Override
		public void onShowAnimationEnd() {
		}

		@Override
		public void onHideAnimationStart(Animation animation) {
			mGalleryContainer.startAnimation(animation);
		}

		@Override
		public void onHideAnimationEnd() {
			// Set to GONE only after the hide animation ends, so the animation plays out before
			// the container leaves the layout.
			mGalleryContainer.setVisibility(View.GONE);
		}
	};

	private final VoteDialog.OnVoteListener mOnVoteListener = new VoteDialog.OnVoteListener() {

		@Override
		public void onDelegate(long itemId, int value, String url,
				String requestFieldName) {
			ParameterMap params = PrixingHttpClient
					.obtainDefaultParameterMap(ProductGalleryActivity.this);
			// The dialog's value is turned into the request field: 0 is sent as "1" and any other
			// value as "-1", so a value of 2 also posts "-1".
			params.add(requestFieldName, String.valueOf(value == 0 ? 1 : -1));

			PrixingHttpClient httpClient = new PrixingHttpClient(
					ProductGalleryActivity.this);
			httpClient.post(url, params, new AsyncCallback() {
				@Override
				public void onComplete(HttpResponse httpResponse) {
					Crouton.makeText(ProductGalleryActivity.this,
							R.string.product_images_vote_send,
							1).show();
					// RESULT_OK is set only after the server answers, which tells the caller a
					// vote was sent.
					setResult(RESULT_OK);
				}

				@Override
				public void onError(Exception e) {
					Crouton.makeText(
							ProductGalleryActivity.this,
							R.string.product_images_vote_send_error,
							2).show();
				}
			});
		}

		// Left empty: voting is done in onDelegate, which receives the URL and field name the
		// request needs.
		@Override
		public void onVote(long itemId, int value) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLayoutInflater = LayoutInflater.from(this);

		getRootView().getHost().setTitleBarAsOverlay(true);
		getTitleBar().setBackgroundDrawable(TitleBar.TRANSLUCENT_BACKGROUND);

		// Both URL lists fall back to empty lists, so the adapters below can read sizes without
		// null checks and an empty gallery just shows no pages.
		mImagesUrls = getIntent().getStringArrayListExtra(
				EXTRA_BIG_IMAGES_URLS);
		if (mImagesUrls == null) {
			mImagesUrls = new ArrayList<String>();
		}
		mSmallImagesUrls = getIntent().getStringArrayListExtra(
				EXTRA_SMALL_IMAGES_URLS);
		if (mSmallImagesUrls == null) {
			mSmallImagesUrls = new ArrayList<String>();
		}
		mImagesIds = getIntent().getLongArrayExtra(EXTRA_IMAGES_IDS);

		// The extras must be read before the adapters are attached, because both adapters take
		// their item count from mImagesUrls.
		setHostContentView(R.layout.product_gallery_activity);

		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViewPager.setAdapter(new PageFragmentAdapter());
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		mViewPager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleTitleBar();
			}
		});
		// Sets the subtitle for the first image at start. It only touches the pager and the title
		// bar, so it can run before mGallery is assigned.
		setSelectedPage(0, false);

		mGallery = (Gallery) findViewById(R.id.gallery);
		mGallery.setAdapter(new GalleryPreviewAdapter());
		mGallery.setOnItemClickListener(mGalleryOnItemClickListener);
		mGalleryContainer = findViewById(R.id.gallery_container);

		getTitleBar().setOnOverlayTitleBarListener(mOnOverlayTitleBarListener);
	}

	@Override
	public boolean onCreateTitleBarItems(TitleBar titleBar) {
		titleBar.add(R.id.tb_vote, R.string.gallery_vote, R.drawable.ic_tb_vote);
		return true;
	};

	@SuppressLint("NewApi")
	@Override
	public boolean onTitleBarItemSelected(TitleBarItem item) {
		if (item.getId() == R.id.tb_vote) {
			// The dialog opens only for a confirmed user. The id of the current page's image goes
			// both into the dialog and into the vote URL built from the product id, and "vote" is
			// the form field name that later reaches onDelegate.
			if (UserManager.get(this).checkForConfirmedUser(this)) {
				VoteDialog dialog = new VoteDialog(
						ProductGalleryActivity.this,
						mImagesIds[mViewPager.getCurrentItem()],
						Command.V4.Products.ImagesVotes(getProductId(),
								mImagesIds[mViewPager.getCurrentItem()]),
						"vote");
				dialog.setTitle(getString(R.string.product_images_vote_title));
				dialog.setOnVoteListener(mOnVoteListener);
				dialog.show();
				// The title bar is locked while the dialog is open so it stays in place behind it.
				lockTitleBar();
			}
		}
		return true;
	}

	private long getProductId() {
		return getIntent().getExtras().getLong(EXTRA_PRODUCT_ID);
	}

	/**
	 * Negative positions are clamped to 0. The subtitle shows a one-based index: position 2 in a
	 * five-image pager is formatted as 3 of 5.
	 */
	private void setSelectedPage(int position, boolean animate) {
		if (position < 0) {
			position = 0;
		}
		getTitleBar().setSubtitle(
				getString(R.string.gallery_current_image_index, position + 1,
						mViewPager.getAdapter().getCount()));
		moveToPage(position, animate);
	}

	private void moveToPage(int position, boolean animate) {
		// The pager is moved only for an in-range position that differs from the current item, so
		// repeated calls for the page already shown have no effect.
		if (position >= 0 && position < mViewPager.getAdapter().getCount()
				&& mViewPager.getCurrentItem() != position) {
			mViewPager.setCurrentItem(position, animate);
		}
	}

	@Override
	public int getTitleBarDimisserId() {
		return R.id.view_pager;
	}

	/**
	 * Required by the page fragments' listener interface, which this activity implements; nothing
	 * is done when an image finishes.
	 */
	@Override
	public void onImageDownloaded(int position, String url) {
	}

	/**
	 * Gives each URL in mImagesUrls a ProductGalleryPageFragment. FragmentStatePagerAdapter saves
	 * and drops fragments that scroll away, so only nearby pages are kept in memory.
	 */
	private class PageFragmentAdapter extends FragmentStatePagerAdapter {

		public PageFragmentAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			if (position >= 0 && position <= mImagesUrls.size()) {
				return ProductGalleryPageFragment.newInstance(
						mImagesUrls.get(position), position);
			}
			return null;
		}

		@Override
		public int getCount() {
			return mImagesUrls.size();
		}
	}

	/**
	 * Feeds the thumbnail strip. The count comes from the full-size list, while each item's URL is
	 * taken from the small-image list at the same index.
	 */
	private class GalleryPreviewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mImagesUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return mSmallImagesUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused. Only rows with no view to recycle are inflated, and each
			// row just gets its image URL replaced.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.product_gallery_preview_item, parent, false);
			}
			((AsyncImageView) convertView.findViewById(com.hcnx.hello.R.id.image))
					.setUrl((String) getItem(position));
			return convertView;
		}
	}
}
