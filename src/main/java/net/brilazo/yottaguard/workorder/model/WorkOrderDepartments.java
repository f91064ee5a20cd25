/*
 * Database entity for one department, with an active flag, a display order and account and
 * last-update fields.
 */
package net.brilazo.yottaguard.workorder.model;

import net.brilazo.yottaguard.db.DbEntity;

public class WorkOrderDepartments implements DbEntity<Object> {
    public int departmentId;
    public String description;
    public boolean isActive;
    /**
     * This field is boxed, so unlike the category's int display order it may be null.
     */
    public Integer displayOrder;
    public int lastUpdatedBy;
    public String lastUpdatedByName;
    public String lastUpdatedDate;
    public int accountId;
    public String accountName;
}
