/*
 * Shared helpers for app fragments. They give access to the host activity's action bar and to its
 * application object cast to YottaApplication, and they show short or long toasts from a string
 * resource id or a plain string. The toast helpers do nothing when the fragment is not attached.
 */
package net.brilazo.yottaguard.fragments;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import net.brilazo.yottaguard.YottaApplication;

/**
 * <p/>
 * Base Fragment Class for all fragments used in app activities.
 */
@SuppressWarnings("ALL")
public class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup,
                             Bundle paramBundle) {
        return super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
    }

    protected ActionBar getActionBar() {
        // Requires the fragment to be attached, since getActivity() returns null before attach and
        // after detach.
        return getActivity().getActionBar();
    }

    protected YottaApplication getYottaApplication() {
        // The cast requires the app's Application class to be YottaApplication; any other class
        // throws ClassCastException here.
        return (YottaApplication) getActivity().getApplication();
    }

    protected void shortToast(int resId) {
        // Skipping the toast when detached lets callbacks that finish late call this without
        // crashing.
        if (getActivity() != null)
            Toast.makeText(getActivity(), getString(resId), Toast.LENGTH_SHORT).show();
    }

    protected void longToast(int resId) {
        if (getActivity() != null)
            Toast.makeText(getActivity(), getString(resId), Toast.LENGTH_LONG).show();
    }



    protected void shortToast(String message) {
        if (getActivity() != null)
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    protected void longToast(String message) {
        if (getActivity() != null)
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

}
