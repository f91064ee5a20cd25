/*
 * Persistable item category for an account, together with the ListItem entries it contains.
 */
package net.brilazo.yottaguard.model;

import java.util.List;

import net.brilazo.yottaguard.db.DbEntity;

public class ItemCategory implements DbEntity<Object> {

    public int itemCategoryId;
    public boolean isActive;
    public String lastUpdatedBy;
    public String lastUpdatedDate;
    public String itemCategoryName;
    public String description;
    public int accountId;
    /**
     * Left null until filled; no empty list is created for it.
     */
    public List<ListItem> items;
}
