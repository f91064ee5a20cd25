/*
 * Answer record like PossibleAnswer, plus displayOrder but without notes, a signature or
 * follow-ups; its text form is description.
 */
package net.brilazo.yottaguard.inspection.model;

public class PossibleInspectedAnswer {
    public String answer, description, temperatureAnswer;
    public int weightage, accountPossibleAnswerId, displayOrder, inspectionAnswerId, inspectionQuestionId;
    public boolean value;

    @Override
    public String toString() {
        return description;
    }
}
