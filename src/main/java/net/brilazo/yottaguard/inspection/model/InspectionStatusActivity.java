/*
 * Plain record of one inspection activity entry: workflow step and status, who recorded it, when,
 * notes and a final-step flag.
 */
package net.brilazo.yottaguard.inspection.model;

public class InspectionStatusActivity {
    public String inspectionActivityId, inspectionId, recordedDate, notes, workFlowStepName,
            modelWorkFlowStepId, recordedBy, workFlowStatusName, recordedByName;
    public int currentModelWorkFlowStepId, flag, workFlowStatusId;
    public boolean isFinalStep;
}
