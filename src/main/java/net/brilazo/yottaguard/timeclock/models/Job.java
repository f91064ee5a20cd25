/*
 * Plain record of a job title, its department id and its shift time strings.
 */
package net.brilazo.yottaguard.timeclock.models;

public class Job {
    public int jobTitleId;
    public String jobTitle;
    public String managementCompanyDepartmentId;
    public String shiftStartTime;
    public String shiftEndTime;
    public String shiftEndTimeAllowed;
}
