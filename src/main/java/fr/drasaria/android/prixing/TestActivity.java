/*
 * Shows a test screen: a pager of five fragments, each with a zoomable picture on a gray
 * background that gets lighter page by page. The adapter builds each page's color, newInstance
 * stores it in the fragment's arguments under ARG_COLOR, and onViewCreated reads it back to paint
 * the view.
 */
package fr.drasaria.android.prixing;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.widget.ScrollableView;
import fr.drasaria.beamy.R;

public class TestActivity extends BaseActivity {
    private static final String ARG_COLOR = "arg:color";
    private static final String ARG_TYPE = "arg:type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHostContentView(R.layout.test_activity);

        // The adapter gets the activity's support fragment manager, which creates the page
        // fragments and keeps them.
        final ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
    }

    public static class TestFragment extends PrixingFragment<Void> {

        /**
         * The color goes in the arguments Bundle so it is still there when the framework recreates
         * the fragment.
         */
        public static TestFragment newInstance(int color) {
            TestFragment f = new TestFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_COLOR, color);
            f.setArguments(args);

            return f;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasTitleBarItems(true);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            return inflater.inflate(R.layout.test_fragment, container, false);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            final ScrollableView scrollableView = (ScrollableView) view.findViewById(R.id.scrollable_view);

            // getArguments() only has a color if the fragment came from newInstance.
            scrollableView.setBackgroundColor(getArguments().getInt(ARG_COLOR));
            // Lets the user zoom from normal size up to five times.
            scrollableView.setMinimumZoomScale(1.0F);
            scrollableView.setMaximumZoomScale(5.0F);

            scrollableView.setDrawable(R.drawable.picto_ticket);
        }


    }

    private static class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Five pages keep position * 51 between 0 and 204, inside the 0 to 255 channel range.
         */
        private static final int PAGE_COUNT = 5;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // For example, positions 0, 1 and 4 give gray levels 0 (black), 51 and 204.
            int c = position * 51;
            return TestFragment.newInstance(Color.rgb(c, c, c));
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }
}
