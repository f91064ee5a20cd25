/*
 * Five project states, each fixed at construction with a numeric index and a string resource id
 * for its label. The index starts at 1, so OPEN has ordinal 0 but index 1.
 */
package net.brilazo.yottaguard.pwo.enums;

import net.brilazo.yottaguard.R;

public enum ProjectState {

	OPEN(1, R.string.projects_open),
	STARTED(2, R.string.projects_started),
	IN_PROGRESS(3, R.string.projects_in_progress),
	COMPLETED(4, R.string.projects_completed),
	CANCELLED(5, R.string.projects_cancelled);

	private final int mIndex;
	private final int mStringId;

	private ProjectState(int index, int resId) {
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
