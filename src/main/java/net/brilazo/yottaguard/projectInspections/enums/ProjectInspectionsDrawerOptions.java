/*
 * Fixed, labelled options, each with an index from 0 to 7 that matches its declaration order and a
 * string resource for its label. PROJECTS is first, followed by the inspection categories from ALL
 * to APPROVED.
 */
package net.brilazo.yottaguard.projectInspections.enums;

import net.brilazo.yottaguard.R;

public enum ProjectInspectionsDrawerOptions {

    PROJECTS(0, R.string.projects),
    ALL(1, R.string.all),
    DRAFTS(2, R.string.drafts),
    IN_PROGRESS(3, R.string.inprogress),
    SUBMITTED(4, R.string.submitted),
    PENDING_APPROVAL(5, R.string.pending),
    RE_INSPECTIONS(6, R.string.reinspections),
    APPROVED(7, R.string.approved);

    private final int mIndex;
    private final int mStringId;

    /**
     * The index is given explicitly, so reordering the constants changes ordinal but not getIndex.
     */
    ProjectInspectionsDrawerOptions(int id, int name) {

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
