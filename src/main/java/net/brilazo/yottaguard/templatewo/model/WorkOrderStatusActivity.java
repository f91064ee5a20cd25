/*
 * One logged move of a work order from one status to another, with who recorded it, when, and
 * notes, all held as strings.
 */
package net.brilazo.yottaguard.templatewo.model;

public class WorkOrderStatusActivity {
    public String templateWorkOrderActivityId;
    public String templateWorkOrderId;
    public String fromStatus;
    public String toStatus;
    public String recordedDate;
    public String recordedBy;
    public String notes;
    public String recordedByName;
}
