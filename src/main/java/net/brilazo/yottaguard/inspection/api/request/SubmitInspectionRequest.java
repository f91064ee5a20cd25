/*
 * Extends AbstractDataRequest with a public Inspection and String, like ApproveInspectionRequest
 * without its InspectionActivity field.
 */
package net.brilazo.yottaguard.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaguard.inspection.model.Inspection;

public class SubmitInspectionRequest extends AbstractDataRequest{
    public Inspection inspection;
    public String data;
}
