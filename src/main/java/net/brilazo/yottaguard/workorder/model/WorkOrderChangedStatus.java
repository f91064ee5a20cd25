/*
 * Carries a work order id with a status id and comments.
 */
package net.brilazo.yottaguard.workorder.model;

public class WorkOrderChangedStatus {
    public String workOrderId;
    public int statusId;
    public String comments;
}
