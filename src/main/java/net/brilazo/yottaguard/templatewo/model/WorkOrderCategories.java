/*
 * A DbEntity record of one work order category: description, department, owning account, active
 * flag, display order and last-update details.
 */
package net.brilazo.yottaguard.templatewo.model;

import net.brilazo.yottaguard.db.DbEntity;

public class WorkOrderCategories implements DbEntity<Object> {
    public int workOrderCategoryId;
    public String description;
    public int departmentId;
    public int lastUpdatedBy;
    public String lastUpdatedByName;
    public String lastUpdatedDate;
    public int accountId;
    public boolean isActive;
    public String accountName;
    public int displayOrder;
}
