/*
 * Groups one date's clocked hours and minutes with that day's timesheet entries. The entry list is
 * null until set.
 */
package net.brilazo.yottaguard.timeclock.models;

import java.util.List;

public class TimeSheetListData {

    public String timeSheetDate;
    public int hrsClocked;
    public int minsClocked;
    public List<TimeSheetData> employeeTimesheet = null;
}
