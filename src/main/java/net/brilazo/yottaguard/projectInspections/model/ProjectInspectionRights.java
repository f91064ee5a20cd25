/*
 * Plain holder for the int flags of the project inspection actions a user has.
 */
package net.brilazo.yottaguard.projectInspections.model;

public class ProjectInspectionRights {
    public int view;
    public int create;
    public int submit;
    public int approved;
    public int updateSite;
    public int pending;
    public int reInspection;
}
