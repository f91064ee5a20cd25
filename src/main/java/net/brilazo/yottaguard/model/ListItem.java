/*
 * Persistable catalog item. Every field except isActive is a string, so price and isInventoryItem
 * must be parsed before any numeric or boolean use.
 */
package net.brilazo.yottaguard.model;

import net.brilazo.yottaguard.db.DbEntity;

public class ListItem implements DbEntity<Object> {
    public String itemId;
    public String itemNumber;
    public String description;
    public boolean isActive;
    public String lastUpdatedBy;
    public String lastUpdatedDate;
    public String itemTypeId;
    public String departmentId;
    public String price;
    public String accountId;
    public String isInventoryItem;
    public String itemType;
    public String departmentName;
}
