/*
 * One review step of a template's workflow, ordered by displayOrder and tied to a role and a
 * process type.
 */
package net.brilazo.yottaguard.templatewo.model;

public class ReviewerWorkFlowStep {
    public int reviewerWorkFlowStepId;
    public int accountTemplateId;
    public String description;
    public int displayOrder;
    public int roleId;
    public int workFlowProcessTypeId;
}
