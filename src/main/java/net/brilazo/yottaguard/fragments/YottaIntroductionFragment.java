/*
 * One page of the introduction flow. It builds a bare ImageView in code and shows the drawable at
 * the stored index of IntroductionActivity.resource.
 */
package net.brilazo.yottaguard.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import net.brilazo.yottaguard.activities.IntroductionActivity;

/**************************************************************************
 * YottaIntroductionFragment,Fragment class for Introduction Activity.
 */
public class YottaIntroductionFragment extends Fragment{

    private int position;

    /**
     * The index goes into the arguments so the page shows the same image after the framework
     * re-creates it.
     */
    public static YottaIntroductionFragment getInstace(int resPosition) {
        YottaIntroductionFragment fragment = new YottaIntroductionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("resource_position", resPosition);
        fragment.setArguments(bundle);
        return fragment;
    }

    public YottaIntroductionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // No layout is inflated; the view is created in code and sized by its container.
            ImageView imageview = new ImageView(getActivity());
            // Arguments exist only when the fragment was built by getInstace. The index must lie
            // within IntroductionActivity.resource, or ArrayIndexOutOfBoundsException is thrown.
            position = getArguments().getInt("resource_position");
            imageview.setImageResource(IntroductionActivity.resource[position]);
            return imageview;



    }
}
