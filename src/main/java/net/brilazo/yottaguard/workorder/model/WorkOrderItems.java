/*
 * Holds one item line on a work order. Quantity is stored as text and lastUpdatedDate as a long.
 */
package net.brilazo.yottaguard.workorder.model;

public class WorkOrderItems {
    public String workOrderId;
    public String workOrderItemId;
    public String itemId;
    public String description;
    public String quantity;
    public String lastUpdatedBy;
    public long lastUpdatedDate;
}
