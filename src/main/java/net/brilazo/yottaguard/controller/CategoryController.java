/*
 * Reads and writes work order category records in the local store through the dbService inherited
 * from DbController. Categories can be fetched by category id, by department id or all at once,
 * saved as a batch, or cleared together.
 */
package net.brilazo.yottaguard.controller;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.db.DbController;
import net.brilazo.yottaguard.workorder.model.WorkOrderCategories;

public class CategoryController extends DbController {

    public CategoryController(Context mContext) {
        super(mContext);
    }

    public WorkOrderCategories getCaterogy(String catId) {
        return dbService.getResultById(WorkOrderCategories.class, "workOrderCategoryId", catId);
    }

    public List<WorkOrderCategories> getAllCategories() {
        return dbService.getResults(WorkOrderCategories.class);
    }

    public void saveCategories(List<WorkOrderCategories> items) {
        dbService.save(items);
    }

    public void deleteAllCategories() {
        dbService.delete(WorkOrderCategories.class);
    }

    /**
     * Looks up categories by their departmentId column. The cast requires the store to hand back
     * an ArrayList at runtime. A null or empty result is swapped for a new empty list, so callers
     * never receive null.
     */
    public ArrayList<WorkOrderCategories> getCateogiesByDepartment(int departmentId) {
        ArrayList<WorkOrderCategories> categories = (ArrayList<WorkOrderCategories>) dbService.getResultsById(WorkOrderCategories.class, "departmentId", departmentId);
        if (categories != null && categories.size() > 0) {
            return categories;
        } else {
            return new ArrayList<WorkOrderCategories>();
        }

    }

}
