/*
 * Supplies a tabbed pager for table media, with one page per title in the given array, titled in
 * array order. Page i comes from InspectionTableMediaFragment.getInstance(i). The titles are
 * copied into a new list, so later changes to the passed array do not alter the tabs.
 */
package net.brilazo.yottaguard.inspection.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import net.brilazo.yottaguard.inspection.fragments.InspectionTableMediaFragment;

public class InspectionrTableMediaPagerAdapter extends FragmentPagerAdapter {
    final ArrayList<String> modes;

    public InspectionrTableMediaPagerAdapter(FragmentManager fm, String[] mediaModeCaterogy) {
        super(fm);
        modes = new ArrayList<>(Arrays.asList(mediaModeCaterogy));

    }

    @Override
    public InspectionTableMediaFragment getItem(int i) {
        return InspectionTableMediaFragment.getInstance(i);
    }

    @Override
    public int getCount() {
        return modes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return modes.get(position);
    }
}
