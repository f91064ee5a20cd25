/*
 * Plain public-field holder for one time-clock reading returned by the API, with no behaviour of
 * its own.
 */
package net.brilazo.yottaguard.timeclock.api.result;

public class ClockinResult {

    public String employeeId;
    public String shiftDate;
    public String terminalId;
    public String terminalTime;
    public int timeClockReadingTypeId;
    public int managementCompanyDepartmentJobTitleId;
    public int siteLevelShiftId;
    public boolean isDeleted;

}
