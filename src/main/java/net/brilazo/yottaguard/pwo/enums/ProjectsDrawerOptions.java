/*
 * Twelve drawer choices, each pairing an index with the string resource id of its label. The
 * indexes run 0 to 11 in declaration order, so getIndex() equals ordinal() here. Reordering or
 * inserting a constant breaks that match unless the numbers are updated too.
 */
package net.brilazo.yottaguard.pwo.enums;

import net.brilazo.yottaguard.R;

public enum ProjectsDrawerOptions {

	PWO(0, R.string.projects),
	ALL(1, R.string.all_workorders),
	DRAFTS(2, R.string.draft_workorders),
	SUBMITTED(3, R.string.submitted_workorders),
	RETURNED(4, R.string.returned_workorders),
	PENDING_APPROVAL(5, R.string.pending_workorders),
	MYWORKORDERS(6, R.string.my_tasks),
	INPROGRESS(7, R.string.inprogress_workorders),
	REJECTED(8, R.string.rejected_workorders),
	COMPLETED(9, R.string.completed_workorders),
	PENDING_REVIEWALS(10, R.string.reviewal_workorders),
	CLOSED(11, R.string.closed);

	private final int mIndex;
	private final int mStringId;

	private ProjectsDrawerOptions(int index, int resId) {
		mIndex = index;
		mStringId = resId;
	}

	public int getIndex() {
		return mIndex;
	}

	public int getStringId() {
		return mStringId;
	}
}
