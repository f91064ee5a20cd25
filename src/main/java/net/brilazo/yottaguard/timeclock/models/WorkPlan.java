/*
 * Plain record of a work assignment that names a department, shift and job title by id and by
 * text, plus a list of shifts.
 */
package net.brilazo.yottaguard.timeclock.models;

import java.util.List;

import net.brilazo.yottaguard.db.DbEntity;

public class WorkPlan implements DbEntity<Object> {
    public int departmentId;

    public int siteLevelShiftId;

    public int jobTitleId;
    public String department;
    public String shift;
    public String jobTitle;
    public List<Shift> shifts;
}
