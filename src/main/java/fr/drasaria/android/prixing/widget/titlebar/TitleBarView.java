/*
 * Builds a title bar from an inflated layout and drives it from outside through setters. The top
 * row holds a home/up button, a title area that a custom view can replace, up to three action
 * buttons, and an optional progress bar and indicator. A second row holds up to four tabs with
 * dividers between them. Clicks on the home button, actions and tabs are turned into indexes and
 * passed to one OnTitleBarViewListener. show() and hide() fade the whole bar, and a second
 * listener is told when each fade starts and ends.
 */
package fr.drasaria.android.prixing.widget.titlebar;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.drasaria.android.prixing.view.ViewAdditions;
import fr.drasaria.android.prixing.view.animation.AnimationListenerAdapter;
import fr.drasaria.beamy.R;

import java.util.List;

public class TitleBarView extends LinearLayout {

    /**
     * Before Froyo a View receives no onConfigurationChanged callback, so a broadcast receiver is
     * registered instead while the view is attached.
     */
    private static final boolean IS_PRE_FROYO = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;

    /**
     * Action buttons past this count are not added by setItems, even if more items are visible.
     */
    private static final int MAX_ACTIONS_COUNT = 3;
    /**
     * addTab ignores tabs beyond this count, so at most 7 children (4 tabs and 3 dividers) sit in
     * the tabs row.
     */
    private static final int MAX_TABS_COUNT = 4;

    private ImageButton mHomeButton;
    private ViewGroup mTitleContainer;
    private ViewGroup mTitleTextsContainer;
    private TextView mTitleView;
    private TextView mSubtitleView;
    private LinearLayout mActionsContainer;
    private LinearLayout mTabsContainer;
    private View mHomeDivider;

    // 1: home button shown as menu, 2: home button shown as up
    private int mOptions = 1;

    private OnTitleBarViewListener mOnTitleBarViewListener;
    private TitleBar.OnOverlayTitleBarListener mOnOverlayTitleBarViewListener;
    /**
     * Used only on pre-Froyo devices, between onAttachedToWindow and onDetachedFromWindow; it
     * reads the current configuration from the context because the broadcast carries none.
     */
    private BroadcastReceiver mConfigurationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConfigurationChangedSupport(context.getResources().getConfiguration());
        }
    };

    /**
     * True from the start of a fade until its end callback runs; callers can read it through
     * isTransitioning().
     */
    private boolean mIsTransitioning;
    /**
     * Set while a fade-out is running so that show() can cancel it: the fade-out's end handler
     * does nothing once show() has cleared this flag.
     */
    private boolean mIsHiding;

    private View mProgressBar;
    private View mCustomView;
    private View mIndicatorView;

    /**
     * The same home button sends either a home or an up event, chosen by the current mOptions
     * value; any other value sends nothing, and setDisplayOptions hides the button in that case.
     */
    private OnClickListener mOnHomeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnTitleBarViewListener != null) {
                switch (mOptions) {
                case 1:
                    mOnTitleBarViewListener.onHomeClick();
                    break;
                case 2:
                    mOnTitleBarViewListener.onUpClick();
                    break;
                }
            }
        }
    };

    /**
     * The index sent is the button's position among the added buttons, not its position in the
     * list given to setItems. For example, with items [hidden A, B], clicking B reports 0.
     */
    private OnClickListener mOnOptionClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnTitleBarViewListener != null) {
                int index = mActionsContainer.indexOfChild(v);
                if (index >= 0)
                    mOnTitleBarViewListener.onActionClick(index);
            }
        }
    };

    /**
     * The tabs row alternates tab, divider, tab, so the child index is halved to get the tab
     * index; a divider child at index 1 maps to 0. The tab is selected here before the listener is
     * told, and only when a listener is set.
     */
    private OnClickListener mOnTabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnTitleBarViewListener != null) {
                int index = mTabsContainer.indexOfChild(v);
                if (index >= 0) {
                    index = getTabIndexForViewIndex(index);
                    selectTab(index);
                    mOnTitleBarViewListener.onTabClick(index);
                }
            }
        }
    };

    public TitleBarView(Context context) {
        super(context);
        init(context);
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors end here. The layout must supply every id looked up below, and the tabs
     * row starts hidden until the first addTab.
     */
    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setBaselineAligned(false);
        LayoutInflater.from(context).inflate(R.layout.pi_title_bar, this);

        mHomeButton = (ImageButton) findViewById(R.id.pi_tb_home);
        if (mHomeButton == null)
            throw new IllegalArgumentException(
                    "No View with the id R.id.pi_tb_home found in the layout.");
        mHomeButton.setOnClickListener(mOnHomeClickListener);

        mHomeDivider = findViewById(R.id.pi_tb_home_divider);
        mTitleContainer = (ViewGroup) findViewById(R.id.pi_tb_title_container);
        mTitleTextsContainer = (ViewGroup) findViewById(R.id.pi_tb_texts_container);
        mTitleView = (TextView) findViewById(R.id.pi_tb_title);
        mActionsContainer = (LinearLayout) findViewById(R.id.pi_tb_actions_container);
        mTabsContainer = (LinearLayout) findViewById(R.id.pi_tb_tabs_container);
        mTabsContainer.setVisibility(GONE);
    }

    /**
     * Registration here and unregistration in onDetachedFromWindow must stay paired, or the
     * receiver is left registered on the context.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (IS_PRE_FROYO) {
            getContext().registerReceiver(
                    mConfigurationChangedReceiver,
                    new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (IS_PRE_FROYO) {
            getContext().unregisterReceiver(mConfigurationChangedReceiver);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Runs only on Froyo and later; older devices reach onConfigurationChangedSupport through the
     * broadcast receiver instead.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onConfigurationChangedSupport(newConfig);
    }

    /**
     * Reads the bar height again because the dimension resource may differ by configuration, such
     * as orientation, and applies it to both rows before asking for a new layout.
     */
    private void onConfigurationChangedSupport(Configuration config) {
        int h = getResources().getDimensionPixelSize(R.dimen.pi_tb_height);
        mTitleContainer.getLayoutParams().height = h;
        mTabsContainer.getLayoutParams().height = h;
        requestLayout();
    }

    public void setOnTitleBarViewListener(OnTitleBarViewListener listener) {
        mOnTitleBarViewListener = listener;
    }

    public void setOnOverlayTitleBarViewListener(TitleBar.OnOverlayTitleBarListener listener) {
        mOnOverlayTitleBarViewListener = listener;
    }

    /**
     * The drawable goes on the title row only, not on this view itself;
     * setStackedBackgroundDrawable styles the tabs row.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundDrawable(Drawable background) {
        ViewAdditions.setBackground(mTitleContainer, background);
    }

    public void setStackedBackgroundDrawable(Drawable background) {
        ViewAdditions.setBackground(mTabsContainer, background);
    }

    /**
     * Returns at once if the bar is already hidden. The bar stays VISIBLE during the fade-out and
     * becomes GONE only in the end callback, so isShowing() stays true until then.
     */
    public void hide() {
        if (!isShowing()) return;
        mIsHiding = true;
        Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        anim.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Skips the rest if show() was called during the fade-out; the bar then stays
                // visible.
                if (!mIsHiding) return;
                mIsHiding = false;
                setVisibility(GONE);
                mIsTransitioning = false;
                if (mOnOverlayTitleBarViewListener != null)
                    mOnOverlayTitleBarViewListener.onHideAnimationEnd();
            }
        });
        if (mOnOverlayTitleBarViewListener != null)
            mOnOverlayTitleBarViewListener.onHideAnimationStart(anim);
        startAnimation(anim);
        mIsTransitioning = true;
    }

    /**
     * Goes ahead if the bar is hidden or in the middle of hiding; if it is fully shown, nothing
     * happens. Clearing mIsHiding first makes the pending fade-out end callback return without
     * hiding the bar.
     */
    public void show() {
        if (isShowing() && !mIsHiding) return;
        mIsHiding = false;
        setVisibility(VISIBLE);
        mIsTransitioning = true;
        Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        anim.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mIsTransitioning = false;
                if (mOnOverlayTitleBarViewListener != null)
                    mOnOverlayTitleBarViewListener.onShowAnimationEnd();
            }
        });
        if (mOnOverlayTitleBarViewListener != null)
            mOnOverlayTitleBarViewListener.onShowAnimationStart(anim);
        startAnimation(anim);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public boolean isTransitioning() {
        return mIsTransitioning;
    }

    /**
     * Value 1 shows the menu icon, 2 shows the up icon, and any other value hides the home button;
     * the divider is hidden in every case. Passing the current value changes nothing.
     */
    public void setDisplayOptions(int options) {
        if (mOptions != options) {
            switch (options) {
            case 1:
                mHomeButton.setVisibility(VISIBLE);
                mHomeButton.setImageResource(R.drawable.ic_app_menu);
                mHomeDivider.setVisibility(GONE);
                break;
            case 2:
                mHomeButton.setVisibility(VISIBLE);
                mHomeButton.setImageResource(R.drawable.ic_app_up);
                mHomeDivider.setVisibility(GONE);
                break;
            default:
                mHomeButton.setVisibility(GONE);
                mHomeDivider.setVisibility(GONE);
                break;
            }
            mOptions = options;
        }
    }

    public CharSequence getTitle() {
        return mTitleView.getText();
    }

    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    public void setTitle(int resid) {
        mTitleView.setText(resid);
    }

    /**
     * Returns null until a non-empty subtitle has been set once, because the subtitle view is
     * created only then.
     */
    public CharSequence getSubtitle() {
        return mSubtitleView == null ? null : mSubtitleView.getText();
    }

    /**
     * A null or empty subtitle hides the view but does not remove it. A non-empty one inflates and
     * adds the view on first use, then shows it.
     */
    public void setSubtitle(CharSequence subtitle) {
        if (TextUtils.isEmpty(subtitle)) {
            if (mSubtitleView != null) {
                mSubtitleView.setVisibility(View.GONE);
            }
        }
        else {
            if (mSubtitleView == null) {
                mSubtitleView = (TextView) LayoutInflater.from(getContext())
                        .inflate(R.layout.pi_title_bar_subtitle, mTitleTextsContainer, false);
                mTitleTextsContainer.addView(mSubtitleView);
            }
            mSubtitleView.setVisibility(View.VISIBLE);
        }
        // Runs on both paths, so an empty subtitle also clears the old text.
        if (mSubtitleView != null) {
            mSubtitleView.setText(subtitle);
        }
    }

    /**
     * Loads the text with getText rather than getString, so styled resource text keeps its spans.
     */
    public void setSubtitle(int resid) {
        setSubtitle(getResources().getText(resid));
    }

    /**
     * Replaces the TitleBar's normal layout with a custom view.
     * 
     * <p>
     * The custom view replaces the title and subtitle in the middle section of
     * the bar.
     * </p>
     * 
     * @param view Custom view to install
     */
    public void setCustomView(View view) {
        if (view != null && view.getParent() != null) {
            // Ignore views that already belong to a hierarchy.
            return;
        }

        // Setting the same view again does nothing. A custom view also hides the action buttons;
        // passing null removes the view and brings back the title texts and actions.
        if (mCustomView != view) {
            if (mCustomView != null)
                mTitleContainer.removeView(mCustomView);
            mCustomView = view;
            if (mCustomView != null) {
                mActionsContainer.setVisibility(GONE);
                mTitleTextsContainer.setVisibility(GONE);
                // Zero width with weight 1 lets the custom view take whatever width the home
                // button and other views leave over.
                mTitleContainer.addView(mCustomView, new LinearLayout.LayoutParams(0,
                        LayoutParams.MATCH_PARENT, 1f));
            }
            else {
                mActionsContainer.setVisibility(VISIBLE);
                mActionsContainer.setVisibility(VISIBLE);
                mTitleTextsContainer.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * The indicator is placed right after the actions container; setting null or another view
     * removes the old one first.
     */
    public void setIndicatorView(View view) {
        if (view != null && view.getParent() != null) {
            // Ignore views that already belong to a hierarchy.
            return;
        }

        if (mIndicatorView != view) {
            if (mIndicatorView != null)
                mTitleContainer.removeView(mIndicatorView);
            mIndicatorView = view;
            if (mIndicatorView != null)
                mTitleContainer.addView(mIndicatorView,
                        mTitleContainer.indexOfChild(mActionsContainer) + 1,
                        new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Indexes match those sent to onActionClick; ViewGroup.getChildAt returns null for an index
     * out of range.
     */
    public View getActionViewAtIndex(int index) {
        return mActionsContainer.getChildAt(index);
    }

    /**
     * Rebuilds every action button from scratch. Null and invisible items are skipped, and the
     * loop stops once three buttons exist. Each item gets a reference to its new view through
     * setView.
     */
    public void setItems(List<TitleBarItem> items) {
        mActionsContainer.removeAllViews();
        if (items != null) {
            for (TitleBarItem item : items) {
                if (item != null && item.isVisible()) {
                    TitleBarItemView v = createTitleBarItemView(item);
                    item.setView(v);
                    v.setOnClickListener(mOnOptionClickListener);
                    mActionsContainer.addView(v);
                    if (mActionsContainer.getChildCount() >= MAX_ACTIONS_COUNT)
                        break;
                }
            }
        }
        // Items set while the screen is measured (a pager restoring its pages) would keep no size:
        // their row asks to be measured again once that pass is over.
        post(new Runnable() {
            @Override
            public void run() {
                mActionsContainer.requestLayout();
            }
        });
    }

    /**
     * Copies the item's state onto a new button; each button has a fixed width from
     * pi_tb_item_width and the full row height.
     */
    private TitleBarItemView createTitleBarItemView(TitleBarItem item) {
        TitleBarItemView v = new TitleBarItemView(getContext());
        v.showAsText(item.isShownAsText());
        v.setEnabled(item.isEnabled());
        v.setContentDescription(item.getTitle());
        v.setImageDrawable(item.getIcon());
        v.setLoading(item.isLoading());
        v.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(
                R.dimen.pi_tb_item_width), LayoutParams.MATCH_PARENT));
        return v;
    }

    /**
     * The progress bar is inflated once, on the first true, and inserted just before the actions
     * container; after that it is only shown or hidden.
     */
    public void setLoading(boolean state) {
        if (state) {
            if (mProgressBar == null) {
                mProgressBar = LayoutInflater.from(getContext()).inflate(
                        R.layout.pi_title_bar_progress, mTitleContainer, false);
                mTitleContainer.addView(mProgressBar, mTitleContainer.indexOfChild(mActionsContainer));
            }
            mProgressBar.setVisibility(View.VISIBLE);
        }
        else {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Silently ignores tabs past MAX_TABS_COUNT. isSelected only marks this tab and does not clear
     * the others; selectTab does that.
     */
    public void addTab(TitleBar.Tab tab, boolean isSelected) {
        LinearLayout container = mTabsContainer;
        if (getTabCount() >= MAX_TABS_COUNT)
            return;
        container.setVisibility(VISIBLE);
        final TabView v = new TabView(getContext());
        v.bindTab(tab);
        v.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        v.setOnClickListener(mOnTabClickListener);

        if (isSelected) {
            v.setSelected(true);
        }

        // A divider goes in before every tab except the first, which keeps tabs at even child
        // indexes as the index helpers below expect.
        if (container.getChildCount() != 0) {
            LayoutInflater.from(getContext()).inflate(R.layout.bar_divider, container);
        }

        container.addView(v);
    }

    public void removeAllTabs() {
        mTabsContainer.removeAllViews();
        mTabsContainer.setVisibility(GONE);
    }

    /**
     * Unlike removeAllTabs, this keeps the tabs, and the next addTab makes the row visible again.
     */
    public void hideTabs() {
        mTabsContainer.setVisibility(GONE);
    }

    /**
     * The instanceof check also covers an index out of range, where getChildAt returns null.
     */
    public void updateTab(int i) {
        View v = mTabsContainer.getChildAt(getViewIndexForTabIndex(i));
        if (v instanceof TabView) {
            ((TabView) v).update();
        }
    }

    /**
     * Marks only the tab at index as selected; an index out of range leaves all tabs unselected.
     */
    public void selectTab(int index) {
        int count = getTabCount();
        for (int i = 0; i < count; i++) {
            mTabsContainer.getChildAt(getViewIndexForTabIndex(i)).setSelected(i == index);
        }
    }

    // Tabs are separated by divider views, so every other child is a tab.
    private int getTabCount() {
        // With n tabs there are 2n-1 children. For example, 3 tabs give 5 children, and 5/2+1 = 3.
        final int count = mTabsContainer.getChildCount();
        return count == 0 ? 0 : count / 2 + 1;
    }

    private int getTabIndexForViewIndex(int viewIndex) {
        return viewIndex / 2;
    }

    private int getViewIndexForTabIndex(int tabIndex) {
        return tabIndex * 2;
    }

    public interface OnTitleBarViewListener {

        /**
         * Called when user click on the home button.
         */
        void onHomeClick();

        /**
         * Called when user click on the up button.
         */
        void onUpClick();

        /**
         * Called when user click on an action button.
         * 
         * @param index of the selected action
         */
        void onActionClick(int index);

        /**
         * Called when user click on a tab button.
         * 
         * @param index of the selected tab
         */
        void onTabClick(int index);
    }

    /**
     * Shows one tab's text and an optional badge. Both child views are created on the first update
     * that needs them and are hidden, not removed, when their text becomes null.
     */
    private static class TabView extends LinearLayout {

        private TitleBar.Tab mTab;
        private TextView mTextView;
        private TextView mBadgeView;

        public TabView(Context context) {
            super(context);
            init(context);
        }

        public TabView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context);
        }

        private void init(Context context) {
            setBackgroundResource(R.drawable.tb_tab_background);
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.CENTER);
            setClickable(true);
            setFocusable(true);
        }

        /**
         * Must be called before update(), which reads the bound tab without a null check.
         */
        public void bindTab(TitleBar.Tab tab) {
            mTab = tab;
            update();
        }

        /**
         * Reads the tab again on each call so that updateTab can refresh text and badge after the
         * tab changes. A view created later is appended, so a text first shown after the badge
         * appears to its right.
         */
        public void update() {
            final TitleBar.Tab tab = mTab;
            final CharSequence text = tab.getText();
            final CharSequence badgeText = tab.getBadgeText();

            if (text != null) {
                if (mTextView == null) {
                    mTextView = new TextView(getContext(), null, R.attr.titleBarTabTextStyle);
                    mTextView.setTextColor(getContext().getResources().getColorStateList(R.color.tb_tab));
                    mTextView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT));
                    addView(mTextView);
                }
                mTextView.setText(text);
                mTextView.setVisibility(VISIBLE);
            }
            else if (mTextView != null) {
                mTextView.setVisibility(GONE);
                mTextView.setText(null);
            }

            if (badgeText != null) {
                if (mBadgeView == null) {
                    mBadgeView = new TextView(getContext(), null, R.attr.titleBarTabTextStyle);
                    mBadgeView.setTextColor(getContext().getResources().getColor(R.color.white));
                    mBadgeView.setBackgroundResource(R.drawable.badge_info);
                    LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    // The margin keeps the badge apart from the tab text.
                    params.leftMargin = (int) getContext().getResources().getDimension(R.dimen.margin_normal);
                    mBadgeView.setLayoutParams(params);
                    addView(mBadgeView);
                }
                mBadgeView.setText(badgeText);
                mBadgeView.setVisibility(VISIBLE);
            }
            else if (mBadgeView != null) {
                mBadgeView.setVisibility(GONE);
                mBadgeView.setText(null);
            }
        }
    }
}
