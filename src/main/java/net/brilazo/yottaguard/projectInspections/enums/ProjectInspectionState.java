/*
 * Lists the inspection statuses, each pairing the numeric status compared with
 * ProjectInspection.statusId with a display string resource. Indices run from 1 to 5, always one
 * above the ordinal, so compare getIndex and not ordinal.
 */
package net.brilazo.yottaguard.projectInspections.enums;

import net.brilazo.yottaguard.R;

public enum ProjectInspectionState {

    OPEN(1, R.string.projects_open),
    IN_PROGRESS(2, R.string.projects_in_progress),
    DELETED(3, R.string.projects_deleted),
    CLOSED(4, R.string.projects_closed),
    COMPLETED(5, R.string.projects_completed);

    private final int mIndex;
    private final int mStringId;

    ProjectInspectionState(int id, int name) {

        mIndex = id;
        mStringId = name;
    }

    public int getIndex() {

        return mIndex;
    }

    public int getStringId() {

        return mStringId;
    }
}
