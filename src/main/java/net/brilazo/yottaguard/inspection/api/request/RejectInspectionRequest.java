/*
 * Extends AbstractDataRequest with a single public InspectionActivity field, inspectionState,
 * which stays null until assigned.
 */
package net.brilazo.yottaguard.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaguard.inspection.model.InspectionActivity;

public class RejectInspectionRequest extends AbstractDataRequest{
    public InspectionActivity inspectionState;
}
