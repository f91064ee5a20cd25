package net.brilazo.yottaguard.enums;

/**
 * Order matters if ordinal or compareTo is used anywhere.
 */
public enum InspectionState {
//defining the enum mode

    /**
     * New
     */
    NEW,

    /**
     * Draft
     */
    DRAFT,

    /**
     * Submitted
     */
    SUBMITTED,

    /**
     * Pending review
     */
    PENDING_REVIEW,
    /**
     * Reviewed
     */
    REVIEWED,

    /**
     * In progress
     */
    IN_PROGRESS

}
