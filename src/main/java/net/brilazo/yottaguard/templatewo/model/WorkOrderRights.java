/*
 * Three integer rights values: assigned, submit and approve.
 */
package net.brilazo.yottaguard.templatewo.model;

public class WorkOrderRights {
    public int assigned;
    public int submit;
    public int approve;
}
