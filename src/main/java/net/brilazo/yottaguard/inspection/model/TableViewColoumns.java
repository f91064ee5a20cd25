/*
 * Plain data holder with public fields for one column of a table-view question. It carries the
 * column header, answer type, the required, quantity, price and total flags, a scale range,
 * data-validation settings and the possible answers offered for the column.
 */
package net.brilazo.yottaguard.inspection.model;

import java.util.List;

public class TableViewColoumns {

    public int accountInspectionModelTableViewColumnId;
    public String accountQuestionId;
    public String templateQuestionId;
    public String columnHeader;
    public int questionTypeId;
    public boolean isRequired;
    public boolean isQuantityColumn;
    public boolean isPriceColumn;
    public boolean isTotalRequired;
    public int scaleFromValue;
    public int scaleToValue;
    /**
     * These validation fields share their names with the fields on Question that
     * AttachementsQuestionView checks. There, dataValidationId 1, 2 and 3 select the number, text
     * and regular-expression checks.
     */
    public boolean isDataValidationRequired;
    public int dataValidationId;
    public int regularExpressionValidationId;
    public String validationPattern;
    public int textValidationId;
    public String validationText;
    public int numberValidationId;
    public int validationNumber;
    public int validationNumberTo;
    public int paragraphTextValidationId;
    public int paragraphValidationNumber;
    public boolean isIncludeYear;
    public boolean isIncludeTime;
    public boolean isIncludeDuration;
    public boolean isLocationEditable;
    public String customErrorText;
    public List<TableViewPossibleAnswers> tableViewPossibleAnswers;


}
