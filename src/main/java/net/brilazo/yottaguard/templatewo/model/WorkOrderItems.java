/*
 * One item line on a work order, with quantity held as text and the update time as a long.
 */
package net.brilazo.yottaguard.templatewo.model;

public class WorkOrderItems {
    public String workOrderItemId;
    public String itemId;
    public String description;
    public String quantity;
    public long lastUpdatedDate;
    public String lastUpdatedBy;
    public String workOrderId;
}
