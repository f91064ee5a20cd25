package net.brilazo.yottaguard.timeclock.models;

import java.util.List;

import net.brilazo.yottaguard.db.DbEntity;

/**
 * The time-clock employee as Employee/GetEmployeeInfo returns it: who the employee is and the
 * sites, with their geofences and work plans, where the employee can clock.
 */
public class EmployeeInfo implements DbEntity<Object> {
    public String employeeId;
    public String employeeName;
    public long profileId;
    public List<Site> sites;
}
