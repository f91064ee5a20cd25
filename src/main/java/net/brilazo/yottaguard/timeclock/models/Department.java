/*
 * Plain record of a department within a site, with its list of shifts.
 */
package net.brilazo.yottaguard.timeclock.models;

import java.util.List;

public class Department {
    public long departmentId;
    public long siteId;
    public String employeeId;
    public String departmentName;
    public List<Shift> shifts;
}
