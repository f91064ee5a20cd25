/*
 * One labelled text box of a multi-text question; clearing the question sets value to null and
 * isAnswered to false.
 */
package net.brilazo.yottaguard.inspection.model;

public class InspectionMultiTextBox {
    public String value, labelName;
    public boolean isAnswered, isEditable, isRequired, isAnswerValid;
    public int accountQuestionMultiTextboxId, inspectionQuestionId, inspectionQuestionMultiTextboxId, accountQuestionId, dataValidationId;
}
