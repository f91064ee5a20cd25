/*
 * Integer fields for inspection actions such as re-inspection, submit and approval.
 */
package net.brilazo.yottaguard.inspection.model;

public class InspectionRights {
    public int reInspection, updateSite, pending, submit, approved, admin;
}
