/*
 * Extends AbstractDataRequest with one public int inspectionId, zero until a caller sets it.
 */
package net.brilazo.yottaguard.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetInspectionRequest extends AbstractDataRequest{
    public int inspectionId;
}
