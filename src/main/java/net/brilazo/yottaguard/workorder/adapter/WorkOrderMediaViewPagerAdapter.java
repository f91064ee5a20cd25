/*
 * Supplies the three media tabs of a view pager: images, videos and audio, in that order. getItem
 * builds a new fragment for a position, and FragmentPagerAdapter keeps the fragments it has added,
 * so getItem is called only when the manager has none for that position. Tab titles come from the
 * modes array by position, so it needs at least three entries.
 */
package net.brilazo.yottaguard.workorder.adapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import net.brilazo.yottaguard.fragments.MediaBaseFragment;
import net.brilazo.yottaguard.workorder.fragments.WorkOrderAudioFrament;
import net.brilazo.yottaguard.workorder.fragments.WorkOrderImageFrament;
import net.brilazo.yottaguard.workorder.fragments.WorkOrderVideoFrament;

public class WorkOrderMediaViewPagerAdapter extends FragmentPagerAdapter {

    final ArrayList<String> modes;

    public WorkOrderMediaViewPagerAdapter(final FragmentManager fm,
                                        final String[] modes) {
        super(fm);
        this.modes = new ArrayList<>(Arrays.asList(modes));
    }

    @Override
    public MediaBaseFragment getItem(int i) {
        switch (i) {
            case 0:
                return new WorkOrderImageFrament();
            case 1:
                return new WorkOrderVideoFrament();
            case 2:
                return new WorkOrderAudioFrament();
            // While getCount returns 3, positions above 2 are never requested; any such position
            // falls back to the image tab.
            default:
                return new WorkOrderImageFrament();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return modes.get(position);
    }

    @Override public int getCount() {
        return 3;
    }

}
