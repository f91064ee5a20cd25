/*
 * Status change for a work order: new status id, next step and notes.
 */
package net.brilazo.yottaguard.templatewo.model;

public class WorkOrderChangedStatus {
    public int statusId;
    public String templateWorkOrderId;
    public int nextStepId;
    public String notes;
}
