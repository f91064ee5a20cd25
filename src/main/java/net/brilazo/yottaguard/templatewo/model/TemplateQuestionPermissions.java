/*
 * Per-question flags for whether the question is displayed and whether it is editable in each of
 * four stages: my work orders, submit, approve and closing.
 */
package net.brilazo.yottaguard.templatewo.model;

public class TemplateQuestionPermissions {
    public int accountTemplateQuestionPermissionId;

    public int accountTemplateQuestionId;

    public boolean myWorkOrdersEdit;

    public boolean myWorkOrdersDisplay;

    public boolean submitDisplay;

    public boolean submitEdit;

    public boolean approveEdit;

    public boolean approveDisplay;

    public boolean closingEdit;

    public boolean closingDisplay;

}
