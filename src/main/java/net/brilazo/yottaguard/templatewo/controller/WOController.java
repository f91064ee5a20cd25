/*
 * Stores, looks up, filters and deletes WorkOrder and WorkOrderTemplate records through the
 * inherited dbService. Each filter loads the whole table and selects in memory: work orders by
 * state and by projectWorkOrderId, templates by templateType, where null or "0" marks maintenance
 * and "1" marks projects. The two template-pruning methods rebuild the template table from the
 * subset they keep, so they rely on reading before clearing.
 */
package net.brilazo.yottaguard.templatewo.controller;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.db.DbController;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.model.WorkOrderTemplate;
import net.brilazo.yottaguard.workorder.enums.WorkOrderState;

public class WOController extends DbController {

    public WOController(Context mContext) {
        super(mContext);
    }

    /**
     * Every work order saved through here is flagged isLocal before it is written.
     */
    public void saveWorkOrder(WorkOrder workOrder) {
        workOrder.isLocal = true;
        dbService.save(workOrder);
    }

    /**
     * Looks up by the "id" column, whereas the next method matches the "templateWorkOrderId"
     * column.
     */
    public WorkOrder getWorkOrder(String workOrderId){
        return dbService.getResultById(WorkOrder.class, "id", workOrderId);
    }

    public WorkOrder getWorkOrderForWorkOrderId(String workOrderId){
        return dbService.getResultById(WorkOrder.class, "templateWorkOrderId", workOrderId);
    }

    public List<WorkOrder> getAllWorkOrders(){
        return dbService.getResults(WorkOrder.class);
    }

    public void deleteWorkOrder(WorkOrder workOrder){
        dbService.deleteObject(workOrder);
    }

    /**
     * Keeps only work orders in the given state that have no project link. An empty
     * projectWorkOrderId and "0" both count as no link. For example, with state NEW, an order with
     * projectWorkOrderId "0" is kept and one with "42" is dropped.
     */
    public List<WorkOrder> getAllWorkOrders(WorkOrderState state){
        List<WorkOrder> woForState = new ArrayList<>();
        List<WorkOrder> allWorkOrders = getAllWorkOrders();

        for(WorkOrder  wo : allWorkOrders){
            if(wo.state == state){
                if (TextUtils.isEmpty(wo.projectWorkOrderId) || wo.projectWorkOrderId.equalsIgnoreCase("0")) {
                    woForState.add(wo);
                }
            }
        }
        return woForState;
    }

    /**
     * Returns NEW work orders whose projectWorkOrderId matches projectId, ignoring case. Orders
     * with a null projectWorkOrderId or a null state are skipped. An empty table gives an empty
     * list.
     */
    public List<WorkOrder> getDraftsForProject(String projectId) {

        List<WorkOrder> projectWorkOrders = new ArrayList<>();
        List<WorkOrder> allWorkOrders = getAllWorkOrders();

        if (allWorkOrders != null && allWorkOrders.size() > 0) {
            for (WorkOrder workOrder : allWorkOrders) {
                if (workOrder.projectWorkOrderId != null && workOrder.projectWorkOrderId.equalsIgnoreCase(projectId)) {
                    if (workOrder.state != null && workOrder.state == WorkOrderState.NEW) {
                        projectWorkOrders.add(workOrder);
                    }
                }
            }
        }

        return projectWorkOrders;
    }

    /**
     * Returns only project-linked work orders. Unlike the state filter above, a projectWorkOrderId
     * of "0" is not skipped here; only an empty or null one is.
     */
    public List<WorkOrder> getTasksForState(WorkOrderState state) {
        List<WorkOrder> workOrders = new ArrayList<>();
        List<WorkOrder> allWorkOrders = getAllWorkOrders();

        if (allWorkOrders != null && allWorkOrders.size() > 0) {
            for (WorkOrder workOrder : allWorkOrders) {
                if(TextUtils.isEmpty(workOrder.projectWorkOrderId))
                    continue;

                // States are matched by their getIndex value rather than by reference. Orders with
                // a null state are never included.
                if (workOrder.state != null && workOrder.state.getIndex()==state.getIndex())
                        workOrders.add(workOrder);
            }
        }
        return workOrders;
    }

    public void deleteAllWorkOrders(){
        dbService.delete(WorkOrder.class);
    }

    public List<WorkOrderTemplate> getAllTemplates(){
        return dbService.getResults(WorkOrderTemplate.class);
    }

    public void saveWOTemplates(List<WorkOrderTemplate> workOrderTemplates){
        dbService.save(workOrderTemplates);
    }

    public void deleteAllWOTemplates(){
        dbService.delete(WorkOrderTemplate.class);
    }

    /**
     * Templates are keyed by accountTemplateId, not by a generic id column.
     */
    public WorkOrderTemplate getTemplateById(String id){
        return  dbService.getResultById(WorkOrderTemplate.class,"accountTemplateId",id);
    }

    private List<WorkOrderTemplate> getSampleTemplates(List<WorkOrderTemplate> templates){

        for (int i=0; i<=10; i++ ) {
           templates.add(WorkOrderTemplate.getSampleTemplate(i));
        }
        return templates;
    }


    /**
     * Leaves only project templates (type "1") in the table. Templates with any other type, such
     * as "2", are removed along with the maintenance ones.
     */
    public void deleteTemplatesForMaintenance() {
        // The kept templates are read before the table is cleared, because reading after
        // deleteAllWOTemplates would find nothing to keep.
        List<WorkOrderTemplate> keptTemplates = new ArrayList<>(getTemplatesForProjects());
        deleteAllWOTemplates();
        saveWOTemplates(keptTemplates);
    }

    /**
     * Mirror of the method above: leaves only templates whose type is null or "0".
     */
    public void deleteTemplatesForProjects() {
        List<WorkOrderTemplate> keptTemplates = new ArrayList<>(getTemplatesForMaintenance());
        deleteAllWOTemplates();
        saveWOTemplates(keptTemplates);
    }

    public List<WorkOrderTemplate> getTemplatesForMaintenance() {
        List<WorkOrderTemplate> templates = dbService.getResults(WorkOrderTemplate.class);
        List<WorkOrderTemplate> displayedTemplates = new ArrayList<>();
        for (WorkOrderTemplate template : templates) {
            // templates without a type count as maintenance templates
            if (template.templateType == null || (template.templateType == null || template.templateType.equalsIgnoreCase("0"))){
                displayedTemplates.add(template);
            }
        }
        return displayedTemplates;
    }

    public List<WorkOrderTemplate> getTemplatesForProjects() {
        List<WorkOrderTemplate> templates = dbService.getResults(WorkOrderTemplate.class);
        List<WorkOrderTemplate> displayedTemplates = new ArrayList<>();
        for (WorkOrderTemplate template : templates) {
            // Only an exact "1" qualifies, so a template with a type such as "2" appears in
            // neither this list nor the maintenance list.
            if (template.templateType != null && template.templateType.equalsIgnoreCase("1")){
                displayedTemplates.add(template);
            }
        }
        return displayedTemplates;
    }
}
