/*
 * A DbEntity record of one technician assigned to a work order, with assignment and update audit
 * fields, start and completion flags and notes.
 */
package net.brilazo.yottaguard.templatewo.model;

import net.brilazo.yottaguard.db.DbEntity;

public class Technician implements DbEntity {
    public int multipleTechnicianId;

    public String templateWorkOrderId;

    public int assignedTo;

    public String assignedToName;

    public String assignedDate;

    public int lastUpdatedBy;

    public String lastUpdatedDate;

    public boolean isWorkStarted;

    public boolean isWorkCompleted;

    public String notes;
}
