/*
 * Shows an inspection item's media in a tabbed ViewPager, but only once storage read and write
 * access are granted on API 23 and later. onCreate reads the launch extras and then either builds
 * the UI at once or starts a permission chain. In that chain, read access is requested under code
 * 101, a read grant triggers the write request under 102, and only a granted 102 reaches initUi.
 * initUi picks the pager adapter from the flow extra, wires page-change callbacks that resume and
 * pause fragments, and attaches the tab strip. Leaving by Up or Back first refreshes the session's
 * current table question, but only in the table flow.
 */
package net.brilazo.yottaguard.inspection.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.Session;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.inspection.adapters.InspectionrMediaViewPagerAdapter;
import net.brilazo.yottaguard.inspection.adapters.InspectionrTableMediaPagerAdapter;
import net.brilazo.yottaguard.inspection.views.InspectionTableView;
import net.brilazo.yottaguard.listeners.FragmentLifeCycle;
import net.brilazo.yottaguard.ui.views.SlidingTabLayout;
import net.brilazo.yottaguard.utils.PermissionUtils;

public class InspectionMediaActivity extends BaseActivity
{
    /**
     * Pager adapter for the question flow; stays null in the table flow.
     */
    private InspectionrMediaViewPagerAdapter adapter;
    /**
     * Pager adapter for the table flow; stays null in the question flow.
     */
    private InspectionrTableMediaPagerAdapter tableAdapter;

    /**
     * Copied from the IS_EDIT_MODE extra, false when absent, and exposed through isEditable().
     */
    private boolean isEditable;
    /**
     * Page index selected first in initUi, taken from the INSPECTION_MEDIA_MODE extra; 0 when
     * absent.
     */
    private int mode;
    /**
     * Compared against the two constants below; any other value, including 0 when the extra is
     * absent, sets no adapter and skips the table refresh on exit.
     */
    private int mediaFlow;

    /**
     * Values for mediaFlow: 1001 selects the question adapter; 1002 selects the table adapter and
     * enables the table refresh on exit.
     */
    public static final int INSPECTION_MEDIA_MODE_QUESTION = 1001;
    public static final int INSPECTION_MEDIA_MODE_TABLE = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mode = getIntent().getIntExtra("INSPECTION_MEDIA_MODE", 0);
        mediaFlow = getIntent().getIntExtra("INSPECTION_MEDIA_FLOW", 0);
        isEditable = getIntent().getBooleanExtra("IS_EDIT_MODE", false);

        // Below API 23 permissions are granted at install, so the UI is built straight away.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int readStorage = PermissionUtils.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            int writeStorage = PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // If either permission is missing, initUi waits until the request chain ends with a
            // write grant in onRequestPermissionsResult.
            if(readStorage != PackageManager.PERMISSION_GRANTED || writeStorage != PackageManager.PERMISSION_GRANTED)
            {
                // When no rationale would be shown for read access, a dialog explains the need
                // first. It cannot be cancelled, so the user must press its button, which always
                // starts the chain at the read request (101), even when only write access is
                // missing.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE))
                {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.permission_media_storage);
                    builder.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
                else
                {
                    // When a rationale is allowed, the chain starts at the first step still
                    // missing: read under 101, otherwise write directly under 102.
                    if(readStorage != PackageManager.PERMISSION_GRANTED)
                        requestPermissionAccess(Manifest.permission.READ_EXTERNAL_STORAGE, 101);
                    else
                        requestPermissionAccess(Manifest.permission.WRITE_EXTERNAL_STORAGE, 102);
                }
            }
            else
            {
                initUi();
            }
        }
        else
        {
            initUi();
        }
    }

    private void initUi()
    {
        // The same tab titles from the media string array go to whichever adapter is built.
        String[] mediaTab = getResources().getStringArray(R.array.media);
        ViewPager mViewPager = findViewById(R.id.inspection_media_view_pager);

        // Only one of the two adapters is ever set.
        if(mediaFlow == INSPECTION_MEDIA_MODE_QUESTION)
        {
            adapter = new InspectionrMediaViewPagerAdapter(getSupportFragmentManager(), mediaTab);
            mViewPager.setAdapter(adapter);
        }
        else if(mediaFlow == INSPECTION_MEDIA_MODE_TABLE)
        {
            tableAdapter = new InspectionrTableMediaPagerAdapter(getSupportFragmentManager(), mediaTab);
            mViewPager.setAdapter(tableAdapter);
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            // Holds the previously selected page, so each selection can pause the page being left;
            // it starts at 0, the pager's first item.
            int currentPos = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                // The new page is resumed before the old one is paused, and either lookup may give
                // null, so each call is guarded. Example: a swipe from page 0 to page 2 resumes
                // page 2, pauses page 0, then sets currentPos to 2.
                FragmentLifeCycle nextFragment = shownPage(mViewPager, position);
                FragmentLifeCycle currentFragment = shownPage(mViewPager, currentPos);

                if (nextFragment != null)
                    nextFragment.onResumeFragment();
                if (currentFragment != null)
                    currentFragment.onPauseFragment();

                currentPos = position;
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        // Give the SlidingTabLayout the ViewPager once its adapter has been set.
        SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.pager_title_strip);
        mSlidingTabLayout.setDistributeEvenly(true);

        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
        {
            @Override
            public int getIndicatorColor(int position)
            {
                // Indicator colour per tab: position 0 is green, 1 is blue, and any later position
                // is red.
                if(position == 0)
                    return ContextCompat.getColor(InspectionMediaActivity.this, R.color.Green);
                else if(position == 1)
                    return ContextCompat.getColor(InspectionMediaActivity.this, R.color.Blue);
                else
                    return ContextCompat.getColor(InspectionMediaActivity.this, R.color.red);
            }
        });

        mSlidingTabLayout.setViewPager(mViewPager);


        // Get the ActionBar here to configure the way it behaves.
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            // Makes the Up arrow deliver android.R.id.home to onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setTitle(R.string.media_title);
        }

        // A nonzero mode changes the pager's item, which fires onPageSelected, so that page is
        // resumed and page 0 paused.
        mViewPager.setCurrentItem(mode);
    }

    @Override
    protected int getLayoutResource()
    {
        return R.layout.activity_inspection_media_layout;
    }

    @Override
    protected int getToolbarResource()
    {
        return R.id.toolbar;
    }

    public boolean isEditable()
    {
        return isEditable;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Up refreshes the table question before finishing, as Back does, and the item is still
        // passed on to super.
        if (itemId == android.R.id.home)
        {
            refreshTableData();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshTableData()
    {
        // In the table flow the session's current question must be an InspectionTableView, or the
        // cast throws; a null question fails at the refresh call.
        if(mediaFlow == INSPECTION_MEDIA_MODE_TABLE)
        {
            InspectionTableView currentQuestion = (InspectionTableView) Session.getCurrentQuestion();
            currentQuestion.refreshTableView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // 101 is the read step. A grant moves on to the write request (102); a denial or an empty
        // result only shows a toast and leaves the pager unbuilt.
        if(requestCode == 101)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                requestPermissionAccess(Manifest.permission.WRITE_EXTERNAL_STORAGE, 102);
            }
            else
            {
                Toast.makeText(this, R.string.storage_denied, Toast.LENGTH_LONG).show();
            }
        }
        else if(requestCode == 102)
        {
            // Granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // On the permission path, this write grant is the only place where initUi runs.
                initUi();
            }
            else
            {
                Toast.makeText(this, R.string.storage_denied, Toast.LENGTH_LONG).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed()
    {
        // The refresh runs before super, since the default back handling finishes the activity.
        refreshTableData();
        super.onBackPressed();
    }
}
