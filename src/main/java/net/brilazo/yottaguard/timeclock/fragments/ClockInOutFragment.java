/*
 * Confirmation dialog for clocking in or out. getInstance stores the action type, locations, work
 * plan and listener in static fields. onCreateDialog shows the current date and time, with a title
 * and positive button labelled for the action. Pressing the positive button forwards to the
 * listener's onDoClockin or onDoClockOut. Because this state is static, every instance shares it
 * and the latest getInstance call wins. onAttach replaces the listener with a host activity that
 * implements the interface, and onDestroy clears it.
 */
package net.brilazo.yottaguard.timeclock.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.model.Profile;
import net.brilazo.yottaguard.timeclock.models.GeoLocation;
import net.brilazo.yottaguard.timeclock.models.WorkPlan;

public class ClockInOutFragment extends DialogFragment {

    /**
     * 1 means clock in and 2 means clock out; any other value keeps the clock-in title and makes
     * the positive button do nothing.
     */
    private static int type;
    private static List<GeoLocation> locations;
    private static ClockInOutFragment.OnClockInOutListener clockInOutListener;
    private static WorkPlan currentWorkPlan;
    private EditText pin;
    private Profile profile;

    /**
     * The values go into static fields rather than fragment arguments, so they outlive this
     * instance and are overwritten by the next call.
     */
    public static ClockInOutFragment getInstance(List<GeoLocation> geoLocations, WorkPlan plan, int clockAction, OnClockInOutListener clockinOutListener) {
        ClockInOutFragment fragment = new ClockInOutFragment();

        ClockInOutFragment.type = clockAction;
        ClockInOutFragment.locations = geoLocations;
        ClockInOutFragment.clockInOutListener = clockinOutListener;
        ClockInOutFragment.currentWorkPlan = plan;

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.clock_inout_new, null);

        // get date
        String dateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());

        TextView textView = (TextView) view.findViewById(R.id.clockin_time);
        textView.setText(String.format("%s %s", getString(R.string.date), dateTimeString));

        // clockin type - in/out
        String clockinTypeStr = getString(R.string.clock_in);
        if (type == 1) {
            clockinTypeStr = getString(R.string.clock_in);
        } else if (type == 2) {
            clockinTypeStr = getString(R.string.clock_out);
        }

        builder.setTitle(clockinTypeStr);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(clockinTypeStr, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        doClockinAction();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ClockInOutFragment.this.getDialog().cancel();
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }

    private void doClockinAction() {
        if (type == 1) {
            clockin();
        } else if (type == 2) {
            clockOut();
        }
    }

    private void clockin() {
        // The listener is null after onDestroy, and a press is then ignored.
        if (clockInOutListener != null) {
            clockInOutListener.onDoClockin();
        }
    }

    private void clockOut() {
        if (clockInOutListener != null) {
            clockInOutListener.onDoClockOut();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A dialog recreated by the system takes its new host as the listener released in onDestroy.
        if (activity instanceof OnClockInOutListener) {
            clockInOutListener = (OnClockInOutListener) activity;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static reference stops it holding a destroyed host, and the reference is
        // cleared for every instance, since all of them share it.
        clockInOutListener = null;
    }

    public interface OnClockInOutListener {
        void onDoClockin();

        void onDoClockOut();
    }
}
