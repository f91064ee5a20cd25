/*
 * Supplies a tabbed pager for inspection media, with one page per title in the given array. Page i
 * is the fragment from InspectionMediaFragment.getInstance(i), so page indices follow title order.
 * FragmentPagerAdapter asks for a page only when its fragment is not already held by the manager.
 */
package net.brilazo.yottaguard.inspection.adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import net.brilazo.yottaguard.inspection.fragments.InspectionMediaFragment;

public class InspectionrMediaViewPagerAdapter extends FragmentPagerAdapter {
    int inspectionMode;
    final ArrayList<String> modes;

    public InspectionrMediaViewPagerAdapter(FragmentManager fm, String[] mediaModeCaterogy) {
        super(fm);
        modes = new ArrayList<>(Arrays.asList(mediaModeCaterogy));

    }

    @Override
    public InspectionMediaFragment getItem(int i) {
        return InspectionMediaFragment.getInstance(i);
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
