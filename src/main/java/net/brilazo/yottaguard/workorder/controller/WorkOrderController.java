/*
 * Reads, writes and deletes work order records through the inherited dbService, with one typed
 * method for each query. Lookups can key on either the "id" or the "workOrderId" column. State
 * lists come either from a database filter on the "state" column or from an in-memory scan of
 * every row.
 */
package net.brilazo.yottaguard.workorder.controller;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brilazo.yottaguard.db.DbController;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;
import net.brilazo.yottaguard.workorder.model.WorkOrder;
import net.brilazo.yottaguard.workorder.model.WorkOrderDepartments;

public class WorkOrderController extends DbController {

    public WorkOrderController(Context context) {
        super(context);
    }

    public void saveWorkOrders(List<WorkOrderDepartments> workorders) {
        dbService.save(workorders);
    }

    public void saveWorkOrder(WorkOrder workOrder) {
        // The local flag is set before the write, so every work order saved through here is stored
        // with it marked true.
        workOrder.isLocal = true;
        dbService.save(workOrder);
    }

    public WorkOrder getWorkOrder(String woId) {
        return dbService.getResultById(WorkOrder.class, "id", woId);
    }

    public WorkOrder getWorkOrderForWorkOrderId(String objId) {
        return dbService.getResultById(WorkOrder.class, "workOrderId", objId);
    }

    public List<WorkOrder> getAllWorkOrders() {
        return dbService.getResults(WorkOrder.class);
    }

    /**
     * Drafts are matched by the NEW state, the state that the type picker dialog gives to a new
     * work order; a null query result becomes an empty list.
     */
    public List<WorkOrder> getAllDraftWorkOrders() {
        final Map<String, String> filters = new HashMap<>();
        // The filter value is the enum constant's toString, which is its name (e.g. "NEW") because
        // WorkOrderState does not override it.
        filters.put("state", WorkOrderState.NEW.toString());
        final List<WorkOrder> workOrders = dbService.getResultsByIds(WorkOrder.class, filters);
        return workOrders != null ? workOrders : new ArrayList<WorkOrder>();
    }

    public List<WorkOrder> getAllInprogressWorkOrders() {
        final Map<String, String> filters = new HashMap<>();
        filters.put("state", WorkOrderState.INPROGRESS.toString());
        final List<WorkOrder> workOrders = dbService.getResultsByIds(WorkOrder.class, filters);
        return workOrders != null ? workOrders : new ArrayList<WorkOrder>();
    }

    public void deleteWorkOrder(WorkOrder workOrder) {
        dbService.deleteObject(workOrder);
    }

    /**
     * Unlike the two filtered queries, this loads every row and keeps those whose state is the
     * same enum constant, so no column filter is used.
     */
    public List<WorkOrder> getAllWorkOrders(WorkOrderState state) {
        final List<WorkOrder> workOrders = getAllWorkOrders();
        final List<WorkOrder> inputWorkOrder = new ArrayList<>();
        for (final WorkOrder wo : workOrders) {
            if (wo.state == state) {
                inputWorkOrder.add(wo);
            }
        }
        return inputWorkOrder;
    }

    public void deleteAllWorkOrders() {
        dbService.delete(WorkOrder.class);
    }
}
