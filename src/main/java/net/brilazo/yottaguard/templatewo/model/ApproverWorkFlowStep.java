/*
 * One approval step of a template's workflow, ordered by displayOrder and tied to a role and a
 * process type.
 */
package net.brilazo.yottaguard.templatewo.model;

public class ApproverWorkFlowStep {
    public int accountTemplateId;
    public int approvalWorkFlowStepId;
    public String description;
    public int displayOrder;
    public int roleId;
    public int workFlowProcessTypeId;
}
