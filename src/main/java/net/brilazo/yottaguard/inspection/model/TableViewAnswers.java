/*
 * One cell of a table row: the column it belongs to, plus its answer, notes, item fields and
 * signature file.
 */
package net.brilazo.yottaguard.inspection.model;

public class TableViewAnswers {
    public String notes, answer, temperatureAnswer, signatureLocalUrl, itemId, itemName;
    public int id, accountInspectionModelTableViewColumnId, accountInspectionModelTableViewPossibleAnswerId, inspectionTableViewAnswerId, inspectionTableViewRowId;

    /**
     * Copies only the column id, which Inspection later uses to tell label cells from input cells;
     * every other field starts null or 0.
     */
    public TableViewAnswers(TableViewColoumns tableViewColoumns){
        accountInspectionModelTableViewColumnId = tableViewColoumns.accountInspectionModelTableViewColumnId;
    }

    public TableViewAnswers() {}
}
