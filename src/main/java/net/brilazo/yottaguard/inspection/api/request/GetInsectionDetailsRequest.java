/*
 * Extends AbstractDataRequest with a String inspectionId, unlike the int id in
 * GetInspectionRequest.
 */
package net.brilazo.yottaguard.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetInsectionDetailsRequest extends AbstractDataRequest {
    public String inspectionId;
}
