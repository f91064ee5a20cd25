/*
 * Extends AbstractDataRequest with one public String field, InspectionModelId, null until a caller
 * assigns it.
 */
package net.brilazo.yottaguard.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class NewInspectionRequest extends AbstractDataRequest {
    public String InspectionModelId;
}
