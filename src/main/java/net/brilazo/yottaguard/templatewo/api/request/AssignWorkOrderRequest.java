/*
 * Request carrying a WorkOrderAssignedStatus payload; returnWo in the state controller sends it.
 */
package net.brilazo.yottaguard.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaguard.templatewo.model.WorkOrderAssignedStatus;

public class AssignWorkOrderRequest extends AbstractDataRequest {
    public WorkOrderAssignedStatus status;
}
