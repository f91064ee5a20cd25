/*
 * Request that fetches one project inspection by its projectId.
 */
package net.brilazo.yottaguard.projectInspections.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetSingleProjectInspectionRequest extends AbstractDataRequest {
    public String projectId;
}
