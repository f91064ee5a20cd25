/*
 * One recorded work period on a work order: time in and out as text, a comment and an integer
 * duration that WorkOrder sums.
 */
package net.brilazo.yottaguard.templatewo.model;

public class WorkOrderTimeSlot {
    public String templateWorkOrderTimeSlotId;
    public String templateWorkOrderId;
    public String timeIn;
    public String timeOut;
    public String comment;
    public int duration;
}
