/*
 * Lists the work-order filter choices, each pairing a numeric index with a string resource id for
 * its label; the index does not follow declaration order, so RETURNED carries 11 while declared
 * third and PENDING carries 2.
 */
package net.brilazo.yottaguard.templatewo.enums;

import net.brilazo.yottaguard.R;

public enum WorkOrderFilters {
  ALL(0, R.string.all_workorders),
  OPEN(1, R.string.submitted_workorders),
  RETURNED(11, R.string.returned_workorders),
  PENDING(2, R.string.pending_workorders),
  APPROVED(3, R.string.approved_workorders),
  INPROGRESS(4, R.string.inprogress_workorders),
  COMPLETED(5, R.string.completed_workorders),
  REVIEWAL(6, R.string.reviewals);

  /**
   * Numeric filter index exposed by getIndex; unlike ordinal(), it is fixed per constant.
   */
  private final int mIndex;
  private final int mStringId;

  WorkOrderFilters(int index, int stringId) {
    mIndex = index;
    mStringId = stringId;
  }

  public int getIndex() {
    return mIndex;
  }

  public int getStringId() {
    return mStringId;
  }
}
