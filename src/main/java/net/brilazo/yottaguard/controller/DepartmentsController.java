/*
 * Reads and writes work order department records in the local store through the inherited
 * dbService. Departments can be fetched singly by departmentId or all together, saved as a batch,
 * or removed in one call.
 */
package net.brilazo.yottaguard.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaguard.db.DbController;
import net.brilazo.yottaguard.workorder.model.WorkOrderDepartments;

public class DepartmentsController extends DbController {

    public DepartmentsController(Context mContext) {
        super(mContext);
    }

    /**
     * The id is matched as a String against the departmentId column; the result comes straight
     * from dbService with no null handling here.
     */
    public WorkOrderDepartments getDepartment(String depId) {
        return dbService.getResultById(WorkOrderDepartments.class, "departmentId", depId);
    }

    public List<WorkOrderDepartments> getAllDepartments() {
        return dbService.getResults(WorkOrderDepartments.class);
    }

    public void saveDepartments(List<WorkOrderDepartments> items) {
        dbService.save(items);
    }

    public void deleteAllDepartments() {
        dbService.delete(WorkOrderDepartments.class);
    }
}
