/*
 * Shows work-order media in a tabbed ViewPager with one page per entry of the media string array,
 * opening on the tab given by the WORK_ORDER_MEDIA_MODE extra. A page-change listener resumes the
 * page being shown and pauses the page being left, and the tab strip colours each indicator by
 * position.
 */
package net.brilazo.yottaguard.workorder.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.viewpager.widget.ViewPager;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.listeners.FragmentLifeCycle;
import net.brilazo.yottaguard.ui.views.SlidingTabLayout;
import net.brilazo.yottaguard.workorder.adapter.WorkOrderMediaViewPagerAdapter;

public class WorkOrderMediaActivity extends BaseActivity {

    private ViewPager mViewPager;
    private SlidingTabLayout tabs;

    private WorkOrderMediaViewPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();

        getSupportActionBar().setTitle(getString(R.string.media_title));

        mViewPager = (ViewPager)findViewById(R.id.work_order_media_view_pager);

        String[] items = getResources().getStringArray(R.array.media);
        // Index of the tab to open first; it is 0 when the extra is missing.
        int type = getIntent().getIntExtra("WORK_ORDER_MEDIA_MODE", 0);

        adapter = new WorkOrderMediaViewPagerAdapter(getSupportFragmentManager(), items);
        mViewPager.setAdapter(adapter);
        // The page listener is attached before setCurrentItem below, so a starting tab other than
        // 0 is resumed and page 0 is paused; for example, extra 2 resumes page 2 and pauses page
        // 0.
        setupActionBarManager();

        tabs = (SlidingTabLayout)findViewById(R.id.pager_title_strip);
        tabs.setDistributeEvenly(true);
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Position 0 gets green and position 1 gets blue; every later position is red.
                if(position == 0){
                    return getResources().getColor(R.color.Green);
                } else if(position == 1){
                    return getResources().getColor(R.color.Blue);
                } else {
                    return getResources().getColor(R.color.red);
                }
            }
        });
        tabs.setViewPager(mViewPager);

        mViewPager.setCurrentItem(type);
    }

    protected void setupActionBarManager(){
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Starts at 0 to match the pager's first page; after each selection it holds the page
            // just shown, so the next change pauses that page.
            int currentPos = 0;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Adapter pages must implement FragmentLifeCycle, or this cast throws. Only the
                // pages on show are looked up. The new page is resumed before the old one is
                // paused.
                FragmentLifeCycle fragmentToShow = shownPage(mViewPager, position);
                FragmentLifeCycle fragmentToHide = shownPage(mViewPager, currentPos);
                if (fragmentToShow != null) {
                    fragmentToShow.onResumeFragment();
                }
                if (fragmentToHide != null) {
                    fragmentToHide.onPauseFragment();
                }
                currentPos = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            // Up finishes the screen, and the item is still passed on to the base handler.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.workorder_media_layout;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }
}
