/*
 * Shows a swipeable tutorial of six pages: a text-only page, then five pages that each have a
 * title, a description and an image, with a circle indicator below and a skip button that closes
 * the activity. The pages are defined once, in a static list of fragments that carry only
 * arguments. updateUi installs a fresh pager adapter over that list, binds the indicator to the
 * pager and reports a view for the first page. It runs on create and again on every configuration
 * change, so the user is returned to the first page. API errors carrying the no-network message
 * are swallowed instead of opening the default dialog.
 */
package fr.drasaria.android.prixing;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TutorialActivity extends BaseActivity
{
    //----------------------------------------------------
    // Constants
    //----------------------------------------------------
    private static final List<TutorialPageFragment> TUTORIAL_PAGES;
    /**
     * The order of the adds is the page order, and the indicator shows one dot per entry, six
     * here.
     */
    static
    {
        List<TutorialPageFragment> pages = new ArrayList<TutorialPageFragment>();
        pages.add(TutorialTextPageFragment.newInstance(R.string.tutorial_general_1_d));
        pages.add(TutorialImagePageFragment.newInstance(R.string.tutorial_feature_1_t, R.string.tutorial_feature_1_d, R.drawable.tutorial_1));
        pages.add(TutorialImagePageFragment.newInstance(R.string.tutorial_feature_2_t, R.string.tutorial_feature_2_d, R.drawable.tutorial_4));
        pages.add(TutorialImagePageFragment.newInstance(R.string.tutorial_feature_3_t, R.string.tutorial_feature_3_d, R.drawable.tutorial_3));
        pages.add(TutorialImagePageFragment.newInstance(R.string.tutorial_feature_4_t, R.string.tutorial_feature_4_d, R.drawable.tutorial_5));
        pages.add(TutorialImagePageFragment.newInstance(R.string.tutorial_feature_5_t, R.string.tutorial_feature_5_d, R.drawable.tutorial_2));
        // Built once per process and read-only afterwards. The entries are templates only: each
        // adapter builds its own fragments from their class and arguments.
        TUTORIAL_PAGES = Collections.unmodifiableList(pages);
    }
    
    
    
    //----------------------------------------------------
    // Properties
    //----------------------------------------------------
    private ViewPager mViewPager;
    
    /**
     * This listener is attached through the indicator in updateUi, not directly to the pager, and
     * it receives the pager's page selections through the indicator.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener()
    {
        @Override
        public void onPageSelected(int position)
        {
            // Positions count from 0 and the label counts from 1, so position 0 is reported as
            // "Ecran 1".
            sendView("Tutoriel - Ecran " + (position + 1));
        }
    };
    
    
    
    //----------------------------------------------------
    // Overridden methods
    //----------------------------------------------------
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setHostContentView(R.layout.tutorial_activity);
        
        // Skip
        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        
        // This field must be set before updateUi runs, because updateUi dereferences it straight
        // away.
        mViewPager = (ViewPager)findViewById(R.id.pager);
        
        updateUi();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Rebuilding the UI here sends the pager back to page 0 and reports screen 1 again.
        updateUi();
    }
    
    /**
     * Starts from the base class's properties, or from an empty bundle when there are none, then
     * forces both flags to false. As a result this screen has no application menu and no visible
     * title bar.
     */
    @Override
    public Bundle getProperties()
    {
        Bundle properties = super.getProperties();
        if (properties == null)
        {
            properties = new Bundle();
        }
        properties.putBoolean("prixingProperty:hasApplicationMenu", false);
        properties.putBoolean("prixingProperty:isTitleBarVisible", false);
        return properties;
    }
    
    /**
     * The default dialog is skipped in one case only: the message extra exactly equals the
     * no-network string. A null bundle, a missing message or any other text still goes to the base
     * handler.
     */
    @Override
    public void onApiErrorReceived(Bundle bundle)
    {
        boolean showDefaultDialog = true;
        
        String message = null;
        // The assignment sits inside the condition, so message stays null whenever the bundle is
        // null.
        if (bundle != null && (message = bundle.getString("fr.drasaria.android.prixing.extra.ERROR_MESSAGE")) != null)
        {
            if (message.equals(getString(R.string.api_error_no_network)))
            {
                // No default error dialog when the network is unavailable
                showDefaultDialog = false;
            }
        }
        
        if (showDefaultDialog)
        {
            super.onApiErrorReceived(bundle);
        }
    }
    
    
    
    //----------------------------------------------------
    // General methods
    //----------------------------------------------------
    private void updateUi()
    {
        // Clearing the adapter first makes the pager let go of the previous adapter's pages before
        // the new one is installed.
        mViewPager.setAdapter(null);
        // Each call builds a new adapter over the same shared list.
        mViewPager.setAdapter(new TutorialPagerAdapter(getSupportFragmentManager(), TUTORIAL_PAGES));
        mViewPager.setCurrentItem(0);
        CirclePageIndicator cirlceIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        cirlceIndicator.setViewPager(mViewPager);
        cirlceIndicator.setOnPageChangeListener(mOnPageChangeListener);
        // The listener is attached after setCurrentItem(0), so the view for the first page is sent
        // by this direct call.
        mOnPageChangeListener.onPageSelected(0);
    }
    
    private static void setActive(View v, boolean active)
    {
        v.setSelected(active);
        v.setClickable(!active);
        v.setFocusable(!active);
    }
    
    @Override
    public int getLayoutStyle()
    {
        return -1;
    }
    
    //----------------------------------------------------
    // Inner classes
    //----------------------------------------------------
    public abstract static class TutorialPageFragment extends Fragment
    {
        protected static final String ARGS_TITLE       = "args:title";
        protected static final String ARGS_DESCRIPTION = "args:description";
    }
    
    public static class TutorialTextPageFragment extends TutorialPageFragment
    {
        /**
         * Stores only the description resource id, and text pages have no title. The id is
         * resolved when the view is created.
         */
        public static TutorialTextPageFragment newInstance(int descriptionId)
        {
            TutorialTextPageFragment instance = new TutorialTextPageFragment();
            
            Bundle args = new Bundle();
            args.putInt(ARGS_DESCRIPTION, descriptionId);
            
            instance.setArguments(args);
            
            return instance;
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View v = inflater.inflate(R.layout.tutorial_text_page, container, false);
            
            Bundle args = getArguments();
            
            TextView txtDescription = (TextView)v.findViewById(R.id.tutorial_description);
            // The string resource is passed through Html.fromHtml, so any markup in the tutorial
            // text is rendered rather than shown as tags.
            txtDescription.setText(Html.fromHtml(getString(args.getInt(ARGS_DESCRIPTION))));
            
            return v;
        }
    }
    
    public static class TutorialImagePageFragment extends TutorialPageFragment
    {
        protected static final String ARGS_IMAGE_RES_ID = "args:image";
        
        //----------------------------------------------------
        // Static methods
        //----------------------------------------------------
        public static TutorialPageFragment newInstance(int titleId, int descriptionId, int imageResId)
        {
            TutorialPageFragment instance = new TutorialImagePageFragment();
            Bundle args = new Bundle();
            args.putInt(ARGS_TITLE, titleId);
            args.putInt(ARGS_DESCRIPTION, descriptionId);
            args.putInt(ARGS_IMAGE_RES_ID, imageResId);
            instance.setArguments(args);
            return instance;
        }
        
        
        
        //----------------------------------------------------
        // Overridden methods
        //----------------------------------------------------
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View v = inflater.inflate(R.layout.tutorial_image_page, container, false);
            
            Bundle args = getArguments();
            
            TextView txtTitle = (TextView)v.findViewById(R.id.tutorial_title);
            // The title is set from the resource id as plain text, whereas the description below
            // is parsed as HTML.
            txtTitle.setText(args.getInt(ARGS_TITLE));
            
            TextView txtDescription = (TextView)v.findViewById(R.id.tutorial_description);
            txtDescription.setText(Html.fromHtml(getString(args.getInt(ARGS_DESCRIPTION))));
            
            ImageView image = (ImageView)v.findViewById(R.id.tutorial_image);
            image.setImageResource(args.getInt(ARGS_IMAGE_RES_ID));
            
            return v;
        }
    }
    
    /**
     * getItem creates a new fragment from the class and arguments of the list entry. The
     * count follows the list size.
     */
    private class TutorialPagerAdapter extends FragmentPagerAdapter
    {
        private List<TutorialPageFragment> mTutorialPages;
        
        /**
         * The list is kept as the reference passed in, which here is the unmodifiable static list.
         */
        public TutorialPagerAdapter(FragmentManager fm, List<TutorialPageFragment> tutorialPages)
        {
            super(fm);
            mTutorialPages = tutorialPages;
        }
        
        @Override
        public int getCount() {
            return mTutorialPages.size();
        }
        
        @Override
        public Fragment getItem(int position) {
            TutorialPageFragment page = mTutorialPages.get(position);
            // Fragment.instantiate needs a public class with a public no-argument constructor,
            // which is why the page classes are public static. Copying the arguments into a new
            // Bundle gives each created fragment its own bundle, so the template's bundle is never
            // attached to a live fragment.
            return Fragment.instantiate(TutorialActivity.this, page.getClass().getName(), new Bundle(page.getArguments()));
        }
    }
}
