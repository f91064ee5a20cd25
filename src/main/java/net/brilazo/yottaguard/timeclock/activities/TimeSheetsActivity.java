/*
 * Android screen that loads an employee's sites and pay periods with one asynchronous request,
 * fills linked spinners (site, then department, then shift, plus pay period) and opens
 * TimeSheetsDetailsActivity for the chosen period and shift. onCreate sets up the action bar,
 * initUI binds the views and their selection listeners, and only then is the request sent. When
 * the result arrives, the site and period adapters are filled. Choosing a site rebuilds the
 * department adapter, and choosing a department rebuilds the shift adapter. The selection
 * listeners store selectedShiftId and selectedPeriod, which the search button reads.
 */
package net.brilazo.yottaguard.timeclock.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;

import com.generaldevelopers.android.api.base.async.DataApiAsyncTask;
import com.generaldevelopers.android.api.base.builders.OnRequestListener;
import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;
import com.generaldevelopers.android.api.base.result.DataResult;

import java.util.ArrayList;

import net.brilazo.yottaguard.R;
import net.brilazo.yottaguard.activities.BaseActivity;
import net.brilazo.yottaguard.api.builder.ProfileBuilder;
import net.brilazo.yottaguard.timeclock.adapters.DepartmentsAdapter;
import net.brilazo.yottaguard.timeclock.adapters.PeriodsAdapter;
import net.brilazo.yottaguard.timeclock.adapters.ShiftsAdapter;
import net.brilazo.yottaguard.timeclock.adapters.SitesAdapter;
import net.brilazo.yottaguard.timeclock.api.request.GetTimesheetPeriodsRequest;
import net.brilazo.yottaguard.timeclock.api.result.TimeSheetSearchResult;
import net.brilazo.yottaguard.timeclock.models.Department;
import net.brilazo.yottaguard.timeclock.models.PayPeriod;
import net.brilazo.yottaguard.timeclock.models.Shift;
import net.brilazo.yottaguard.timeclock.models.Site;
import net.brilazo.yottaguard.utils.YLog;

public class TimeSheetsActivity extends BaseActivity {

    private ArrayList<Site> sites;

    /**
     * Each adapter is replaced whenever its parent selection changes, and the listeners look items
     * up in whichever adapter is current, by spinner position.
     */
    private SitesAdapter siteSpinnerAdapter;
    private DepartmentsAdapter departmentsAdapter;
    private ShiftsAdapter shiftsAdapter;
    private PeriodsAdapter periodsAdapter;

    private Spinner employeeSitesSpinner;
    private Spinner employeeDepartmentsSpinner;
    private Spinner employeeShiftsSpinner;
    private Spinner employeePayPeriodsSpinner;

    private Button searchButton;

    /**
     * Created when the request starts and dismissed through cancelProgress on a result or a
     * failure.
     */
    private ProgressDialog pd;

    /**
     * -1 means no shift is chosen; the search button does nothing while this is -1 or
     * selectedPeriod is null.
     */
    private int selectedShiftId = -1;
    private PayPeriod selectedPeriod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.self_approval);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // initUI must run first because the request listener calls setAdapter on the spinner
        // fields that initUI assigns.
        initUI();
        getEmployeeDepartments();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.timesheet_employee_sites;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.activity_main_toolbar;
    }

    private void getEmployeeDepartments() {
        // Builds the request that returns sites and pay periods. ProfileBuilder parses the
        // response into a TimeSheetSearchResult and reports to timeSheetsListListener.
        final GetTimesheetPeriodsRequest request = new GetTimesheetPeriodsRequest();
        request.context = this;
        request.requestType = ProfileBuilder.ProfileRequestType.GET_TIMESHEET_PERIODS;
        request.requestDelegate = new ProfileBuilder<TimeSheetSearchResult>(timeSheetsListListener, TimeSheetSearchResult.class);
        new DataApiAsyncTask(true, this, null).execute(new AbstractDataRequest[]{request});
    }

    private void initUI() {

        employeeSitesSpinner = findViewById(R.id.timesheet_employee_sites);
        employeeSitesSpinner.setPrompt("--");

        if (sites != null && sites.size() > 0) {
            siteSpinnerAdapter = new SitesAdapter(this, sites);
            employeeSitesSpinner.setAdapter(siteSpinnerAdapter);
            YLog.d("Site Count", "" + sites.size());
            // A spinner with more than one site is enabled and shows an arrow; with a single site
            // there is nothing to choose, so it is disabled with the no-arrow background.
            if (sites.size() > 1) {
                employeeSitesSpinner.setEnabled(true);
                employeeSitesSpinner.setBackgroundResource(R.drawable.spinner_selector);
            } else {
                employeeSitesSpinner.setEnabled(false);
                employeeSitesSpinner.setBackgroundResource(R.drawable.spinner_noarrow);
            }
        }

        employeeDepartmentsSpinner = findViewById(R.id.timesheet_employee_departments);
        employeeDepartmentsSpinner.setPrompt("--");
        employeeShiftsSpinner = findViewById(R.id.timesheet_employee_shifts);
        employeeShiftsSpinner.setPrompt("--");
        employeePayPeriodsSpinner = findViewById(R.id.timesheet_employee_payperiod);
        employeePayPeriodsSpinner.setPrompt("--");

        searchButton = findViewById(R.id.timesheet_btn_employee_sites_submit);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both a period and a shift are required. For example, if a period is chosen but
                // the current department has no shifts, selectedShiftId stays -1 and the tap is
                // ignored.
                if (selectedPeriod != null && selectedShiftId != -1) {

                    final Intent detailIntent = new Intent(TimeSheetsActivity.this, TimeSheetsDetailsActivity.class);
                    detailIntent.putExtra("PAY_PERIOD_ID", selectedPeriod.accountPayPeriodId);
                    detailIntent.putExtra("PAY_PERIOD", selectedPeriod.payPeriod);
                    detailIntent.putExtra("SITE_SHIFT_ID", selectedShiftId);
                    // The site and department names are added only when their adapters exist, and
                    // they are read from the item at each spinner's current position.
                    if (siteSpinnerAdapter != null) {
                        final Site selectedSite = siteSpinnerAdapter.getItem(employeeSitesSpinner.getSelectedItemPosition());
                        detailIntent.putExtra("SITE_NAME", selectedSite.siteName);
                    }
                    if (departmentsAdapter != null) {
                        final Department selectedDept = departmentsAdapter.getItem(employeeDepartmentsSpinner.getSelectedItemPosition());
                        detailIntent.putExtra("DEPT_NAME", selectedDept.departmentName);
                    }

                    startActivity(detailIntent);
                }
            }
        });

        // The listeners are attached once; later setAdapter calls fire them as new data arrives.
        handleEmployeeSitesSpinner();
        handleEmployeeDepartmentsSpinner();
        handleEmployeeShiftsSpinner();
        handleEmployeePayPeriodSpinner();
    }

    private void handleEmployeePayPeriodSpinner() {

        employeePayPeriodsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // periodsAdapter is set in the result handler before this spinner has an adapter,
                // so it is available whenever a period is selected.
                selectedPeriod = periodsAdapter.getItem(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
            }
        });
    }

    private void handleEmployeeShiftsSpinner() {

        employeeShiftsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                final Shift selectedShift = shiftsAdapter.getItem(pos);
                // The shift is sent on by its site-level id, not by its spinner position.
                selectedShiftId = selectedShift.siteLevelShiftId;
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
            }
        });
    }

    private void handleEmployeeDepartmentsSpinner() {

        employeeDepartmentsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                final Department selectedDepartment = departmentsAdapter.getItem(pos);

                // The shifts adapter is rebuilt per department, and selecting its first item
                // updates selectedShiftId. A department without shifts leaves it cleared.
                selectedShiftId = -1;
                shiftsAdapter = new ShiftsAdapter(TimeSheetsActivity.this, selectedDepartment.shifts);
                employeeShiftsSpinner.setAdapter(shiftsAdapter);

                // With a count above one the spinner is enabled; with one shift or none it is
                // disabled with the no-arrow background, matching the site and period spinners.
                if (selectedDepartment.shifts.size() > 1) {
                    employeeShiftsSpinner.setBackgroundResource(R.drawable.spinner_selector);
                    employeeShiftsSpinner.setEnabled(true);
                } else {
                    employeeShiftsSpinner.setEnabled(false);
                    employeeShiftsSpinner.setBackgroundResource(R.drawable.spinner_noarrow);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
            }
        });
    }

    private void handleEmployeeSitesSpinner() {
        employeeSitesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                final Site selectedSite = siteSpinnerAdapter.getItem(position);
                // Cleared until a shift of this site is selected, so a site without departments
                // cannot be searched with the previous site's shift.
                selectedShiftId = -1;

                // Setting this adapter leads to a department selection, which rebuilds the shift
                // adapter, so choosing a site cascades down to selectedShiftId.
                departmentsAdapter = new DepartmentsAdapter(TimeSheetsActivity.this, selectedSite.departments);
                employeeDepartmentsSpinner.setAdapter(departmentsAdapter);

                // A site with one or no departments leaves the department spinner disabled,
                // because there is no choice to make.
                if (selectedSite.departments.size() > 1) {
                    employeeDepartmentsSpinner.setBackgroundResource(R.drawable.spinner_selector);
                    employeeDepartmentsSpinner.setEnabled(true);
                } else {
                    employeeDepartmentsSpinner.setBackgroundResource(R.drawable.spinner_noarrow);
                    employeeDepartmentsSpinner.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Receives the callbacks of the request sent in getEmployeeDepartments and moves the loaded
     * data into the spinners.
     */
    private OnRequestListener timeSheetsListListener = new OnRequestListener() {

        @Override
        public <T> void onRequestStart() {

            // Shows a loading dialog while the request runs; its reference is kept so that
            // cancelProgress can close it.
            pd = ProgressDialog.show(TimeSheetsActivity.this, null, getString(R.string.loading));
        }

        @Override
        public <T> void onRequestResult(DataResult<T> result) {
            cancelProgress();
            // A missing result or entity closes the screen after a toast, because there are no
            // sites or periods to choose from.
            if (result == null || result.entity == null) {
                shortToast(R.string.no_timesheets);
                finish();
            } else {
                final TimeSheetSearchResult wrap = (TimeSheetSearchResult) result.entity;
                if (wrap != null) {
                    // Replacing the site adapter starts the site-to-department-to-shift cascade
                    // through the selection listeners.
                    siteSpinnerAdapter = new SitesAdapter(TimeSheetsActivity.this, wrap.sites);
                    employeeSitesSpinner.setAdapter(siteSpinnerAdapter);

                    if (wrap.sites.size() > 1) {
                        employeeSitesSpinner.setBackgroundResource(R.drawable.spinner_selector);
                        employeeSitesSpinner.setEnabled(true);
                    } else {
                        employeeSitesSpinner.setBackgroundResource(R.drawable.spinner_noarrow);
                        employeeSitesSpinner.setEnabled(false);
                    }

                    // The pay periods do not depend on the site, so their adapter is filled once
                    // from the same result.
                    periodsAdapter = new PeriodsAdapter(TimeSheetsActivity.this, wrap.emppayperiods);
                    employeePayPeriodsSpinner.setAdapter(periodsAdapter);

                    // One or no periods disables the spinner with the no-arrow background; more
                    // than one enables it.
                    if (wrap.emppayperiods.size() > 1) {
                        employeePayPeriodsSpinner.setBackgroundResource(R.drawable.spinner_selector);
                        employeePayPeriodsSpinner.setEnabled(true);
                    } else {
                        employeePayPeriodsSpinner.setBackgroundResource(R.drawable.spinner_noarrow);
                        employeePayPeriodsSpinner.setEnabled(false);
                    }
                }
            }
        }

        @Override
        public <T> void onRequestUnAuthorized(DataResult<T> result) {
        }

        @Override
        public <T> void onRequestFail(String message) {
            // A failure that carries a message shows that message and closes the screen.
            cancelProgress();
            shortToast(message);
            finish();
        }

        @Override
        public <T> void onRequestFail(DataResult<T> result) {
            // A failure that carries a DataResult only dismisses the dialog and leaves the screen
            // open.
            cancelProgress();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The Up arrow closes this screen; the item is still passed to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void cancelProgress() {
        // pd stays null until onRequestStart runs, so this check keeps a call made before the
        // request starts from dereferencing null.
        if (pd != null) {
            pd.cancel();
        }
    }
}
