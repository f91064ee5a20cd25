package net.brilazo.yottaguard.enums;

import net.brilazo.yottaguard.R;

public enum InspectionFilters {
    //defining the enum mode
    DRAFTS(0, R.string.all), SUBMITTED(1,
            R.string.submitted), PENDING_APPROVAL(2, R.string.pending),
    /**
     * Index deliberately differs from declaration order here, so use getIndex rather than ordinal.
     */
    APPROVED(4, R.string.approved), RE_INSPECTION(3, R.string.re_inspection_title),
    /**
     * Indices line up with the InspectionType constants of the same names.
     */
    IN_PROGRESS(5, R.string.inprogress);


    //the index value
    final private int mIndex;

    // the string value
    final private int mStringId;

    //constructor each of the enum mode i.e.
    // the enum options
    private InspectionFilters(int index, int stringId) {
        mIndex = index;
        mStringId = stringId;
    }

    //get index value
    public int getIndex() {
        return mIndex;
    }

    /**
     * Gets string id.
     *
     * @return the string id
     */
    public int getStringId() {
        return mStringId;
    }


}
