/*
 * A status change that also names the assignee: status, work order, next step, template and notes.
 */
package net.brilazo.yottaguard.templatewo.model;

public class WorkOrderAssignedStatus {
    public int statusId;
    public String templateWorkOrderId;
    public int nextStepId;
    public int assignedTo;
    public String accountTemplateId;
    public String notes;
}
