/*
 * Plain record of a shift within a department, with the job titles it offers.
 */
package net.brilazo.yottaguard.timeclock.models;

import java.util.List;

public class Shift {
    public int shiftId;
    public int siteLevelShiftId;
    public String departmentId;
    public String shiftName;
    public String shift;

    public List<Job> jobTitles;
}
