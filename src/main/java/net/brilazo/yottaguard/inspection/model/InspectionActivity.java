/*
 * Plain data holder pairing an inspection id with a workflow step id, a flag and notes.
 */
package net.brilazo.yottaguard.inspection.model;

public class InspectionActivity {
    public int inspectionId, modelWorkFlowStepId, flag;
    public String notes;
}
