/*
 * Selectable code attached to a question. value holds the ticked state, which Inspection resets to
 * false when it clears a follow-up question. The constructor sets only id, referenceCode and
 * description.
 */
package net.brilazo.yottaguard.inspection.model;

public class InspectionCodes {
    public String description, referenceCode, accountQuestionId, accountQuestionCodeReviewId, inspectionCodeReviewId, inspectionQuestionId, id;
    public boolean value;

    public InspectionCodes(String id, String referenceCode, String description) {
        super();
        this.description = description;
        this.referenceCode = referenceCode;
        this.id = id;
    }
}
