package net.brilazo.yottaguard.enums;

import net.brilazo.yottaguard.R;

/**
 * The enum Inspection drawer options
 */
public enum InspectionDrawerOptions {
    //defining the enum mode

    ALL(0, R.string.all), DRAFTS(1,
            R.string.drafts), IN_PROGRESS(2, R.string.inprogress), SUBMITTED(3,
            R.string.submitted), PENDING_APPROVAL(4,
            R.string.pending), RE_INSPECTIONS(5,
            R.string.reinspections), APPROVED(6, R.string.approved),
    /**
     * Index values follow declaration order from zero, so ordinal and index currently agree.
     */
    PROJECTS(7, R.string.projects);

    /**
     * The Index
     */
//the index value
    final private int mIndex;
    /**
     * The String id
     */
// the string value
    final private int mStringId;

    /**
     * Instantiates a new Inspection drawer options.
     *
     * @param index    the index
     * @param stringId the string id
     */
//constructor each of the enum mode i.e.
    // the enum options
    private InspectionDrawerOptions(int index, int stringId) {
        // Index is stored separately from ordinal so reordering the constants would not change it.
        mIndex = index;
        mStringId = stringId;
    }

    /**
     * Gets index.
     *
     * @return the index
     */
//get index value
    public int getIndex() {
        // Matches the position in the drawer list only while indices stay 0 to 7 without gaps.
        return mIndex;
    }

    /**
     * Gets string id.
     *
     * @return the string id
     */
    public int getStringId() {
        // Android string resource id, to be resolved through a Context.
        return mStringId;
    }


}
