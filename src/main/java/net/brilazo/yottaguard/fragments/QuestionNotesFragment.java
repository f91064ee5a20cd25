/*
 * Fragment that only inflates fragment_question_notes. Its factory stores a mode under
 * "INSPECTION_MEDIA_MODE", which this class never reads.
 */
package net.brilazo.yottaguard.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.brilazo.yottaguard.R;

public class QuestionNotesFragment extends MediaBaseFragment {


    public QuestionNotesFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the mode in the arguments so that it survives fragment re-creation by the framework.
     */
    public static QuestionNotesFragment getInstace(int mode) {
        QuestionNotesFragment fragment = new QuestionNotesFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("INSPECTION_MEDIA_MODE", mode);
        fragment.setArguments(arguments);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_question_notes, container, false);
    }

    @Override
    public void onPauseFragment() {

    }

    @Override
    public void onResumeFragment() {


    }
}
