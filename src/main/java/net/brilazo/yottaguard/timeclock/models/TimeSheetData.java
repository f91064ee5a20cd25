/*
 * Plain record of one daily timesheet entry: job, pay category, hours and minutes worked, dates,
 * agreement and change flags, and its clock pairs.
 */
package net.brilazo.yottaguard.timeclock.models;

import java.util.List;

public class TimeSheetData {
    public String timeSheetDailyValueId;
    public String employeeNotes;
    public String jobTitle;
    public String jobTitleCode;
    public String payCategoryCode;
    public int hours;
    public int mins;
    public int managementCompanyDepartmentJobTitleId;
    public String timeSheetDate;
    public String changedDate;
    public String timeInStringFormat;
    public boolean isAgree;
    public boolean isAccepted;
    public boolean isDataChanged;
    /**
     * Stays null until assigned, because nothing here creates an empty list.
     */
    public List<ClockInOuts> clockInOuts = null;
}
