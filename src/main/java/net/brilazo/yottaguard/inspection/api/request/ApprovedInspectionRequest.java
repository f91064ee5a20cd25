/*
 * Declares an empty subclass of AbstractDataRequest that adds no fields.
 */
package net.brilazo.yottaguard.inspection.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class ApprovedInspectionRequest extends AbstractDataRequest {
}
