/*
 * Plain data holder for a timesheet id, notes, an agree flag and a list of TimeSheetData that
 * starts null.
 */
package net.brilazo.yottaguard.timeclock.models;

import java.util.List;

public class ApproveTimeSheet {
    public String timeSheetEmployeeId;
    public String employeeNotes;
    public boolean isAgree;
    public List<TimeSheetData> timeSheetValues = null;
}
