/*
 * Stores item categories and measurement types in the local store through the inherited dbService.
 * Each kind can be saved as a batch, read back in full, or cleared.
 */
package net.brilazo.yottaguard.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaguard.db.DbController;
import net.brilazo.yottaguard.model.ItemCategory;
import net.brilazo.yottaguard.model.ListItem;
import net.brilazo.yottaguard.templatewo.model.MeasurementTypes;

public class ItemsController extends DbController {

    public ItemsController(Context mContext) {
        super(mContext);
    }

    /**
     * Looks up one ItemCategory by its itemCategoryId column, despite returning a category rather
     * than a ListItem.
     */
    public ItemCategory getListItemById(String id) {
        return dbService.getResultById(ItemCategory.class, "itemCategoryId", id);
    }

    public List<ItemCategory> getAllListItems() {
        return dbService.getResults(ItemCategory.class);
    }

    public void saveItems(List<ItemCategory> items) {
        dbService.save(items);
    }

    /**
     * Clears both the ItemCategory and ListItem tables, so removing categories also removes every
     * list item.
     */
    public void deleteAllItems() {
        dbService.delete(ItemCategory.class);
        dbService.delete(ListItem.class);
    }

    /**
     * Clears only MeasurementTypes and leaves item categories untouched.
     */
    public void deleteAllMeasurements() {
        dbService.delete(MeasurementTypes.class);
    }

    public void saveMeasurementTypes(List<MeasurementTypes> items) {
        dbService.save(items);
    }

    public List<MeasurementTypes> getMeasurements() {
        return dbService.getResults(MeasurementTypes.class);
    }

}
