/*
 * Shows every additive from the data helper in a searchable, expandable list, grouped either by
 * danger level or by family. Typing in the search box narrows mAdditivesToShow by code or name,
 * while the tabs and the sort button change mMode or mSortDanger. Each of these paths ends in
 * refreshUi, which sorts the shown list and rebuilds the adapter from the grouped list that
 * createAdditiveList or createAdditiveList2 returns. Those builders also reallocate mOpen, the
 * per-row expanded flags that getView reads and onItemClick toggles, so every rebuild collapses
 * all rows. The first list is built in onResume, after onCreate has set the mode.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.type.Additive;
import fr.drasaria.beamy.widget.TabLayout;
import fr.drasaria.beamy.widget.TitleBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class AdditiveFullListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	public static final String TAG = "AdditiveFullListActivity";
	public static final boolean DEBUG = false;
	private static final int MODE_DANGEROSITE = 1;
	private static final int MODE_FAMILLE = 2;

	/**
	 * Full list loaded in onCreate; filterAdditive always reads from it, never from the filtered
	 * list.
	 */
	private ArrayList<Additive> mAdditives;
	/**
	 * Subset currently listed; refreshUi sorts it in place, and after an empty search it is the
	 * same list object as mAdditives, so that sort reorders the full list too.
	 */
	private ArrayList<Additive> mAdditivesToShow;
	private int mMode;
	private ListView mListView;
	/**
	 * One expanded flag per row of the current adapter list, headers included, indexed by list
	 * position.
	 */
	private boolean[] mOpen;
	/**
	 * True lists lower dangerosite first and false reverses it; toggled by the title bar sort
	 * button.
	 */
	private boolean mSortDanger;
	private EditText mEdit;
	private TextView mModeDanger;
	private TextView mModeFamilly;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.additive_tab_activity);

		mTitleBar = new TitleBar(this);
		mTitleBar.setInfoText(getString(R.string.dashboard_additifs));
		mTitleBar.showButton2(R.drawable.ic_title_close,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		mTitleBar.showButton1(R.drawable.ic_title_sort,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Rebuilds with the current mode and filter, only the order changes.
						mSortDanger = !mSortDanger;
						refreshUi();
					}
				});

		mListView = (ListView) findViewById(R.id.additive_listview);
		mListView.setOnItemClickListener(this);

		mEdit = (EditText) findViewById(R.id.search_additive);
		mEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every text change, so the list follows each keystroke.
				filterAdditive(s.toString());
			}
		});

		mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Filters again with the full text, hides the soft keyboard and returns true to
				// consume the action.
				filterAdditive(mEdit.getEditableText().toString());

				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
				return true;
			}
		});

		mAdditives = mBeamy.getDataHelper().getAdditives();
		mSortDanger = true;

		// Starts as a copy, so sorting it leaves mAdditives untouched until a search is cleared.
		mAdditivesToShow = new ArrayList<Additive>(mAdditives);
		mModeDanger = ((TextView) findViewById(R.id.additive_tab_dangerosite));
		mModeDanger.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mMode = MODE_DANGEROSITE;
				TabLayout.select(mModeDanger);
				TabLayout.unselect(mModeFamilly);
				refreshUi();
			}
		});

		mModeFamilly = ((TextView) findViewById(R.id.additive_tab_famille));
		mModeFamilly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mMode = MODE_FAMILLE;
				TabLayout.unselect(mModeDanger);
				TabLayout.select(mModeFamilly);
				refreshUi();
			}
		});


		// Only the mode is set here; onResume then builds the first list in danger mode.
		mMode = MODE_DANGEROSITE;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshUi();
	}

	private void refreshUi() {
		// Sorting first keeps that order inside each group, since both builders copy additives in
		// list order.
		sortByDangerosite();
		switch(mMode) {
			case MODE_DANGEROSITE:
				mListView.setAdapter(new AdditiveAdapter(this,
						createAdditiveList(mAdditivesToShow)));
				break;
			case MODE_FAMILLE:
				mListView.setAdapter(new AdditiveAdapter(this,
						createAdditiveList2(mAdditivesToShow)));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Creer la liste d'additive avec les entetes de groupe
	 */
	public ArrayList<AdditiveExtended> createAdditiveList(
			ArrayList<Additive> additives) {
		// Each level index 0 to 4 that occurs gets a header followed by its additives; dangerosite
		// must be -1 or 0 to 4, as any other value indexes isDanger out of bounds.
		ArrayList<AdditiveExtended> newList = new ArrayList<AdditiveExtended>();
		boolean[] isDanger = new boolean[5];
		Arrays.fill(isDanger, false);

		// Index 0 is the unknown label and collects dangerosite 0 as well as -1.
		String[] dangerString = {
				getString(R.string.danger_unknown),
				getString(R.string.danger1),
				getString(R.string.danger2),
				getString(R.string.danger3),
				getString(R.string.danger4) };

		// This first pass only marks which levels occur, so empty levels get no header.
		for (Additive additive : additives) {
			if (additive.dangerosite == -1) {
				isDanger[0] = true;
			} else {
				isDanger[additive.dangerosite] = true;
			}
		}

		// Example: levels present -1, 2 and 4 give unknown header and rows, level 2 header and
		// rows, level 4 header and rows; the descending branch puts level 4 first and unknown
		// last.
		if (mSortDanger) {
			for (int i = 0; i < dangerString.length; i++) {
				if (isDanger[i]) {
					newList.add(new AdditiveExtended(dangerString[i]));
					for (Additive additive : additives) {
						if (additive.dangerosite == i
								|| (additive.dangerosite == -1 && i == 0)) {
							newList.add(new AdditiveExtended(additive));
						}
					}
				}
			}
		} else {
			for (int i = dangerString.length - 1; i >= 0; i--) {
				if (isDanger[i]) {
					newList.add(new AdditiveExtended(dangerString[i]));
					for (Additive additive : additives) {
						if (additive.dangerosite == i
								|| (additive.dangerosite == -1 && i == 0)) {
							newList.add(new AdditiveExtended(additive));
						}
					}
				}
			}
		}

		// Fresh flags sized to the new list, all false, so every rebuild starts with every row
		// collapsed.
		mOpen = new boolean[newList.size()];
		return newList;
	}

	/**
	 * Creer la liste d'additive avec les entetes de groupe
	 */
	public ArrayList<AdditiveExtended> createAdditiveList2(
			ArrayList<Additive> additives) {
		// An additive belongs to a category when its type string contains that localized name,
		// matched case-sensitively.
		ArrayList<AdditiveExtended> newList = new ArrayList<AdditiveExtended>();

		String[] typeString = {
				getString(R.string.colorants),
				getString(R.string.conservateurs),
				getString(R.string.anti_oxydants),
				getString(R.string.agents_de_texture),
				getString(R.string.acidifiants),
				getString(R.string.exhausteurs),
				getString(R.string.edulcorants),
				getString(R.string.emulsifiant),
				getString(R.string.divers),
				getString(R.string.epaississant)};

		boolean[] isType = new boolean[typeString.length];
		Arrays.fill(isType, false);

        // Marks only the first category each additive matches; additives matching none are not
        // listed at all.
        for (Additive additive : additives) {
            for (int i = 0; i < typeString.length; i++) {
                if (additive.type.contains(typeString[i])) {
                    isType[i] = true;
                    break;
                }
            }
        }

        // An additive whose type contains several marked names appears under each of those
        // headers.
        for (int i = 0; i < typeString.length; i++) {
            if (isType[i]) {
                newList.add(new AdditiveExtended(typeString[i]));
                for (Additive additive : additives) {
                    if (additive.type.contains(typeString[i])) {
                        newList.add(new AdditiveExtended(additive));
                    }
                }
            }
        }

		mOpen = new boolean[newList.size()];
		return newList;
	}

	/**
	 * Trier la liste selon la dangerosite
	 */
	public void sortByDangerosite() {
		// Ascending or descending by dangerosite according to mSortDanger; Collections.sort is
		// stable, so equal levels keep their previous relative order.
		Comparator<Additive> comparator = new Comparator<Additive>() {
			@Override
			public int compare(Additive object1, Additive object2) {
				if (mSortDanger) {
					return (object1.dangerosite < object2.dangerosite) ? -1
							: (object1.dangerosite == object2.dangerosite) ? 0
									: 1;
				} else {
					return (object1.dangerosite > object2.dangerosite) ? -1
							: (object1.dangerosite == object2.dangerosite) ? 0
									: 1;
				}
			}
		};
		Collections.sort(mAdditivesToShow, comparator);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MyTag tag = (MyTag) view.getTag();
		// Flipped before touching views so getView draws the same state when the row is recycled
		// or redrawn.
		mOpen[position] = !mOpen[position];

		if (mOpen[position]) {
			// When the row's layout has no frame view the tag holds null, and only the flag
			// changes.
			if (tag.frame != null) {
				tag.frame.setVisibility(View.VISIBLE);
				tag.arrow.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_arrow_up));
			}
		} else {
			if (tag.frame != null) {
				tag.frame.setVisibility(View.GONE);
				tag.arrow.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_arrow_down));
			}
		}
	}

	private void filterAdditive(final CharSequence s) {
		// An empty query shows the full list object itself rather than a copy.
		if (s.length() == 0) {
			mAdditivesToShow = mAdditives;
		} else {
			// Lower-cased and trimmed, so a query of only spaces becomes empty and yields a copy
			// of everything.
			String str_search = s.toString().toLowerCase().trim();
			ArrayList<Additive> newListAdditives = new ArrayList<Additive>();

			if (str_search.compareTo("") == 0) {
				newListAdditives = new ArrayList<Additive>(mAdditives);
			} else {
				for (int i = 0; i < mAdditives.size(); i++) {
					Additive additive = mAdditives.get(i);
					// Example: query e1 keeps an additive whose code or name contains e1 ignoring
					// case, such as code E102.
					if (additive.code.toLowerCase().contains(
							str_search.toLowerCase())
							|| additive.nom.toLowerCase().contains(
									str_search.toLowerCase())) {
						newListAdditives.add(additive);
					}
				}
			}
			mAdditivesToShow = newListAdditives;
		}

		refreshUi();
	}

	/**
	 * Child views found once at inflation and reused with the recycled row; views absent from the
	 * inflated layout stay null.
	 */
	private class MyTag {
		TextView title;
		ImageView image;
		TextView code;
		TextView name;
		FrameLayout frame;
		ImageView arrow;
		ExpandableLinearLayout layout;
	}

	public class AdditiveAdapter extends ArrayAdapter<AdditiveExtended> {

		private static final int ADDITIVE = 0;
		private static final int TITLE = 1;

		ArrayList<AdditiveExtended> mContent;
		Activity mContext;

		public AdditiveAdapter(Activity context,
				ArrayList<AdditiveExtended> content) {
			super(context, R.layout.additive_cell, content);

			mContext = context;
			mContent = content;
		}

		@Override
		public AdditiveExtended getItem(int position) {
			return mContent.get(position);
		}

		@Override
		public int getViewTypeCount() {
			// TITLE + ADDITIVE
			return 2;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows without a title are additive rows; this value also decides which recycled view is
		 * passed back, so each type reuses its own layout.
		 */
		@Override
		public int getItemViewType(int position) {
			return (getItem(position).title == null) ? ADDITIVE : TITLE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			MyTag tag;

			if (convertView == null) {
				tag = new MyTag();
				convertView = View.inflate(mContext,
						(type == ADDITIVE) ? R.layout.additive_list_cell
								: R.layout.list_separator, null);

				tag.title = (TextView) convertView
						.findViewById(android.R.id.title);
				tag.image = (ImageView) convertView.findViewById(R.id.image);
				tag.code = (TextView) convertView.findViewById(R.id.code);
				tag.name = (TextView) convertView.findViewById(R.id.name);
				tag.frame = (FrameLayout) convertView.findViewById(R.id.frame);
				tag.arrow = (ImageView) convertView.findViewById(R.id.arrow);

				// Only additive rows get the detail layout inside their frame.
				if (type == ADDITIVE) {
					tag.layout = new ExpandableLinearLayout(mContext);
					tag.layout.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					tag.layout.setOrientation(LinearLayout.VERTICAL);
					tag.frame.addView(tag.layout);
				}

				convertView.setTag(tag);
			} else {
				tag = (MyTag) convertView.getTag();
			}

			switch (type) {
			case ADDITIVE:
				Additive additive = getItem(position).additive;

				tag.image.setImageDrawable(mContext.getResources().getDrawable(
						additive.getDangerDrawableId()));
				tag.code.setText(additive.code);
				tag.name.setText(additive.nom);
				tag.code.setTextColor(mContext.getResources().getColor(
						additive.getDangerColorId()));

				// Background follows danger level 1 to 4; any other level is gray.
				switch (additive.getDangerLevel()) {
				case 1:
					tag.frame.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.bg_green));
					break;
				case 2:
					tag.frame.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.bg_yellow));
					break;
				case 3:
					tag.frame.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.bg_orange));
					break;
				case 4:
					tag.frame.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.bg_red));
					break;
				default:
					tag.frame.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.bg_gray));
				}

				// State comes from mOpen by position, so a recycled view shows the state of its
				// new row.
				if (mOpen[position]) {
					tag.frame.setVisibility(View.VISIBLE);
					tag.arrow.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.ic_arrow_up));
				} else {
					tag.frame.setVisibility(View.GONE);
					tag.arrow.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.ic_arrow_down));
				}

				// Cleared first, otherwise a recycled row would keep the previous additive's
				// details.
				tag.layout.removeAllViews();
				setLayout(tag.layout, additive);
				break;
			case TITLE:
				tag.title.setText(getItem(position).title);
			}
			return convertView;
		}

		/**
		 * Free-text fields of 4 characters or fewer are skipped, as are danger levels outside 1 to
		 * 4 and authorisation levels outside 1 to 3.
		 */
		public void setLayout(LinearLayout layout, final Additive additive) {

			if (additive.type.length() > 4) {
				addItem(layout, R.string.type, additive.type);
			}
			switch (additive.getDangerLevel()) {
			case 1:
				addItem(layout, R.string.danger, getString(R.string.danger1));
				break;
			case 2:
				addItem(layout, R.string.danger, getString(R.string.danger2));
				break;
			case 3:
				addItem(layout, R.string.danger, getString(R.string.danger3));
				break;
			case 4:
				addItem(layout, R.string.danger, getString(R.string.danger4));
				break;
			}
			switch (additive.getAutorisationLevel()) {
			case 1:
				addItem(layout, R.string.autorisation,
						getString(R.string.autorise));
				break;
			case 2:
				addItem(layout, R.string.autorisation,
						getString(R.string.autorise_limite));
				break;
			case 3:
				addItem(layout, R.string.autorisation,
						getString(R.string.interdit));
				break;
			}
			if (additive.fonction.length() > 4) {
				addItem(layout, R.string.fonction, additive.fonction);
			}
			if (additive.description.length() > 4) {
				addItem(layout, R.string.description, additive.description);
			}
			// The parts are joined with a newline after the first only when it is longer than 4
			// characters.
			if (additive.origine.length() > 4 || additive.origine2.length() > 4) {
				StringBuilder origine = new StringBuilder();
				origine.append(additive.origine);
				if (origine.length() > 4) {
					origine.append("\n");
				}
				origine.append(additive.origine2);

				addItem(layout, R.string.origine, origine.toString());
			}
			if (additive.dosage.length() > 4) {
				addItem(layout, R.string.dosage, additive.dosage);
			}
			if (additive.restrictions.length() > 4) {
				addItem(layout, R.string.restrictions, additive.restrictions);
			}
			if (additive.effets.length() > 4) {
				addItem(layout, R.string.effets, additive.effets);
			}
			if (additive.risques.length() > 4) {
				addItem(layout, R.string.risques, additive.risques);
			}
			if (additive.toxicite.length() > 4) {
				addItem(layout, R.string.toxicite, additive.toxicite);
			}
			if (additive.alias.length() > 4) {
				addItem(layout, R.string.alias, additive.alias);
			}
			// Every source is followed by a newline, the last included; an empty array still adds
			// the label with empty text.
			if (additive.sources != null) {
				StringBuilder source = new StringBuilder();
				for (int i = 0; i < additive.sources.length; i++) {
					source.append(additive.sources[i]);
					source.append("\n");
				}
				addItem(layout, R.string.sources, source.toString());
			}
		}

		/**
		 * Appends the bold label from the resource key, then the value, both at 16 dip.
		 */
		public void addItem(LinearLayout layout, int key, String value) {
			TextView tv1 = new TextView(mContext);
			tv1.setTextAppearance(getApplicationContext(), R.style.BoldText);
			tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			tv1.setText(mContext.getString(key));
			layout.addView(tv1);

			TextView tv2 = new TextView(mContext);
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			tv2.setText(value);
			layout.addView(tv2);
		}
	}

	/**
	 * Records its height on each measure pass; getExpandedHeight returns 0 until the first
	 * measure.
	 */
	public class ExpandableLinearLayout extends LinearLayout {

		private int mHeight;

		public ExpandableLinearLayout(Context context) {
			super(context);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			mHeight = getMeasuredHeight();
		}

		public int getExpandedHeight() {
			return mHeight;
		}
	}

	/**
	 * Built from a string it is a header, from an Additive an additive row; the other field stays
	 * null, which getItemViewType relies on.
	 */
	private class AdditiveExtended {
		public Additive additive;
		public String title;

		public AdditiveExtended(Additive additive) {
			this.additive = additive;
		}

		public AdditiveExtended(String title) {
			this.title = title;
		}
	}
}
