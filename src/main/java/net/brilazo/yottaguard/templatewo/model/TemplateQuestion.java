/*
 * One question of a template or work order: its type, validation settings, scale bounds, audit
 * fields, choices, table columns and rows, text boxes, permissions, current answer and media.
 * WorkOrder.setWorkOrderTemplate reads questionTypeId, tableViewColumns and tableViewRows to build
 * static-table rows.
 */
package net.brilazo.yottaguard.templatewo.model;

import java.util.ArrayList;
import java.util.List;

public class TemplateQuestion {
    public int templateWorkOrderQuestionId;
    public int accountTemplateQuestionCategoryId;
    public int accountTemplateQuestionId;
    public int accountTemplateId;
    public int displayOrder;

    public int questionTypeId;
    public int weightage;
    public String description;
    public String hint;
    public String helpText;

    public int numberValidationId;
    public int paragraphTextValidationId;
    public int regularExpressionValidationId;
    public int textValidationId;
    public int validationNumber;
    public int validationNumberTo;

    public int dataValidationId;
    public String validationPattern;
    public String validationText;
    public String customErrorText;

    public boolean isDataValidationRequired;

    public String scaleFromText;
    public String scaleToText;
    public int scaleFromValue;
    public int scaleToValue;
    public int paragraphValidationNumber;

    public String createdDate;
    public int createdBy;
    public String lastUpdatedDate;
    public int lastUpdatedBy;

    public boolean isRequired;

    public List<PossibleAnswer> possibleAnswers = new ArrayList<>();
    /**
     * Unlike the other lists these start null; WorkOrder builds static-table rows only while
     * tableViewRows is null, so setting an empty list here stops that.
     */
    public List<TableViewColoumns> tableViewColumns;
    public List<TableViewRows> tableViewRows;
    public List<MultiTextBox> multiTextBoxes = new ArrayList<>();
    public TemplateQuestionPermissions questionPermissions = new TemplateQuestionPermissions();
    /**
     * Answer and notes start as empty strings rather than null, and a new question counts as
     * valid, unanswered, displayable and editable.
     */
    public String answer = "";
    public String notes = "";
    public boolean isAnswerValid = true;
    public boolean isIncludeTime = false;
    public boolean isIncludeYear = false;
    public boolean isAnswered = false;
    public boolean isDisplayable = true;
    public boolean isEditable = true;
    public boolean isSignatureNameRequired = false;
    public boolean isLocationEditable = true;

    public int selectedAnswerPositon;
    public WorkOrderMedia questionAttachments = new WorkOrderMedia();

}
