/*
 * Six integer rights values, one per work-order area such as submit, review or admin.
 */
package net.brilazo.yottaguard.templatewo.model;

public class TemplateWorkOrderRights {
    public int assigned;
    public int submit;
    public int approve;
    public int review;
    public int admin;
    public int allSubmitted;
}
