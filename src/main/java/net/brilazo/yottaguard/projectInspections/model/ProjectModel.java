/*
 * Plain holder linking an account inspection model to a project inspection, with active and delete
 * flags and last-update details.
 */
package net.brilazo.yottaguard.projectInspections.model;

public class ProjectModel {
    public int projectInspectionModelId;
    public String accountInspectionModelId;
    public String accountInspectionModelName;
    public int projectInspectionId;
    public boolean isActive;
    public int lastUpdatedBy;
    public String lastUpdatedDate;
    public boolean isDelete;
}
