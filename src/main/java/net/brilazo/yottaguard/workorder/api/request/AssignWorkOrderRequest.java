/*
 * Data request that carries the status to send when assigning a work order.
 */
package net.brilazo.yottaguard.workorder.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaguard.workorder.model.WorkOrderAssignedStatus;

public class AssignWorkOrderRequest extends AbstractDataRequest {
    public WorkOrderAssignedStatus status;
}
