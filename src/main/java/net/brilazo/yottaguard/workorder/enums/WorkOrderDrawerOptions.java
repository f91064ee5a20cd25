/*
 * Menu choices for the work order drawer, each pairing a position index with the string resource
 * for its label.
 */
package net.brilazo.yottaguard.workorder.enums;

import net.brilazo.yottaguard.R;

public enum WorkOrderDrawerOptions {
    ALL(0, R.string.all_workorders),
    DRAFTS(1, R.string.draft_workorders),
    SUBMITTED(2, R.string.submitted_workorders),
    RETURNED(3, R.string.returned_workorders),
    PENDING_APPROVAL(4, R.string.pending_workorders),
    MYWORKORDERS(5, R.string.my_workorders),
    INPROGRESS(6, R.string.inprogress_workorders),
    REJECTED(7, R.string.rejected_workorders),
    COMPLETED(8, R.string.completed_workorders),
    PENDING_REVIEWALS(9, R.string.reviewal_workorders),
    CLOSED(10, R.string.closed);

    private final int mIndex;
    private final int mStringId;

    /**
     * The indexes run 0 to 10 in declaration order, so each one matches the constant's ordinal.
     */
    WorkOrderDrawerOptions(int index, int stringId) {
        this.mIndex = index;
        this.mStringId = stringId;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getStringId() {
        return mStringId;
    }
}
