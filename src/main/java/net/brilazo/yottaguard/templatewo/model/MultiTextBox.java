package net.brilazo.yottaguard.templatewo.model;

/**
 * One labelled text box of a multi-text-box question, linked to its question ids, with a
 * validation id, the entered value and answered, valid, required and editable flags.
 */
public class MultiTextBox {

    public int templateWorkOrderQuestionMultiTextBoxId;

    public int accountTemplateQuestionId;

    public int accountTemplateQuestionMultiTextBoxId;

    public int templateWorkOrderQuestionId;

    public int dataValidationId;

    public String labelName;

    public String value;

    public boolean isAnswered;

    public boolean isAnswerValid;

    public boolean isRequired;

    public boolean isEditable;
}
