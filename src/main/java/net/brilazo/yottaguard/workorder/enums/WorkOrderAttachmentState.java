/*
 * Integer codes for the two attachment states: before is 1 and after is 2.
 */
package net.brilazo.yottaguard.workorder.enums;

public class WorkOrderAttachmentState {
    public static final int BEFORE = 1;
    public static final int AFTER = 2;
}
