/*
 * One cell of a table-question row: its column id, chosen answer or item, temperature, notes and
 * signature path.
 */
package net.brilazo.yottaguard.templatewo.model;

public class TableViewAnswers {
    public int id;

    public int templateWorkOrderTableViewAnswerId;
    public int templateWorkOrderTableViewRowId;
    public int accountTemplateTableViewColumnId;

    public int accountTemplateTableViewPossibleAnswerId;
    public String itemId;
    public String itemName;
    public String temperatureAnswer;
    public String notes;
    public String signatureLocalUrl;

    public String answer;

    public TableViewAnswers() {
    }

    /**
     * Copies only the column id; every other field keeps its default, which is how WorkOrder seeds
     * empty cells.
     */
    public TableViewAnswers(TableViewColoumns coloumn) {
        this.accountTemplateTableViewColumnId = coloumn.accountTemplateTableViewColumnId;
    }
}
