/*
 * Single callback that receives the Inspection whose metadata was edited.
 */
package net.brilazo.yottaguard.inspection.listeners;

import net.brilazo.yottaguard.inspection.model.Inspection;

public interface InspectionDataChangedListener {
    void onMetaDataEdited(Inspection inspection);
}
