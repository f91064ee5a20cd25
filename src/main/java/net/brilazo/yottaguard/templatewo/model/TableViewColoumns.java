/*
 * Describes one column of a table-type question: its header, question type, validation settings,
 * scale bounds, display flags and the fixed choices it offers.
 */
package net.brilazo.yottaguard.templatewo.model;

import java.util.List;

public class TableViewColoumns {

    public int accountTemplateTableViewColumnId;

    public String templateTableViewColumnId;

    public String accountTemplateQuestionId;

    public String templateQuestionId;

    public String columnHeader;

    /**
     * WorkOrder compares this with the label type id to decide which columns seed rows and which
     * cells receive fixed text.
     */
    public int questionTypeId;

    public int dataValidationId;

    public int numberValidationId;

    public int textValidationId;

    public int paragraphTextValidationId;

    public int regularExpressionValidationId;

    public int validationNumber;

    public int validationNumberTo;

    public String validationText;

    public String validationPattern;

    public boolean isDataValidationRequired;

    public String customErrorText;

    public boolean isRequired;

    public boolean isContentColumn;

    public boolean isQuantityColumn;

    public boolean isPriceColumn;

    public boolean isTotalRequired;

    public boolean isIncludeDuration;

    public int scaleFromValue;

    public int scaleToValue;

    public int paragraphValidationNumber;

    public boolean isIncludeYear;

    public boolean isIncludeTime;

    public boolean isLocationEditable;

    /**
     * Starts null; WorkOrder iterates it for every label column, so label columns need it set.
     */
    public List<TableViewPossibleAnswers> tableViewPossibleAnswers;

    public int displayOrder;
}
