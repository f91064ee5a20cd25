/*
 * Public-field data for one choice in a table-view column, linked to the column by its id;
 * toString returns only the description, or null if unset.
 */
package net.brilazo.yottaguard.inspection.model;

public class TableViewPossibleAnswers {


    public int accountInspectionModelTableViewPossibleAnswerId;
    public int accountInspectionModelTableViewColumnId;
    public String description;
    public boolean isDelete;
    public boolean isNew;
    public int displayOrder;

    @Override
    public String toString() {
        return description;
    }


}
