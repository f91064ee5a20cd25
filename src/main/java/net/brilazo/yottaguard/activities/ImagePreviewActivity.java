package net.brilazo.yottaguard.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.fragments.ImagePreviewFragment;
import net.brilazo.yottaguard.utils.YottaConstants;

/**
 * Pages through the image paths given in IMAGE_PREVIEW_LIST, starting at PREVIEW_PAGE. Each page
 * is an ImagePreviewFragment that gets MEDIA_MODE, its index in the list and SERVICE_MODE, so its
 * edit and rename actions reach the caller's image at that index.
 */
public class ImagePreviewActivity extends BaseActivity {

    private ArrayList<String> imagePaths;
    private int mediaMode;
    private int serviceMode;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_image_preview;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.image_preview_screen_title);
        }

        // Callers put the list with putExtra(String, Serializable); it is still an ArrayList.
        imagePaths = getIntent().getStringArrayListExtra(YottaConstants.IMAGE_PREVIEW_LIST);
        if (imagePaths == null) {
            imagePaths = new ArrayList<>();
        }
        mediaMode = getIntent().getIntExtra(YottaConstants.MEDIA_MODE, 0);
        // Absent for the inspection callers, which the fragment then tells apart by mediaMode.
        serviceMode = getIntent().getIntExtra(YottaConstants.SERVICE_MODE, 0);

        ViewPager pager = (ViewPager) findViewById(R.id.image_preview_pager);
        pager.setAdapter(new ImagePreviewPagerAdapter(getSupportFragmentManager()));
        pager.setCurrentItem(getIntent().getIntExtra(YottaConstants.IMAGE_POSITION, 0));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The state adapter shows only the current page's options menu.
     */
    private class ImagePreviewPagerAdapter extends FragmentStatePagerAdapter {

        ImagePreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ImagePreviewFragment.create(imagePaths.get(position), mediaMode, position, serviceMode);
        }

        @Override
        public int getCount() {
            return imagePaths.size();
        }
    }
}
