/*
 * Shows the current user's badges either as a sectioned list or as a grid, switched from a
 * title-bar button. onCreate builds both adapters from the same user object. The grid gets the raw
 * badge list. The list gets a flattened sequence of section headers and badge rows wrapped in
 * BadgeExtended. updateUi then shows one view and hides the other according to mListMode. Tapping
 * a grid cell or an enabled list row opens a BadgeDialog. The onCreateDialog path for DIALOG_BADGE
 * reads mBadge, so mBadge must be set before that dialog is requested.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.type.Badge;
import fr.drasaria.beamy.widget.TitleBar;
import fr.drasaria.util.Helper;

import java.util.ArrayList;

public class BadgesActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	GridView mGridView;
	ListView mListView;
	/**
	 * Starts true, so the list is shown first; the title-bar button flips it.
	 */
	boolean mListMode = true;
	public static final boolean DEBUG = false;
	public static final String TAG = "BadgesActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.badges_activity);
		
		mTitleBar = new TitleBar(this);
		mTitleBar.setInfoText(getString(R.string.badges));
		mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The icon always shows the mode a tap switches to: the grid icon while the list is
		// visible, the list icon while the grid is visible.
		mTitleBar.showButton1(R.drawable.ic_title_grid, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListMode = !mListMode;
				mTitleBar.showButton1(mListMode ? R.drawable.ic_title_grid : R.drawable.ic_title_list);
				updateUi();
			}
		});

		mGridView = (GridView)findViewById(R.id.gridview);
		mListView = (ListView)findViewById(R.id.listview);
		
		// With no user, neither view gets an adapter and both stay empty, although the click
		// listeners below are still attached.
		if (mBeamy.getUser_2() != null) {
			mGridView.setAdapter(new ArrayBadgeGridAdapter(this, mBeamy.getUser_2().getBadges()));
			
			// Badge types: 0 = normal, 1 = hard, 2 = special
			ArrayList<BadgeExtended> badges = new ArrayList<BadgeExtended>();
			// A header is added only when its count is above zero, so empty sections never appear.
			// The order is normal, hard and special unlocked, then the same three locked. For
			// example, two unlocked normal badges and one locked hard badge give five rows:
			// header, badge, badge, header, badge.
			if (mBeamy.getUser_2().getNormalUnlockedBadgesCount() > 0) {
				badges.add(new BadgeExtended(getString(R.string.badges_simples)));
				for (Badge badge : mBeamy.getUser_2().getBadges())
					if (badge.getType() == 0)
						badges.add(new BadgeExtended(badge, false));
			}

			if (mBeamy.getUser_2().getHardUnlockedBadgesCount() > 0) {
				badges.add(new BadgeExtended(getString(R.string.badges_difficiles)));
				for (Badge badge : mBeamy.getUser_2().getBadges())
					if (badge.getType() == 1)
						badges.add(new BadgeExtended(badge, false));
			}

			if (mBeamy.getUser_2().getSpecialUnlockedBadgesCount() > 0) {
				badges.add(new BadgeExtended(getString(R.string.badges_speciaux)));
				for (Badge badge : mBeamy.getUser_2().getBadges())
					if (badge.getType() == 2)
						badges.add(new BadgeExtended(badge, false));
			}
			
			// Locked rows carry true, which makes isEnabled reject them and makes getView show
			// progress and a disabled image instead of a date.
			if (mBeamy.getUser_2().getNormalLockedBadgesCount() > 0) {
				badges.add(new BadgeExtended(getString(R.string.badges_simples_non_debloques)));
				for (Badge badge : mBeamy.getUser_2().getLockedBadges())
					if (badge.getType() == 0)
						badges.add(new BadgeExtended(badge, true));
			}
			
			if (mBeamy.getUser_2().getHardLockedBadgesCount() > 0) {
				badges.add(new BadgeExtended(getString(R.string.badges_difficiles_non_debloques)));
				for (Badge badge : mBeamy.getUser_2().getLockedBadges())
					if (badge.getType() == 1)
						badges.add(new BadgeExtended(badge, true));
			}
			
			if (mBeamy.getUser_2().getSpecialLockedBadgesCount() > 0) {
				badges.add(new BadgeExtended(getString(R.string.badges_speciaux_non_debloques)));
				for (Badge badge : mBeamy.getUser_2().getLockedBadges())
					if (badge.getType() == 2)
						badges.add(new BadgeExtended(badge, true));
			}
			mListView.setAdapter(new ArrayBadgeListAdapter(this, badges));
		}

		mGridView.setOnItemClickListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ListView does not deliver clicks for rows the adapter reports as disabled.
				// Headers and locked rows are therefore never clicked, so the badge read here is
				// set.
				new BadgeDialog(BadgesActivity.this, ((BadgeExtended) parent.getItemAtPosition(position)).badge).show();
			}
		});
		
		Intent i = getIntent();
		if (i.hasExtra("badge")) {
			if (mBeamy.getUser_2() != null && mBeamy.getUser_2().getBadges().size() > 0) {
				// Only the presence of the extra is checked, never its value. The dialog opens for
				// the last entry of getBadges, read back through the grid adapter at position size
				// minus one.
				mBadge = (Badge) mGridView.getItemAtPosition(mBeamy.getUser_2().getBadges().size() - 1);
				if (mBadge != null)
					new BadgeDialog(this, mBadge).show();
			}
		}

		// Runs after the adapters are set so the first visibility matches mListMode.
		updateUi();
	}

	public void updateUi() {
		mListView.setVisibility(mListMode ? View.VISIBLE : View.GONE);
		mGridView.setVisibility(mListMode ? View.GONE : View.VISIBLE);
		
		
	}
	
	/**
	 * One list row. It is either a header, with title set and badge null, or a badge row, with
	 * title null. getItemViewType tells them apart only by whether title is null.
	 */
	private class BadgeExtended {
		public BadgeExtended(Badge badge, boolean locked) {
			this.badge = badge;
			this.locked = locked;
		}
		public BadgeExtended(String title) {
			this.title = title;
		}
		Badge badge;
		boolean locked;
		String title;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Grid items are Badge objects, unlike the list, whose items are BadgeExtended.
		mBadge = (Badge)parent.getItemAtPosition(position);
		new BadgeDialog(this, mBadge).show();
	}

	Badge mBadge;

	private static final int DIALOG_BADGE = 0;
	@Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        switch(id) {
        case DIALOG_BADGE:
            // Built from whatever mBadge holds when the dialog is first created. The icon is set
            // to 0.
            dialog = new AlertDialog.Builder(BadgesActivity.this)
                .setTitle(mBadge.getName())
                .setIcon(0)
                .setMessage(mBadge.getInfo())
                .create();
    		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    			@Override
    			public void onDismiss(DialogInterface dialog) {
    				// Removing the dialog on dismiss stops the activity from caching it, so the
    				// next request rebuilds it with the current mBadge. Ids other than
    				// DIALOG_BADGE return null.
    				removeDialog(DIALOG_BADGE);
    			}
    		});
    		break;
        default:
            break;
        }
        return dialog;
    }

	class ArrayBadgeGridAdapter extends ArrayAdapter<Badge> {
		Activity mContext;
		ArrayList<Badge> mContent;

		ArrayBadgeGridAdapter(Activity context, ArrayList<Badge> content) {
			super(context, R.layout.badge_cell, content);
			mContext = context;
			mContent = content;
		}

		private class MyTag {
			ImageView image;
			TextView name;
			ProgressBar progress;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyTag myTag;
			// A new cell is inflated only when there is nothing to recycle; its child views are
			// cached in a MyTag so recycled cells skip the lookups.
			if (convertView == null) {
				myTag = new MyTag();
				convertView = View.inflate(mContext, R.layout.badge_grid, null);
				myTag.name = (TextView)convertView.findViewById(R.id.badge_grid_name);
				myTag.image = (ImageView)convertView.findViewById(R.id.badge_grid_image);
				myTag.progress = (ProgressBar)convertView.findViewById(R.id.badge_grid_progress);
				convertView.setTag(myTag);
			}
			else {
				myTag = (MyTag)convertView.getTag();
			}

			myTag.name.setText(mContent.get(position).getName());
			// This overload also gets the cell's progress bar, unlike the list rows' loader calls.
			mBeamy.getImageLoader().load(myTag.image, myTag.progress, mContent.get(position).getUrlImage());
			return convertView;
		}
	}
	
	class ArrayBadgeListAdapter extends ArrayAdapter<BadgeExtended> {
		Activity mContext;
		ArrayList<BadgeExtended> mContent;

		private static final int BADGE = 0;
		private static final int TITLE = 1;
		
		ArrayBadgeListAdapter(Activity context, ArrayList<BadgeExtended> content) {
			super(context, R.layout.badge_cell, content);
			mContext = context;
			mContent = content;
		}

		private class MyTag {
			TextView title;
			TextView name;
			TextView date;
			TextView info;
			TextView count;
			ImageView image;
			ProgressBar progress;
		}
		
		@Override
		public int getCount() {
			return mContent.size();
		}
		
		@Override
		public int getViewTypeCount() {
			// Two types make the ListView recycle a view only into a row of the same type. Without
			// this, a separator view could be reused for a badge row and its MyTag fields would be
			// null.
			return 2;
		}
		
		@Override
		public BadgeExtended getItem(int position) {
			return mContent.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType(int position) {
			return (getItem(position).title == null) ? BADGE : TITLE;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Only unlocked badge rows are clickable; headers and locked badges are not.
			return getItemViewType(position) == BADGE && !getItem(position).locked;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			MyTag myTag;
			if (convertView == null) {
				myTag = new MyTag();
				// Every lookup runs on both layouts. Views missing from the inflated layout stay
				// null, which works because each type below only touches its own fields.
				convertView = View.inflate(mContext, (type == BADGE) ? R.layout.badge_cell : R.layout.list_separator, null);
				myTag.title = (TextView)convertView.findViewById(android.R.id.title);
				myTag.name = (TextView)convertView.findViewById(R.id.name);
				myTag.date = (TextView)convertView.findViewById(R.id.date);
				myTag.info = (TextView)convertView.findViewById(R.id.info);
				myTag.count = (TextView)convertView.findViewById(R.id.count);
				myTag.image = (ImageView)convertView.findViewById(R.id.image);
				myTag.progress = (ProgressBar)convertView.findViewById(R.id.progress);
				convertView.setTag(myTag);
			}
			else {
				myTag = (MyTag)convertView.getTag();
			}

			switch(type) {
				case BADGE:
				{
					Badge badge = getItem(position).badge;
					myTag.name.setText(badge.getName());
					myTag.info.setText(badge.getInfo());
					// A count of zero uses a separate string; any other count goes through the
					// plural resource, which also gets the count as its format argument.
					if (badge.getCount() == 0)
						myTag.count.setText(getString(R.string.aucun_badge));
					else
						myTag.count.setText(getResources().getQuantityString(R.plurals.detenteur, badge.getCount(), badge.getCount()));

					if (!getItem(position).locked) {
						myTag.date.setVisibility(View.VISIBLE);
						// Visibility is set both ways on every bind because recycled badge views
						// may come from a locked row.
						myTag.progress.setVisibility(View.GONE);
						myTag.date.setText(getString(R.string.debloque_ilya, Helper.buildRelativeDate(badge.getDate())));
						mBeamy.getImageLoader().load(myTag.image, badge.getUrlImage());
						myTag.image.setEnabled(true);
					}
					else {
						myTag.date.setVisibility(View.GONE);
						// A negative progress hides the bar. Otherwise the value is shown out of
						// 100, so 40 fills the bar to 40 percent.
						if (badge.getProgress() >= 0) {
							myTag.progress.setVisibility(View.VISIBLE);
							myTag.progress.setMax(100);
							myTag.progress.setProgress(badge.getProgress());
						}
						else
							myTag.progress.setVisibility(View.GONE);
						mBeamy.getImageLoader().load(myTag.image, badge.getUrlImage());
						// Unlocked rows re-enable the image, so a recycled view never keeps this
						// disabled state.
						myTag.image.setEnabled(false);
					}
					break;
				}
				case TITLE:
					// Header rows only set their title; all badge fields are skipped.
					myTag.title.setText(getItem(position).title);
					break;
			}

			return convertView;
		}
	}
}
