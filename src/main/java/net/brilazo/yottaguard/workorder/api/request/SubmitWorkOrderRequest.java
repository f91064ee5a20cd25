/*
 * Data request that carries a work order object together with an extra string payload.
 */
package net.brilazo.yottaguard.workorder.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaguard.workorder.model.WorkOrder;

public class SubmitWorkOrderRequest extends AbstractDataRequest {
    public WorkOrder workOrder;
    public String data;
}
