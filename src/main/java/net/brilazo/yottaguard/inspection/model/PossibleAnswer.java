/*
 * One selectable answer of a question. value marks whether it is selected, weightage feeds
 * Inspection's totals, and followUpQuestions names the questions that Inspection shows or hides
 * for this answer.
 */
package net.brilazo.yottaguard.inspection.model;

import java.util.List;

public class PossibleAnswer {
    public int weightage, accountPossibleAnswerId, accountQuestionId, inspectionQuestionId, inspectionAnswerId;
    public String answer, description, temperatureAnswer, notes, signatureLocalUrl;
    public boolean value;
    public List<FollowUpQuestionDetails> followUpQuestions;

    @Override
    public String toString() {
        return description;
    }
}
