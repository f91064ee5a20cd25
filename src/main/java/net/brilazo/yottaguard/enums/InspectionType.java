/*
 * Integer codes for inspection categories; 0 to 5 equal the indices InspectionFilters gives the
 * same names.
 */
package net.brilazo.yottaguard.enums;

public class InspectionType {

    // the inspection types are defined below
    public static final int DRAFTS = 0;
    public static final int SUBMITTED = 1;
    public static final int PENDING_APPROVAL = 2;
    public static final int RE_INSPECTION = 3;
    public static final int APPROVED = 4;
    public static final int IN_PROGRESS = 5;
    /**
     * Negative values keep these in-progress markers apart from every category code.
     */
    public static final int INSPECTION_SUBMISSION_INPROGRESS = -1;
    public static final int INSPECTION_UPDATE_INPROGRESS = -2;

}
