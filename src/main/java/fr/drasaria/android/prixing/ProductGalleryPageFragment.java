/*
 * Shows one gallery image, taken from the URL in its arguments, in a zoomable view wrapped by a
 * StatefulView that switches between loading, error, data and empty states. An ImageRequest
 * callback moves the state along as the download runs. If the bitmap arrives while the fragment
 * has no activity, it is kept and put into the view in onResume. Tapping the image or its
 * surroundings toggles the host's title bar, and the error state's action button starts the
 * download again.
 */
package fr.drasaria.android.prixing;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.image.ImageRequest;
import fr.drasaria.android.prixing.widget.ScrollableView;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.beamy.R;

public class ProductGalleryPageFragment extends
		PrixingFragment<ProductGalleryPageFragment.OnImageDownloadedListener> {

	public interface OnImageDownloadedListener {
		public void onImageDownloaded(int position, String url);
	}

	private static final String EXTRA_URL = "extra:url";
	private static final String EXTRA_POSITION = "extra:position";

	private StatefulView mStatefulView;
	private ScrollableView mScrollableView;
	/**
	 * Holds a bitmap that finished loading while detached. onResume shows it and then clears it.
	 */
	private Bitmap mContentImage;
	private ImageRequest mImageRequest;

	private final ImageRequest.Callback mImageRequestCallback = new ImageRequest.Callback() {

		@Override
		public void onImageRequestStarted(ImageRequest request) {
			mStatefulView.setState(StatefulView.State.Loading);
		}

		@Override
		public void onImageRequestFailed(ImageRequest request, Exception e) {
			mStatefulView.setState(StatefulView.State.Error);
		}

		@Override
		public void onImageRequestEnded(ImageRequest request, Bitmap content) {
			mStatefulView.setState(StatefulView.State.Data);
			// The content size is set before the drawable, so the view knows the image bounds when
			// it gets it.
			mScrollableView.setContentDimension(content.getWidth(),
					content.getHeight());
			// getResources() needs an attached activity, so without one the bitmap is stored in
			// mContentImage until onResume.
			if (getActivity() != null) {
				mScrollableView.setDrawable(new BitmapDrawable(getResources(),
						content));
			} else {
				mContentImage = content;
			}
		}

		@Override
		public void onImageRequestCancelled(ImageRequest request) {
			mStatefulView.setState(StatefulView.State.Empty);
		}

		@Override
		public void onResume() {
		}

		@Override
		public void onPause() {
		}

		@Override
		public boolean onSlowConnection() {
			return true;
		}
	};

	private final View.OnClickListener mTitleBarDismisserOnCListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getPrixingActivity().toggleTitleBar();
		}
	};
	/**
	 * Error action acts as retry. Each press starts a fresh request through loadImageContent.
	 */
	private StatefulView.OnActionClickListener mOnRetryClickListener = new StatefulView.OnActionClickListener() {

		@Override
		public void onErrorActionClicked(StatefulView view) {
			loadImageContent();
		}

		@Override
		public void onEmptyActionClicked(StatefulView view) {
		}
	};

	/**
	 * The URL and position are stored in the arguments rather than in fields, so the pager adapter
	 * can recreate the fragment from them.
	 */
	public static ProductGalleryPageFragment newInstance(String url,
			int position) {
		ProductGalleryPageFragment fragment = new ProductGalleryPageFragment();
		Bundle arguments = new Bundle();
		arguments.putString(EXTRA_URL, url);
		arguments.putInt(EXTRA_POSITION, position);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.product_gallery_page_fragment,
				container, false);
		mStatefulView = (StatefulView) view.findViewById(R.id.state);
		mScrollableView = (ScrollableView) view
				.findViewById(R.id.scrollable_view);
		// Lets the user zoom to at most three times the image size.
		mScrollableView.setMaximumZoomScale(3);
		mScrollableView.setOverviewMode(true);
		mScrollableView.setOnClickListener(mTitleBarDismisserOnCListener);

		mStatefulView.setErrorSpecs(R.string.gallery_page_error_title, 0,
				R.drawable.ic_empty_server_down, R.string.retry);
		mStatefulView.setDataView(mScrollableView);
		mStatefulView.setOnClickListener(mTitleBarDismisserOnCListener);
		mStatefulView.setOnActionClickListener(mOnRetryClickListener);
		view.setOnClickListener(mTitleBarDismisserOnCListener);
		// The download starts as soon as the views exist, so every callback above has a non-null
		// mStatefulView and mScrollableView to update.
		loadImageContent();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mContentImage != null) {
			mScrollableView.setDrawable(new BitmapDrawable(getResources(),
					mContentImage));
			mContentImage = null;
		}
	}

	private void loadImageContent() {
		// Shows the loading state right away, without waiting for the request's start callback,
		// and replaces the previous request on each retry.
		mStatefulView.setState(StatefulView.State.Loading);
		mImageRequest = ImageRequest.obtain(
				getArguments().getString(EXTRA_URL), mImageRequestCallback);
		mImageRequest.load(getActivity());
	}
}
