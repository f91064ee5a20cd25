/*
 * Holds one time entry of a work order. WorkOrder.getTotalDuration adds up the duration of each
 * entry.
 */
package net.brilazo.yottaguard.workorder.model;

public class WorkOrderTimeSlot {
    public String workOrderId;
    public String timeIn;
    public String timeOut;
    public int duration;
    public String comment;
}
