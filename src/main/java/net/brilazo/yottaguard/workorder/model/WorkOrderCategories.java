package net.brilazo.yottaguard.workorder.model;

import net.brilazo.yottaguard.db.DbEntity;

/**
 * Database entity for one work order category. It is tied to a department and an account, and has
 * an active flag, a display order and details of the last update.
 */
public class WorkOrderCategories implements DbEntity<Object> {
    public int workOrderCategoryId;
    public String description;
    public int departmentId;
    public boolean isActive;
    public int displayOrder;
    public int lastUpdatedBy;
    public String lastUpdatedByName;
    public String lastUpdatedDate;
    public int accountId;
    public String accountName;
}
