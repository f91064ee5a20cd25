/*
 * Shows the introduction as swipeable pages. onCreate gives the ViewPager an adapter that builds
 * one YottaIntroductionFragment for each position, and the static resource array sets the number
 * of pages.
 */
package net.brilazo.yottaguard.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.fragments.YottaIntroductionFragment;

/**
 * Introduction pages for a new user: one YottaIntroductionFragment per entry of resource.
 */
public class IntroductionActivity extends BaseActivity {

    /**
     * Drawable shown on each page; YottaIntroductionFragment reads it by its page index.
     */
    public static int[] resource = {R.drawable.intro_page_1, R.drawable.intro_page_2, R.drawable.intro_page_3};

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_introduction;
    }

    @Override
    protected int getToolbarResource() {
        // No toolbar id is given for this screen, unlike screens that return R.id.toolbar.
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewPager pager = (ViewPager) findViewById(R.id.introduction_pager);
        pager.setAdapter(new IntroductionPagerAdapter(getSupportFragmentManager()));
    }

    /**
     * Being static, the adapter keeps no reference to the activity and reads only the static
     * resource array.
     */
    private static class IntroductionPagerAdapter extends FragmentPagerAdapter {

        IntroductionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The pager position is passed on as the page index, so page 0 gets the first
            // drawable.
            return YottaIntroductionFragment.getInstace(position);
        }

        @Override
        public int getCount() {
            // Adding a drawable to resource adds a page with no other change.
            return resource.length;
        }
    }
}
