/*
 * One fixed choice of a table column; toString returns its description, which WorkOrder also
 * copies into label cells.
 */
package net.brilazo.yottaguard.templatewo.model;

public class TableViewPossibleAnswers {
    public int accountTemplateTableViewPossibleAnswerId;

    public int accountTemplateTableViewColumnId;

    public int displayOrder;

    public String description;

    @Override
    public String toString() {
        return this.description;
    }
}
