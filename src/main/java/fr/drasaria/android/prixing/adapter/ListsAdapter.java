/*
 * Binds list records from a cursor into inflated list item views that show a title, count, image
 * and a sharing strip of user icons, with no section headers. newRegularView inflates the layout
 * once and caches its child views in a holder stored as the view tag. bindRegularView then reads
 * cursor columns into that holder for each row. The sharing strip shows the owner when an owner
 * JSON is present, and otherwise the users the list is shared with; each bind removes old icons
 * before adding new ones, so reused rows keep no earlier users.
 */
package fr.drasaria.android.prixing.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.drasaria.android.prixing.model.User;
import fr.drasaria.android.prixing.util.ImageUtils;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.SectionedCursorAdapter;
import fr.drasaria.beamy.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListsAdapter extends SectionedCursorAdapter {
	
	/**
	 * Caches the child views of one inflated row so binding avoids repeated findViewById lookups;
	 * it is stored as the row view's tag.
	 */
	private static class ListsViewHolder {
		TextView title;
		TextView subtitle;
		TextView count;
		ImageView image;
		TextView sharingInfo;
		LinearLayout sharing;
		LinearLayout sharingUsers;
	}
	
	private static final int DIVIDER_HEIGHT = 1;
	private final int mScaledDividerHeight;
	private final Activity mActivity;
	private final boolean mShowCount;
	private final Drawable mDefaultDrawable;
	private final Resources mResources;
	
	public ListsAdapter(Activity activity) {
		this(activity, true);
	}

	/**
	 * showCount is applied once, at inflate time, to decide whether every row's count view is
	 * visible.
	 */
	public ListsAdapter(Activity activity, boolean showCount) {
		super(activity);
		mActivity = activity;
		mShowCount = showCount;
		// The divider height is fixed at 0 pixels, so the first row and every later row get a
		// zero-height divider.
		mScaledDividerHeight = 0;
		mResources = mContext.getResources();
		mDefaultDrawable = mResources.getDrawable(R.drawable.ic_default_product);
	}

	@Override
	public void bindRegularView(View view, Context context, Cursor cursor) {
		// The tag is set in newRegularView; binding a view not created there would fail this cast.
		ListsViewHolder listView = (ListsViewHolder) view.getTag();

		if (view.getParent() instanceof HeadedItemView) {
			((HeadedItemView) view.getParent()).setDividerHeight(cursor.getPosition() == 0 ? 0 : mScaledDividerHeight);
		}

		listView.title.setText(cursor.getString(2));

		listView.count.setText(cursor.getString(11));
		listView.subtitle.setVisibility(View.GONE);

		// The strip is hidden first, so a reused row with no owner and no shared users, or with an
		// owner string that fails to parse, shows no stale sharing strip.
		listView.sharing.setVisibility(View.GONE);
		final String ownerStr = cursor.getString(13);
		final String sharedWithStr = cursor.getString(12);
		// The owner column takes precedence: the shared-with column only matters when the owner
		// column is null or empty.
		if (!TextUtils.isEmpty(ownerStr)) {
			try {
				User owner = new User(new JSONObject(ownerStr));
				listView.sharing.setVisibility(View.VISIBLE);
				listView.sharingInfo.setText(mActivity.getString(R.string.share_list_owner, owner.firstName));
				// Old icons are removed before the new one is added, since row views are reused
				// across cursor positions.
				listView.sharingUsers.removeAllViews();
				addImage(owner.icon, listView.sharingUsers);
			} catch (JSONException exception) {
			}
		} else if (!TextUtils.isEmpty(sharedWithStr)) {
			ArrayList<User> pendingShareUsers = User.fromJSON(sharedWithStr);
			// An empty parsed user list leaves the strip hidden.
			if (pendingShareUsers.size() > 0) {
				listView.sharing.setVisibility(View.VISIBLE);
				listView.sharingInfo.setText(mActivity.getString(R.string.share_list_shared_with));
				listView.sharingUsers.removeAllViews();

				for (User user : pendingShareUsers) {
					addImage(user.icon, listView.sharingUsers);
				}
			}
		}

		ImageUtils.displayUrlorBase64(cursor.getString(4), listView.image, mDefaultDrawable);
	}
	
	/**
	 * Adds one square icon sized from the extra-small logo dimension, with a left margin of a
	 * quarter of that size; for example, a 40 px size gives a 10 px margin.
	 */
	private void addImage(String url, LinearLayout container) {
		AsyncImageView image = new AsyncImageView(mActivity);
		image.setUrl(url);
		int imageSize = mActivity.getResources().getDimensionPixelSize(R.dimen.logo_size_extra_small);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
		int margin = (int) (imageSize / 4 );
		params.setMargins(margin, 0, 0, 0);
		container.addView(image, params);
	}

	@Override
	public View newRegularView(Context context, Cursor cursor, HeadedItemView parent) {
		View view = mActivity.getLayoutInflater().inflate(R.layout.list_item_view, parent, false);
		ListsViewHolder listView = new ListsViewHolder();
		listView.title = (TextView) view.findViewById(com.hcnx.hello.R.id.title);
		listView.subtitle = (TextView) view.findViewById(R.id.subtitle);
		listView.count = (TextView) view.findViewById(R.id.count);
		listView.image = (ImageView) view.findViewById(com.hcnx.hello.R.id.image);
		listView.sharing = (LinearLayout) view.findViewById(R.id.sharing);
		listView.sharingUsers = (LinearLayout) view.findViewById(R.id.sharing_users);
		listView.sharingInfo = (TextView) view.findViewById(R.id.sharing_info);
		view.setTag(listView);
		listView.count.setVisibility(mShowCount ? View.VISIBLE : View.GONE);
		return view;
	}

	@Override
	public void bindHeader(HeadedItemView view, Cursor cursor) {
	}

	/**
	 * Returns false for every row, so the empty bindHeader is never given anything to draw.
	 */
	@Override
	public boolean isHeaderNecessary(Cursor cursor) {
		return false;
	}
}
