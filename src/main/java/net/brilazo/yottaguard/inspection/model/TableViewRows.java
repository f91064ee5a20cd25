/*
 * One row of a table-view question, with its answers, a selection flag and attachments; the answer
 * list and Attachments object start non-null, so a new row is ready to fill.
 */
package net.brilazo.yottaguard.inspection.model;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.model.Attachments;
import net.brilazo.yottaguard.utils.Utils;

public class TableViewRows {

    public int id;
    public int inspectionTableViewRowId;
    public int inspectionQuestionId;
    public List<TableViewAnswers> tableViewAnswers = new ArrayList<>();
    public boolean isRowSelected;
    public Attachments attachments = new Attachments();

    public TableViewRows cloneRow() {
        // The copy is made by Utils.deepCopy with the class passed in, and the cast relies on it
        // returning a TableViewRows.
        return (TableViewRows) Utils.deepCopy(this, TableViewRows.class);
    }

}
