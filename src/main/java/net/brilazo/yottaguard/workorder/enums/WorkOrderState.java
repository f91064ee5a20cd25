/*
 * Work order states, each with a numeric index and a label string resource; the first five use 100
 * to 104 and the rest use 0 to 11.
 */
package net.brilazo.yottaguard.workorder.enums;

import net.brilazo.yottaguard.R;

public enum WorkOrderState {

    // Restrict state
    CREATED(100, R.string.unknown_workorders),
    NEW(101, R.string.new_workorders),
    VIEW(102, R.string.inprogress_workorders),
    EDITED(103, R.string.edited_workorders),
    SUBMITTED(104, R.string.submitted_workorders),

    /**
     * Here the index differs from the ordinal: DRAFTS has ordinal 5 but index 0. VIEW and
     * INPROGRESS share one label, as do OPEN and SUBMITTED.
     */
    DRAFTS(0, R.string.draft_workorders),
    OPEN(1, R.string.submitted_workorders),
    PENDING(2, R.string.pending_workorders),
    APPROVED(3, R.string.approved_workorders),
    INPROGRESS(4, R.string.inprogress_workorders),
    COMPLETED(5, R.string.completed_workorders),
    REVIEWAL(6, R.string.reviewal_workorders),
    CLOSED(7, R.string.closed_workorders),
    REJECTED(8, R.string.rejected_workorders),
    CANCELLED(9, R.string.cancelled_workorders),
    DELETED(10, R.string.deleted_workorders),
    RETURNED(11, R.string.returned_workorders);

    private final int mIndex;
    private final int mStringId;

    WorkOrderState(int index, int stringId) {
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
