/*
 * Plain record of one clock-in and clock-out time pair for a daily timesheet value.
 */
package net.brilazo.yottaguard.timeclock.models;

public class ClockInOuts {
    public String timeSheetDailyValueId;
    public String clockInTime;
    public String clockOutTime;
    public String managementCompanyDepartmentJobTitleId;
}
