/*
 * Template that an Inspection is initialised from. Inspection.setInspectionModel copies its id,
 * description, weightage type, signature flags and question categories.
 */
package net.brilazo.yottaguard.inspection.model;

import java.util.List;

import net.brilazo.yottaguard.model.QuestionCategory;

public class InspectionModel {
    public String accountInspectionModelId, description, dateOfInspection, modelWorkFlowStepId, timeIn, inspectionTypeId, modelType;
    public int siteId, inspectionId, inspectionModelTypeId, weightageTypeId;
    public boolean isSignatureRequired, keepSignAfterModification;
    public List<QuestionCategory> accountQuestionCategories;

    /**
     * The text form is the description alone, or null if it is unset.
     */
    @Override
    public String toString() {
        super.toString();
        return description;
    }
}
