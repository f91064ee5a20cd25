/*
 * Timesheet response with the employee's timesheet id, flags for approval and agreement, and the
 * list of detail rows.
 */
package net.brilazo.yottaguard.timeclock.api.result;

import java.util.List;

import net.brilazo.yottaguard.timeclock.models.TimeSheetListData;

public class TimeSheetResult {

    public boolean isShowApprovedButton;
    public String timeSheetEmployeeId;
    public boolean isAgree;
    public List<TimeSheetListData> timesheetDetails;
}
