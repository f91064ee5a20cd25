/*
 * Carries a timesheet result, of which TimeClockBuilder posts only employeeTimesheet under
 * SUBMIT_TIMESHEETS.
 */
package net.brilazo.yottaguard.timeclock.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaguard.timeclock.models.TimeSheetListData;

public class SubmitTimesheetsRequest extends AbstractDataRequest {

    public TimeSheetListData timeSheetResult;
}
