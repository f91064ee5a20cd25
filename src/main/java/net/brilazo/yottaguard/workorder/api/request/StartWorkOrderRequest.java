/*
 * Data request that carries the changed status sent when work on an order begins.
 */
package net.brilazo.yottaguard.workorder.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaguard.workorder.model.WorkOrderChangedStatus;

public class StartWorkOrderRequest extends AbstractDataRequest {
    public WorkOrderChangedStatus status;
}
