/*
 * Manages Inspection and InspectionModel records in the local store through the inherited
 * dbService. Inspections split into stand-alone and project-linked sets depending on whether
 * projectInspectionId is null. The filter methods load every inspection and select in memory,
 * while the model queries filter on modelType inside the store.
 */
package net.brilazo.yottaguard.controller;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.db.DbController;
import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.inspection.model.InspectionModel;
import net.brilazo.yottaguard.utils.YLog;

public class InspectionController extends DbController {

    public InspectionController(Context mContext) {
        super(mContext);
    }

    public void saveInspection(Inspection inspection) {
        dbService.save(inspection);
    }

    public Inspection getInspection(int id){
        return dbService.getResultById(Inspection.class, "inspectionId", id);
    }

    /**
     * Queries the inspectionName column rather than inspectionId, returning the single matching
     * record.
     */
    public Inspection getInspectionByName(String name){
        return dbService.getResultById(Inspection.class, "inspectionName", name);
    }

    public List<Inspection> getAllInspections() {
        return dbService.getResults(Inspection.class);
    }

    public void deleteInspection(Inspection inspection) {
        dbService.deleteObject(inspection);
    }

    /**
     * The argument is looked up through getInspectionByName, so it is compared with
     * inspectionName, not inspectionId. When no record matches, nothing is deleted and nothing is
     * logged.
     */
    public void deleteInspectionWithId(String inspectionId) {
        Inspection inspection = getInspectionByName(inspectionId);
        if (inspection != null) {
            dbService.deleteObject(inspection);
            YLog.d("Inspection", "deleted" + inspection.inspectionName);
        }
    }

    public List<InspectionModel> getInspectionModels() {
        return dbService.getResults(InspectionModel.class);
    }

    public void saveInspectionModels(List<InspectionModel> list) {
        dbService.save(list);
    }

    public InspectionModel getInspectionMode(String modelId) {
        return dbService.getResultById(InspectionModel.class,"accountInspectionModelId", modelId);
    }

    public void deleteAllModels() {
        dbService.delete(InspectionModel.class);
    }

    public void deleteAllInspections() {
        dbService.delete(Inspection.class);
    }

    /**
     * Keeps only inspections without a projectInspectionId whose flag equals state. For example,
     * with state 2, a record with flag 2 and no project id is kept, while a project-linked record
     * with flag 2 is skipped.
     */
    public List<Inspection> getInspectionsForState(int state) {
        List<Inspection> list = new ArrayList<>();
        List<Inspection> orders = getAllInspections();
        for(Inspection order:orders) {
            if (order.projectInspectionId == null && order.flag == state) {
                list.add(order);
            }
        }
        return list;
    }

    /**
     * Mirror of getInspectionsForState. It keeps only inspections that have a projectInspectionId
     * and whose flag equals state.
     */
    public List<Inspection> getInspectionsForProject(int state) {
        List<Inspection> list = new ArrayList<>();
        List<Inspection> orders = getAllInspections();
        for(Inspection order:orders) {
            if (order.projectInspectionId != null && order.flag == state) {
                list.add(order);
            }
        }
        return list;
    }

    /**
     * Returns project-linked inspections whose flag is 0 or 5 and whose projectInspectionId equals
     * projectId, ignoring case, so "ab12" matches "AB12". A null or empty full list yields an
     * empty result.
     */
    public List<Inspection> getDraftsForProject(String projectId) {
        List<Inspection> inspections = new ArrayList<>();
        List<Inspection> allInspections = getAllInspections();
        if (allInspections != null && allInspections.size() > 0) {
            for (Inspection in : allInspections) {
                if (in.projectInspectionId != null && in.projectInspectionId.equalsIgnoreCase(projectId) && (in.flag == 0 || in.flag == 5)) {
                    inspections.add(in);
                }
            }
        }
        return inspections;
    }

    /**
     * modelType is passed as the string "0"; getModelsforProjectInspections uses "1" for the other
     * set.
     */
    public List<InspectionModel> getModelsforInspections() {
        return dbService.getResultsById(InspectionModel.class,"modelType","0");
    }

    public List<InspectionModel> getModelsforProjectInspections() {
        return dbService.getResultsById(InspectionModel.class,"modelType","1");
    }

}
