/*
 * Carries a work order id with an assignee id, a status id and comments.
 */
package net.brilazo.yottaguard.workorder.model;

public class WorkOrderAssignedStatus {
    public String workOrderId;
    public int assignedTo;
    public int statusId;
    public String comments;
}
