/*
 * Extends AbstractDataRequest with three public fields, an Inspection, an InspectionActivity and a
 * String, each null until a caller assigns it.
 */
package net.brilazo.yottaguard.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.inspection.model.InspectionActivity;

public class ApproveInspectionRequest extends AbstractDataRequest{
    public Inspection inspection;
    public InspectionActivity inspectionState;
    public String data;
}
