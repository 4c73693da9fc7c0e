/*
 * Shows a single fidelity card, read from the content provider by the ID passed in the intent, as
 * one bitmap in an ImageView. A CursorLoader delivers the card row, and invalidateBitmap then
 * fills an off-screen card layout through bindView, measures it, and draws it into a bitmap. In
 * portrait the card is laid out in landscape dimensions and drawn rotated 90 degrees. Redraws are
 * triggered by a new cursor, a change in the dismisser view's size, or a logo finishing loading.
 * Each successful load also posts a trace, sends an analytics event and stores an incremented view
 * count.
 */
package fr.drasaria.android.prixing;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.database.NotifyingAsyncQueryHandler;
import fr.drasaria.android.prixing.image.ImageRequest;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.ImageUtils;
import fr.drasaria.android.prixing.view.WindowAdditions;
import fr.drasaria.android.prixing.widget.EnhancedFrameLayout;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.android.prixing.widget.OnLayoutListenerable;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

public class FidelityCardActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String EXTRA_FIDELITY_CARD_ID = "fr.drasaria.beamy.extra.FIDELITY_CARD_ID";

	private ImageView mImageView;
	/**
	 * Stays null until a size change or a logo arrival sets it to true, and invalidateBitmap does
	 * nothing while it is null, so nothing is drawn before the first layout pass.
	 */
	private Boolean mHasLayoutChanged;
	private View mFidelityView;
	/**
	 * Card row from the last non-empty load. It is cleared on loader reset, which stops
	 * invalidateBitmap from binding.
	 */
	private Cursor mCursor;
	private Bitmap mBitmap;
	private String mLogoUrl;
	private Bitmap mLogo;
	private ImageRequest mImageRequest;
	/**
	 * Keeps the fetched logo and redraws. The redraw's bindView sees the same URL and takes the
	 * branch that places mLogo in the card.
	 */
	private ImageRequest.Callback mImageRequestCallback = new ImageRequest.CallbackAdapter() {
		@Override
		public void onImageRequestEnded(ImageRequest imageRequest, Bitmap bitmap) {
			mLogo = bitmap;
			mHasLayoutChanged = true;
			invalidateBitmap();
		}
	};

	private long mFidelityCardId;
    private NotifyingAsyncQueryHandler mQueryHandler;

	/**
	 * The column indexes below must match the order of PROJECTION.
	 */
	private interface FidelityCardQuery {
		String[] PROJECTION = {
				"name",
				"shop_name",
				"content",
				"barcode64",
				"logo",
				"comment",
				"count",
		};

		int NAME = 0;
		int STORE = 1;
		int CONTENT = 2;
		int BARCODE = 3;
		int LOGO = 4;
		int COMMENT = 5;
		int COUNT = 6;
	}

	private OnLayoutListenerable.OnLayoutListener mOnLayoutListener = new OnLayoutListenerable.OnLayoutListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
				int oldBottom) {
			// Only a size change triggers a redraw, not a move. For example, bounds shifting from
			// (0,0,480,800) to (0,50,480,850) keep 480x800 and are ignored.
			if (oldRight - oldLeft != right - left || oldBottom - oldTop != bottom - top) {
				mHasLayoutChanged = true;
				FidelityCardActivity.this.invalidateBitmap();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults to -1 when the extra is missing, and onCreateLoader then returns no loader.
		mFidelityCardId = getIntent().getLongExtra(FidelityCardActivity.EXTRA_FIDELITY_CARD_ID, -1);

		WindowAdditions.setKeepScreenOn(getWindow(), true);
		WindowAdditions.setScreenBrightness(getWindow(), 1);

		setHostContentView(R.layout.fidelity_card_activity);
		mImageView = (ImageView)findViewById(com.hcnx.hello.R.id.image);
		((EnhancedFrameLayout)findViewById(R.id.title_bar_dismisser)).addOnLayoutListener(mOnLayoutListener);

		// Loader ID 0 is the same one that onDataChanged restarts.
		getSupportLoaderManager().initLoader(0, null, this);
        mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver());
	}

	@Override
	protected void onResume() {
		super.onResume();

		sendView("Cartes de fidélité - Détails carte");
	}

	@Override
	public boolean onCreateTitleBarItems(TitleBar titleBar) {
		titleBar.add(R.id.tb_edit, TitleBarItem.Type.Edit);
		titleBar.add(R.id.tb_delete, TitleBarItem.Type.Delete);

		return true;
	}

	@Override
	public boolean onTitleBarItemSelected(TitleBarItem item) {
		switch (item.getId()) {
		case R.id.tb_delete:
			HoloDialogBuilder builder = new HoloDialogBuilder(this);

			builder.setTitle(getString(R.string.fidelity_card_delete));
			builder.setMessage(getString(R.string.fidelity_card_will_be_deleted));

			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FidelityCardsListActivity.destroyFidelityCard(FidelityCardActivity.this, FidelityCardActivity.this,
							mFidelityCardId);
				}
			});
			builder.setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			builder.show();
			return true;

		case R.id.tb_edit:
			Intent intent = new Intent(this, FidelityCardEditActivity.class);
			intent.putExtra(EXTRA_FIDELITY_CARD_ID, mFidelityCardId);
			startActivity(intent);
			return true;
		}

		return super.onTitleBarItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Stops a pending logo request, whose callback would otherwise redraw into this activity's
		// views.
		cancelImageRequestSafely();
		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if (mFidelityCardId < 0) {
			return null;
		}

		return new CursorLoader(this, ContentUris.withAppendedId(PrixingContract.FidelityCards.CONTENT_URI, mFidelityCardId),
				FidelityCardQuery.PROJECTION, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (data == null) {
			return;
		}

		// An empty result, such as after a deletion, keeps the previous mCursor and skips the
		// count update and the events.
		if (!data.moveToFirst()) {
			return;
		}

		mCursor = data;
		invalidateBitmap();

		PrixingApplication.getInstance().getApiRunner().postTrace("Fidcard", mFidelityCardId, "view");

		ContentValues values = new ContentValues();
		// Writes back the stored count plus one, for example 3 becomes 4, through an asynchronous
		// update on the card's URI.
		values.put("count", mCursor.getInt(FidelityCardQuery.COUNT) + 1);

        mQueryHandler.startUpdate(0, PrixingContract.FidelityCards.buildFidelityCardUri(mFidelityCardId), values);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		sendEvent("Basic-event", "Display", "Cartes de fidélité - Détails carte - " + data.getString(1) + " - " + data.getString(2) + " - " + sharedPreferences.getString("hn_id", "0"), 0);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mCursor = null;
	}

	@Override
	public void onDataChanged(Bundle extras) {
		super.onDataChanged(extras);

		// Data-change code 5 reloads the card and code 4 closes the screen. Other codes are
		// ignored.
		switch (extras.getInt("fr.drasaria.android.prixing.extra.DATA_CHANGED")) {
		case 5:
			getSupportLoaderManager().restartLoader(0, null, this);
			break;

		case 4:
			finish();
			break;
		}
	}

	@Override
	public int getTitleBarDimisserId() {
		return R.id.title_bar_dismisser;
	}

	/**
	 * Renders the bound card into a new bitmap sized to mImageView. It needs a cursor, a recorded
	 * layout change and non-zero view sizes.
	 */
	private void invalidateBitmap() {
		if (mHasLayoutChanged == null || mCursor == null) {
			return;
		}

		int viewWidth, viewHeight;
		int rotate;
		// In portrait the logical card size is the view's size swapped. A 720x1200 view gives a
		// 1200x720 card that is later rotated to fit.
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			viewWidth = mImageView.getWidth();
			viewHeight = mImageView.getHeight();
			rotate = 0;
		}
		else {
			viewWidth = mImageView.getHeight();
			viewHeight = mImageView.getWidth();
			rotate = 90;
		}

		// Sizes are zero before the first layout, so rendering waits for the layout listener.
		if (viewWidth == 0 || viewHeight == 0) {
			return;
		}

		// Inflated once and reused on every redraw, so bindView always updates the same views.
		if (mFidelityView == null) {
			mFidelityView = getLayoutInflater().inflate(R.layout.fidelity_card, null);
		}

		bindView();

		// EXACTLY specs force the card layout to fill exactly the logical size.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.EXACTLY);
		mFidelityView.measure(widthSpec, heightSpec);
		mFidelityView.layout(0, 0, viewWidth, viewHeight);

		final int originalWidth = mImageView.getWidth();
		final int originalHeight = mImageView.getHeight();

		// The bitmap takes the unswapped view size, since it is what the ImageView displays.
		mBitmap = Bitmap.createBitmap(originalWidth, originalHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(mBitmap);

		// For a 720x1200 view: move to the centre (360,600), rotate 90 degrees, then shift by
		// (-600,-360) so the 1200x720 card is centred.
		if (rotate != 0) {
			canvas.translate(originalWidth / 2, originalHeight / 2); // moveRotationAxe to screen center
			canvas.rotate(rotate); // rotate
			canvas.translate(-viewWidth / 2, -viewHeight / 2); // move Rotation Axe to View center
		}

		mFidelityView.draw(canvas);

		mImageView.setImageBitmap(mBitmap);
	}

	/**
	 * Requires mCursor and mFidelityView to be non-null, which invalidateBitmap checks or ensures
	 * before calling. It also sets the activity title from the card name.
	 */
	private void bindView() {
		final Cursor cursor = mCursor;

		final String storeText = cursor.getString(FidelityCardQuery.STORE);
		((TextView)mFidelityView.findViewById(R.id.store)).setText(storeText);

		final String nameText = cursor.getString(FidelityCardQuery.NAME);
		TextView textView = (TextView)mFidelityView.findViewById(R.id.name);
		if (!TextUtils.isEmpty(nameText)) {
			textView.setText(nameText);
			textView.setVisibility(View.VISIBLE);
			setTitle(nameText);
		}
		else {
			textView.setVisibility(View.GONE);
		}

		final String contentText = cursor.getString(FidelityCardQuery.CONTENT);
		((TextView)mFidelityView.findViewById(R.id.number)).setText(contentText);

		String logoUrl = cursor.getString(FidelityCardQuery.LOGO);
		// A new, non-null URL discards the old logo and cancels any earlier request before
		// starting one. The logo is placed only on a later bind where the URL is unchanged and
		// mLogo has arrived.
		if (logoUrl != null && !logoUrl.equals(mLogoUrl)) {
			mLogoUrl = logoUrl;
			mLogo = null;
			cancelImageRequestSafely();
			mImageRequest = new ImageRequest();
			mImageRequest.url = logoUrl;
			mImageRequest.callback = mImageRequestCallback;
			mImageRequest.load(this);
		}
		else if (mLogo != null) {
			((ImageView)mFidelityView.findViewById(com.hcnx.hello.R.id.image)).setImageBitmap(mLogo);
		}

		// The barcode image is rebuilt from the stored column on every redraw.
		final String barcode = cursor.getString(FidelityCardQuery.BARCODE);

		((ImageView)mFidelityView.findViewById(R.id.barcode)).setImageBitmap(ImageUtils.buildBarcode(this, barcode));

		String comment = cursor.getString(FidelityCardQuery.COMMENT);
		textView = (TextView)mFidelityView.findViewById(R.id.comment);
		if (!TextUtils.isEmpty(comment)) {
			textView.setText(comment);
			textView.setVisibility(View.VISIBLE);
		}
		else {
			textView.setVisibility(View.GONE);
		}
	}

	/**
	 * Without a request nothing is cancelled. A finished request is still cancelled again.
	 */
	private void cancelImageRequestSafely() {
		if (mImageRequest != null) {
			mImageRequest.cancel();
		}
	}
}
