/*
 * Links a possible answer to a follow-up question; Inspection looks that question up by
 * accountQuestionId.
 */
package net.brilazo.yottaguard.inspection.model;

public class FollowUpQuestionDetails {
    public int accountQuestionId;
    public String accountFollowUpQuestionId, accountPossibleAnswerId;
}
