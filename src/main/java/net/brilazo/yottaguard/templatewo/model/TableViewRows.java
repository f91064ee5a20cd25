/*
 * One row of a table question: its cells, kept in column order, and the row's own attachment
 * media.
 */
package net.brilazo.yottaguard.templatewo.model;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.utils.Utils;

public class TableViewRows {
    public int id;

    public int templateWorkOrderTableViewRowId;

    public int TemplateWorkOrderQuestionId;

    public List<TableViewAnswers> tableViewAnswers = new ArrayList<>();

    public WorkOrderMedia attachments = new WorkOrderMedia();

    /**
     * Returns whatever Utils.deepCopy produces for this row, cast back to TableViewRows.
     */
    public TableViewRows cloneRow() {
        return (TableViewRows) Utils.deepCopy(this, TableViewRows.class);
    }
}
