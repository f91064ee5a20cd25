/*
 * Per-question display and edit flags; all default to true except approveEdit, which defaults to
 * false.
 */
package net.brilazo.yottaguard.inspection.model;

public class QuestionPermissions {
    public int accountQuestionPermissionId, accountQuestionId;
    public boolean approveEdit, submitDisplay = true, submitEdit = true, approveDisplay = true;
}
