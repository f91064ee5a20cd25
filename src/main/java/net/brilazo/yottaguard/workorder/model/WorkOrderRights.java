/*
 * Holds four integer values: submit, approve, assigned and project.
 */
package net.brilazo.yottaguard.workorder.model;

public class WorkOrderRights {
    public int submit;
    public int approve;
    public int assigned;
    public int project;
}
